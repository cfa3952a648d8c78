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
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

/**
 * The Configuration menu's other windows: each polls for its packet, shows the device's answer and
 * sends what the user set; Configuration Export writes the device's answers to a file.
 */
class ConfigurationWindowsTest {
	private final MainHarness main = new MainHarness();

	@AfterEach
	void close() {
		main.shell.dispose();
	}

	/** The controls of this type in the window just opened, in the order they were made. */
	private <T extends Control> List<T> controls(Class<T> type) {
		List<T> found = new ArrayList<>();
		Shell[] shells = main.shell.getShells();
		collect(shells[shells.length - 1], type, found);
		return found;
	}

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
		throw new AssertionError("no button " + text);
	}

	private void press(String text) {
		button(text).notifyListeners(SWT.Selection, new Event());
	}

	private void assertPolls(int... ids) {
		byte[] expected = new byte[ids.length];
		for (int i = 0; i < ids.length; i++) {
			expected[i] = (byte) ids[i];
		}
		assertArrayEquals(expected, main.lastSent(1).data);
	}

	@Test
	void sensorRangesShowAndSaveTheComboIndices() {
		SensorConfiguration window = new SensorConfiguration(main);
		window.open();
		assertPolls(184);
		window.update(packet(184, 0, 2, 1, 2));
		main.flush();
		List<Combo> combos = controls(Combo.class);
		assertEquals("16 g", combos.get(0).getText());
		assertEquals("500 degrees/s", combos.get(1).getText());
		assertEquals("8 Gauss", combos.get(2).getText());

		combos.get(0).select(1);
		press("Save");
		assertArrayEquals(new byte[] {1, 1, 1, 2}, main.lastSent(184).data);
		assertPolls(184);
	}

	@Test
	void filterOptionsShowAndSaveProfileAndFlags() throws Exception {
		FilterOptions window = main.filterOptions = new FilterOptions(main);
		window.open();
		assertPolls(186);
		ANPacket options = new ANPacket(17, 186);
		options.data[1] = 9; // small boat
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
		TypeConversion.uint32ToBytes(information.data, 4, 3);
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
		main.comboBaudRate = new Combo(main.shell, SWT.NONE);
		main.comboBaudRate.setItems(new String[] {"2400", "4800", "9600", "19200", "38400", "57600", "115200", "230400"});
		PortConfiguration window = new PortConfiguration(main);
		window.open();
		assertPolls(182);
		ANPacket rates = new ANPacket(17, 182);
		TypeConversion.uint32ToBytes(rates.data, 1, 115200);
		TypeConversion.uint32ToBytes(rates.data, 5, 9600);
		TypeConversion.uint32ToBytes(rates.data, 9, 57600);
		window.update(rates);
		main.flush();
		List<Combo> combos = controls(Combo.class);
		assertEquals("115200", combos.get(0).getText());
		assertEquals("9600", combos.get(1).getText());
		assertEquals("57600", combos.get(2).getText());
		assertFalse(button("Permanent").getSelection());

		// A rate that is not a number sends nothing.
		combos.get(2).setText("abc");
		press("Save");
		assertNull(main.lastSent(182));

		combos.get(0).select(combos.get(0).indexOf("230400"));
		combos.get(2).select(combos.get(2).indexOf("57600"));
		button("Permanent").setSelection(true);
		press("Save");
		main.flush();
		ANPacket saved = main.lastSent(182);
		assertEquals(1, saved.data[0]);
		assertEquals(230400, TypeConversion.bytesToUInt32(saved.data, 1));
		assertEquals(9600, TypeConversion.bytesToUInt32(saved.data, 5));
		assertEquals(57600, TypeConversion.bytesToUInt32(saved.data, 9));
		assertEquals("230400", main.comboBaudRate.getText());
		assertPolls(182);
	}

	@Test
	void gpiosShowAndSaveFunctionCodes() {
		GPIOConfiguration window = new GPIOConfiguration(main);
		window.open();
		assertPolls(188);
		ANPacket functions = new ANPacket(13, 188);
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
		assertArrayEquals(new byte[] {1, 7, 6, 39, 0}, Arrays.copyOf(main.lastSent(188).data, 5));
		assertPolls(188);
	}

	@Test
	void gnssConfigurationShowsAndSavesSignalsAndCustomLBand() {
		GNSSConfiguration window = new GNSSConfiguration(main);
		window.open();
		assertPolls(69, 197);
		ANPacket configuration = new ANPacket(85, 197);
		configuration.data[1] = (byte) 0x81; // GPS L1 C/A, GLONASS G1 C/A
		configuration.data[3] = 0x10; // Galileo E1
		configuration.data[20] = 11;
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
		assertArrayEquals(new byte[] {1, (byte) 0x81, 0, 0x12}, Arrays.copyOf(saved.data, 4));
		assertEquals(11, saved.data[20]);
		assertEquals(1555782500, TypeConversion.bytesToUInt32(saved.data, 21));
		assertEquals(1200, TypeConversion.bytesToUInt32(saved.data, 25));
		assertEquals(100, saved.data[37]);
		assertPolls(69, 197);
	}

	@Test
	void manualInitialisationSendsPositionAndHeadingInRadians() {
		ManualInitialisation window = new ManualInitialisation(main);
		window.open();
		Button groundHeight = button("Set to ground height");
		groundHeight.setSelection(false);
		groundHeight.notifyListeners(SWT.Selection, new Event());
		List<Text> texts = controls(Text.class);
		texts.get(0).setText("-45");
		texts.get(1).setText("90");
		texts.get(2).setText("12.5");
		controls(Button.class).get(1).notifyListeners(SWT.Selection, new Event());
		ANPacket position = main.lastSent(45);
		assertEquals(-Math.PI / 4, TypeConversion.bytesToDouble(position.data, 0), 1e-12);
		assertEquals(Math.PI / 2, TypeConversion.bytesToDouble(position.data, 8), 1e-12);
		assertEquals(12.5, TypeConversion.bytesToDouble(position.data, 16));
		assertEquals(8, main.lastSent(52).length);
		assertPolls(45);

		// A heading that is not a number sends nothing.
		Button saveHeading = controls(Button.class).get(2);
		texts.get(3).setText("east");
		saveHeading.notifyListeners(SWT.Selection, new Event());
		assertNull(main.lastSent(48));
		texts.get(3).setText("90");
		saveHeading.notifyListeners(SWT.Selection, new Event());
		assertEquals((float) (Math.PI / 2), TypeConversion.bytesToFloat(main.lastSent(48).data, 0));
		assertPolls(48);
	}

	@Test
	void configurationExportWritesOneAnswerPerRequestedId(@TempDir Path folder) throws IOException {
		String logFilePath = Main.logFilePath;
		Main.logFilePath = folder.toString();
		try {
			ConfigurationExport window = new ConfigurationExport(main);
			window.open();
			Label status = controls(Label.class).get(0);
			press("Export");
			assertEquals("Status : No Device Connected", status.getText());

			main.deviceConnection = true;
			press("Export");
			byte[] requested = main.lastSent(1).data;
			assertEquals(15, requested.length);
			// The answers, each marked with its id, and one the export did not ask for.
			window.update(packet(20, 1));
			for (byte id : requested) {
				window.update(packet(id & 0xFF, id));
			}
			main.flush();
			assertEquals("Status : Export Successful", status.getText());

			Path file;
			try (Stream<Path> files = Files.list(folder)) {
				file = files.filter(f -> f.getFileName().toString().startsWith("SpatialConfiguration_")).findFirst().get();
			}
			byte[] bytes = Files.readAllBytes(file);
			ANPacketDecoder decoder = new ANPacketDecoder();
			System.arraycopy(bytes, 0, decoder.buffer, 0, bytes.length);
			decoder.bufferLength = bytes.length;
			for (byte id : requested) {
				ANPacket saved = decoder.packetDecode();
				assertEquals(id & 0xFF, saved.id);
				assertEquals(id, saved.data[0]);
			}
			assertNull(decoder.packetDecode());
		} finally {
			Main.logFilePath = logFilePath;
		}
	}

	private static ANPacket packet(int id, int... data) {
		ANPacket packet = new ANPacket(data.length, id);
		for (int i = 0; i < data.length; i++) {
			packet.data[i] = (byte) data[i];
		}
		return packet;
	}
}
