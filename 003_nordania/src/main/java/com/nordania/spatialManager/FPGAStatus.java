/*
 * Shows a status window for packet 178 and keeps it fed by polling. The class is also a selection
 * listener, so any widget's selection event can open the window. open builds the window once and
 * reuses it until disposal. update decodes each packet, moves the request deadline 900 ms ahead
 * and, while the window exists, refreshes the SLED icons and the streamer and axis labels on the
 * display thread. A timer made with the window checks that deadline each second and sends a
 * request only after it has passed.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket178;
import com.nordania.anPackets.ANPacketDecoder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class FPGAStatus extends SelectionAdapter {

	private Shell shell = null;
	private Main main;

	Label lblStreamerCount;
	Label lblStreamerFailure;
	Label[] lblAxisErrorCount;
	Label[] lblLastAxisFailure;

	private Runnable timer;
	/**
	 * This is the time in ms before which no request is sent. At 0, the first timer run sends one
	 * at once.
	 */
	private long fpgaStatusTimeout = 0;

	@Override
	public void widgetSelected(SelectionEvent e) {
		open();
	}

	public FPGAStatus(Main main) {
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
		// Decoding and setting the deadline happen on the calling thread even with the window
		// closed, so a steady packet stream keeps the poll quiet.
		final ANPacket178 fpga_status_packet = new ANPacket178(packet);
		fpgaStatusTimeout = System.currentTimeMillis() + 900;

		if (shell != null) {
			main.display.asyncExec(new Runnable() {
				public void run() {
					// Rechecked on the display thread because the window may close between
					// asyncExec and the run.
					if (shell != null) {
						// update UI elements
						sledTempGood.setState(fpga_status_packet.sledTempGood);
						itecGood.setState(fpga_status_packet.sledITECGood);
						mpdGood.setState(fpga_status_packet.sledMPDGood);
						lblStreamerCount.setText(String.format("Count: %d",fpga_status_packet.streamerErrorCount));
						lblStreamerFailure.setText(fpga_status_packet.streamerFailureString());
						// Indexes 0, 1 and 2 match the X, Y and Z groups built in createContents.
						for (int i = 0; i < 3; i++)
						{
							lblAxisErrorCount[i].setText(String.format("Count: %d",fpga_status_packet.axisErrorCount[i]));
							lblLastAxisFailure[i].setText(fpga_status_packet.axisFailureString(i));
						}
					}
				}
			});
		}
	}

	/**
	 * Built in createContents. update uses them only while shell is non-null, which means they
	 * exist.
	 */
	Status.StatusIcon sledTempGood, mpdGood, itecGood;

	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setSize(357, 207);
		shell.setText("FPGA Status");
		shell.setImage(new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png")));
		// Five equal columns: the description spans all five, and below it the SLED, streamer and
		// three axis groups take one cell each.
		GridLayout gl_shell = new GridLayout(5, true);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
				main.display.timerExec(-1, timer);
				shell.dispose();
				shell = null;
			}
		});

		Label descriptionLabel = new Label(shell, SWT.NONE);
		descriptionLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));
		descriptionLabel.setText("The errors reported in the Streamer and Axes represent the last reported error.\nIf the error count is not increasing, there is no current error.");
		
		Group grpSLED = new Group(shell,SWT.NONE);
		grpSLED.setLayout(new GridLayout(2,false));
		grpSLED.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		Label lblSLEDStatus = new Label(grpSLED,SWT.NONE);
		lblSLEDStatus.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		lblSLEDStatus.setText("SLED Status");

		Label lblSLEDTempGood = new Label(grpSLED,SWT.NONE);
		lblSLEDTempGood.setText("Temp Good");
		sledTempGood = new Status.StatusIcon(grpSLED, SWT.NONE);
		// Each icon gets colour 2 here. update only calls setState on it afterwards.
		sledTempGood.setColour(2);
		
		Label lblMPDGood = new Label(grpSLED,SWT.NONE);
		lblMPDGood.setText("MPD Good");
		mpdGood = new Status.StatusIcon(grpSLED, SWT.NONE);
		mpdGood.setColour(2);
		
		Label lblITECGood = new Label(grpSLED,SWT.NONE);
		lblITECGood.setText("ITEC Good");
		itecGood = new Status.StatusIcon(grpSLED, SWT.NONE);
		itecGood.setColour(2);
		
		Group grpStreamer = new Group(shell,SWT.NONE);
		grpStreamer.setLayout(new GridLayout(2,false));
		grpStreamer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		Label lblStreamerStatus = new Label(grpStreamer,1);
		lblStreamerStatus.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		lblStreamerStatus.setText("Streamer Status");
		
		lblStreamerCount = new Label(grpStreamer, SWT.NONE);
		lblStreamerCount.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		// The "--" placeholders and empty failure text stay until the first packet arrives.
		lblStreamerCount.setText(String.format("Count: --"));

		lblStreamerFailure = new Label(grpStreamer, SWT.NONE);
		lblStreamerFailure.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		lblStreamerFailure.setText("");

		Group[] grpAxisStatus = new Group[3];
		lblAxisErrorCount = new Label[3];
		lblLastAxisFailure = new Label[3];
		for (int i = 0; i < 3; i++)
		{
			grpAxisStatus[i] = new Group(shell,SWT.NONE);
			grpAxisStatus[i].setLayout(new GridLayout(2,false));
			grpAxisStatus[i].setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
			
			Label lblAxisStatus = new Label(grpAxisStatus[i],SWT.NONE);
			lblAxisStatus.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
			switch (i) {
			case 0:
				lblAxisStatus.setText("X Axis Status");
				break;
			case 1:
				lblAxisStatus.setText("Y Axis Status");
				break;
			case 2:
				lblAxisStatus.setText("Z Axis Status");
				break;
			}
			lblAxisErrorCount[i] = new Label(grpAxisStatus[i], SWT.NONE);
			lblAxisErrorCount[i].setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
			lblAxisErrorCount[i].setText(String.format("Count: --"));

			lblLastAxisFailure[i] = new Label(grpAxisStatus[i], SWT.NONE);
			lblLastAxisFailure[i].setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
			lblLastAxisFailure[i].setText("");
		}
		
		timer = new Runnable() {
			public void run() {
				ANPacket packet;
				// For example, a packet at t=10000 sets the deadline to 10900. A run at 10500
				// sends nothing, while a run at 11000 sends a request with ID 1 and data 0xB2.
				if (fpgaStatusTimeout < System.currentTimeMillis()) {
					packet = new ANPacket(1, 1);
					packet.data[0] = (byte) 0xB2;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
				}
				// This always reschedules; the dispose listener cancels the pending run, so the
				// one-second polling stops when the window closes.
				main.display.timerExec(1000, this);
			}
		};
		// The first run happens right away. It sends a request unless a packet arrived within the
		// last 900 ms, and it starts the one-second cycle.
		timer.run();
	}

}
