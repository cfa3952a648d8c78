/*
 * Shows a window for choosing the function of four device pins, reads the current choices back
 * from the device and writes new ones. The constructor picks four lists of function codes.
 * createContents builds one read-only combo per list, where item i shows the name
 * ANPacket188.GPIO_FUNCTIONS gives for code list[i], so a combo index and a code convert through
 * the same list. update receives incoming packets, moves the work onto the UI thread, maps the
 * bytes of packet 188 back to combo positions and marks the view current. Saving sends packet 188
 * and clears upToDate, which restarts a once-a-second request for packet 188 until the device
 * answers.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket13;
import com.nordania.anPackets.ANPacket188;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class GPIOConfiguration {

	/**
	 * Null until createContents runs and again after the window is disposed; open and update both
	 * test it to decide whether widgets exist.
	 */
	private Shell shell = null;
	
	/**
	 * Supplies the display, parent shell, message bundle and transmitData used throughout.
	 */
	private Main main = null;

	//Default function lists, replaced by the constructor according to the device type

	private int[] gpio1Functions = {0, 1, 2, 3, 4, 5, 7, 10, 12, 13, 14, 15, 16, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33, 34, 38, 39, 40, 41, 42, 43, 44, 45, 46, 52, 53, 54, 55, 56};
	/**
	 * Each entry is an index into ANPacket188.GPIO_FUNCTIONS, and order matters: a combo's
	 * selection index is a position in its list, not the code itself, and both update and the save
	 * handler convert through that position.
	 */
	private int[] gpio2Functions = {0, 1, 2, 3, 4, 5, 6, 8, 9, 11, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 42, 43, 44, 45, 46, 51, 53, 54, 55};
	private int[] gpio3Functions = {0, 1, 2, 3, 4, 5, 7, 10, 12, 13, 14, 15, 16, 17, 18, 26, 27, 28, 29, 30, 33, 34, 38, 39, 40, 41, 42, 45, 46, 52};
	private int[] gpio4Functions = {0, 1, 2, 3, 4, 5, 6, 8, 9, 11, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 33, 34, 35, 36, 37, 38, 42, 45, 46, 51};
	private int[] auxiliaryTxFunctions = {0, 1, 2, 7, 12, 38, 39, 40, 41, 42, 52, 56};
	private int[] auxiliaryRxFunctions = {0, 3, 4, 6, 8, 9, 11, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 27, 28, 29, 30, 33, 34, 38, 42, 45, 46, 51};
	private int[] gpioVoltages = {0, 1, 2};
	private int[] spatialGpio1Functions = {0, 1, 2, 3, 4, 5, 7, 12, 13, 14, 15, 16, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33, 34, 38, 39, 40, 41, 42, 43, 44, 45, 46, 53, 54, 55, 56};
	private int[] spatialGpio2Functions = {0, 1, 2, 3, 4, 5, 6, 8, 9, 11, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 38, 42, 43, 44, 45, 46, 51, 53, 54, 55};
	/**
	 * Plain array assignment, so spatialGpio3Functions and spatialGpio1Functions name the same
	 * array object, as do the two on the next line; a change to one array is seen through both
	 * fields.
	 */
	private int[] spatialGpio3Functions = spatialGpio1Functions;
	private int[] spatialGpio4Functions = spatialGpio2Functions;
	private int[] spatialAuxiliaryTxFunctions = {0, 1, 2, 7, 12, 38, 39, 40, 41, 42, 56};
	private int[] spatialAuxiliaryRxFunctions = {0, 3, 4, 5, 6, 8, 9, 11, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 33, 34, 35, 38, 42, 45, 46, 51, 53, 54, 55};
	private int[] spatialDualGpio1Functions = {0, 1, 2, 3, 4, 5, 7, 12, 14, 15, 16, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33, 34, 38, 39, 40, 41, 42, 43, 44, 45, 46, 52, 53, 54, 55, 56};
	private int[] spatialDualGpio2Functions = {0, 1, 2, 3, 4, 5, 6, 8, 9, 11, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 38, 42, 43, 44, 45, 46, 51, 53, 54, 55};
	private int[] spatialDualAuxiliaryTxFunctions = {0, 1, 2, 7, 12, 38, 39, 40, 41, 42, 52, 56};
	private int[] spatialDualAuxiliaryRxFunctions = {0, 3, 4, 5, 6, 8, 9, 11, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 33, 34, 35, 38, 42, 45, 46, 51, 53, 54, 55};
	private int[] spatialFOGGpio1Functions = {0, 1, 2, 3, 4, 5, 7, 12, 14, 15, 16, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33, 34, 38, 39, 40, 41, 42, 43, 44, 45, 46, 52, 53, 54, 55, 56};
	private int[] spatialFOGGpio2Functions = {0, 1, 2, 3, 4, 5, 6, 8, 9, 11, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 38, 42, 43, 44, 45, 46, 51, 53, 54, 55};
	private int[] spatialFOGAuxiliaryTxFunctions = {0, 1, 2, 7, 12, 38, 39, 40, 41, 42, 52, 56};
	private int[] spatialFOGAuxiliaryRxFunctions = {0, 3, 4, 5, 6, 8, 9, 11, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 33, 34, 35, 38, 42, 45, 46, 51, 53, 54, 55};
	private int[] sublocusGpio1Functions = {0, 1, 2, 3, 4, 5, 7, 12, 14, 15, 16, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33, 34, 38, 39, 40, 41, 42, 43, 44, 45, 46, 53, 54, 55, 56};
	private int[] sublocusGpio2Functions = {0, 1, 2, 3, 4, 5, 6, 8, 9, 11, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 38, 42, 43, 44, 45, 46, 51, 53, 54, 55};
	private int[] sublocusAuxiliaryTxFunctions = {0, 1, 2, 7, 12, 38, 39, 40, 41, 42, 56};
	private int[] sublocusAuxiliaryRxFunctions = {0, 3, 4, 5, 6, 8, 9, 11, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 33, 34, 35, 38, 42, 45, 46, 51, 53, 54, 55};
	private int[] spatialFOGDualGpio1Functions = {0, 1, 2, 3, 4, 5, 7, 12, 14, 15, 16, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33, 34, 38, 39, 40, 41, 42, 43, 44, 45, 46, 53, 54, 55, 56};
	private int[] spatialFOGDualGpio2Functions = {0, 1, 2, 3, 4, 5, 6, 8, 9, 11, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 38, 42, 43, 44, 45, 46, 51, 53, 54, 55};
	private int[] spatialFOGDualAuxiliaryTxFunctions = {0, 1, 2, 7, 12, 38, 39, 40, 41, 42, 56};
	private int[] spatialFOGDualAuxiliaryRxFunctions = {0, 3, 4, 5, 6, 8, 9, 11, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 33, 34, 35, 38, 42, 45, 46, 51, 53, 54, 55};
	private int[] orientusGpio1Functions = {0, 7, 12, 13, 16, 17, 18, 39, 40, 41};
	private int[] orientusGpio2Functions = {0, 6, 8, 9, 11, 13, 16, 17, 18, 20, 21, 22};
	private int[] orientusAuxiliaryTxFunctions = {0, 7, 12, 39, 40, 41};
	private int[] orientusAuxiliaryRxFunctions = {0, 6, 8, 9, 11, 13, 16, 17, 18, 20, 21, 22};
	private int[] motusGpio1Functions = {0, 1, 2, 3, 4, 5, 7, 12, 13, 16, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33, 34, 39, 40, 41, 42, 43, 44, 45, 46, 53, 54, 55};
	private int[] motusGpio2Functions = {0, 1, 2, 3, 4, 5, 6, 8, 9, 11, 13, 16, 17, 18, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 42, 43, 44, 45, 46, 51, 53, 54, 55};
	private int[] motusAuxiliaryTxFunctions = {0, 1, 2, 7, 12, 39, 40, 41, 42};
	private int[] motusAuxiliaryRxFunctions = {0, 3, 4, 5, 6, 8, 9, 11, 13, 16, 17, 18, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 33, 34, 35, 42, 45, 46, 51, 53, 54, 55};
	private int[] certusGpio1Functions = {0, 1, 2, 3, 4, 5, 7, 12, 13, 14, 15, 16, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33, 34, 38, 39, 40, 41, 42, 43, 44, 45, 46, 52, 53, 54, 55};
	private int[] certusGpio2Functions = {0, 1, 2, 3, 4, 5, 6, 8, 9, 11, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 38, 42, 43, 44, 45, 46, 51, 53, 54, 55};
	private int[] certusAuxiliaryTxFunctions = {0, 1, 2, 7, 12, 38, 39, 40, 41, 42, 52};
	private int[] certusAuxiliaryRxFunctions = {0, 3, 4, 5, 6, 8, 9, 11, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 33, 34, 35, 38, 42, 45, 46, 51, 53, 54, 55};
	private int[] boreasGpio1Functions = {0, 1, 2, 3, 4, 5, 7, 12, 13, 14, 15, 16, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33, 34, 38, 39, 40, 41, 42, 43, 44, 45, 46, 52, 53, 54, 55};
	private int[] boreasGpio2Functions = {0, 1, 2, 3, 4, 5, 6, 8, 9, 11, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 38, 42, 43, 44, 45, 46, 51, 53, 54, 55};
	private int[] boreasAuxiliaryTxFunctions = {0, 1, 2, 7, 12, 38, 39, 40, 41, 42, 52};
	private int[] boreasAuxiliaryRxFunctions = {0, 3, 4, 5, 6, 8, 9, 11, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 33, 34, 35, 38, 42, 45, 46, 51, 53, 54, 55};
	/**
	 * Not in ascending order (40 before 38); that is harmless because lookups scan the whole list
	 * linearly and never assume sorting.
	 */
	private int[] compassAuxiliaryTxFunctions = {0, 7, 12, 40, 38, 57};
	private int[] compassAuxiliaryRxFunctions = {0, 6, 11, 38, 57};

	private Combo comboGPIO1Function;
	private Combo comboGPIO2Function;
	private Combo comboGPIO3Function;
	private Combo comboGPIO4Function;
	private Combo comboGpioVoltage;
	private Button btnSave;
	
	/**
	 * Built in createContents and stays null until then, so setUpToDate must not run before the
	 * window exists.
	 */
	private Runnable timer;
	/**
	 * Null until createContents calls setUpToDate(false); becomes true once a packet 188 has been
	 * applied to the combos.
	 */
	private Boolean upToDate;
	/**
	 * Set from each packet 13; it only affects whether the voltage combo is enabled.
	 */
	private Boolean isCertusOem;

	/**
	 * Selects the GPIO function lists for the device type.
	 */

	public GPIOConfiguration(Main main) {
		this.main = main;
		// Starts false so the voltage enable test has a value before any packet 13 arrives.
		isCertusOem = false;

		// The device type is fixed at build time
		switch (1) {
		// The selector is the constant 1, so only this branch runs. Each other case keeps the same
		// pattern: two GPIO lists, then an auxiliary Tx list for combo 3 and an auxiliary Rx list
		// for combo 4.
		case 1: // Spatial
			final boolean SPATIAL_OEM = false;
			// SPATIAL_OEM is false, so the Spatial lists replace the defaults. If it were true,
			// the field-initialiser lists would stay in place.
			if (!SPATIAL_OEM) {
				gpio1Functions = spatialGpio1Functions;
				gpio2Functions = spatialGpio2Functions;
				gpio3Functions = spatialAuxiliaryTxFunctions;
				gpio4Functions = spatialAuxiliaryRxFunctions;
			}
			break;
		case 3: // Orientus
		case 11:
			gpio1Functions = orientusGpio1Functions;
			gpio2Functions = orientusGpio2Functions;
			gpio3Functions = orientusAuxiliaryTxFunctions;
			gpio4Functions = orientusAuxiliaryRxFunctions;
			break;
		case 4: // Spatial FOG
			gpio1Functions = spatialFOGGpio1Functions;
			gpio2Functions = spatialFOGGpio2Functions;
			gpio3Functions = spatialFOGAuxiliaryTxFunctions;
			gpio4Functions = spatialFOGAuxiliaryRxFunctions;
			break;
		case 5: // Spatial Dual
			gpio1Functions = spatialDualGpio1Functions;
			gpio2Functions = spatialDualGpio2Functions;
			gpio3Functions = spatialDualAuxiliaryTxFunctions;
			gpio4Functions = spatialDualAuxiliaryRxFunctions;
			break;
		case 6: // Sublocus
			gpio1Functions = sublocusGpio1Functions;
			gpio2Functions = sublocusGpio2Functions;
			gpio3Functions = sublocusAuxiliaryTxFunctions;
			gpio4Functions = sublocusAuxiliaryRxFunctions;
			break;
		case 16: // Spatial FOG Dual
			gpio1Functions = spatialFOGDualGpio1Functions;
			gpio2Functions = spatialFOGDualGpio2Functions;
			gpio3Functions = spatialFOGDualAuxiliaryTxFunctions;
			gpio4Functions = spatialFOGDualAuxiliaryRxFunctions;
			break;
		case 17: // Motus
			gpio1Functions = motusGpio1Functions;
			gpio2Functions = motusGpio2Functions;
			gpio3Functions = motusAuxiliaryTxFunctions;
			gpio4Functions = motusAuxiliaryRxFunctions;
			break;
		case 19: // Compass
			// This branch uses the Tx list for combos 1 and 3 and the Rx list for combos 2 and 4.
			gpio1Functions = compassAuxiliaryTxFunctions;
			gpio2Functions = compassAuxiliaryRxFunctions;
			gpio3Functions = compassAuxiliaryTxFunctions;
			gpio4Functions = compassAuxiliaryRxFunctions;
			break;
		case 26: // Certus
			gpio1Functions = certusGpio1Functions;
			gpio2Functions = certusGpio2Functions;
			gpio3Functions = certusAuxiliaryTxFunctions;
			gpio4Functions = certusAuxiliaryRxFunctions;
			break;
		case 28: // Boreas
			gpio1Functions = boreasGpio1Functions;
			gpio2Functions = boreasGpio2Functions;
			gpio3Functions = boreasAuxiliaryTxFunctions;
			gpio4Functions = boreasAuxiliaryRxFunctions;
		default:
			break;
		}

	}

	/**
	 * The first call builds the widgets and sizes the window to fit them. Later calls only re-show
	 * the existing shell. Because the dispose listener clears shell, reopening after a close
	 * builds fresh widgets and starts polling again.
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

	/**
	 * Can be called off the UI thread, so the work is queued with asyncExec. Packets with ids
	 * other than 13 and 188 are ignored. The outer null check avoids queuing work for a closed
	 * window; the inner check repeats it because the window may close before the runnable runs.
	 */
	public void update(final ANPacket packet) {
		if (shell != null)
			main.display.asyncExec(new Runnable() {
				public void run() {
					if (shell != null) {
						int index;
						switch (packet.id) {
						case 13:
							ANPacket13 packet13 = new ANPacket13(packet);
							// True only when deviceID is 26 and deviceSubType is 2 or 3; any other
							// device clears it again.
							isCertusOem = (packet13.deviceID == 26 && (packet13.deviceSubType == 0x02 || packet13.deviceSubType == 0x03)) ? true : false;
							// Enabled only when the view is current and the flag is clear.
							if (comboGpioVoltage != null)
								comboGpioVoltage.setEnabled(upToDate && !isCertusOem);
							break;
						case 188:
							// Maps a received code to a combo position. Example with the Spatial
							// GPIO 1 list {0, 1, 2, 3, 4, 5, 7, ...}: data[1] = 7 is found at i =
							// 6, so item 6 is selected. A code missing from the list leaves index
							// at 0 and selects the first entry. The bytes are signed, but every
							// listed code is at most 57, so the comparison matches.
							index = 0;
							for (int i = 0; i < gpio1Functions.length; i++) {
								if (gpio1Functions[i] == packet.data[1]) {
									index = i;
									break;
								}
							}
							comboGPIO1Function.select(index);
							index = 0;
							for (int i = 0; i < gpio2Functions.length; i++) {
								if (gpio2Functions[i] == packet.data[2]) {
									index = i;
									break;
								}
							}
							comboGPIO2Function.select(index);
							index = 0;
							for (int i = 0; i < gpio3Functions.length; i++) {
								if (gpio3Functions[i] == packet.data[3]) {
									index = i;
									break;
								}
							}
							comboGPIO3Function.select(index);
							index = 0;
							for (int i = 0; i < gpio4Functions.length; i++) {
								if (gpio4Functions[i] == packet.data[4]) {
									index = i;
									break;
								}
							}

							comboGPIO4Function.select(index);
							// Enables the controls and cancels any pending request now that the
							// combos match the device.
							setUpToDate(true);
							break;
						}
					}
				}
			});
	}

	/**
	 * Requires the four combos, btnSave and timer to exist. Passing false runs timer at once,
	 * which sends a request and schedules itself every second. Passing true cancels the scheduled
	 * run through timerExec(-1).
	 */
	private void setUpToDate(Boolean upToDate) {
		this.upToDate = upToDate;
		comboGPIO1Function.setEnabled(upToDate);
		comboGPIO2Function.setEnabled(upToDate);
		comboGPIO3Function.setEnabled(upToDate);
		comboGPIO4Function.setEnabled(upToDate);
		btnSave.setEnabled(upToDate);
		if (!upToDate) {
			timer.run();
		} else {
			main.display.timerExec(-1, timer);
		}
	}
	
	/**
	 * Builds a two-column grid with labels on the left and combos on the right, with the save
	 * button spanning both columns. timer must be assigned before the final setUpToDate(false),
	 * which calls timer.run().
	 */
	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("gpios"));
		shell.setImage(new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png")));
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		
		// Cancelling the timer stops requests once the window is gone. Clearing shell lets open
		// rebuild the window and makes update ignore later packets.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				main.display.timerExec(-1, timer);
				shell.dispose();
				shell = null;
			}
			
		});
		
		Label lblGPIO1Function = new Label(shell, SWT.NONE);
		lblGPIO1Function.setAlignment(SWT.RIGHT);
		lblGPIO1Function.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGPIO1Function.setText(main.messages.getString("gpio") + "1 " + main.messages.getString("function")+":");
		
		// The item order follows gpio1Functions exactly, which is what keeps selection indexes and
		// codes in step.
		comboGPIO1Function = new Combo(shell, SWT.READ_ONLY);
		for (int i=0; i<gpio1Functions.length; i++)
			comboGPIO1Function.add(ANPacket188.GPIO_FUNCTIONS[gpio1Functions[i]]);
		comboGPIO1Function.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// A placeholder until the device replies; the combo stays disabled until then.
		comboGPIO1Function.select(0);
		
		Label lblGPIO2Function = new Label(shell, SWT.NONE);
		lblGPIO2Function.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGPIO2Function.setAlignment(SWT.RIGHT);
		lblGPIO2Function.setText(main.messages.getString("gpio") + "2 " + main.messages.getString("function")+":");
		
		comboGPIO2Function = new Combo(shell, SWT.READ_ONLY);
		for (int i=0; i<gpio2Functions.length; i++)
			comboGPIO2Function.add(ANPacket188.GPIO_FUNCTIONS[gpio2Functions[i]]);
		comboGPIO2Function.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGPIO2Function.select(0);
		
		Label lblGPIO3Function = new Label(shell, SWT.NONE);
		lblGPIO3Function.setAlignment(SWT.RIGHT);
		lblGPIO3Function.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		// Combos 3 and 4 hold the auxiliary Tx and Rx lists chosen in the constructor, so their
		// labels use a literal English prefix rather than the message bundle.
		lblGPIO3Function.setText("Auxiliary Tx " + main.messages.getString("function")+":");
		
		comboGPIO3Function = new Combo(shell, SWT.READ_ONLY);
		for (int i=0; i<gpio3Functions.length; i++)
			comboGPIO3Function.add(ANPacket188.GPIO_FUNCTIONS[gpio3Functions[i]]);
		comboGPIO3Function.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGPIO3Function.select(0);
		
		Label lblGPIO4Function = new Label(shell, SWT.NONE);
		lblGPIO4Function.setAlignment(SWT.RIGHT);
		lblGPIO4Function.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGPIO4Function.setText("Auxiliary Rx " + main.messages.getString("function")+":");
		
		comboGPIO4Function = new Combo(shell, SWT.READ_ONLY);
		for (int i=0; i<gpio4Functions.length; i++)
			comboGPIO4Function.add(ANPacket188.GPIO_FUNCTIONS[gpio4Functions[i]]);
		comboGPIO4Function.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));	
		comboGPIO4Function.select(0);
		
		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnSave.setText(main.messages.getString("save"));
		btnSave.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				try {
					// Converts selections back to codes, the reverse of update. Example: Spatial
					// GPIO 1 selection index 6 sends byte 7. data[0] is set to 1 and bytes 5 to 12
					// are zeroed so no leftover values are sent.
					ANPacket packet = new ANPacket(13,188);
					packet.data[0] = 1;
					packet.data[1] = (byte)gpio1Functions[comboGPIO1Function.getSelectionIndex()];
					packet.data[2] = (byte)gpio2Functions[comboGPIO2Function.getSelectionIndex()];
					packet.data[3] = (byte)gpio3Functions[comboGPIO3Function.getSelectionIndex()];
					packet.data[4] = (byte)gpio4Functions[comboGPIO4Function.getSelectionIndex()];
					packet.data[5] = 0;
					for (int i=6; i<13; i++)
						packet.data[i] = 0;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					// Disables editing and restarts polling, so the combos are refilled from the
					// device's own reply rather than left showing what was chosen.
					setUpToDate(false);
				} catch (Exception e) {
				}
			}
		});

		// Requests packet 188 once a second until the device has answered
		timer = new Runnable() {
			// Unboxes upToDate; the request repeats only while it is not true. Once a reply sets
			// it true, this run does not reschedule itself, and setUpToDate(true) also cancels any
			// run already pending.
			public void run() {
				if (upToDate != true) {
					ANPacket packet = new ANPacket(1, 1);
					// 0xBC is 188, the packet id that update applies to the combos.
					packet.data[0] = (byte) 0xBC;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					main.display.timerExec(1000, this);
				}
			}
		};

		// Opens with the controls disabled and sends the first request immediately instead of
		// waiting a second.
		setUpToDate(false);
	}
}
