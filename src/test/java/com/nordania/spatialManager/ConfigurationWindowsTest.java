/*
 * Drives each configuration window through a MainHarness: open it, check the id-1 request listing
 * the ids it polls, feed answer packets through update(), then flush so the queued display work
 * reaches the widgets. Each test then reads or edits controls, fires Selection by hand and decodes
 * what was transmitted from main.sent. The helpers find controls in the newest child shell in
 * creation order. close() disposes the shell after each test.
 */
package com.nordania.spatialManager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket0;
import com.nordania.anPackets.ANPacket185;
import com.nordania.anPackets.ANPacket195;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

/**
 * The Configuration menu's windows: each polls for its packets, shows the device's answer and
 * sends what the user set; Configuration Export writes the device's answers to a file.
 */
class ConfigurationWindowsTest {
	/**
	 * JUnit Jupiter makes a new instance per test method by default, so each test gets a fresh
	 * harness with an empty sent list and its own shell.
	 */
	private final MainHarness main = new MainHarness();

	@AfterEach
	void close() {
		// Disposing the main shell also disposes the child shells the windows opened on it, so no
		// window outlives its test.
		main.shell.dispose();
	}

	/** The controls of this type in the window just opened, in the order they were made. */
	private <T extends Control> List<T> controls(Class<T> type) {
		List<T> found = new ArrayList<>();
		// The last child shell is taken as the window under test and only it is searched, so
		// controls made straight on main.shell, such as comboBaudRate, are never returned.
		Shell[] shells = main.shell.getShells();
		collect(shells[shells.length - 1], type, found);
		return found;
	}

	/**
	 * Depth first in each parent's child order; a matching control is added and not searched
	 * further, a non-matching Composite is searched, so the list follows creation order.
	 */
	private static <T extends Control> void collect(Composite parent, Class<T> type, List<T> found) {
		for (Control control : parent.getChildren()) {
			if (type.isInstance(control)) {
				found.add(type.cast(control));
			} else if (control instanceof Composite) {
				collect((Composite) control, type, found);
			}
		}
	}

	private Button button(String text) {
		for (Button button : controls(Button.class)) {
			if (button.getText().equals(text)) {
				return button;
			}
		}
		// Failing with an AssertionError names the missing label in the report instead of
		// returning null.
		throw new AssertionError("no button " + text);
	}

	private void press(String text) {
		// notifyListeners runs the Selection listeners and changes no widget state, so tests set
		// check boxes with setSelection first.
		button(text).notifyListeners(SWT.Selection, new Event());
	}

	private static void press(Button button) {
		button.notifyListeners(SWT.Selection, new Event());
	}

	private void assertPolls(int... ids) {
		byte[] expected = new byte[ids.length];
		for (int i = 0; i < ids.length; i++) {
			// The cast wraps ids above 127, so 184 becomes -72, the signed value the decoded
			// request holds; the comparison is ordered, so assertPolls(69, 197) fails if the ids
			// came the other way round.
			expected[i] = (byte) ids[i];
		}
		// With no request sent lastSent(1) is null and reading data throws, which also fails the
		// test.
		assertArrayEquals(expected, main.lastSent(1).data);
	}

	@Test
	void sensorRangesShowAndSaveTheComboIndices() {
		SensorConfiguration window = new SensorConfiguration(main);
		window.open();
		assertPolls(184);
		// Byte 0 of the answer is 0 and bytes 1 to 3 are the three range indices, selecting items
		// 2, 1 and 2.
		window.update(packet(184, 0, 2, 1, 2));
		main.flush();
		List<Combo> combos = controls(Combo.class);
		assertEquals("16 g", combos.get(0).getText());
		assertEquals("500 degrees/s", combos.get(1).getText());
		assertEquals("8 Gauss", combos.get(2).getText());

		combos.get(0).select(1);
		press("Save");
		// Selecting index 1 in the first combo changes only byte 1; the save starts with 1 where
		// the answer had 0 and keeps the other indices.
		assertArrayEquals(new byte[] {1, 1, 1, 2}, main.lastSent(184).data);
		// After the save the window asks for 184 again, so the newest id 1 packet still lists only
		// that id.
		assertPolls(184);
	}

	@Test
	void filterOptionsShowAndSaveProfileAndFlags() throws Exception {
		FilterOptions window = main.filterOptions = new FilterOptions(main);
		window.open();
		assertPolls(186);
		ANPacket options = new ANPacket(17, 186);
		options.data[1] = 9; // small boat
		// Bytes 2, 3, 4 and 8 are flags; as the save below shows, flag check box i sits at byte i
		// + 2.
		options.data[2] = options.data[3] = options.data[4] = options.data[8] = 1;
		window.update(options);
		main.flush();
		Combo vehicle = controls(Combo.class).get(0);
		assertEquals("Small Boat", vehicle.getText());
		List<Button> flags = controls(Button.class);
		assertTrue(flags.get(1).getSelection());
		assertFalse(flags.get(3).getSelection());

		vehicle.select(2);
		flags.get(1).setSelection(false);
		flags.get(3).setSelection(true);
		press("Save");
		// Tracing the save: byte 1 is the selected index 2, clearing flag 1 turns byte 3 to 0,
		// setting flag 3 turns byte 5 to 1, and bytes 2, 4 and 8 keep their 1.
		assertArrayEquals(new byte[] {1, 2, 1, 0, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0}, main.lastSent(186).data);
		assertPolls(186);

		// A profile past the list shows the first.
		options.data[1] = 20;
		window.update(options);
		main.flush();
		assertEquals("Unlimited", vehicle.getText());

		// Device 3 named in packet 3 keeps nine profiles and, of the flags, velocity heading alone
		main.deviceConnection = true;
		main.rawSensorsGraph = new RawSensorsGraph(main);
		main.deviceInformation = new DeviceInformation(main);
		main.configurationExport = new ConfigurationExport(main);
		ANPacket information = new ANPacket(24, 3);
		// Only the uint32 at data offset 4 is set; the rest of the 24-byte packet stays zero.
		TypeConversion.uint32ToBytes(information.data, 4, 3);
		// This answer goes through main.processPacket, not window.update, and the window's combo
		// and check boxes change in place after the flush.
		main.processPacket(information);
		main.flush();
		assertEquals(9, vehicle.getItemCount());
		assertFalse(flags.get(0).getVisible());
		assertTrue(flags.get(3).getVisible());

		// Closed and opened again, the window keeps that device's options
		vehicle.getShell().dispose();
		window.open();
		assertEquals(9, controls(Combo.class).get(0).getItemCount());
		assertFalse(controls(Button.class).get(0).getVisible());
	}

	@Test
	void baudRatesShowAndSaveAndTheLocalPortFollows() {
		// This combo sits on the harness shell, outside the window, so controls() never sees it;
		// its items must hold the rate saved later.
		main.comboBaudRate = new Combo(main.shell, SWT.NONE);
		main.comboBaudRate.setItems(new String[] {"2400", "4800", "9600", "19200", "38400", "57600", "115200", "230400"});
		PortConfiguration window = new PortConfiguration(main);
		window.open();
		assertPolls(182);
		ANPacket rates = new ANPacket(17, 182);
		// The three rates are uint32 values at offsets 1, 5 and 9, shown in the combos in that
		// order.
		TypeConversion.uint32ToBytes(rates.data, 1, 115200);
		TypeConversion.uint32ToBytes(rates.data, 5, 9600);
		TypeConversion.uint32ToBytes(rates.data, 9, 57600);
		window.update(rates);
		main.flush();
		List<Combo> combos = controls(Combo.class);
		assertEquals("115200", combos.get(0).getText());
		assertEquals("9600", combos.get(1).getText());
		assertEquals("57600", combos.get(2).getText());
		// Byte 0 of the answer is 0, so Permanent stays unchecked.
		assertFalse(button("Permanent").getSelection());

		// A rate that is not a number sends nothing.
		combos.get(2).setText("abc");
		press("Save");
		// One bad rate stops the whole save, and as nothing with id 182 was sent yet, lastSent
		// returns null.
		assertNull(main.lastSent(182));

		// Selecting through indexOf makes the text an exact list item again, replacing the typed
		// "abc".
		combos.get(0).select(combos.get(0).indexOf("230400"));
		combos.get(2).select(combos.get(2).indexOf("57600"));
		button("Permanent").setSelection(true);
		press("Save");
		// The flush runs queued display work before main.comboBaudRate is read.
		main.flush();
		ANPacket saved = main.lastSent(182);
		// With Permanent checked byte 0 is 1; 230400 needs more than 16 bits, which the uint32
		// field holds.
		assertEquals(1, saved.data[0]);
		assertEquals(230400, TypeConversion.bytesToUInt32(saved.data, 1));
		assertEquals(9600, TypeConversion.bytesToUInt32(saved.data, 5));
		assertEquals(57600, TypeConversion.bytesToUInt32(saved.data, 9));
		// The local port combo takes the first of the saved rates.
		assertEquals("230400", main.comboBaudRate.getText());
		assertPolls(182);
	}

	@Test
	void gpiosShowAndSaveFunctionCodes() {
		GPIOConfiguration window = new GPIOConfiguration(main);
		window.open();
		assertPolls(188);
		ANPacket functions = new ANPacket(13, 188);
		// Bytes 1 to 4 hold one function code per combo; byte 2 stays 0.
		functions.data[1] = 7;
		functions.data[3] = 39;
		functions.data[4] = 99;
		window.update(functions);
		main.flush();
		List<Combo> combos = controls(Combo.class);
		assertEquals("NMEA0183 Output", combos.get(0).getText());
		assertEquals("TSS1 Output", combos.get(2).getText());
		// A code the list does not hold shows the first entry.
		assertEquals("Inactive", combos.get(3).getText());

		combos.get(1).select(combos.get(1).indexOf("NMEA0183 Input"));
		press("Save");
		// Tracing the save: NMEA0183 Input gives code 6, codes 7 and 39 return as read, and combo
		// 3, which showed its first entry for the unknown 99, now sends 0, so an unknown code is
		// not kept.
		assertArrayEquals(new byte[] {1, 7, 6, 39, 0}, Arrays.copyOf(main.lastSent(188).data, 5));
		assertPolls(188);
	}

	@Test
	void gnssConfigurationShowsAndSavesSignalsAndCustomLBand() {
		GNSSConfiguration window = new GNSSConfiguration(main);
		window.open();
		// Both ids go in one request, 69 first.
		assertPolls(69, 197);
		ANPacket configuration = new ANPacket(85, 197);
		configuration.data[1] = (byte) 0x81; // GPS L1 C/A, GLONASS G1 C/A
		configuration.data[3] = 0x10; // Galileo E1
		configuration.data[20] = 11;
		// The custom frequency is a uint32 in Hz shown in MHz with four decimals: 1545500000 /
		// 1,000,000 gives "1545.5000".
		TypeConversion.uint32ToBytes(configuration.data, 21, 1545500000);
		TypeConversion.uint32ToBytes(configuration.data, 25, 1200);
		configuration.data[37] = 100;
		window.update(configuration);
		main.flush();
		assertTrue(button("GPS L1").getSelection());
		assertTrue(button("GLONASS G1").getSelection());
		assertFalse(button("BeiDou B1").getSelection());
		List<Text> texts = controls(Text.class);
		assertEquals("1545.5000", texts.get(0).getText());
		assertEquals("1200", texts.get(1).getText());

		// A custom frequency that is not a number sends nothing.
		button("BeiDou B1").setSelection(true);
		texts.get(0).setText("abc");
		press("Save");
		assertNull(main.lastSent(197));

		texts.get(0).setText("1555.7825");
		press("Save");
		ANPacket saved = main.lastSent(197);
		// Checking BeiDou B1 adds bit 0x02 to byte 3, turning the answered 0x10 into 0x12, while
		// bytes 1 and 2 return as answered.
		assertArrayEquals(new byte[] {1, (byte) 0x81, 0, 0x12}, Arrays.copyOf(saved.data, 4));
		assertEquals(11, saved.data[20]);
		// "1555.7825" MHz is written back as 1555782500 Hz; bytes 20, 25 and 37, never edited, go
		// out as the device answered.
		assertEquals(1555782500, TypeConversion.bytesToUInt32(saved.data, 21));
		assertEquals(1200, TypeConversion.bytesToUInt32(saved.data, 25));
		assertEquals(100, saved.data[37]);
		assertPolls(69, 197);
	}

	@Test
	void manualInitialisationSendsPositionAndHeadingInRadians() {
		ManualInitialisation window = new ManualInitialisation(main);
		window.open();
		// setSelection raises no event, so the box is unchecked and its listener fired by hand
		// before the position is entered.
		Button groundHeight = button("Set to ground height");
		groundHeight.setSelection(false);
		groundHeight.notifyListeners(SWT.Selection, new Event());
		List<Text> texts = controls(Text.class);
		texts.get(0).setText("-45");
		texts.get(1).setText("90");
		texts.get(2).setText("12.5");
		// Button 1 in creation order sends the position: latitude and longitude as doubles in
		// radians at offsets 0 and 8, so -45 degrees becomes -π/4, and the height unchanged at 16.
		controls(Button.class).get(1).notifyListeners(SWT.Selection, new Event());
		ANPacket position = main.lastSent(45);
		assertEquals(-Math.PI / 4, TypeConversion.bytesToDouble(position.data, 0), 1e-12);
		assertEquals(Math.PI / 2, TypeConversion.bytesToDouble(position.data, 8), 1e-12);
		assertEquals(12.5, TypeConversion.bytesToDouble(position.data, 16));
		// A packet with id 52 and 8 data bytes goes out with the position.
		assertEquals(8, main.lastSent(52).length);
		assertPolls(45);

		// A heading that is not a number sends nothing.
		Button saveHeading = controls(Button.class).get(2);
		texts.get(3).setText("east");
		saveHeading.notifyListeners(SWT.Selection, new Event());
		assertNull(main.lastSent(48));
		texts.get(3).setText("90");
		saveHeading.notifyListeners(SWT.Selection, new Event());
		// The heading is a float in radians at offset 0, so 90 degrees is compared with π/2 cast
		// to float.
		assertEquals((float) (Math.PI / 2), TypeConversion.bytesToFloat(main.lastSent(48).data, 0));
		assertPolls(48);
	}

	@Test
	void configurationExportWritesOneAnswerPerRequestedId(@TempDir Path folder) throws IOException {
		// Main.logFilePath is static and shared with other tests, so it is kept here and restored
		// in finally even when an assertion fails.
		String logFilePath = Main.logFilePath;
		Main.logFilePath = folder.toString();
		try {
			ConfigurationExport window = new ConfigurationExport(main);
			window.open();
			Label status = controls(Label.class).get(0);
			press("Export");
			// With deviceConnection still false the export stops at this status.
			assertEquals("Status : No Device Connected", status.getText());

			main.deviceConnection = true;
			press("Export");
			byte[] requested = main.lastSent(1).data;
			// One request names all 15 ids the export waits for.
			assertEquals(15, requested.length);
			// The answers, each marked with its id, and one the export did not ask for.
			window.update(packet(20, 1));
			for (byte id : requested) {
				// Each answer carries its own id as its only data byte, so the file's order and
				// content can be checked against the request.
				window.update(packet(id & 0xFF, id));
			}
			main.flush();
			// After the last requested answer and a flush the status reports success.
			assertEquals("Status : Export Successful", status.getText());

			Path file;
			try (Stream<Path> files = Files.list(folder)) {
				// The file name has more after this prefix, so the folder is searched rather than
				// a name built.
				file = files.filter(f -> f.getFileName().toString().startsWith("SpatialConfiguration_")).findFirst().get();
			}
			byte[] bytes = Files.readAllBytes(file);
			ANPacketDecoder decoder = new ANPacketDecoder();
			// The whole file goes through one decoder, as transmitData does with sent bytes.
			System.arraycopy(bytes, 0, decoder.buffer, 0, bytes.length);
			decoder.bufferLength = bytes.length;
			for (byte id : requested) {
				ANPacket saved = decoder.packetDecode();
				assertEquals(id & 0xFF, saved.id);
				assertEquals(id, saved.data[0]);
			}
			// The file holds exactly the requested answers in request order: packet 20 with data 1
			// is absent and nothing follows the last.
			assertNull(decoder.packetDecode());
		} finally {
			Main.logFilePath = logFilePath;
		}
	}

	@Test
	void alignmentShowsDegreesAndOffsetsAndSavesPermanently() {
		AlignmentConfiguration window = new AlignmentConfiguration(main);
		window.open();
		assertPolls(185);
		// Save stays disabled until the device has answered.
		assertFalse(window.btnSave.isEnabled());

		// A 90 degree heading alignment, then the antenna, odometer and external data offsets.
		ANPacket packet = new ANPacket(73, 185);
		// The alignment is nine floats from offset 1, a 3 × 3 matrix read by dcmToEuler; entries
		// 1, 3 and 8 are set here.
		TypeConversion.floatToBytes(packet.data, 5, 1);
		TypeConversion.floatToBytes(packet.data, 13, -1);
		TypeConversion.floatToBytes(packet.data, 33, 1);
		// Nine offsets follow from byte 37 in groups of three, antenna, odometer, external data,
		// so odometer[1] is offsets[4] = 0.75 and external[2] is offsets[8] = 0.125.
		float[] offsets = {1.25f, -0.5f, 2, 0, 0.75f, -1, 3, 0, 0.125f};
		for (int i = 0; i < 9; i++) {
			TypeConversion.floatToBytes(packet.data, 37 + 4 * i, offsets[i]);
		}
		window.update(packet);
		main.flush();
		// The texts show the matrix as angles in degrees with three decimals: index 1 reads 0,
		// index 2 reads 90.
		assertEquals("0.000", window.textAlignment[1].getText());
		assertEquals("90.000", window.textAlignment[2].getText());
		assertEquals("1.25", window.textGnssAntennaOffset[0].getText());
		assertEquals("0.75", window.textOdometerOffset[1].getText());
		assertEquals("0.125", window.textExternalDataOffset[2].getText());
		assertTrue(window.btnSave.isEnabled());

		// Only the first angle is edited; the saved matrix converts back to 10 degrees for the
		// first Euler angle while the third stays 90.
		window.textAlignment[0].setText("10");
		int sentBefore = main.sent.size();
		press(window.btnSave);
		ANPacket saved = main.lastSent(185);
		assertEquals(1, saved.data[0]);
		double[] euler = new ANPacket185(saved).dcmToEuler();
		assertEquals(10, Math.toDegrees(euler[0]), 1e-4);
		assertEquals(90, Math.toDegrees(euler[2]), 1e-4);
		// Offset bytes 37 to 72 are sent back byte for byte.
		for (int i = 37; i < 73; i++) {
			assertEquals(packet.data[i], saved.data[i]);
		}
		// Saving reads the alignment back.
		assertEquals(sentBefore + 2, main.sent.size());
		assertPolls(185);
		// Save is disabled again after sending.
		assertFalse(window.btnSave.isEnabled());
	}

	@Test
	void odometerShowsStateAndConfigurationAndSaves() {
		OdometerConfiguration window = new OdometerConfiguration(main);
		window.open();
		// Two ids are polled, 192 then 51.
		assertPolls(192, 51);

		ANPacket state = new ANPacket(20, 51);
		// The state holds an int32 pulse count, three floats from offset 4 and at byte 16 the
		// active flag; the labels show the floats with three decimals.
		TypeConversion.int32ToBytes(state.data, 0, 1000);
		TypeConversion.floatToBytes(state.data, 4, 12.5f);
		TypeConversion.floatToBytes(state.data, 8, 2.25f);
		TypeConversion.floatToBytes(state.data, 12, 0.5f);
		state.data[16] = 1;
		window.update(state);
		ANPacket configuration = new ANPacket(8, 192);
		// Byte 1 drives the automatic pulse length box and offset 4 holds the pulse length as a
		// float.
		configuration.data[1] = 1;
		TypeConversion.floatToBytes(configuration.data, 4, 0.25f);
		window.update(configuration);
		main.flush();
		assertEquals("1000", window.lblPulseCountValue.getText());
		assertEquals("12.500", window.lblDistanceValue.getText());
		assertEquals("2.250", window.lblSpeedValue.getText());
		assertEquals("0.500", window.lblSlipValue.getText());
		assertTrue(window.btnActive.getSelection());
		assertEquals("0.25", window.textPulseLength.getText());
		assertTrue(window.btnAutomaticPulseLength.getSelection());

		window.textPulseLength.setText("0.5");
		window.btnAutomaticPulseLength.setSelection(false);
		press(window.btnSave);
		ANPacket saved = main.lastSent(192);
		// Unchecking the automatic box clears byte 1; byte 0 of the save is 1.
		assertArrayEquals(new byte[] {1, 0, 0, 0}, Arrays.copyOf(saved.data, 4));
		assertEquals(0.5f, TypeConversion.bytesToFloat(saved.data, 4));
		assertPolls(192, 51);
	}

	@Test
	void referencePointOffsetsShowAndSave() {
		ReferencePositionOffset window = new ReferencePositionOffset(main);
		window.open();
		assertPolls(194);

		ANPacket packet = new ANPacket(49, 194);
		for (int i = 0; i < 12; i++) {
			// Twelve floats from offset 1 in four rows of three: textOffset[r][c] reads float 3r +
			// c, so [1][1] is float 4, 4 × 0.5 - 1 = 1.0, and [3][2] is float 11, 4.5.
			TypeConversion.floatToBytes(packet.data, 1 + 4 * i, i * 0.5f - 1);
		}
		window.update(packet);
		main.flush();
		assertEquals("-1.0", window.textOffset[0][0].getText());
		assertEquals("1.0", window.textOffset[1][1].getText());
		assertEquals("4.5", window.textOffset[3][2].getText());

		window.textOffset[2][0].setText("7.75");
		press(window.btnSave);
		ANPacket saved = main.lastSent(194);
		assertEquals(49, saved.length);
		assertEquals(1, saved.data[0]);
		for (int i = 0; i < 12; i++) {
			// Only float 6, row 2 column 0, changes; the other eleven return as answered in a
			// 49-byte packet.
			assertEquals(i == 6 ? 7.75f : i * 0.5f - 1, TypeConversion.bytesToFloat(saved.data, 1 + 4 * i));
		}
		assertPolls(194);
	}

	/**
	 * Opens the window and feeds both answers so each rates test starts from the same table.
	 */
	private PacketRates openPacketRates() {
		PacketRates window = new PacketRates(main);
		window.open();
		ANPacket timer = new ANPacket(4, 180);
		timer.data[1] = 1;
		// Byte 1 drives the UTC synchronisation box and the int16 at offset 2 is the timer period,
		// 1000.
		TypeConversion.int16ToBytes(timer.data, 2, 1000);
		window.update(timer);
		// Packet 20 every 50 ticks, packet 28 off.
		ANPacket periods = new ANPacket(12, 181);
		periods.data[2] = 20;
		TypeConversion.int32ToBytes(periods.data, 3, 50);
		periods.data[7] = 28;
		window.update(periods);
		main.flush();
		return window;
	}

	@Test
	void packetRatesShowRatesAndSaveTheEditedList() {
		PacketRates window = openPacketRates();
		assertEquals("1000", window.textTimerPeriod.getText());
		assertTrue(window.btnUtcSynchronisation.getSelection());
		assertEquals(2, window.table.getItemCount());
		assertEquals("20", window.table.getItem(0).getText(0));
		// Shown rates fit 1,000,000 / (timer × period): 1,000,000 / (1000 × 50) = 20.000; a zero
		// period shows 0.
		assertEquals("20.000", window.table.getItem(0).getText(2));
		assertEquals("0", window.table.getItem(1).getText(2));

		// Add changes a listed ID, Remove drops the selected rows, the rates follow the timer.
		window.textPacketId.setText("28");
		window.textPeriod.setText("100");
		press(window.btnAdd);
		window.table.setSelection(0);
		press(window.btnRemove);
		window.textPacketId.setText("23");
		window.textPeriod.setText("1000");
		press(window.btnAdd);
		window.textTimerPeriod.setText("500");
		// The new timer recomputes the rates: 1,000,000 / (500 × 100) = 20.000 for 28 and
		// 1,000,000 / (500 × 1000) = 2.000 for 23.
		assertEquals("28", window.table.getItem(0).getText(0));
		assertEquals("20.000", window.table.getItem(0).getText(2));
		assertEquals("2.000", window.table.getItem(1).getText(2));

		press(window.btnSave);
		// The period 500 is 0x01F4 and goes out low byte first as 0xF4, 1, after the leading 1 and
		// the UTC byte.
		assertArrayEquals(new byte[] {1, 1, (byte) 0xF4, 1}, main.lastSent(180).data);
		ANPacket periods = main.lastSent(181);
		// Two five-byte entries after two leading bytes give 12 bytes; the removed 20 is gone and
		// 28 carries its new period 100.
		assertEquals(12, periods.length);
		assertArrayEquals(new byte[] {1, 1, 28}, Arrays.copyOf(periods.data, 3));
		assertEquals(100, TypeConversion.bytesToUInt32(periods.data, 3));
		assertEquals(23, periods.data[7]);
		assertEquals(1000, TypeConversion.bytesToUInt32(periods.data, 8));
		assertPolls(180, 181);
	}

	/**
	 * A 4-byte packet with id 0, the acknowledged id in byte 0 and the result code in byte 3;
	 * bytes 1 and 2 stay zero.
	 */
	private static ANPacket0 acknowledge(int id, int result) {
		ANPacket packet = new ANPacket(4, 0);
		packet.data[0] = (byte) id;
		packet.data[3] = (byte) result;
		return new ANPacket0(packet);
	}

	@Test
	void packetRatesAcknowledgementsReadBackAndShowFailures() {
		PacketRates window = openPacketRates();
		// Clearing sent leaves only what the acknowledgement causes for assertPolls to see.
		main.sent.clear();
		window.packetsPeriodAcknowledge(acknowledge(181, ANPacket0.ACKNOWLEDGE_FAILURE_VALUES_OUTSIDE_OF_VALID_RANGES));
		main.flush();
		// A failure appends the acknowledged id and its result code in parentheses; the status is
		// passed as the message so a mismatch shows it.
		assertTrue(window.lblStatus.getText().endsWith(": 181 (3)"), window.lblStatus.getText());
		assertPolls(180, 181);
		// After a failure the window asks for both answers again and leaves Save disabled.
		assertFalse(window.btnSave.isEnabled());

		// A success adds nothing to the status but reads back too, as after a configuration import.
		String status = window.lblStatus.getText();
		main.sent.clear();
		window.packetTimerPeriodAcknowledge(acknowledge(180, ANPacket0.ACKNOWLEDGE_SUCCESS));
		main.flush();
		assertEquals(status, window.lblStatus.getText());
		assertPolls(180, 181);
	}

	/**
	 * Writes the floats one after another from offset, leaving every other byte zero.
	 */
	private static ANPacket floats(int id, int length, int offset, float... values) {
		ANPacket packet = new ANPacket(length, id);
		for (int i = 0; i < values.length; i++) {
			TypeConversion.floatToBytes(packet.data, offset + 4 * i, values[i]);
		}
		return packet;
	}

	/**
	 * The newest packet of any id, used to check that a save is followed by the window's request.
	 */
	private static ANPacket lastSent(MainHarness main) {
		return main.sent.get(main.sent.size() - 1);
	}

	@Test
	void gpioOutputShowsAndSavesTheRatesInTheLayoutTheDeviceAnswered() {
		GPIOOutputConfiguration window = new GPIOOutputConfiguration(main);
		window.open();
		assertArrayEquals(new byte[] {(byte) 195}, main.lastSent(1).data);

		ANPacket v1 = new ANPacket(ANPacket195.LENGTH_V1, 195);
		v1.data[1] = ANPacket195.NMEA_FIX_BEHAVIOUR_ALWAYS_3D;
		v1.data[4] = 0x74; // GPGGA: GPIO 1 at 1 Hz, auxiliary at 10 Hz
		window.update(v1);
		main.flush();
		// With the V1-length answer there is one fix-behaviour combo, and 0x74 at byte 4 shows as
		// 1 Hz in row 0 and 10 Hz in row 1.
		assertEquals(1, window.comboFixBehaviour.length);
		assertEquals("Always 3D Fix", window.comboFixBehaviour[0].getText());
		assertEquals("1 Hz", window.comboRates[0][1].getText());
		assertEquals("10 Hz", window.comboRates[1][1].getText());
		window.comboRates[0][0].select(ANPacket195.RATE_5Hz);
		window.btnSave.notifyListeners(SWT.Selection, new Event());
		ANPacket saved = main.lastSent(195);
		assertEquals(ANPacket195.LENGTH_V1, saved.length);
		// The save keeps the V1 length; 5 Hz in row 0 column 0 turns byte 2 from 0 to 0x06 while
		// byte 4 keeps 0x74.
		assertArrayEquals(new byte[] {1, 1, 0x06, 0, 0x74}, Arrays.copyOf(saved.data, 5));
		assertEquals(1, lastSent(main).id);

		ANPacket v2 = new ANPacket(ANPacket195.LENGTH_V2, 195);
		v2.data[27 + 1] = (byte) ANPacket195.OUTPUT_MODE_NMEA0183; // GPIO 1's block starts at 27
		v2.data[27 + 4] = ANPacket195.RATE_2Hz;
		window.update(v2);
		main.flush();
		// The V2-length answer rebuilds the window with seven rows of rate combos.
		assertEquals(7, window.comboRates.length);
		assertEquals("2 Hz", window.comboRates[0][1].getText());
		window.comboRates[6][14].select(ANPacket195.RATE_1Hz);
		window.btnSave.notifyListeners(SWT.Selection, new Event());
		saved = main.lastSent(195);
		// The layout follows the latest answer: the V2 length, GPIO 1's mode and rate kept at
		// bytes 28 and 31, and row 6 column 14 landing at byte 174.
		assertEquals(ANPacket195.LENGTH_V2, saved.length);
		assertEquals(ANPacket195.OUTPUT_MODE_NMEA0183, saved.data[27 + 1]);
		assertEquals(ANPacket195.RATE_2Hz, saved.data[27 + 4]);
		assertEquals(ANPacket195.RATE_1Hz, saved.data[157 + 17]);
	}

	@Test
	void gimbalShowsTheAngleAndSavesTheEncoderScale() {
		GimbalConfiguration window = new GimbalConfiguration(main);
		window.open();
		// The request lists 199 then 72.
		assertArrayEquals(new byte[] {(byte) 199, 72}, main.lastSent(1).data);

		// Packet 72's float at offset 0 is an angle in radians shown in degrees, π/2 giving
		// 90.000; packet 199 holds the radians per tick at offset 1.
		window.update(floats(72, 4, 0, (float) (Math.PI / 2)));
		window.update(floats(199, 65, 1, 0.001f));
		main.flush();
		assertEquals("90.000", window.lblCurrentAngleValue.getText());
		assertEquals("0.001", window.textRadiansPerTick.getText());

		window.textRadiansPerTick.setText("0.002");
		window.btnSave.notifyListeners(SWT.Selection, new Event());
		ANPacket saved = main.lastSent(199);
		// The save keeps the 65-byte length with 1 in byte 0 and the new scale at offset 1, and a
		// request follows.
		assertEquals(65, saved.length);
		assertEquals(1, saved.data[0]);
		assertEquals(0.002f, TypeConversion.bytesToFloat(saved.data, 1));
		assertEquals(1, lastSent(main).id);
	}

	@Test
	void magneticCalibrationRunsACalibrationThenSavesTheValues() {
		MagneticCalibration window = new MagneticCalibration(main);
		window.open();
		// Three ids are polled: 191, 50, 189.
		assertArrayEquals(new byte[] {(byte) 191, 50, (byte) 189}, main.lastSent(1).data);

		// Packet 189 holds three hard-iron then nine soft-iron floats from offset 1, so
		// softIron[4] is the fifth after the hard iron, 1.25; packet 50 holds three field floats
		// from offset 0.
		window.update(floats(189, 49, 1, 10, -20.5f, 30, 1, 0, 0, 0, 1.25f, 0, 0, 0, 1));
		window.update(floats(50, 12, 0, 200, 0, -400));
		window.update(new ANPacket(3, 191));
		main.flush();
		assertEquals("-20.5", window.textHardIron[1].getText());
		assertEquals("1.25", window.textSoftIron[4].getText());
		assertEquals("-400.0", window.lblLocalField[2].getText());
		// An all-zero status packet 191 leaves Save enabled.
		assertTrue(window.btnSave.isEnabled());

		window.btnStart3D.notifyListeners(SWT.Selection, new Event());
		// Starting sends packet 190 with the single byte 3, then a request for only 191 and 50.
		assertArrayEquals(new byte[] {3}, main.lastSent(190).data);
		assertArrayEquals(new byte[] {(byte) 191, 50}, lastSent(main).data);
		ANPacket status = new ANPacket(3, 191);
		status.data[0] = 6;
		status.data[1] = 40;
		// With 6 in byte 0 and 40 in byte 1 the bar shows 40, Save is disabled and Cancel enabled.
		window.update(status);
		main.flush();
		assertEquals(40, window.progressBar.getSelection());
		assertFalse(window.btnSave.isEnabled());
		assertTrue(window.btnCancel.isEnabled());

		// The end of the calibration reads the new values.
		status.data[0] = 2;
		window.update(status);
		main.flush();
		assertEquals("3D Calibration Completed", window.lblStatusValue.getText());
		// On completion the request includes 189 again, so the new values are read before saving.
		assertArrayEquals(new byte[] {(byte) 191, 50, (byte) 189}, lastSent(main).data);
		window.update(floats(189, 49, 1, 1, 2, 3, 1, 0, 0, 0, 1, 0, 0, 0, 1));
		main.flush();
		window.btnSave.notifyListeners(SWT.Selection, new Event());
		ANPacket saved = main.lastSent(189);
		assertEquals(1, saved.data[0]);
		assertEquals(2f, TypeConversion.bytesToFloat(saved.data, 5));
		// Floats return at the answered offsets: the second hard-iron value at 1 + 4 = 5, the last
		// soft-iron value at 1 + 4 × 11 = 45.
		assertEquals(1f, TypeConversion.bytesToFloat(saved.data, 45));
	}

	/**
	 * The data length equals the number of values, and each int is narrowed to a byte, so 184
	 * would be stored as -72.
	 */
	private static ANPacket packet(int id, int... data) {
		ANPacket packet = new ANPacket(data.length, id);
		for (int i = 0; i < data.length; i++) {
			packet.data[i] = (byte) data[i];
		}
		return packet;
	}
}
