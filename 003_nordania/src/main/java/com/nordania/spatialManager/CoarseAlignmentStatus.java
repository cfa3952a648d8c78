/*
 * Shows coarse heading alignment progress decoded from packet 71. Building the dialog creates a
 * status label, a progress bar and a warning label, then starts a timer that requests packet 71
 * every second for as long as the shell exists. update() decodes each received packet on the UI
 * thread, picks one status and warning pair from an ordered chain of checks, and sets the bar to
 * the first quadrant count. Disposing the shell cancels the timer and clears the reference so the
 * next open rebuilds the dialog.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket71;
import com.nordania.anPackets.ANPacketDecoder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class CoarseAlignmentStatus {
	private Shell shell = null;
	private Main main;
	/**
	 * Unlike the settings dialogs, this timer has no stop condition of its own; it polls until the
	 * dispose listener cancels it.
	 */
	private Runnable timer;
	
	private Label lblStatus; 
	private Label lblWarning; 
	private ProgressBar progressBarTotalCompletion;
	
	public CoarseAlignmentStatus(Main main) {
		this.main = main;
	}
	
	public void open() {
		if(shell == null) {
			createContents();
			shell.pack();
			shell.open();
			shell.layout();
		} else {
			shell.open();
		}		
	}
	
	/** called when there is data to update the dialog with. */
	public void update(final ANPacket packet) {
		if(shell != null) {
			main.display.asyncExec(new Runnable() {
				public void run() {
					if(shell != null) {
						ANPacket71 anPacket71 = new ANPacket71(packet);
						
						// The first matching branch wins, so the order matters: with
						// northSeekingInitialised set, a count of 100 reports completion and a
						// count of 60 reports an alternate source, whatever the restart flags say,
						// while a count above 100 falls through to the checks below.
						if(anPacket71.northSeekingInitialised && anPacket71.quadrantCount[0] == 100) {
							lblStatus.setText("Heading coarse alignment complete");
							
							if(anPacket71.invalidLatitude)
								lblWarning.setText("Warning - Check latitude, value out of range");
							else
								lblWarning.setText("");
							
						} else if(anPacket71.northSeekingInitialised && anPacket71.quadrantCount[0] < 100) {
							lblStatus.setText("Heading initialised from alternate source");
							lblWarning.setText("");
							
						} else if (anPacket71.positionNotReady) {
							lblStatus.setText("Awaiting position via GNSS or manual input...");
							lblWarning.setText("");
							
						} else if (anPacket71.excessiveMovement) {
							lblStatus.setText("Initialising...");
							lblWarning.setText("Initialisation restarted - Excessive motion detected");
							
						} else if (anPacket71.changeLeverArm) {
							lblStatus.setText("Initialising...");
							lblWarning.setText("Initialisation restarted - Change in COG lever arm detected");
							
						} else if (anPacket71.changeLatitude){
							lblStatus.setText("Initialising...");
							lblWarning.setText("Initialisation restarted - Change in latitude detected");
							
						} else if (!anPacket71.northSeekingInitialised && anPacket71.quadrantCount[0] > 0){
							lblStatus.setText("Initialising...");
							lblWarning.setText("");
							
						} else {
							lblStatus.setText("System warmup in progress, this can take up to 3 minutes. Please wait...");
							lblWarning.setText("");
						}
						
						//update the progress bar
						progressBarTotalCompletion.setSelection(anPacket71.quadrantCount[0]);
					}
				}
			});
		}
	}

	protected void createContents() {
		shell = new Shell(main.shell);
		// The minimum size keeps room for the longest status and warning texts after open() packs
		// the shell.
		shell.setMinimumSize(500, 130);
		shell.setText("Coarse Heading Alignment");
		shell.setImage(new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png")));
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				//stop the timer
				main.display.timerExec(-1, timer);
				
				//close the dialog
				shell.dispose();
				shell = null;
			}
		});
		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
	
		Group grpCoarseNorthSeeking = new Group(shell, SWT.SHADOW_IN);
		grpCoarseNorthSeeking.setLayout(new GridLayout(1, false));
		grpCoarseNorthSeeking.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		lblStatus = new Label(grpCoarseNorthSeeking, SWT.CENTER);
		lblStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		lblStatus.setText("Status unknown");
	
		// No range is set, so SWT's default of 0 to 100 applies, which fits the count of 100 that
		// update() treats as complete.
		progressBarTotalCompletion = new ProgressBar(grpCoarseNorthSeeking, SWT.NONE);
		progressBarTotalCompletion.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, false, 1, 1));
		
		lblWarning = new Label(grpCoarseNorthSeeking, SWT.CENTER);
		lblWarning.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		// This error text stays until the first decoded packet 71 replaces it, so it shows only
		// while no status has arrived.
		lblWarning.setText("Initialisation error - Unable to recieve initialisation status from device");	
		
		// Each run sends a one-byte request for packet 71 and reschedules itself 1000 ms later.
		timer = new Runnable() {
			public void run() {
				//request packet 71 from the device
				ANPacket packet = new ANPacket(1, 1);
				packet.data[0] = 71;
				main.transmitData(ANPacketDecoder.packetEncode(packet));
				main.display.timerExec(1000, this);
			}
		};
		// Sends the first request at once instead of waiting a second for data.
		timer.run();
	}
}
