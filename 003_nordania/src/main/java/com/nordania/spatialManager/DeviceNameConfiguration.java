/*
 * Lets the user read and change the device name carried in packet 204. The window starts stale:
 * the text box and Save are disabled, and a timer sends a one-byte request every second. When
 * update gets a packet of at least 65 bytes, it shows the decoded name and marks the window
 * current, which enables editing and cancels the timer. Save encodes the text as packet 204, sends
 * it and returns to the stale state, so the name is read back from the device.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket204;
import com.nordania.anPackets.ANPacketDecoder;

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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DeviceNameConfiguration {

	private Text textDeviceName;
	private Shell shell = null;
	private Main main;
	private Button btnSave;
	private Runnable timer;
	/**
	 * This is false from window creation and after each save, and true once a reply has filled the
	 * text box.
	 */
	private Boolean upToDate;

	public DeviceNameConfiguration(Main main) {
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

	/**
	 * The work moves to the display thread. shell is checked again there because the window may
	 * close before the runnable runs. A shorter packet is ignored, and polling goes on.
	 */
	public void update(final ANPacket packet) {
		if (shell != null) {
			main.display.asyncExec(new Runnable() {
				public void run() {
					if (shell != null) {
						if (packet.length >= ANPacket204.LENGTH) {
							ANPacket204 anPacket204 = new ANPacket204(packet);
							textDeviceName.setText(anPacket204.getDeviceName());
							setUpToDate(true);
						}
					}
				}
			});
		}
	}

	/**
	 * Both btnSave and timer must already exist. Passing false runs the timer at once, sending the
	 * first request straight away. Passing true cancels its pending run.
	 */
	private void setUpToDate(Boolean upToDate) {
		this.upToDate = upToDate;
		textDeviceName.setEnabled(upToDate);
		btnSave.setEnabled(upToDate);
		if (!upToDate) {
			timer.run();
		} else {
			main.display.timerExec(-1, timer);
		}
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText("Device Name Configuration");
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
			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
				// Clearing shell makes open build a fresh window and makes update skip widget
				// work.
				main.display.timerExec(-1, timer);
				shell.dispose();
				shell = null;
			}
		});

		Label lblNameLabel = new Label(shell, SWT.NONE);
		lblNameLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNameLabel.setText("Device Name:");

		textDeviceName = new Text(shell, SWT.BORDER);
		textDeviceName.setEnabled(false);
		GridData gdTextDeviceName = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gdTextDeviceName.minimumWidth = 300;
		textDeviceName.setLayoutData(gdTextDeviceName);
		textDeviceName.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// This re-applies the current state. While the window is stale, each edit also
				// runs the timer, sending another request.
				setUpToDate(upToDate);
			}
		});

		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					ANPacket204 anPacket204 = new ANPacket204();
					anPacket204.setDeviceName(textDeviceName.getText());
					main.transmitData(ANPacketDecoder.packetEncode(anPacket204.toANPacket()));

					setUpToDate(false);

				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
		});
		btnSave.setText(main.messages.getString("save"));
		// It sends a packet of ID 1 with data byte 0xCC, then runs again after 1000 ms. It stops
		// rescheduling once upToDate is true.
		timer = new Runnable() {
			@Override
			public void run() {
				if (!upToDate) {
					ANPacket packet = new ANPacket(1, 1);
					packet.data[0] = (byte) 0xCC;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					main.display.timerExec(1000, this);
				}
			}
		};

		// This runs last, when the text box, button and timer all exist, and starts the first
		// request.
		setUpToDate(false);
	}
}
