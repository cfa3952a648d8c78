package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket10;
import com.nordania.anPackets.ANPacketDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

/**
 * Downloads GNSS aiding data over HTTP on its own thread and sends it to the device's GNSS
 * receiver. The addresses are preferences; their defaults point at this machine.
 */
public class EphemerisDownloader {
	protected final static String PREFERENCE_EPHEMERIS_ADDRESS = "EPHEMERIS_ADDRESS";
	protected final static String PREFERENCE_EPHEMERIS_SKYTRAQ_ADDRESS = "EPHEMERIS_SKYTRAQ_ADDRESS";
	private final static String DEFAULT_EPHEMERIS_ADDRESS = "http://127.0.0.1:8080/ephemeris";
	private final static String DEFAULT_EPHEMERIS_SKYTRAQ_ADDRESS = "http://127.0.0.1:8080/ephemeris_skytraq";

	private Main main;

	public EphemerisDownloader(Main main) {
		this.main = main;
	}

	/**
	 * Sends the data as it comes, in packet 55 chunks of up to 255 bytes.
	 */
	public void downloadEphemeris(boolean positionValid, double[] position) {
		new Thread(new Runnable() {
			public void run() {
				// Runs on its own thread so the HTTP wait does not block the caller; position is
				// read when the thread runs, not when this method is called.
				byte[] data = download(main.preferences.get(PREFERENCE_EPHEMERIS_ADDRESS, DEFAULT_EPHEMERIS_ADDRESS), positionValid, position);
				if (data == null) {
					return;
				}
				// One packet is reused for every chunk; length bounds what is sent, so bytes left
				// over from a longer chunk are not sent. 600 bytes go out as chunks of 255, 255
				// and 90.
				ANPacket packet = new ANPacket(255, 55);
				for (int i = 0; i < data.length; i += 255) {
					packet.length = Math.min(data.length - i, 255);
					System.arraycopy(data, i, packet.data, 0, packet.length);
					main.transmitData(ANPacketDecoder.packetEncode(packet));
				}
			}
		}).start();
	}

	/**
	 * Passes the data through to the receiver in packet 10 frames of up to 254 bytes, paced over a
	 * network connection as SkytraqFirmwareUpdate does.
	 */
	public void downloadEphemerisSkytraq(boolean positionValid, double[] position) {
		new Thread(new Runnable() {
			public void run() {
				byte[] data = download(main.preferences.get(PREFERENCE_EPHEMERIS_SKYTRAQ_ADDRESS, DEFAULT_EPHEMERIS_SKYTRAQ_ADDRESS), positionValid, position);
				if (data == null) {
					return;
				}
				try {
					for (int i = 0; i < data.length; i += ANPacket10.PASS_THROUGH_DATA_MAXIMUM_LENGTH) {
						int length = Math.min(data.length - i, ANPacket10.PASS_THROUGH_DATA_MAXIMUM_LENGTH);
						ANPacket10 anPacket10 = new ANPacket10(ANPacket10.GNSS_RECEIVER_1, Arrays.copyOfRange(data, i, i + length));
						main.transmitData(ANPacketDecoder.packetEncode(anPacket10.toANPacket()));
						if (main.networkConnection != null) {
							// Paces the frames only over a network connection; integer
							// milliseconds, so 254 bytes wait 40000 * 254 / 115200 = 88 ms. An
							// interrupt stops the remaining frames.
							Thread.sleep(40000 * length / 115200);
						}
					}
				} catch (InterruptedException e) {
				}
			}
		}).start();
	}

	/**
	 * With a valid position the request carries it (degrees and metres), so the server can add
	 * position aiding. Returns null when the download fails.
	 */
	private byte[] download(String address, boolean positionValid, double[] position) {
		if (positionValid) {
			// Locale.ENGLISH keeps a point as the decimal separator; latitude and longitude arrive
			// in radians.
			address += String.format(Locale.ENGLISH, "?lat=%.7f&lon=%.7f&height=%.1f", Math.toDegrees(position[0]), Math.toDegrees(position[1]), position[2]);
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			// Connecting waits up to 5 s and each read up to 10 s before an IOException.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			try (InputStream inputStream = connection.getInputStream()) {
				return inputStream.readAllBytes();
			}
		} catch (IOException e) {
			if (Main.debugging) {
				System.out.println("Ephemeris download failed: " + e);
			}
			// An error status also throws here from getInputStream, so nothing is sent for it.
			return null;
		}
	}
}
