/*
 * Opens a dialog for viewing and saving packet 185, the installation alignment. Until the device
 * reports its values, the dialog keeps its fields disabled and requests packet 185 once a second.
 * update fills the fields from each reply and stops the polling. Save parses the fields, sends a
 * permanent packet 185 and starts waiting for the device to report back. Closing the window
 * cancels the polling and clears shell, so the next open() builds it again.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket185;
import com.nordania.anPackets.ANPacketDecoder;

import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog for the installation alignment (packet 185): the roll, pitch and heading alignment
 * offsets, shown in degrees, and the GNSS antenna, odometer and external data offsets in metres.
 */
public class AlignmentConfiguration {

	private Shell shell = null;
	private Main main;
	Text[] textAlignment = new Text[3];
	Text[] textGnssAntennaOffset = new Text[3];
	Text[] textOdometerOffset = new Text[3];
	Text[] textExternalDataOffset = new Text[3];
	Button btnSave;
	private Runnable timer;
	/**
	 * Shared by setUpToDate and the timer; the timer stops rescheduling itself once this is true.
	 */
	private Boolean upToDate;

	public AlignmentConfiguration(Main main) {
		this.main = main;
	}

	/**
	 * Only the first open, or the first after disposal, builds and sizes the window; later calls
	 * bring the existing one back.
	 */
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
			// asyncExec runs the widget updates on the display thread. shell is checked again
			// inside because the window may have closed before the runnable runs.
			main.display.asyncExec(new Runnable() {
				public void run() {
					if (shell != null) {
						ANPacket185 anPacket185 = new ANPacket185(packet);
						// Roll, pitch and heading in radians, shown in degrees. Rounding first shows
						// the -0.0 an identity matrix gives for pitch, and float noise, as 0.000.
						double[] euler = anPacket185.dcmToEuler();
						for (int i = 0; i < 3; i++) {
							// Rounds to thousandths of a degree before formatting; 0.5 rad is
							// 28.6479 degrees, which rounds to 28648 thousandths and shows as
							// 28.648.
							textAlignment[i].setText(String.format(Locale.ENGLISH, "%.3f", Math.round(euler[i] * 180 / Math.PI * 1000) / 1000.0));
							// Float.toString reads back to the same float, so saving unchanged
							// text sends the offsets the device holds.
							textGnssAntennaOffset[i].setText(Float.toString(anPacket185.gnssAntennaOffset[i]));
							textOdometerOffset[i].setText(Float.toString(anPacket185.odometerOffset[i]));
							textExternalDataOffset[i].setText(Float.toString(anPacket185.externalDataOffset[i]));
						}
						setUpToDate(true);
					}
				}
			});
		}
	}

	/**
	 * While false, every input and the save button are disabled.
	 */
	private void setUpToDate(Boolean upToDate) {
		this.upToDate = upToDate;
		for (int i = 0; i < 3; i++) {
			textAlignment[i].setEnabled(upToDate);
			textGnssAntennaOffset[i].setEnabled(upToDate);
			textOdometerOffset[i].setEnabled(upToDate);
			textExternalDataOffset[i].setEnabled(upToDate);
		}
		btnSave.setEnabled(upToDate);
		// false starts requesting at once. true cancels the pending timer run, because timerExec
		// with -1 cancels.
		if (upToDate == false)
			timer.run();
		else
			main.display.timerExec(-1, timer);
	}

	/**
	 * One row of the grid: its name, three text boxes and the unit.
	 */
	private void createRow(String name, Text[] texts, String unit) {
		// Adds five cells, one full row of the five-column grid: name, three boxes, unit.
		Label lblName = new Label(shell, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblName.setText(name + ":");
		for (int i = 0; i < 3; i++) {
			texts[i] = new Text(shell, SWT.BORDER);
			GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
			gridData.widthHint = 80;
			texts[i].setLayoutData(gridData);
		}
		Label lblUnit = new Label(shell, SWT.NONE);
		lblUnit.setText(unit);
	}

	/**
	 * A heading row over the columns of the rows below it.
	 */
	private void createColumnNames(String[] names) {
		// The empty labels fill the first and last columns, so the names line up over the three
		// text boxes.
		new Label(shell, SWT.NONE);
		for (String name : names) {
			Label lblName = new Label(shell, SWT.NONE);
			lblName.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
			lblName.setText(name);
		}
		new Label(shell, SWT.NONE);
	}

	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("alignment"));
		shell.setImage(new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png")));
		GridLayout gl_shell = new GridLayout(5, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		// Stops the polling timer, and sets shell to null so update ignores replies and open()
		// rebuilds.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				main.display.timerExec(-1, timer);
				shell.dispose();
				shell = null;
			}
		});

		createColumnNames(new String[] {main.messages.getString("roll"), main.messages.getString("pitch"), main.messages.getString("heading")});
		createRow(main.messages.getString("alignment_offset"), textAlignment, main.messages.getString("degrees"));
		createColumnNames(new String[] {"X", "Y", "Z"});
		createRow(main.messages.getString("gnss_antenna"), textGnssAntennaOffset, main.messages.getString("metres"));
		createRow(main.messages.getString("odometer"), textOdometerOffset, main.messages.getString("metres"));
		createRow(main.messages.getString("external_data"), textExternalDataOffset, main.messages.getString("metres"));

		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 5, 1));
		btnSave.setText(main.messages.getString("save"));
		btnSave.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				// A box that doesn't parse throws before anything is sent, so a bad entry sends
				// nothing and leaves the fields enabled.
				try {
					ANPacket185 anPacket185 = new ANPacket185();
					anPacket185.permanent = true;
					double[] euler = new double[3];
					for (int i = 0; i < 3; i++) {
						// Alignment is typed in degrees and converted to radians before eulerToDCM
						// builds the packet's matrix.
						euler[i] = Double.parseDouble(textAlignment[i].getText()) * Math.PI / 180;
						anPacket185.gnssAntennaOffset[i] = Float.parseFloat(textGnssAntennaOffset[i].getText());
						anPacket185.odometerOffset[i] = Float.parseFloat(textOdometerOffset[i].getText());
						anPacket185.externalDataOffset[i] = Float.parseFloat(textExternalDataOffset[i].getText());
					}
					anPacket185.eulerToDCM(euler);
					main.transmitData(ANPacketDecoder.packetEncode(anPacket185.toANPacket()));
					// Controls stay disabled until the device's next packet 185 confirms what it
					// stored.
					setUpToDate(false);
				} catch (NumberFormatException e) {
					System.err.println(e.toString());
				}
			}
		});

		// Each run sends a one-byte packet with id 1 carrying 185, and schedules itself again
		// after 1000 ms.
		timer = new Runnable() {
			public void run() {
				if (upToDate == false) {
					ANPacket packet = new ANPacket(1, 1);
					packet.data[0] = (byte) 185;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					main.display.timerExec(1000, this);
				}
			}
		};

		// timer must be assigned before this call, since setUpToDate(false) runs it immediately to
		// send the first request.
		setUpToDate(false);
	}
}
