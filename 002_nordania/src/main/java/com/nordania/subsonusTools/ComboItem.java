package com.nordania.subsonusTools;

import java.net.NetworkInterface;

/**
 * An entry of the interface list, shown by the interface's display name.
 */
public class ComboItem {
	private NetworkInterface value;

	public ComboItem(NetworkInterface value){
		this.value = value;
	}

	public NetworkInterface getValue(){
		return value;
	}

	@Override
	public String toString(){
		// The combo box lists items by this text, so it shows display names.
		return value.getDisplayName();
	}
}
