/*
 * Shows an SWT window where the user picks a TCP or UDP client or server, an address and a port,
 * then stores those choices in `main` and asks `main` to connect or disconnect. It also receives
 * `ConnectionEvents` callbacks, which report status, closure, activation, decoded packets and
 * statistics. Most callbacks can arrive on a network receive thread, so widget updates are queued
 * onto the display thread with `asyncExec`. The shell is built on first `open()` and set back to
 * null when disposed. `statusMessage` and `disabled` are kept as fields so a rebuilt window shows
 * the current state.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;

import java.io.UnsupportedEncodingException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NetworkConnect implements ConnectionEvents
{
	/**
	 * Index order matters: `main.networkConnectionType` indexes this array, and the combo listener
	 * treats indices 0 and 2 as the two client types.
	 */
	private static String CONNECTION_TYPES[] = {"TCP Client", "TCP Server", "UDP Client", "UDP Server"};

	private Shell shell = null;
	private Main main;
	private Text textAddress;
	private Text textPort;
	private Button btnConnect;
	/**
	 * Kept outside the widget so a window created later still shows the latest status.
	 */
	private String statusMessage = "Ready";
	private Label lblStatusMessage;
	protected Combo comboConnectionType;

	/**
	 * True while a connection exists; controls the button label and which fields are editable,
	 * both here and when `createContents` rebuilds the window.
	 */
	private Boolean disabled = false;
	
	public NetworkConnect(Main main)
	{
		this.main = main;
	}
	
	/**
	 * The first call, or any call after the window was closed, builds a new shell; otherwise the
	 * existing shell is simply reopened.
	 */
	public void open()
	{
		if (shell == null)
		{
			createContents();
			shell.pack();
			shell.open();
		    shell.layout();
		}
		else
		{
			shell.open();
		}
	}
	
	/*********************************
	 * Connection events
	 *********************************/
	
	public void updateStatusMessage(String statusMessage)
	{
		// Stored before the null check so the message survives even when no window is open and
		// appears when `createContents` next runs.
		this.statusMessage = statusMessage;
		
		if (null != shell)
		{
			// `shell` is checked again inside the runnable because the window may be disposed
			// between queuing and running.
			main.display.asyncExec(new Runnable()
			{
				public void run()
				{
					if (null != shell)
					{
					    lblStatusMessage.setText(NetworkConnect.this.statusMessage);
					}
				}
			});
		}
	}

	public void connectionClosed()
	{
		main.display.asyncExec(new Runnable()
		{
			public void run()
			{
				main.disconnect();
			}
		});
	}

	public void connectionConnected()
	{
		main.display.asyncExec(new Runnable()
		{
			public void run()
			{
				// This enables the main window's button, not the one in this dialog.
				main.btnConnect.setEnabled(true);
			}
		});
	}
	
	public void disable(Boolean disabled)
	{
		// The flag is set at once, but the widgets change only later on the display thread.
		this.disabled = disabled;
		
		main.display.asyncExec(new Runnable()
		{
			public void run()
			{
				if (null != shell)
				{
					btnConnect.setText(NetworkConnect.this.disabled ? "Disconnect" : "Connect");
					comboConnectionType.setEnabled(!NetworkConnect.this.disabled);
					// Address stays editable only for client types; for example, index 1 gives
					// "TCP Server", which does not contain "Client", so the field is greyed.
					textAddress.setEnabled(!NetworkConnect.this.disabled && CONNECTION_TYPES[main.networkConnectionType].contains("Client"));
					textPort.setEnabled(!NetworkConnect.this.disabled);
				}
			}
	    });
	}
	
	/*********************************
	 * User interface
	 *********************************/
	
	/**
	 * Create contents of the window.
	 */
	protected void createContents()
	{
		shell = new Shell(main.shell);
		shell.setSize(395, 240);
		shell.setText("Network Connect");
		shell.setImage(new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png")));
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		// Setting `shell` to null here is what makes `open()` rebuild the window and makes the
		// queued updates skip widget access.
		shell.addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent disposeEvent)
			{
				shell.dispose();
				shell = null;
			}
		});

		comboConnectionType = new Combo(shell, SWT.READ_ONLY);
		comboConnectionType.setItems(CONNECTION_TYPES);
		comboConnectionType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// Preselects the connection type stored in `main`, so reopening shows the last choice.
		comboConnectionType.select(main.networkConnectionType);
		comboConnectionType.setEnabled(!disabled);

		Label lblAddress = new Label(shell, SWT.NONE);
		lblAddress.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblAddress.setText("Address:");
		
		textAddress = new Text(shell, SWT.BORDER);
		GridData gd_textAddress = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_textAddress.minimumWidth = 150;
		textAddress.setLayoutData(gd_textAddress);
		// An empty stored address leaves the field blank.
		if (!main.networkAddress.equals(""))
		{
			textAddress.setText(main.networkAddress);
		}
		textAddress.setEnabled(!disabled);
		
		comboConnectionType.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent modifyEvent)
			{
				int selectedIndex = comboConnectionType.getSelectionIndex();

				// Only clients need a remote address; servers listen on the port alone.
				textAddress.setEnabled(selectedIndex == 0 || selectedIndex == 2);
			}
		});
	
		Label lblPort = new Label(shell, SWT.NONE);
		lblPort.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPort.setText("Port:");
		
		textPort = new Text(shell, SWT.BORDER);
		textPort.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textPort.setText(Integer.toString(main.networkPort));
		textPort.setEnabled(!disabled);

		Label lblStatus = new Label(shell, SWT.NONE);
		lblStatus.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblStatus.setText("Status:");
		
		lblStatusMessage = new Label(shell, SWT.NONE);
		lblStatusMessage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblStatusMessage.setText(statusMessage);
		
		// Empty label fills the first grid column so the button lands in the second.
		new Label(shell, SWT.NONE);

		btnConnect = new Button(shell, SWT.NONE);
		btnConnect.addSelectionListener(new SelectionAdapter() 
		{
			@Override
			public void widgetSelected(SelectionEvent selectionEvent)
			{
				// With no serial link and no network connection this button connects; in every
				// other state it disconnects.
				if (!main.serialConnected && main.networkConnection == null)
				{
					// The address is written to `main` before the port is parsed, so it stays
					// updated even when the port turns out to be invalid.
					main.networkAddress = textAddress.getText();
					// An empty or non-numeric port is reported in the status line, before the
					// connection type is stored or any connection is made.
					try
					{
						main.networkPort = Integer.parseInt(textPort.getText());
					}
					catch (NumberFormatException numberFormatException)
					{
						NetworkConnect.this.updateStatusMessage("Invalid port");
						return;
					}
					main.networkConnectionType = comboConnectionType.getSelectionIndex();
					
					// Only the connection type is saved to preferences here.
					main.preferences.put("NETWORK_TYPE", Integer.toString(main.networkConnectionType));
					
					// Mirrors the network settings into the main window's controls: entry 1 of its
					// type combo, the address as the sole port entry and the port text as the sole
					// baud-rate entry.
					main.comboConnectionType.select(1);
	    			main.comboPort.removeAll();
	    			main.comboPort.add(textAddress.getText());
	    			main.comboPort.select(0);
	    			main.comboBaudRate.removeAll();
	    			main.comboBaudRate.add(textPort.getText());
	    			main.comboBaudRate.select(0);
	    			
					// Called last, after every field in `main` has been set from this window.
					main.connect();
				}
				else
				{
					main.disconnect();
				}
			}
		});
		btnConnect.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnConnect.setText(disabled ? "Disconnect" : "Connect");
	}
	
	/*********************************
	 * Events generated by the NetworkConnection class
	 *********************************/
	
	public void networkEventANPacketReceived(ANPacket anPacket)
	{
		try
		{
			// Runs on the thread that made the callback, not through `asyncExec`; an encoding
			// error is only printed.
			main.processPacket(anPacket);
		}
		catch (UnsupportedEncodingException unsupportedEncodingException)
		{
			unsupportedEncodingException.printStackTrace();
		}
	}

	public void networkEventUpdateCommunicationsStatistics(int packetsDecoded, int bytesDecoded, int bytesDiscarded, int lrcErrors, int crcErrors)
	{
		// Also called from the receive thread, at most about once per statistics period.
		main.communicationsStatistics.update(packetsDecoded, bytesDecoded, bytesDiscarded, lrcErrors, crcErrors);
	}
}
