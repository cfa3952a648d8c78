/*
 * Shows a dialog for the device's network settings (DHCP or manual address, netmask, gateway and
 * DNS server) and keeps it in step with the device. Opening the window builds its widgets and
 * calls setUpToDate(false). That locks editing and starts timer, a runnable that transmits a
 * request packet and re-arms itself every 1000 ms. When update(packet) is called with a reply, the
 * fields are filled on the UI thread, and setUpToDate(true) cancels the timer and unlocks the
 * controls. Saving sends the edited values and returns to the locked, polling state until the next
 * reply.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket11;
import com.nordania.anPackets.ANPacketDecoder;

import java.net.InetAddress;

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

public class EthernetSettings {
	private Shell shell = null;
	private Main main;
	
	private Button btnSave;
	/**
	 * Created in createContents, so it is null until the window is first built; setUpToDate must
	 * not run before then.
	 */
	private Runnable timer;
	/**
	 * Null until createContents ends with setUpToDate(false). It is false while the dialog waits
	 * for the device and true once update has filled the fields.
	 */
	private Boolean upToDate;

	private Combo comboNetworkMode;
	private Text textIpAddress;
	private Text textNetmask;
	private Text textGateway;
	private Text textDNSServer;
	
	public EthernetSettings(Main main) {
		this.main = main;
	}

	/**
	 * Open the window.
	 */
	public void open()
	{
		// The dispose listener resets shell to null, so after the window closes the next open
		// rebuilds every widget and restarts polling instead of touching disposed ones.
		if(shell == null) {
			createContents();
			shell.pack();
			shell.open();
			shell.layout();
		}
		else {
			shell.open();
		}
	}
	
	public void update(ANPacket packet)
	{
		if(shell != null) {
			// Widgets may only be touched on the UI thread, so the work is queued there. shell is
			// checked again inside because the window can close before the runnable runs.
			main.display.asyncExec(new Runnable() {
				public void run() {
					if(shell != null) {
						ANPacket11 anPacket11 = new ANPacket11(packet, 1);
						
						if(anPacket11.dhcpMode)
							comboNetworkMode.select(0);
						else
							comboNetworkMode.select(1);

						textIpAddress.setText(anPacket11.ipAddress.getHostAddress());
						textNetmask.setText(anPacket11.netmask.getHostAddress());
						textGateway.setText(anPacket11.gateway.getHostAddress());
						textDNSServer.setText(anPacket11.dnsServer.getHostAddress());

						setUpToDate(true);
					}
				}
			});
		}
	}

	private void setUpToDate(Boolean upToDate) {
		this.upToDate = upToDate;

		// Index 0 is DHCP, so the address fields stay disabled whatever the state. In Manual mode
		// they become editable only once the device's values have arrived.
		if(comboNetworkMode.getSelectionIndex() == 0) {
			textIpAddress.setEnabled(false);
			textNetmask.setEnabled(false);
			textGateway.setEnabled(false);
			textDNSServer.setEnabled(false);
		}
		else {
			textIpAddress.setEnabled(upToDate);
			textNetmask.setEnabled(upToDate);
			textGateway.setEnabled(upToDate);
			textDNSServer.setEnabled(upToDate);
		}
		
		btnSave.setEnabled(upToDate);

		// timer.run() sends the first request at once. timerExec with a negative delay cancels any
		// pending rerun, so no further requests go out after a reply.
		if(!upToDate)
			timer.run();
		else
			main.display.timerExec(-1, timer);
	}

	/**
	 * Create contents of the shell.
	 */
	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText("Network Configuration");
		shell.setImage(new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png")));
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				// Cancels pending polling so the runnable stops transmitting for a closed window.
				main.display.timerExec(-1, timer);
				shell.dispose();
				shell = null;
			}
		});
		
		Label lblMode = new Label(shell, SWT.NONE);
		lblMode.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblMode.setText("Network Mode:");
		
		comboNetworkMode = new Combo(shell, SWT.READ_ONLY);
		comboNetworkMode.setItems(new String[] {"Automatic (DHCP)", "Manual"});
		comboNetworkMode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboNetworkMode.select(0);
		// Re-applies the current upToDate so that switching between DHCP and Manual enables or
		// disables the address fields. The listener is added after select(0), so building the
		// combo does not trigger it.
		comboNetworkMode.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				setUpToDate(upToDate);
			}
		});;

		Label lblNewLabel = new Label(shell, SWT.NONE);
		lblNewLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel.setText("IP Address:");

		textIpAddress = new Text(shell, SWT.BORDER);
		textIpAddress.setEnabled(false);
		textIpAddress.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblNetmask = new Label(shell, SWT.NONE);
		lblNetmask.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNetmask.setText("Netmask:");

		textNetmask = new Text(shell, SWT.BORDER);
		textNetmask.setEnabled(false);
		textNetmask.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblGateway = new Label(shell, SWT.NONE);
		lblGateway.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGateway.setText("Gateway:");

		textGateway = new Text(shell, SWT.BORDER);
		textGateway.setEnabled(false);
		textGateway.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblNewLabel_1 = new Label(shell, SWT.NONE);
		lblNewLabel_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel_1.setText("DNS Server:");

		textDNSServer = new Text(shell, SWT.BORDER);
		textDNSServer.setEnabled(false);
		textDNSServer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					ANPacket11 anPacket11 = new ANPacket11(1);
					
					if(comboNetworkMode.getSelectionIndex() == 0)
						anPacket11.dhcpMode = true;
					else
						anPacket11.dhcpMode = false;
					
					// getByName throws for text it cannot resolve. The catch then only prints the
					// trace: nothing is sent and the dialog keeps its current state.
					anPacket11.ipAddress = InetAddress.getByName(textIpAddress.getText());
					anPacket11.netmask = InetAddress.getByName(textNetmask.getText());
					anPacket11.gateway = InetAddress.getByName(textGateway.getText());
					anPacket11.dnsServer = InetAddress.getByName(textDNSServer.getText());
					
					main.transmitData(ANPacketDecoder.packetEncode(anPacket11.toANPacket()));

					System.out.println("Sent packet");
					
					// Locks the controls and restarts polling, so the fields are refilled from
					// what the device reports after the change.
					setUpToDate(false);
				} catch(Exception exception) {
					exception.printStackTrace();
				}
			}
		});
		btnSave.setText(main.messages.getString("save"));

		timer = new Runnable() {
	 		public void run() {
		 		if(!upToDate) {
		 			ANPacket packet = new ANPacket(1, 1);
		 			packet.data[0] = 11;
		 			main.transmitData(ANPacketDecoder.packetEncode(packet));
		 			
		 			main.display.timerExec(1000, this);
		 		}
	 		}
	 	};
	 	
		// Must follow the assignment of timer, because setUpToDate(false) calls timer.run()
		// immediately.
		setUpToDate(false);
	}
}
