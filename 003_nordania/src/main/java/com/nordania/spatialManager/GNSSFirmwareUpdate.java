package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket69;

public class GNSSFirmwareUpdate {
	private ANPacket69 anPacket69;
	
	private TrimbleFirmwareUpdate trimbleFirmwareUpdate; // Trimble update process
	private SkytraqFirmwareUpdate skytraqFirmwareUpdate;
	
	public GNSSFirmwareUpdate(Main main) {
		trimbleFirmwareUpdate = new TrimbleFirmwareUpdate(main);
		skytraqFirmwareUpdate = new SkytraqFirmwareUpdate(main);
	}
	
	/**
	 * Is this GNSS receiver supported by SpatialManager?
	 * 
	 * @return true if it is supported, false otherwise
	 */
	public boolean isAllowed() {
		// Null until the first 0x45 GNSS Information packet arrives, so no receiver counts as
		// supported before then.
		if (anPacket69 == null)
			return false;
		
		switch (anPacket69.gnssManufacturerID) {
		case 0x01: // Trimble GNSS device
			return true;
		case 0x03: // Skytraq GNSS device
			if (anPacket69.gnssReceiverModel == 2)
				return true;
			break;
		}
		
		return false;
	}
	
	/**
	 * Open Firmware update window
	 */
	public void open() {
		if (anPacket69 == null)
			return; // Information packet hasn't been received yet
		
		switch (anPacket69.gnssManufacturerID) {
		case 0x01: // Trimble GNSS device
			trimbleFirmwareUpdate.open();
			break;
		case 0x03: // Skytraq GNSS device
			if (anPacket69.gnssReceiverModel == 2)
				skytraqFirmwareUpdate.open();
		}
	}
	
	/**
	 * Function gets called by SpatialManager when a packet is received
	 * 
	 * @param packet Received packet
	 */
	protected void update(ANPacket packet) {
		// Only packet ids 0x45, 0x37 and 0x0A are routed; any other id is ignored.
		switch (packet.id) {
		case 0x45: // GNSS Information packet
			ANPacket69 gnssInformationPacket = new ANPacket69(packet);
			boolean wasOpened = false;
			
			if (anPacket69 == null) {
				anPacket69 = gnssInformationPacket; // This is the first update packet
			}
			else if ((gnssInformationPacket.gnssManufacturerID != anPacket69.gnssManufacturerID) || (gnssInformationPacket.gnssReceiverModel != anPacket69.gnssReceiverModel)) {
				// Short-circuit: if the Trimble window was open the Skytraq one is not closed
				// here; wasOpened reopens the window for the new receiver below.
				wasOpened = trimbleFirmwareUpdate.close() || skytraqFirmwareUpdate.close(); // GNSS receiver changed, so close current update window
			}
			
			// Stored even when unchanged so the latest manufacturer and model decide what open()
			// shows next.
			anPacket69 = gnssInformationPacket;
			
			trimbleFirmwareUpdate.update(packet);
			skytraqFirmwareUpdate.update(packet);
			
			// Reopen after anPacket69 is replaced so open() picks the window matching the new
			// receiver.
			if (wasOpened)
				open();
			
			break;
		case 0x37: // Trimble response packet;
			trimbleFirmwareUpdate.update(packet);
			break;
		case 0x0A: // Skytraq response packet
			skytraqFirmwareUpdate.update(packet);
			break;
		}
	}
}
