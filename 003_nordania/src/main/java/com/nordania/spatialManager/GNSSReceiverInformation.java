/*
 * Shows a window with the GNSS receiver's details, decoded from GNSS Information packets, and lets
 * the user send a license string to the receiver. The first open builds the widgets once and
 * starts a one-second polling request for that packet. update() is fed received packets, keeps the
 * latest decoded copy, and posts label refreshes to the display thread with asyncExec. A
 * deviceChanged flag, set only when a packet's bytes differ from the previous one, makes the
 * refresh rerun the Trimble-only visibility rules and repack the shell. Disposing the window
 * cancels the polling and sets shell back to null, so the next open() rebuilds everything.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket69;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.trimblePackets.TrimblePacket;
import com.nordania.trimblePackets.TrimblePacketDecoder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Any selection event from a widget this is registered on opens the window, or raises it if it
 * already exists.
 */
public class GNSSReceiverInformation extends SelectionAdapter {
	@Override
	public void widgetSelected(SelectionEvent e) {
		open();
	}

	/**
	 * Null whenever the window is not built; open, clear, update and the posted runnables all test
	 * it to decide whether the widgets exist.
	 */
	private Shell shell = null;
	private Main main;
	
	/**
	 * One self-rescheduling Runnable; the dispose listener cancels it with timerExec(-1, timer),
	 * which only works because it passes this same reference.
	 */
	private Runnable timer;
	
	private Group grpGnssReceiverInformation;
	private Label textModel;
	private Label textSerialNumber;
	private Label textFirmwareVersion;
	private Label textHardwareRevision;
	private Label lblLicense;
	private Label textLicense;
	private Group grpOmnistarActivation;
	private Label textOmnistarSerialNumber;
	private Label textEngineMode;
	private Label textSubscriptionStart;
	private Label textSubscriptionExpiry;
	private Label lblRtkAccuracy;
	private Label textRTKAccuracy;
	private Group grpGnssReceiverLicense;
	private Text textLicenseUpdate;
	
	// Last received packet
	private ANPacket lastPacket = null;
	/**
	 * Set to an empty ANPacket69 in the constructor, then replaced only when a packet with new
	 * contents arrives.
	 */
	private ANPacket69 anPacket69 = null;
	
	/**
	 * Set by update() on the caller's thread and read and reset inside the runnable on the display
	 * thread.
	 */
	private boolean deviceChanged = false;
	
	public GNSSReceiverInformation(Main main) {
		this.main = main;
		anPacket69 = new ANPacket69();
	}
	
	/**
	 * pack() runs after createContents, so the shell is sized to its content rather than the
	 * setSize values.
	 */
	public void open() {
		if (shell == null) {
			createContents();
			requestPacket();
			shell.pack();
			shell.open();
			shell.layout();
		} else {
			shell.open();
		}
	}
	
	/**
	 * Stored state is reset at once, while blanking the labels is deferred to the display thread.
	 * Because lastPacket becomes null, the next update() always counts as a device change and
	 * reapplies visibility.
	 */
	public void clear() {
		anPacket69 = new ANPacket69();
		lastPacket = null;
		
		if (shell != null) {
			main.display.asyncExec(new Runnable() {
				@Override
				public void run() {
					// Checked again because the window may be disposed between posting this
					// runnable and its running.
					if (shell != null) {
						textModel.setText("");
						textSerialNumber.setText("");
						textFirmwareVersion.setText("");
						textHardwareRevision.setText("");
						textLicense.setText("");
						textRTKAccuracy.setText("");
						textOmnistarSerialNumber.setText("");
						textSubscriptionStart.setText("");
						textSubscriptionExpiry.setText("");
						textEngineMode.setText("");
						updateVisibility();
						shell.layout();
				        shell.pack();
					}
				}
			});
		}
	}
	
	public void update(ANPacket packet) {
		ANPacket69 newPacket69 = new ANPacket69(packet);
		
		// A packet counts as new if there was none before or its id, length or data bytes differ.
		// The identical packets returned by the one-second poll leave deviceChanged false, so
		// labels are rewritten but layout is not redone.
		if ((lastPacket == null) || (lastPacket.id != packet.id) || (lastPacket.length != packet.length) || !Arrays.equals(lastPacket.data, packet.data)) {
			deviceChanged = true;
			anPacket69 = newPacket69;
			lastPacket = packet;
		}
		
		if (shell != null) {
			main.display.asyncExec(new Runnable() {
				@Override
				public void run() {
					if (shell != null) {
						// Reads the anPacket69 field when the runnable executes, not when it was
						// posted, so it shows the newest stored packet.
						textModel.setText(anPacket69.receiverModelDescription());
						textSerialNumber.setText(anPacket69.gnssSerialNumber);
						textFirmwareVersion.setText(Float.toString(anPacket69.firmwareVersion));
						
						// Written only when positive; otherwise the label keeps its earlier text
						// until clear() blanks it.
						if (anPacket69.hardwareVersion > 0)
							textHardwareRevision.setText(Float.toString(anPacket69.hardwareVersion));
						
						// Only manufacturer 0x01 fills these fields; for other receivers
						// updateVisibility hides the widgets that show them.
						if (anPacket69.gnssManufacturerID == 0x01) {
							textLicense.setText(anPacket69.getLicense());
							textRTKAccuracy.setText(anPacket69.rtkDitheringDescription());
							textOmnistarSerialNumber.setText(Long.toString(anPacket69.omnistarSerialNumber));
							textSubscriptionStart.setText(anPacket69.omnistarSubscriptionStart.toString());
							textSubscriptionExpiry.setText(anPacket69.omnistarSubscriptionExpiry.toString());
							textEngineMode.setText(anPacket69.omnistarEngineModeDescription());
						}
						
						if (deviceChanged) {
							// Reset before relayout so later runnables for unchanged packets skip
							// the repack.
							deviceChanged = false;
							updateVisibility();
							shell.layout();
					        shell.pack();
						}
					}
				}
			});
		}
	}
	
	protected void createContents() {
		shell = new Shell(main.shell, SWT.SHELL_TRIM);
		shell.setSize(425, 695);
		shell.setText("GNSS Receiver Information");
		shell.setImage(new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png")));
		
		shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
				// Stops the polling when the window closes; nulling shell lets open() rebuild the
				// window next time.
				main.display.timerExec(-1, timer);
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
		
		// Collects the value labels that get click-to-copy behaviour at the end of this method.
		ArrayList<Label> copyLabels = new ArrayList<>();
		
		grpGnssReceiverInformation = new Group(shell, SWT.NONE);
		grpGnssReceiverInformation.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		grpGnssReceiverInformation.setText("GNSS Receiver Information");
		grpGnssReceiverInformation.setLayout(new GridLayout(2, false));
		
		Label lblModel = new Label(grpGnssReceiverInformation, SWT.NONE);
		lblModel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblModel.setText("Model:");
		
		textModel = new Label(grpGnssReceiverInformation, SWT.NONE);
		textModel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		copyLabels.add(textModel);
		
		Label lblSerialNumber = new Label(grpGnssReceiverInformation, SWT.NONE);
		lblSerialNumber.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSerialNumber.setText("Serial Number:");
		
		textSerialNumber = new Label(grpGnssReceiverInformation, SWT.NONE);
		GridData gd_textSerialNumber = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_textSerialNumber.widthHint = 200;
		textSerialNumber.setLayoutData(gd_textSerialNumber);
		copyLabels.add(textSerialNumber);
		
		Label lblFirmwareVersion = new Label(grpGnssReceiverInformation, SWT.NONE);
		lblFirmwareVersion.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblFirmwareVersion.setText("Firmware Version:");
		
		textFirmwareVersion = new Label(grpGnssReceiverInformation, SWT.NONE);
		textFirmwareVersion.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		copyLabels.add(textFirmwareVersion);
		
		Label lblHardwareRevision = new Label(grpGnssReceiverInformation, SWT.NONE);
		lblHardwareRevision.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblHardwareRevision.setText("Hardware Version:");
		
		textHardwareRevision = new Label(grpGnssReceiverInformation, SWT.NONE);
		textHardwareRevision.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		copyLabels.add(textHardwareRevision);
		
		lblLicense = new Label(grpGnssReceiverInformation, SWT.NONE);
		lblLicense.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblLicense.setText("License:");
		
		textLicense = new Label(grpGnssReceiverInformation, SWT.NONE);
		GridData gd_textLicense = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_textLicense.widthHint = 450;
		textLicense.setLayoutData(gd_textLicense);
		copyLabels.add(textLicense);
		
		// Created between the License row and the RTK row, but the RTK labels are added to the
		// information group, so in the window the RTK row still follows License and this group
		// sits between the information and Omnistar groups.
		grpGnssReceiverLicense = new Group(shell, SWT.NONE);
		grpGnssReceiverLicense.setLayout(new GridLayout(1, false));
		grpGnssReceiverLicense.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		grpGnssReceiverLicense.setText("GNSS Receiver License Update");
		
		textLicenseUpdate = new Text(grpGnssReceiverLicense, SWT.BORDER | SWT.MULTI);
		GridData gd_textLicenseUpdate = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_textLicenseUpdate.heightHint = 60;
		textLicenseUpdate.setLayoutData(gd_textLicenseUpdate);
		
		Button btnSendLicense = new Button(grpGnssReceiverLicense, SWT.NONE);
		btnSendLicense.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					byte[] licenseData;
					
					// Trimble receivers other than models 0x04 and 0x05 get the license wrapped in
					// a Trimble packet of id 0xC1 with a leading 0x00 byte; all others get plain
					// ASCII ending in CRLF. Newlines, spaces and carriage returns are stripped in
					// both paths. Example: "AB CD\n" becomes "ABCD", giving Trimble data
					// 0x00,'A','B','C','D', or otherwise "ABCD\r\n".
					if ((anPacket69 != null) && (anPacket69.gnssManufacturerID == 0x01) && (anPacket69.gnssReceiverModel != 0x04) && (anPacket69.gnssReceiverModel != 0x05)) { // Send license encoded into Trimble packet
						byte[] licenseText = textLicenseUpdate.getText().replaceAll("[\n \r]", "").getBytes("US-ASCII");
						TrimblePacket trimblePacket = new TrimblePacket(licenseText.length + 1, 0xC1);
						
						trimblePacket.data[0] = (byte) 0x00;
						
						for (int i = 0; i < licenseText.length; i++)
							trimblePacket.data[i + 1] = licenseText[i];
						
						licenseData = TrimblePacketDecoder.commPacketEncode(trimblePacket);
					}
					else
						licenseData = textLicenseUpdate.getText().replaceAll("[\n \r]", "").concat("\r\n").getBytes("US-ASCII");
					
					// Either form is carried as the payload of an AN packet with id 0x37, the same
					// id GNSSFirmwareUpdate routes as a Trimble response packet.
					ANPacket anPacket = new ANPacket(licenseData.length, 0x37);
					
					for (int i = 0; i < licenseData.length; i++)
						anPacket.data[i] = licenseData[i];
					
					main.transmitData(ANPacketDecoder.packetEncode(anPacket));
				} catch (UnsupportedEncodingException e2) {
					// US-ASCII is a charset every Java runtime must support, so this branch is not
					// expected to run; it only prints the exception.
					System.out.println(e2);
				}
			}
		});
		btnSendLicense.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		btnSendLicense.setText("Send");
		
		lblRtkAccuracy = new Label(grpGnssReceiverInformation, SWT.NONE);
		lblRtkAccuracy.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblRtkAccuracy.setText("RTK Accuracy:");
		
		textRTKAccuracy = new Label(grpGnssReceiverInformation, SWT.NONE);
		textRTKAccuracy.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		copyLabels.add(textRTKAccuracy);
		
		grpOmnistarActivation = new Group(shell, SWT.NONE);
		grpOmnistarActivation.setLayout(new GridLayout(2, false));
		grpOmnistarActivation.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		grpOmnistarActivation.setText("Omnistar/RTX");
		
		Label lblOmnistarSerialNumber = new Label(grpOmnistarActivation, SWT.NONE);
		lblOmnistarSerialNumber.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblOmnistarSerialNumber.setText("Serial Number:");
		
		textOmnistarSerialNumber = new Label(grpOmnistarActivation, SWT.NONE);
		textOmnistarSerialNumber.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		copyLabels.add(textOmnistarSerialNumber);
		
		Label lblEngineMode = new Label(grpOmnistarActivation, SWT.NONE);
		lblEngineMode.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblEngineMode.setText("Engine Mode:");
		
		textEngineMode = new Label(grpOmnistarActivation, SWT.NONE);
		textEngineMode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		copyLabels.add(textEngineMode);
		
		Label lblSubscriptionStart = new Label(grpOmnistarActivation, SWT.NONE);
		lblSubscriptionStart.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSubscriptionStart.setText("Subscription Start:");
		
		textSubscriptionStart = new Label(grpOmnistarActivation, SWT.NONE);
		textSubscriptionStart.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		copyLabels.add(textSubscriptionStart);
		
		Label lblSubscriptionExpiry = new Label(grpOmnistarActivation, SWT.NONE);
		lblSubscriptionExpiry.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSubscriptionExpiry.setText("Subscription Expiry:");
		
		textSubscriptionExpiry = new Label(grpOmnistarActivation, SWT.NONE);
		textSubscriptionExpiry.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		copyLabels.add(textSubscriptionExpiry);
		
		// Applied before the window is shown so the Trimble-only widgets match whatever anPacket69
		// holds at build time.
		updateVisibility();
		
		// Add listeners to labels to allow click to copy functionality
        for (Label label : copyLabels) {
            label.setToolTipText("Click to copy");
            label.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseUp(MouseEvent e) {
                	// Empty labels copy nothing, so clicking a blank field leaves the clipboard as
                	// it was.
                	if (!label.getText().isEmpty()) {
	                    Clipboard clipboard = new Clipboard(main.display);
	                    TextTransfer textTransfer = TextTransfer.getInstance();
	                    clipboard.setContents(new String[] { label.getText() }, new Transfer[] { textTransfer });
                	}
                }
            });
        }
	}
	
	/**
	 * Request GNSS Information packet every second
	 */
	private void requestPacket() {
		// Sends AN packet 0x01 with a single data byte 0x45, naming the GNSS Information packet
		// that update() decodes.
		timer = new Runnable() {
			@Override
			public void run() {
				// Send packet request for GNSS Information packet
				ANPacket packet = new ANPacket(1, 0x01);
				packet.data[0] = 0x45;
				
				main.transmitData(ANPacketDecoder.packetEncode(packet));
				// Reschedules itself every 1000 ms on the display thread until the dispose
				// listener cancels it.
				main.display.timerExec(1000, this);
			}
		};
		
		// The first request goes out immediately and synchronously, and the following ones come
		// from the timer.
		timer.run();
	}
	
	/**
	 * Only show License text, RTK Accuracy, GNSS Receiver License Update and Omnistar/RTX if GNSS receiver is from Trimble
	 */
	private void updateVisibility() {
		// Manufacturer ID 0x01 is the Trimble case, the same test update() uses to fill the
		// Trimble-only labels.
		boolean isTrimble = (anPacket69 != null) && (anPacket69.gnssManufacturerID == 0x01);
		
		setControlVisibility(lblLicense, isTrimble);
		setControlVisibility(textLicense, isTrimble);
		setControlVisibility(lblRtkAccuracy, isTrimble);
		setControlVisibility(textRTKAccuracy, isTrimble);
		setControlVisibility(grpGnssReceiverLicense, isTrimble);
		setControlVisibility(grpOmnistarActivation, isTrimble);
	}
	
	/**
	 * Setting exclude makes GridLayout reserve no space for hidden controls, but it takes effect
	 * only on the next layout, which callers trigger. The cast requires GridData layout data,
	 * which each of the six controls passed here has.
	 */
	private void setControlVisibility(Control control, boolean visible) {
		control.setVisible(visible);
        ((GridData) control.getLayoutData()).exclude = !visible;
	}
}
