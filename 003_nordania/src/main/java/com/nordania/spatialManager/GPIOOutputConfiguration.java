package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket195;
import com.nordania.anPackets.ANPacketDecoder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog for the output rate of each NMEA and other message on each port, read and written with
 * packet 195. The table is built from the reply: two ports in the 33 byte layout, seven in the
 * 183 byte layout.
 */
public class GPIOOutputConfiguration {

	/**
	 * Row order of the rate combos; rates(), setRates() and the Rates fields follow it.
	 */
	private static final String[] MESSAGES = {"GPZDA", "GPGGA", "GPVTG", "GPRMC", "GPHDT", "GPGLL", "PASHR", "TSS1",
			"Simrad", "GPROT", "GPHEV", "GPGSV", "PFECAtt", "PFECHve", "GPGST"};

	private Shell shell = null;
	private Main main;
	private Composite compositeRates;
	/**
	 * The last reply; Save writes the combos into it, so the port modes it holds go back
	 * unchanged.
	 */
	private ANPacket195 anPacket195;
	/**
	 * Empty until the first reply, so setUpToDate() and Save loop over nothing.
	 */
	private ANPacket195.Rates[] ports = new ANPacket195.Rates[0];
	Combo[][] comboRates = new Combo[0][];
	/**
	 * One combo per port in the 183 byte layout; the 33 byte layout holds a single fix behaviour
	 * for both ports, so it gets one combo.
	 */
	Combo[] comboFixBehaviour = new Combo[0];
	Button btnSave;
	private Runnable timer;
	private Boolean upToDate;

	public GPIOOutputConfiguration(Main main) {
		this.main = main;
	}

	public void open() {
		if (shell == null) {
			createContents();
			shell.pack();
			shell.open();
			shell.layout();
		} else {
			shell.open();
		}
	}

	public void update(final ANPacket packet) {
		if (shell != null) {
			main.display.asyncExec(new Runnable() {
				public void run() {
					// The window can close between asyncExec and this run, so shell is checked
					// again.
					if (shell != null && packet.id == 195) {
						ANPacket195 reply = new ANPacket195(packet);
						// Only the 33 and 183 byte layouts carry port rates.
						if (reply.gpio1 == null)
							return;
						anPacket195 = reply;
						// Disposes and rebuilds every widget, so the combo arrays are replaced and
						// must not be held across a reply.
						createTable();
						shell.pack();
						setUpToDate(true);
					}
				}
			});
		}
	}

	private void setUpToDate(Boolean upToDate) {
		this.upToDate = upToDate;
		for (Combo[] column : comboRates)
			for (Combo combo : column)
				combo.setEnabled(upToDate);
		for (Combo combo : comboFixBehaviour)
			combo.setEnabled(upToDate);
		btnSave.setEnabled(upToDate);
		// False sends a request at once and repeats it every second; true cancels the pending
		// timerExec.
		if (upToDate == false)
			timer.run();
		else
			main.display.timerExec(-1, timer);
	}

	/**
	 * Rebuilds the table from anPacket195: one column per port, a row per message. Must run on
	 * the UI thread.
	 */
	private void createTable() {
		for (Control control : compositeRates.getChildren())
			control.dispose();

		String[] portNames;
		if (anPacket195.logging == null) {
			// These are the reply's own Rates objects, so Save's writes land in anPacket195.
			ports = new ANPacket195.Rates[] {anPacket195.gpio1, anPacket195.gpio3};
			portNames = new String[] {main.messages.getString("gpio") + " 1", main.messages.getString("auxiliary_port")};
		} else {
			ports = new ANPacket195.Rates[] {anPacket195.gpio1, anPacket195.gpio3, anPacket195.logging,
					anPacket195.data_ports[0], anPacket195.data_ports[1], anPacket195.data_ports[2], anPacket195.data_ports[3]};
			String dataPort = main.messages.getString("data_port");
			portNames = new String[] {main.messages.getString("gpio") + " 1", main.messages.getString("auxiliary_port"),
					main.messages.getString("logging"), dataPort + " 1", dataPort + " 2", dataPort + " 3", dataPort + " 4"};
		}
		// One label column plus one per port; widgets fill the grid left to right, so creation
		// order is row order.
		compositeRates.setLayout(new GridLayout(ports.length + 1, false));

		// Empty top-left cell above the message labels.
		new Label(compositeRates, SWT.NONE);
		for (String portName : portNames) {
			Label lblPort = new Label(compositeRates, SWT.NONE);
			lblPort.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
			lblPort.setText(portName);
		}

		// The 33 byte layout has no port modes; in the 183 byte one they are set through the GPIO
		// functions (packet 188), so they are only shown here.
		if (anPacket195.logging != null) {
			Label lblMode = new Label(compositeRates, SWT.NONE);
			lblMode.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			lblMode.setText(main.messages.getString("output_mode") + ":");
			for (ANPacket195.Rates port : ports) {
				Label lblPortMode = new Label(compositeRates, SWT.NONE);
				lblPortMode.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
				lblPortMode.setText(ANPacket195.portModeToString(port.outputMode));
			}
		}

		Label lblFixBehaviour = new Label(compositeRates, SWT.NONE);
		lblFixBehaviour.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblFixBehaviour.setText(main.messages.getString("nmea_fix_behaviour") + ":");
		// The combo span keeps each row ports.length + 1 columns wide: in the 33 byte layout 1
		// combo spans 2 + 1 - 1 = 2, in the 183 byte one 7 combos span 1 each.
		comboFixBehaviour = new Combo[anPacket195.logging == null ? 1 : ports.length];
		for (int i = 0; i < comboFixBehaviour.length; i++) {
			comboFixBehaviour[i] = new Combo(compositeRates, SWT.READ_ONLY);
			comboFixBehaviour[i].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, ports.length + 1 - comboFixBehaviour.length, 1));
			comboFixBehaviour[i].setItems(new String[] {ANPacket195.nmeaFixBehaviourString(ANPacket195.NMEA_FIX_BEHAVIOUR_NORMAL),
					ANPacket195.nmeaFixBehaviourString(ANPacket195.NMEA_FIX_BEHAVIOUR_ALWAYS_3D)});
			// A value without an item is left unselected, and Save then keeps it.
			if (ports[i].nmeaFixBehaviour < comboFixBehaviour[i].getItemCount())
				comboFixBehaviour[i].select(ports[i].nmeaFixBehaviour);
		}

		// Indexed [port][message], while the grid is built message by message.
		comboRates = new Combo[ports.length][MESSAGES.length];
		int[][] portRates = new int[ports.length][];
		for (int i = 0; i < ports.length; i++)
			portRates[i] = rates(ports[i]);
		for (int j = 0; j < MESSAGES.length; j++) {
			Label lblMessage = new Label(compositeRates, SWT.NONE);
			lblMessage.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			lblMessage.setText(MESSAGES[j] + ":");
			for (int i = 0; i < ports.length; i++) {
				comboRates[i][j] = new Combo(compositeRates, SWT.READ_ONLY);
				comboRates[i][j].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
				// Item index is the rate code, 0 to RATE_MAXIMUM.
				for (int rate = 0; rate <= ANPacket195.RATE_MAXIMUM; rate++)
					comboRates[i][j].add(ANPacket195.rateToString(rate));
				if (portRates[i][j] < comboRates[i][j].getItemCount())
					comboRates[i][j].select(portRates[i][j]);
			}
		}
	}

	private static int[] rates(ANPacket195.Rates r) {
		return new int[] {r.gpzda, r.gpgga, r.gpvtg, r.gprmc, r.gphdt, r.gpgll, r.pashr, r.tss1,
				r.simrad, r.gprot, r.gphev, r.gpgsv, r.pfecatt, r.pfechve, r.gpgst};
	}

	private static void setRates(ANPacket195.Rates r, int[] rates) {
		r.gpzda = rates[0];
		r.gpgga = rates[1];
		r.gpvtg = rates[2];
		r.gprmc = rates[3];
		r.gphdt = rates[4];
		r.gpgll = rates[5];
		r.pashr = rates[6];
		r.tss1 = rates[7];
		r.simrad = rates[8];
		r.gprot = rates[9];
		r.gphev = rates[10];
		r.gpgsv = rates[11];
		r.pfecatt = rates[12];
		r.pfechve = rates[13];
		r.gpgst = rates[14];
	}

	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("gpio_output"));
		shell.setImage(new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png")));
		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				// Cancels polling so no request goes out after the window closes; shell = null
				// makes open() build a new window and update() ignore packets.
				main.display.timerExec(-1, timer);
				shell.dispose();
				shell = null;
				// The next window starts empty until the device answers again.
				comboRates = new Combo[0][];
				comboFixBehaviour = new Combo[0];
			}
		});

		// Filled by createTable() when the device answers.
		compositeRates = new Composite(shell, SWT.NONE);
		compositeRates.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		btnSave.setText(main.messages.getString("save"));
		btnSave.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				try {
					for (int i = 0; i < ports.length; i++) {
						// Unselected combos keep the value the device reported.
						Combo comboFix = comboFixBehaviour[Math.min(i, comboFixBehaviour.length - 1)];
						if (comboFix.getSelectionIndex() >= 0)
							ports[i].nmeaFixBehaviour = comboFix.getSelectionIndex();
						// Starts from the reported rates so that only selected combos change them.
						int[] portRates = rates(ports[i]);
						for (int j = 0; j < MESSAGES.length; j++) {
							if (comboRates[i][j].getSelectionIndex() >= 0)
								portRates[j] = comboRates[i][j].getSelectionIndex();
						}
						setRates(ports[i], portRates);
					}
					anPacket195.permanent = true;
					// Written in the layout the device answered with.
					main.transmitData(ANPacketDecoder.packetEncode(anPacket195.toANPacket()));
					// Disables editing and asks for the configuration again, so the table shows
					// what the device holds.
					setUpToDate(false);
				} catch (IndexOutOfBoundsException e) {
					// toANPacket refuses a value out of range, which only a device reply can hold.
					System.err.println(e.toString());
				}
			}
		});

		timer = new Runnable() {
			public void run() {
				if (upToDate == false) {
					// Packet 1 listing id 195 asks for the configuration; it is sent again every
					// 1000 ms while upToDate is false.
					ANPacket packet = new ANPacket(1, 1);
					packet.data[0] = (byte) 195;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					main.display.timerExec(1000, this);
				}
			}
		};

		// Must come last: setUpToDate() uses btnSave and timer.
		setUpToDate(false);
	}
}
