/*
 * Lets the user type a position and a heading in degrees and sends them to the device as encoded
 * packets through main.transmitData. open builds the widgets the first time it is called and again
 * after the shell has been disposed; otherwise it just reopens the existing shell. The fields
 * start with values from main.anPacket20, which holds radians, and show them in degrees. While the
 * ground-height box is ticked, each edit to latitude or longitude looks up the terrain elevation
 * on the World Wind globe and writes it into the height field, which is then sent with the
 * position.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

import gov.nasa.worldwind.geom.Angle;

import java.util.Date;
import java.util.Locale;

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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ManualInitialisation {

	private Shell shell = null;
	private Main main;

	/**
	 * Latitude, longitude and heading hold decimal text in degrees and height holds metres. The
	 * save handlers read them with Double.parseDouble or Float.parseFloat, so the text must use a
	 * dot as the decimal separator.
	 */
	private Text textLatitude;
	private Text textLongitude;
	private Text textHeight;
	private Text textHeading;
	/**
	 * When ticked, the height follows the globe's elevation at the entered position and the height
	 * field is read-only.
	 */
	private Button btnCheckButton = null;

	public ManualInitialisation(Main main) {

		this.main = main;
	}

	// Open the ManualInitialisation dialog
	public void open() {

		// The dispose listener sets shell back to null, so a closed dialog is rebuilt with fresh
		// values from main.anPacket20. An open one keeps whatever the user has typed.
		if (shell == null) {

			createContents();
			shell.pack();
			shell.open();
			shell.layout();

		} else {

			shell.open();
		}
	}

	protected void createContents() {

		shell = new Shell(main.shell);
		shell.setSize(442, 377);
		shell.setText("Manual Initialisation");
		shell.setImage(new Image(main.display, Main.class
				.getResourceAsStream("/images/an_icon.png")));
		GridLayout gl_shell = new GridLayout(1, false);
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

				shell.dispose();
				// Clearing the field makes the next open call rebuild the widgets instead of
				// reopening a disposed shell.
				shell = null;
			}
		});

		Group grpPosition = new Group(shell, SWT.NONE);
		grpPosition.setLayout(new GridLayout(3, false));
		grpPosition.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false,
				1, 1));
		grpPosition.setText("Position");

		Label lblLatitude = new Label(grpPosition, SWT.NONE);
		lblLatitude.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblLatitude.setText(main.messages.getString("latitude") + ":");

		textLatitude = new Text(grpPosition, SWT.BORDER);
		textLatitude.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		// Locale.ENGLISH forces a dot decimal separator so the text parses back with
		// Double.parseDouble. For example, 0.5 rad is shown as 0.5 * 180 / π = 28.647890.
		textLatitude.setText(String.format(Locale.ENGLISH, "%.6f",
				main.anPacket20.position[0] * 180 / Math.PI));

		Label lblLatitudeDegrees = new Label(grpPosition, SWT.NONE);
		lblLatitudeDegrees.setText(main.messages.getString("degrees"));

		Label lblLongitude = new Label(grpPosition, SWT.NONE);
		lblLongitude.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblLongitude.setText(main.messages.getString("longitude") + ":");

		textLongitude = new Text(grpPosition, SWT.BORDER);
		textLongitude.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		textLongitude.setText(String.format(Locale.ENGLISH, "%.6f",
				main.anPacket20.position[1] * 180 / Math.PI));

		Label lblLongitudeDegrees = new Label(grpPosition, SWT.NONE);
		lblLongitudeDegrees.setText(main.messages.getString("degrees"));

		Label lblHeight = new Label(grpPosition, SWT.NONE);
		lblHeight.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblHeight.setText(main.messages.getString("height") + ":");

		textHeight = new Text(grpPosition, SWT.BORDER);
		// Disabled to match the check box, which starts ticked. setSelection below does not fire
		// the selection listener, so this state has to be set here.
		textHeight.setEnabled(false);
		textHeight.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		textHeight.setText(String.format(Locale.ENGLISH, "%.3f",
				main.anPacket20.position[2]));

		Label lblMetres = new Label(grpPosition, SWT.NONE);
		lblMetres.setText(main.messages.getString("metres"));

		// The empty label fills the first grid column so the check box lines up under the text
		// fields.
		new Label(grpPosition, SWT.NONE);

		btnCheckButton = new Button(grpPosition, SWT.CHECK);
		btnCheckButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Height becomes editable only while the box is unticked. A disabled field still
				// holds its text, and that text is still read on save.
				if (btnCheckButton.getSelection()) {
					textHeight.setEnabled(false);
				} else {
					textHeight.setEnabled(true);
				}
			}
		});
		btnCheckButton.setSelection(true);
		btnCheckButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
				false, false, 2, 1));
		btnCheckButton.setText("Set to ground height");

		Button btnSavePosition = new Button(grpPosition, SWT.NONE);
		btnSavePosition.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER,
				false, false, 3, 1));
		btnSavePosition.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// Send the Manual Initialisation packet

				try {

					// The payload written below covers bytes 0 to 35. It holds three doubles
					// (latitude and longitude in radians, height as entered) followed by three
					// floats.
					ANPacket packet = new ANPacket(36, 45);

					double latitude = Double.parseDouble(textLatitude.getText());
					double longitude = Double.parseDouble(textLongitude
							.getText());

					TypeConversion.doubleToBytes(packet.data, 0, latitude
							* Math.PI / 180);
					TypeConversion.doubleToBytes(packet.data, 8, longitude
							* Math.PI / 180);
					TypeConversion.doubleToBytes(packet.data, 16,
							Double.parseDouble(textHeight.getText()));
					TypeConversion.floatToBytes(packet.data, 24, 1);
					TypeConversion.floatToBytes(packet.data, 28, 1);
					TypeConversion.floatToBytes(packet.data, 32, (float) 2);

					main.transmitData(ANPacketDecoder.packetEncode(packet));

				} catch (NumberFormatException nfe) {

					// A malformed number skips only the position packet. The time packet and the
					// one-byte packet below are still sent.
					System.err.println(nfe.toString());
				}

				ANPacket packet = new ANPacket(8, 52);

				// Takes the current time plus 50 ms and splits it into whole seconds and a
				// microsecond remainder. For example, 1000000123 ms becomes 1000000173, which
				// gives 1000000 s and 173 * 1000 = 173000 µs.
				long utc_milliseconds = (new Date().getTime() + 50);
				long utc_time = utc_milliseconds / 1000;

				int microseconds = (int) (utc_milliseconds % 1000) * 1000; // uSeconds
				// Seconds are narrowed to a 32-bit int before being written at offset 0, with the
				// microseconds following at offset 4.
				TypeConversion.int32ToBytes(packet.data, 0, (int) utc_time);
				TypeConversion.int32ToBytes(packet.data, 4, microseconds);

				main.transmitData(ANPacketDecoder.packetEncode(packet));

				// This one-byte packet's payload repeats 45, the number passed when the position
				// packet was built.
				packet = new ANPacket(1, 1);
				packet.data[0] = 45;

				main.transmitData(ANPacketDecoder.packetEncode(packet));
			}
		});
		btnSavePosition.setText(main.messages.getString("save"));

		Group grpHeading = new Group(shell, SWT.NONE);
		grpHeading.setLayout(new GridLayout(2, false));
		grpHeading.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false,
				1, 1));
		grpHeading.setText("Heading");

		textHeading = new Text(grpHeading, SWT.BORDER);
		// The heading comes from orientation[2] in radians and is shown in degrees; for example,
		// π/2 shows as 90.000.
		textHeading.setText(String.format(Locale.ENGLISH, "%.3f",
				180 * main.anPacket20.orientation[2] / Math.PI));
		textHeading.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));

		Label lblHeadingDegrees = new Label(grpHeading, SWT.NONE);
		lblHeadingDegrees.setText("Degrees");

		Button btnSaveHeading = new Button(grpHeading, SWT.NONE);
		btnSaveHeading.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent event) {

				try {

					// The payload is two floats: the entered heading converted to radians, then
					// 0.1 degree converted to radians (about 0.001745).
					ANPacket packet = new ANPacket(8, 48);

					TypeConversion.floatToBytes(packet.data, 0,
							(float) (Float.parseFloat(textHeading.getText())
									* Math.PI / 180));
					TypeConversion.floatToBytes(packet.data, 4,
							(float) (0.1 * Math.PI / 180));

					main.transmitData(ANPacketDecoder.packetEncode(packet));

					// This one-byte packet carries 48, the same number given when the heading
					// packet was built. It is sent only if the heading packet was sent.
					packet = new ANPacket(1, 1);
					packet.data[0] = 48;

					main.transmitData(ANPacketDecoder.packetEncode(packet));

				} catch (Exception e) {
					// Any failure, including heading text that cannot be parsed, is printed, and
					// nothing after the failing step is sent.
					e.printStackTrace();
				}
			}
		});
		btnSaveHeading.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER,
				false, false, 2, 1));
		btnSaveHeading.setText("Save");
		
		// The listeners are added after the initial setText calls, so filling the fields at
		// creation does not trigger an elevation lookup.
		textLatitude.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				
				// Runs only while the box is ticked. Both fields must parse, so a partial entry
				// such as "-" throws NumberFormatException and leaves the height as it was.
				if(btnCheckButton.getSelection()){
					
					try {

						double latitude = Double.parseDouble(textLatitude
								.getText());
						double longitude = Double.parseDouble(textLongitude
								.getText());

						// Takes the elevation from the World Wind globe at the position in
						// degrees. Double.toString also writes a dot separator, so the value
						// parses back on save.
						textHeight.setText(Double.toString(main.worldWindCanvas.getModel().getGlobe()
								.getElevation(Angle.fromDegreesLatitude(latitude), Angle.fromDegreesLongitude(longitude))));
						
					} catch (NumberFormatException nfe) {

					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		});
		
		// Same handler as for latitude, so editing either coordinate refreshes the height.
		textLongitude.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				
				if(btnCheckButton.getSelection()){
					
					try {

						double latitude = Double.parseDouble(textLatitude
								.getText());
						double longitude = Double.parseDouble(textLongitude
								.getText());

						textHeight.setText(Double.toString(main.worldWindCanvas.getModel().getGlobe()
								.getElevation(Angle.fromDegreesLatitude(latitude), Angle.fromDegreesLongitude(longitude))));
						
					} catch (NumberFormatException nfe) {

					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}				
			}
		});
	}
}
