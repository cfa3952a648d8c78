package com.nordania.spatialManager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket0;
import com.nordania.anPackets.ANPacket185;
import com.nordania.anPackets.TypeConversion;

/**
 * AlignmentConfiguration, OdometerConfiguration, ReferencePositionOffset and PacketRates: each
 * polls for its packets, shows the device's answer and saves what the user set.
 */
class ConfigurationWindowsATest {
	private final MainHarness main = new MainHarness();

	@AfterEach
	void close() {
		main.shell.dispose();
	}

	/** Packet 1 asking for the given ids, as the window's poll must be. */
	private void assertPolls(int... ids) {
		byte[] expected = new byte[ids.length];
		for (int i = 0; i < ids.length; i++) {
			expected[i] = (byte) ids[i];
		}
		assertArrayEquals(expected, main.lastSent(1).data);
	}

	private static void press(Button button) {
		button.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	void alignmentShowsDegreesAndOffsetsAndSavesPermanently() {
		AlignmentConfiguration window = new AlignmentConfiguration(main);
		window.open();
		assertPolls(185);
		assertFalse(window.btnSave.isEnabled());

		// A 90 degree heading alignment, then the antenna, odometer and external data offsets.
		ANPacket packet = new ANPacket(73, 185);
		TypeConversion.floatToBytes(packet.data, 5, 1);
		TypeConversion.floatToBytes(packet.data, 13, -1);
		TypeConversion.floatToBytes(packet.data, 33, 1);
		float[] offsets = {1.25f, -0.5f, 2, 0, 0.75f, -1, 3, 0, 0.125f};
		for (int i = 0; i < 9; i++) {
			TypeConversion.floatToBytes(packet.data, 37 + 4 * i, offsets[i]);
		}
		window.update(packet);
		main.flush();
		assertEquals("0.000", window.textAlignment[1].getText());
		assertEquals("90.000", window.textAlignment[2].getText());
		assertEquals("1.25", window.textGnssAntennaOffset[0].getText());
		assertEquals("0.75", window.textOdometerOffset[1].getText());
		assertEquals("0.125", window.textExternalDataOffset[2].getText());
		assertTrue(window.btnSave.isEnabled());

		window.textAlignment[0].setText("10");
		int sentBefore = main.sent.size();
		press(window.btnSave);
		ANPacket saved = main.lastSent(185);
		assertEquals(1, saved.data[0]);
		double[] euler = new ANPacket185(saved).dcmToEuler();
		assertEquals(10, Math.toDegrees(euler[0]), 1e-4);
		assertEquals(90, Math.toDegrees(euler[2]), 1e-4);
		for (int i = 37; i < 73; i++) {
			assertEquals(packet.data[i], saved.data[i]);
		}
		// Saving reads the alignment back.
		assertEquals(sentBefore + 2, main.sent.size());
		assertPolls(185);
		assertFalse(window.btnSave.isEnabled());
	}

	@Test
	void odometerShowsStateAndConfigurationAndSaves() {
		OdometerConfiguration window = new OdometerConfiguration(main);
		window.open();
		assertPolls(192, 51);

		ANPacket state = new ANPacket(20, 51);
		TypeConversion.int32ToBytes(state.data, 0, 1000);
		TypeConversion.floatToBytes(state.data, 4, 12.5f);
		TypeConversion.floatToBytes(state.data, 8, 2.25f);
		TypeConversion.floatToBytes(state.data, 12, 0.5f);
		state.data[16] = 1;
		window.update(state);
		ANPacket configuration = new ANPacket(8, 192);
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
			assertEquals(i == 6 ? 7.75f : i * 0.5f - 1, TypeConversion.bytesToFloat(saved.data, 1 + 4 * i));
		}
		assertPolls(194);
	}

	private PacketRates openPacketRates() {
		PacketRates window = new PacketRates(main);
		window.open();
		ANPacket timer = new ANPacket(4, 180);
		timer.data[1] = 1;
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
		assertEquals("28", window.table.getItem(0).getText(0));
		assertEquals("20.000", window.table.getItem(0).getText(2));
		assertEquals("2.000", window.table.getItem(1).getText(2));

		press(window.btnSave);
		assertArrayEquals(new byte[] {1, 1, (byte) 0xF4, 1}, main.lastSent(180).data);
		ANPacket periods = main.lastSent(181);
		assertEquals(12, periods.length);
		assertArrayEquals(new byte[] {1, 1, 28}, Arrays.copyOf(periods.data, 3));
		assertEquals(100, TypeConversion.bytesToUInt32(periods.data, 3));
		assertEquals(23, periods.data[7]);
		assertEquals(1000, TypeConversion.bytesToUInt32(periods.data, 8));
		assertPolls(180, 181);
	}

	private static ANPacket0 acknowledge(int id, int result) {
		ANPacket packet = new ANPacket(4, 0);
		packet.data[0] = (byte) id;
		packet.data[3] = (byte) result;
		return new ANPacket0(packet);
	}

	@Test
	void packetRatesAcknowledgementsReadBackAndShowFailures() {
		PacketRates window = openPacketRates();
		main.sent.clear();
		window.packetsPeriodAcknowledge(acknowledge(181, ANPacket0.ACKNOWLEDGE_FAILURE_VALUES_OUTSIDE_OF_VALID_RANGES));
		main.flush();
		assertTrue(window.lblStatus.getText().endsWith(": 181 (3)"), window.lblStatus.getText());
		assertPolls(180, 181);
		assertFalse(window.btnSave.isEnabled());

		// A success adds nothing to the status but reads back too, as after a configuration import.
		String status = window.lblStatus.getText();
		main.sent.clear();
		window.packetTimerPeriodAcknowledge(acknowledge(180, ANPacket0.ACKNOWLEDGE_SUCCESS));
		main.flush();
		assertEquals(status, window.lblStatus.getText());
		assertPolls(180, 181);
	}
}
