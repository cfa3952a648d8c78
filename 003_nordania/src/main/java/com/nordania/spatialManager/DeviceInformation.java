/*
 * Shows a dialog with the connected device's information and its subcomponents, filled from
 * packets passed to update. open resets the stored packets and builds the window only when none
 * exists; building it starts a timer that sends one request for packets 3, 13 and 14 every second,
 * and the window's dispose listener stops that timer. update decodes a packet on the calling
 * thread, compares it with the stored copy and, when it changed, queues the widget change on the
 * display thread with asyncExec. A new packet 3 drops the stored 13 and 14 data and a new 13 drops
 * the 14 data, so subcomponents appear only once packets 3 and 13 agree on the serial.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket13;
import com.nordania.anPackets.ANPacket14;
import com.nordania.anPackets.ANPacket3;
import com.nordania.anPackets.ANPacketDecoder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class DeviceInformation {

	/**
	 * Null while no window is open; the dispose listener resets it, so open rebuilds the contents
	 * next time.
	 */
	private Shell shell = null;
	
	private Main main;
	
	/**
	 * Re-arms itself through timerExec and is cancelled with a delay of -1 when the window is
	 * disposed.
	 */
	private Runnable timer;
	
	protected ANPacket3 deviceInformation = new ANPacket3();
		
	protected ANPacket13 extendedDeviceInformation = new ANPacket13();
	
	protected ANPacket14 subcomponents = new ANPacket14();
	
	private DeviceInformationWidget deviceInformationWidget;
	
	private Group subcomponentGroup;
	/**
	 * Children of subcomponentGroup, one per subcomponent of the shown packet 14. Entries may
	 * already be disposed with the group, which is why updateSubcomponents checks isDisposed.
	 */
	private DeviceInformationWidget subcomponentWidgets[];

	/**
	 * Create the dialog.
	 */
	public DeviceInformation(Main main) {
		super();
		this.main = main;
	}

	/**
	 * Open the dialog.
	 */
	public void open() {
		// Runs before the window check so a reopened window starts from empty packets, and the
		// next packet 3 counts as a change and refreshes the widget.
		clear();
		if(shell == null) {
			// create contents
			createContents();
			
			// pack and show
			shell.pack();
			shell.open();
			shell.layout();
		}
		else {
			// The existing window is shown again without rebuilding its contents.
			shell.open();
		}
	}

	/**
	 * Clear shown information
	 */
	public void clear() {
		deviceInformation = new ANPacket3();
		extendedDeviceInformation = new ANPacket13();
		subcomponents = new ANPacket14();
	}

	/**
	 * Update device.
	 * Update all information containers capable of being displayed using new information.
	 */
	public void update(ANPacket packet) {
		switch(packet.id) {
			case 3:
				{
				final ANPacket3 anPacket3 = new ANPacket3(packet);
				// Main reads the device information after every update, so it is kept while the
				// window is closed too.
				if(shell == null) {
					deviceInformation = anPacket3;
				}
				// A nonzero compareTo result is treated as a change; only then is work queued for
				// the display thread.
				if(deviceInformation.compareTo(anPacket3) != 0 && shell != null) {

					main.display.asyncExec(new Runnable() {
						public void run() {
							
							// Checked again because the window can be disposed between queuing and
							// running this code.
							if(shell != null) {
	
								// update the device information
								deviceInformation = anPacket3;
								
								deviceInformationWidget.update(anPacket3, deviceInformation.softwareVersionDescription());
								
								// clear any subcomponents and their disposable widgets
								extendedDeviceInformation = new ANPacket13();
								
								subcomponents = new ANPacket14();
							
								// Disposing the group also removes its subcomponent widgets; the
								// null lets updateSubcomponents build a fresh group.
								if(subcomponentGroup != null) {
									subcomponentGroup.dispose();
									subcomponentGroup = null;
								}
								
								// Packing again resizes the window to the smaller contents after
								// the group is removed.
								shell.pack();
								shell.layout();
								
								shell.redraw();
	
							}
						}
					});

				}
				break;
				}
			case 13:
				{
				final ANPacket13 anPacket13 = new ANPacket13(packet);
				// Accepted only when it differs from the stored packet 13 and its serial matches
				// the stored packet 3, so data from another unit is ignored.
				if(extendedDeviceInformation.compareTo(anPacket13) != 0 && deviceInformation.compareSerial(anPacket13) == 0 && shell != null) {

					main.display.asyncExec(new Runnable() {
						public void run() {
							
							if(shell != null) {
								
								// A packet 13 is passed where the widget takes an ANPacket3, while
								// the version description still comes from the stored packet 3.
								deviceInformationWidget.update(anPacket13, deviceInformation.softwareVersionDescription());
								
								extendedDeviceInformation = anPacket13;

								// clear any subcomponents and their disposable widgets
								subcomponents = new ANPacket14();
							
								if(subcomponentGroup != null) {
									subcomponentGroup.dispose();
									subcomponentGroup = null;
								}
							
								shell.pack();
								shell.layout();
								
								shell.redraw();

							}
						}
					});
					
				}
				break;
				}
			case 14:
				{
				final ANPacket14 anPacket14 = new ANPacket14(packet);
				// Requires a stored packet 3 with a nonzero device ID whose serial matches the
				// stored packet 13, and a packet 14 that differs from the shown one.
				if(deviceInformation.deviceID != 0 && deviceInformation.compareSerial(extendedDeviceInformation) == 0 && subcomponents.compareTo(anPacket14) != 0 && shell != null) {

					main.display.asyncExec(new Runnable() {
						public void run() {
							
							if(shell != null) {
								
								subcomponents = anPacket14;

								updateSubcomponents();
								
								shell.pack();
								shell.layout();
								
								shell.redraw();
							}
						}
					});
					
				}
				break;
				}
			default:
				break;
		}
	}
	
	/**
	 * Runs on the display thread from update; makes the group on first use, disposes the previous
	 * widgets and adds one widget per subcomponent. With zero subcomponents the group stays empty.
	 */
	private void updateSubcomponents() {
		
		if(subcomponentGroup == null) {

			subcomponentGroup = new Group(shell, SWT.NONE);
			GridLayout gl_subcomponents = new GridLayout(1, false);
			subcomponentGroup.setLayout(gl_subcomponents);
			
			subcomponentGroup.setText("Subcomponents");

		}
		
		if(subcomponentWidgets != null) {
			// remove the widgets of the previous subcomponent list
			for(DeviceInformationWidget widget : subcomponentWidgets) {
				if(widget != null && !widget.isDisposed()) {
					widget.dispose();
				}
			}
			subcomponentWidgets = null;
		}
		subcomponentWidgets = new DeviceInformationWidget[subcomponents.totalSubcomponents()];
		for(int i=0; i<subcomponents.totalSubcomponents(); i++) {
			subcomponentWidgets[i] = new DeviceInformationWidget(main, subcomponentGroup, SWT.NONE);
			// Each subcomponent entry is passed to update as an ANPacket3 along with its own
			// version description.
			subcomponentWidgets[i].update(subcomponents.subcomponents[i], subcomponents.subcomponents[i].softwareVersionDescription());
		}
	}

	/**
	 * Create contents of the dialog.
	 */
	@SuppressWarnings("deprecation")
	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("device_information"));
		
		shell.setImage(new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png")));
		
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				// shutdown the unit query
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
		
		deviceInformationWidget = new DeviceInformationWidget(main, shell, SWT.NONE);

		// request packets 3, 13 and 14 from the device once a second
		timer = new Runnable() {
			public void run() {
				ANPacket packet = new ANPacket(3, 1);
				packet.data[0] = 3;
				packet.data[1] = 13;
				packet.data[2] = 14;
				main.transmitData(ANPacketDecoder.packetEncode(packet));
				
				// Queues the next request one second later on the display thread.
				main.display.timerExec(1000, this);
			}
		};
		// Sends the first request at once instead of waiting a second.
		timer.run();
		
	}
}
