/*
 * Shows the link counters (packets and bytes decoded, bytes discarded, LRC and CRC errors) and, in
 * debug mode, the device up time. The class is also a selection listener, so a menu item or button
 * can open the dialog directly. update() saves the latest counters in fields on every call, even
 * while the dialog is closed, and createContents fills the labels from those fields, so a newly
 * opened dialog shows the last known values rather than zeros. Label refresh is queued onto the UI
 * thread with asyncExec.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class CommunicationsStatistics extends SelectionAdapter {

	/**
	 * Lets this object be registered as a listener, so any selection opens or raises the dialog.
	 */
	public void widgetSelected(SelectionEvent e) {
		open();
	}
	
	private Shell shell = null;
	private Main main;
	Label textPacketsDecoded; 
	Label textBytesDecoded; 
	Label textBytesDiscarded; 
	Label textLRCErrors; 
	Label textCRCErrors;
	Label textRunTime;
	
	/**
	 * Latest counters, kept while the dialog is closed so a new dialog can start from them.
	 */
	private int packetsDecoded = 0;
	private int bytesDecoded = 0;
	private int bytesDiscarded = 0;
	private int lrcErrors = 0;
	private int crcErrors = 0;
	
	
	public CommunicationsStatistics(Main main) {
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
	
	/**
	 * The counters are stored first and the shell is checked after, so values are kept whether or
	 * not the dialog is showing.
	 */
	public void update(int packetsDecoded, int bytesDecoded, int bytesDiscarded, int lrcErrors, int crcErrors) {
		//keep a backup of the most recent data
		this.packetsDecoded = packetsDecoded;
		this.bytesDecoded = bytesDecoded;
		this.bytesDiscarded = bytesDiscarded;
		this.lrcErrors = lrcErrors;
		this.crcErrors = crcErrors;
		
		if(shell != null) {
			main.display.asyncExec(new Runnable() {
				public void run() {
					if(shell != null) {
						// The queued runnable reads the fields, not the arguments, so if several
						// updates queue up each one shows the newest counters.
						textPacketsDecoded.setText(Integer.toString(CommunicationsStatistics.this.packetsDecoded));
						textBytesDecoded.setText(Integer.toString(CommunicationsStatistics.this.bytesDecoded));
						textBytesDiscarded.setText(Integer.toString(CommunicationsStatistics.this.bytesDiscarded));
						textLRCErrors.setText(Integer.toString(CommunicationsStatistics.this.lrcErrors));
						textCRCErrors.setText(Integer.toString(CommunicationsStatistics.this.crcErrors));
						
						if(Main.debugging) {
							// The running time is treated as whole seconds and split into days,
							// hours, minutes and seconds, e.g. 93784 gives 1d (86400), then 2h
							// (7200 of 7384), then 3m and 4s from the remaining 184.
							int s = (int)CommunicationsStatistics.this.main.deviceRunningTime;
							int d = s/(60*60*24);
							s -= d*(60*60*24);
							int h = s/(60*60);
							s -= h*(60*60);
							int m = s/(60);
							s -= m*(60);
							textRunTime.setText(String.format("%dd %dh %dm %ds", d, h, m, s));
						}
					}
				}
			});
		}
	}
	
	/**
	 * Create contents of the dialog.
	 */
	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setSize(357, 207);
		shell.setText("Communications Statistics");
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
				//close the dialog
				shell.dispose();
				// With the shell null, update() still saves the counters but skips all widget
				// work.
				shell = null;
			}
		});

		Label lblPacketsDecoded = new Label(shell, SWT.NONE);
		lblPacketsDecoded.setText("Packets Decoded:");
		textPacketsDecoded = new Label(shell, SWT.NONE);
		GridData gd_textPacketsDecoded = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		// The value labels share this column, so the width hint gives larger counts room in the
		// packed dialog.
		gd_textPacketsDecoded.widthHint = 100;
		textPacketsDecoded.setLayoutData(gd_textPacketsDecoded);
		textPacketsDecoded.setText(Integer.toString(packetsDecoded));
		
		Label lblBytesDecoded = new Label(shell, SWT.NONE);
		lblBytesDecoded.setText("Bytes Decoded:");
			
		textBytesDecoded = new Label(shell, SWT.NONE);
		textBytesDecoded.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		textBytesDecoded.setText(Integer.toString(bytesDecoded));
		
		Label lblBytesDiscarded = new Label(shell, SWT.NONE);
		lblBytesDiscarded.setText("Bytes Discarded:");
	
		textBytesDiscarded = new Label(shell, SWT.NONE);
		textBytesDiscarded.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		textBytesDiscarded.setText(Integer.toString(bytesDiscarded));
		
		Label lblLrcErrors = new Label(shell, SWT.NONE);
		lblLrcErrors.setText("LRC Errors:");

		textLRCErrors = new Label(shell, SWT.NONE);
		textLRCErrors.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		textLRCErrors.setText(Integer.toString(lrcErrors));
		
		Label lblCrcErrors = new Label(shell, SWT.NONE);
		lblCrcErrors.setText("CRC Errors:");

		textCRCErrors = new Label(shell, SWT.NONE);
		textCRCErrors.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		textCRCErrors.setText(Integer.toString(crcErrors));
		
		//the run time is only shown in debug mode
		if(Main.debugging) {
			// The up time row exists only in debug mode, and update() touches textRunTime only
			// under the same flag.
			Label lblRunTime = new Label(shell, SWT.NONE);
			lblRunTime.setText("Up Time:");
	
			textRunTime = new Label(shell, SWT.NONE);
			// Placeholder text, replaced on the first update after the dialog opens.
			textRunTime.setText("0000d 00h 00m 00s");
		}
	}
}
