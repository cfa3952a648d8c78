package com.nordania.spatialManager;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket195;
import com.nordania.anPackets.TypeConversion;

class ConfigurationWindowsBTest {
	private final MainHarness main = new MainHarness();

	@AfterEach
	void closeShell() {
		main.shell.dispose();
	}

	private static ANPacket floats(int id, int length, int offset, float... values) {
		ANPacket packet = new ANPacket(length, id);
		for (int i = 0; i < values.length; i++) {
			TypeConversion.floatToBytes(packet.data, offset + 4 * i, values[i]);
		}
		return packet;
	}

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
		assertEquals(1, window.comboFixBehaviour.length);
		assertEquals("Always 3D Fix", window.comboFixBehaviour[0].getText());
		assertEquals("1 Hz", window.comboRates[0][1].getText());
		assertEquals("10 Hz", window.comboRates[1][1].getText());
		window.comboRates[0][0].select(ANPacket195.RATE_5Hz);
		window.btnSave.notifyListeners(SWT.Selection, new Event());
		ANPacket saved = main.lastSent(195);
		assertEquals(ANPacket195.LENGTH_V1, saved.length);
		assertArrayEquals(new byte[] {1, 1, 0x06, 0, 0x74}, Arrays.copyOf(saved.data, 5));
		assertEquals(1, lastSent(main).id);

		ANPacket v2 = new ANPacket(ANPacket195.LENGTH_V2, 195);
		v2.data[27 + 1] = (byte) ANPacket195.OUTPUT_MODE_NMEA0183; // GPIO 1's block starts at 27
		v2.data[27 + 4] = ANPacket195.RATE_2Hz;
		window.update(v2);
		main.flush();
		assertEquals(7, window.comboRates.length);
		assertEquals("2 Hz", window.comboRates[0][1].getText());
		window.comboRates[6][14].select(ANPacket195.RATE_1Hz);
		window.btnSave.notifyListeners(SWT.Selection, new Event());
		saved = main.lastSent(195);
		assertEquals(ANPacket195.LENGTH_V2, saved.length);
		assertEquals(ANPacket195.OUTPUT_MODE_NMEA0183, saved.data[27 + 1]);
		assertEquals(ANPacket195.RATE_2Hz, saved.data[27 + 4]);
		assertEquals(ANPacket195.RATE_1Hz, saved.data[157 + 17]);
	}

	@Test
	void gimbalShowsTheAngleAndSavesTheEncoderScale() {
		GimbalConfiguration window = new GimbalConfiguration(main);
		window.open();
		assertArrayEquals(new byte[] {(byte) 199, 72}, main.lastSent(1).data);

		window.update(floats(72, 4, 0, (float) (Math.PI / 2)));
		window.update(floats(199, 65, 1, 0.001f));
		main.flush();
		assertEquals("90.000", window.lblCurrentAngleValue.getText());
		assertEquals("0.001", window.textRadiansPerTick.getText());

		window.textRadiansPerTick.setText("0.002");
		window.btnSave.notifyListeners(SWT.Selection, new Event());
		ANPacket saved = main.lastSent(199);
		assertEquals(65, saved.length);
		assertEquals(1, saved.data[0]);
		assertEquals(0.002f, TypeConversion.bytesToFloat(saved.data, 1));
		assertEquals(1, lastSent(main).id);
	}

	@Test
	void magneticCalibrationRunsACalibrationThenSavesTheValues() {
		MagneticCalibration window = new MagneticCalibration(main);
		window.open();
		assertArrayEquals(new byte[] {(byte) 191, 50, (byte) 189}, main.lastSent(1).data);

		window.update(floats(189, 49, 1, 10, -20.5f, 30, 1, 0, 0, 0, 1.25f, 0, 0, 0, 1));
		window.update(floats(50, 12, 0, 200, 0, -400));
		window.update(new ANPacket(3, 191));
		main.flush();
		assertEquals("-20.5", window.textHardIron[1].getText());
		assertEquals("1.25", window.textSoftIron[4].getText());
		assertEquals("-400.0", window.lblLocalField[2].getText());
		assertTrue(window.btnSave.isEnabled());

		window.btnStart3D.notifyListeners(SWT.Selection, new Event());
		assertArrayEquals(new byte[] {3}, main.lastSent(190).data);
		assertArrayEquals(new byte[] {(byte) 191, 50}, lastSent(main).data);
		ANPacket status = new ANPacket(3, 191);
		status.data[0] = 6;
		status.data[1] = 40;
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
		assertArrayEquals(new byte[] {(byte) 191, 50, (byte) 189}, lastSent(main).data);
		window.update(floats(189, 49, 1, 1, 2, 3, 1, 0, 0, 0, 1, 0, 0, 0, 1));
		main.flush();
		window.btnSave.notifyListeners(SWT.Selection, new Event());
		ANPacket saved = main.lastSent(189);
		assertEquals(1, saved.data[0]);
		assertEquals(2f, TypeConversion.bytesToFloat(saved.data, 5));
		assertEquals(1f, TypeConversion.bytesToFloat(saved.data, 45));
	}
}
