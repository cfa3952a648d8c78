/*
 * DeviceStandIn: a plain stand-in for the navigation device, so the programs can be tried on a
 * machine without one. It is not the device and models none of its workings: it frames packets
 * with the project's own com.nordania.anPackets classes, streams a simple simulated motion, answers
 * requests from defaults and from the configuration it was sent, and plays the bootloader side of
 * a firmware update without keeping the firmware.
 *
 * Build, then run from the repository root:
 *   java -cp target/classes stubs/DeviceStandIn.java [--port N] [--mode 003|002] [--discovery INTERFACE]
 * --mode 003 (the default) is the device of ppspManager (001) and spatialManager (003);
 * --mode 002 is the device of subsonusTools (002).
 *
 * It serves TCP on 127.0.0.1, port 16718 unless --port says otherwise, one client at a time, and
 * starts streaming as soon as a client connects. Programs that talk over a serial port reach it
 * through a pseudo-terminal, which the programs list as a serial port (as root, for /dev):
 *   socat pty,link=/dev/ttyUSB9,raw,echo=0 tcp:127.0.0.1:16718
 *
 * --discovery INTERFACE joins the multicast group 239.48.81.7:48817 on that interface, answers a
 * request for packet 3 with packet 3 sent to the asker, and prints a packet 11 "set to DHCP".
 * Multicast needs a non-loopback interface: use it only inside a network namespace made for the
 * try, never on the machine's own network, for example:
 *   ip netns add standin
 *   ip netns exec standin sh -c 'ip link set lo up; ip link add v0 type veth peer name v1;
 *       ip addr add 192.0.2.1/24 dev v0; ip link set v0 up; ip link set v1 up; ip route add 239.0.0.0/8 dev v0'
 * then start both the program and this stand-in (with --discovery v0) under `ip netns exec standin`.
 *
 * It prints each configuration write it stores, each request it answers and the running totals of
 * bytes received in packets 55 (RTCM corrections) and 10 (serial passthrough, sent back as it came).
 */

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceStandIn {
	private static final String DISCOVERY_GROUP = "239.48.81.7";
	private static final int DISCOVERY_PORT = 48817;

	// Filter status: orientation, navigation, heading and time valid, 3D GNSS fix, internal GNSS,
	// magnetometers and atmospheric altitude active
	private static final int FILTER_STATUS = 0x000F | (2 << 4) | 0x0200 | 0x0400 | 0x1000;
	private static final long[] SERIAL_NUMBER = {0x00000107, 0x00A5C3E1, 0x0000B2D4};

	// The track: a circle of 200 m at 5 m/s, starting at this point heading north
	private static final double EARTH_RADIUS = 6378137.0;
	private static final double START_LATITUDE = Math.toRadians(55.6761);
	private static final double START_LONGITUDE = Math.toRadians(12.5683);
	private static final double TRACK_RADIUS = 200.0;
	private static final double SPEED = 5.0;

	// Satellites in view: navigation system (1 GPS, 2 GLONASS, 3 BeiDou, 4 Galileo, 5 SBAS), PRN,
	// elevation and azimuth in degrees, SNR
	private static final int[][] SATELLITES = {
		{1, 3, 62, 40, 46}, {1, 7, 35, 110, 42}, {1, 11, 18, 200, 38}, {1, 19, 74, 300, 47}, {1, 24, 25, 250, 40},
		{2, 5, 48, 80, 43}, {2, 14, 22, 160, 37},
		{3, 21, 55, 130, 44}, {3, 30, 15, 330, 35},
		{4, 2, 40, 20, 45}, {4, 12, 66, 230, 46},
		{5, 127, 28, 170, 39}};

	private static boolean device002;
	private static final long startTime = System.currentTimeMillis();
	// Configuration writes received, by packet id; a stored write is the answer to its id
	private static final Map<Integer, byte[]> configuration = new ConcurrentHashMap<>();
	private static volatile int bootMode = 1;
	private static long firmwareSize;
	private static long firmwareReceived;
	private static long rtcmBytes;
	private static long passthroughBytes;
	// Magnetic calibration: the status packet 191 reports and when packet 190 last started one
	private static volatile int calibrationStatus;
	private static double calibrationStart;

	public static void main(String[] args) throws IOException {
		int port = 16718;
		String discoveryInterface = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--port") && i + 1 < args.length) {
				port = Integer.parseInt(args[++i]);
			} else if (args[i].equals("--mode") && i + 1 < args.length && args[i + 1].matches("003|002")) {
				device002 = args[++i].equals("002");
			} else if (args[i].equals("--discovery") && i + 1 < args.length) {
				discoveryInterface = args[++i];
			} else {
				System.err.println("usage: java -cp target/classes stubs/DeviceStandIn.java [--port N] [--mode 003|002] [--discovery INTERFACE]");
				System.exit(2);
			}
		}

		if (discoveryInterface != null) {
			NetworkInterface networkInterface = NetworkInterface.getByName(discoveryInterface);
			if (networkInterface == null) {
				System.err.println("no network interface " + discoveryInterface);
				System.exit(2);
			}
			new Thread(() -> discovery(networkInterface)).start();
		}

		try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			System.out.println("device stand-in (" + (device002 ? "002" : "003") + ") on 127.0.0.1:" + port);
			while (true) {
				try (Socket socket = server.accept()) {
					System.out.println("client connected: " + socket.getRemoteSocketAddress());
					serve(socket);
				} catch (IOException | RuntimeException e) {
					System.out.println("connection error: " + e);
				}
				System.out.println("client left");
			}
		}
	}

	private static void serve(Socket socket) throws IOException {
		OutputStream output = socket.getOutputStream();
		Thread streamer = new Thread(() -> stream(output));
		streamer.start();
		try {
			InputStream input = socket.getInputStream();
			ANPacketDecoder decoder = new ANPacketDecoder();
			int count;
			while ((count = input.read(decoder.buffer, decoder.bufferLength, decoder.bufferSpace())) > 0) {
				decoder.bufferLength += count;
				ANPacket packet;
				while ((packet = decoder.packetDecode()) != null) {
					receive(output, packet);
				}
			}
		} finally {
			streamer.interrupt();
		}
	}

	/**
	 * Streams the state packets ten times a second (the 002 device's remote packets once a
	 * second), except while in the bootloader.
	 */
	private static void stream(OutputStream output) {
		int[] fast = device002 ? new int[] {20, 23, 28} : new int[] {20, 28, 49, 58, 89};
		int[] slow = device002 ? new int[] {24, 25, 29} : new int[0];
		try {
			for (int tick = 0; !Thread.currentThread().isInterrupted(); tick++) {
				if (bootMode == 1) {
					double time = seconds();
					for (int id : fast) {
						send(output, build(id, time));
					}
					if (tick % 10 == 0) {
						for (int id : slow) {
							send(output, build(id, time));
						}
					}
				}
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// the client left
		}
	}

	private static void receive(OutputStream output, ANPacket packet) throws IOException {
		switch (packet.id) {
		case 1:
			List<Integer> answered = new ArrayList<>();
			List<Integer> unknown = new ArrayList<>();
			for (int i = 0; i < packet.length; i++) {
				int id = packet.data[i] & 0xFF;
				ANPacket answer = answer(id);
				if (answer != null) {
					send(output, answer);
					answered.add(id);
				} else {
					unknown.add(id);
				}
			}
			System.out.println("request " + answered + " answered" + (unknown.isEmpty() ? "" : ", " + unknown + " unknown"));
			break;
		case 2:
			bootMode = packet.data[0] & 0xFF;
			System.out.println("packet 2: boot mode " + bootMode);
			acknowledge(output, packet);
			break;
		case 9:
			firmwareTransfer(output, packet);
			break;
		case 10:
			passthroughBytes += packet.length;
			System.out.println("packet 10: " + passthroughBytes + " bytes");
			// Sent back as a device port wired onto itself would return it
			send(output, packet);
			break;
		case 55:
			rtcmBytes += packet.length;
			System.out.println("packet 55: " + rtcmBytes + " bytes");
			break;
		default:
			if (packet.id == 190 && packet.length == 1) {
				// Action 2 or 3 starts a 2D or 3D calibration (status 5 or 6), any other cancels it
				int action = packet.data[0] & 0xFF;
				calibrationStatus = action == 2 || action == 3 ? action + 3 : 0;
				calibrationStart = seconds();
			}
			if ((packet.id >= 180 && packet.id <= 199) || packet.id == 203 || packet.id == 11 || packet.id == 204) {
				configuration.put(packet.id, Arrays.copyOf(packet.data, packet.length));
				System.out.println("packet " + packet.id + " stored (" + packet.length + " bytes)");
			} else {
				System.out.println("packet " + packet.id + " received (" + packet.length + " bytes)");
			}
			acknowledge(output, packet);
		}
	}

	/**
	 * Packet 0: the id, the CRC of the packet's data (header bytes 3 and 4 of its frame) and
	 * result 0.
	 */
	private static void acknowledge(OutputStream output, ANPacket packet) throws IOException {
		byte[] frame = ANPacketDecoder.packetEncode(packet);
		ANPacket acknowledge = new ANPacket(4, 0);
		acknowledge.data[0] = (byte) packet.id;
		acknowledge.data[1] = frame[3];
		acknowledge.data[2] = frame[4];
		send(output, acknowledge);
	}

	/**
	 * Packet 9 carries a transfer id u32, the byte index u32 and file data; the first (index 0)
	 * also the total size u32 @8 in a 16-byte header. Each is answered by packet 8 (transfer id,
	 * the next byte index wanted, response 1 ready, 2 index mismatch, 65 bad metadata for a file
	 * not starting with "ANFW", or 0 complete).
	 */
	private static void firmwareTransfer(OutputStream output, ANPacket packet) throws IOException {
		long index = TypeConversion.bytesToUInt32(packet.data, 4);
		int response;
		if (index == 0) {
			firmwareSize = TypeConversion.bytesToUInt32(packet.data, 8);
			firmwareReceived = 0;
			System.out.println("packet 9: firmware transfer of " + firmwareSize + " bytes started");
		}
		if (index != firmwareReceived) {
			response = 2;
		} else if (index == 0 && !new String(packet.data, 16, 4, StandardCharsets.US_ASCII).equals("ANFW")) {
			response = 65;
			System.out.println("packet 9: bad metadata, the file does not start with ANFW");
		} else {
			firmwareReceived += packet.length - (index == 0 ? 16 : 8);
			response = firmwareReceived >= firmwareSize ? 0 : 1;
		}
		ANPacket acknowledge = new ANPacket(9, 8);
		System.arraycopy(packet.data, 0, acknowledge.data, 0, 4);
		TypeConversion.uint32ToBytes(acknowledge.data, 4, Math.min(firmwareReceived, firmwareSize));
		acknowledge.data[8] = (byte) response;
		send(output, acknowledge);
		if (response == 0) {
			bootMode = 1;
			System.out.println("packet 9: firmware transfer complete, back to boot mode 1");
		}
	}

	private static synchronized void send(OutputStream output, ANPacket packet) throws IOException {
		output.write(ANPacketDecoder.packetEncode(packet));
		output.flush();
	}

	/**
	 * The answer to a request: the configuration stored for the id, else the packet built now;
	 * the 002 device answers only packet 3.
	 */
	private static ANPacket answer(int id) {
		byte[] stored = configuration.get(id);
		if (stored != null) {
			ANPacket packet = new ANPacket(stored.length, id);
			System.arraycopy(stored, 0, packet.data, 0, stored.length);
			return packet;
		}
		if (device002 && id != 3) {
			return null;
		}
		return build(id, seconds());
	}

	private static double seconds() {
		return (System.currentTimeMillis() - startTime) / 1000.0;
	}

	/**
	 * Builds packet id from the state at time t (seconds since start), or its default
	 * configuration; null for an id the stand-in does not know.
	 */
	private static ANPacket build(int id, double t) {
		Motion motion = new Motion(t);
		ANPacket packet;
		byte[] data;
		switch (id) {
		case 2:
			packet = new ANPacket(1, 2);
			packet.data[0] = (byte) bootMode;
			return packet;
		case 3:
		case 13:
			// Software version, device id, hardware revision, serial number words; 13 adds the
			// device subtype u32 and 8 reserved bytes
			packet = new ANPacket(id == 3 ? 24 : 36, id);
			TypeConversion.uint32ToBytes(packet.data, 0, device002 ? 2100 : 5100);
			TypeConversion.uint32ToBytes(packet.data, 4, device002 ? 14 : 1);
			TypeConversion.uint32ToBytes(packet.data, 8, device002 ? 1100 : 4100);
			for (int i = 0; i < 3; i++) {
				TypeConversion.uint32ToBytes(packet.data, 12 + 4 * i, SERIAL_NUMBER[i]);
			}
			return packet;
		case 14:
			// No subcomponents
			return new ANPacket(0, 14);
		case 20:
			if (device002) {
				packet = new ANPacket(116, 20);
				status(packet.data, 0, 8);
				motion.write(packet.data, 8);
				putFloats(packet.data, 104, 0.005, 0.005, 0.01);
			} else {
				packet = new ANPacket(100, 20);
				status(packet.data, 0, 4);
				motion.write(packet.data, 4);
			}
			return packet;
		case 23:
			packet = new ANPacket(device002 ? 8 : 4, 23);
			status(packet.data, 0, packet.length);
			return packet;
		case 24:
			return remoteTrack(motion, t);
		case 25:
			// Remote system state: address, status valid flags, status, field valid flags, then
			// the state of the remote, which follows the same track 40 s behind
			packet = new ANPacket(130, 25);
			TypeConversion.int16ToBytes(packet.data, 0, 1);
			TypeConversion.uint32ToBytes(packet.data, 2, 0xFFFF);
			TypeConversion.uint32ToBytes(packet.data, 6, 0xFFFF);
			status(packet.data, 10, 8);
			Arrays.fill(packet.data, 18, 21, (byte) 0xFF);
			new Motion(t - 40).write(packet.data, 22);
			putFloats(packet.data, 118, 0.01, 0.01, 0.02);
			return packet;
		case 26:
			packet = new ANPacket(12, 26);
			putFloats(packet.data, 0, 0.005, 0.005, 0.01);
			return packet;
		case 28:
			// Accelerometers, gyroscopes, magnetometers, IMU temperature, pressure, pressure
			// temperature; the 002 device adds one more float
			packet = new ANPacket(device002 ? 52 : 48, 28);
			putFloats(packet.data, 0, 0, SPEED * motion.angularVelocity[2], -9.81,
					motion.angularVelocity[0], motion.angularVelocity[1], motion.angularVelocity[2],
					0.17 * Math.cos(motion.orientation[2]), -0.17 * Math.sin(motion.orientation[2]), 0.47,
					35.0, 101325.0, 31.0);
			if (device002) {
				putFloats(packet.data, 48, 12.5);
			}
			return packet;
		case 29:
			// Remote raw sensors: address, valid flags, pressure depth, water temperature, velocity
			// of sound, internal temperature
			packet = new ANPacket(20, 29);
			TypeConversion.int16ToBytes(packet.data, 0, 1);
			packet.data[2] = 0x0F;
			putFloats(packet.data, 4, 20.0 + Math.sin(0.05 * t), 12.5, 1495.0, 28.0);
			return packet;
		case 30:
			// HDOP, VDOP, then the satellites of each system
			packet = new ANPacket(13, 30);
			putFloats(packet.data, 0, 0.9, 1.3);
			for (int[] satellite : SATELLITES) {
				packet.data[7 + satellite[0]]++;
			}
			return packet;
		case 31:
		case 84:
			// 31: system, PRN, frequencies, elevation, azimuth u16, SNR (7 bytes each); 84: part
			// 1 of 1, then system, PRN, signals, elevation, azimuth u16, SNR, second SNR,
			// signals (9 bytes each). The sky turns slowly.
			int size = id == 31 ? 7 : 9;
			int start = id == 31 ? 0 : 2;
			packet = new ANPacket(start + size * SATELLITES.length, id);
			if (id == 84) {
				packet.data[0] = 1;
				packet.data[1] = 1;
			}
			for (int i = 0; i < SATELLITES.length; i++) {
				int offset = start + size * i;
				packet.data[offset] = (byte) SATELLITES[i][0];
				packet.data[offset + 1] = (byte) SATELLITES[i][1];
				packet.data[offset + 2] = 0x01;
				packet.data[offset + 3] = (byte) SATELLITES[i][2];
				TypeConversion.int16ToBytes(packet.data, offset + 4, (SATELLITES[i][3] + (int) (t / 60)) % 360);
				packet.data[offset + 6] = (byte) SATELLITES[i][4];
				if (id == 84) {
					packet.data[offset + 7] = (byte) (SATELLITES[i][4] - 4);
				}
			}
			return packet;
		case 49:
			// Running time: seconds u32, microseconds u32
			packet = new ANPacket(8, 49);
			TypeConversion.uint32ToBytes(packet.data, 0, (long) t);
			TypeConversion.uint32ToBytes(packet.data, 4, (long) ((t % 1) * 1000000));
			return packet;
		case 50:
			packet = new ANPacket(12, 50);
			putFloats(packet.data, 0, 0.17, 0.01, 0.47);
			return packet;
		case 51:
			// Odometer state: pulse count i32, distance, speed, slip, active u8, 3 reserved
			packet = new ANPacket(20, 51);
			TypeConversion.int32ToBytes(packet.data, 0, (int) (SPEED * t / 0.05));
			putFloats(packet.data, 4, SPEED * t, SPEED, 0.0);
			packet.data[16] = 1;
			return packet;
		case 54:
			// Geoid height
			packet = new ANPacket(4, 54);
			putFloats(packet.data, 0, 39.8);
			return packet;
		case 58:
			// Heave at the four heave points
			packet = new ANPacket(16, 58);
			for (int i = 0; i < 4; i++) {
				putFloats(packet.data, 4 * i, 0.3 * Math.sin(0.6 * t + 0.2 * i));
			}
			return packet;
		case 69:
			// GNSS receiver information: manufacturer, model, serial number text, firmware and
			// hardware version (thousandths), the rest zero
			packet = new ANPacket(68, 69);
			data = "STANDIN-0001".getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(data, 0, packet.data, 2, data.length);
			TypeConversion.uint32ToBytes(packet.data, 26, 1000);
			TypeConversion.uint32ToBytes(packet.data, 30, 1000);
			return packet;
		case 71:
			// North seeking status: initialised
			packet = new ANPacket(28, 71);
			packet.data[0] = 1;
			return packet;
		case 72:
			// Gimbal state: current angle, 4 reserved
			packet = new ANPacket(8, 72);
			putFloats(packet.data, 0, 0.5 * Math.sin(0.1 * t));
			return packet;
		case 85:
			// Temperatures: accelerometers, gyroscopes (3 each), magnetometers, pressure sensor
			packet = new ANPacket(32, 85);
			putFloats(packet.data, 0, 35.1, 35.2, 35.0, 36.1, 36.0, 36.2, 34.8, 31.0);
			return packet;
		case 89:
			// Surge, sway and heave at the four heave points
			packet = new ANPacket(48, 89);
			for (int i = 0; i < 4; i++) {
				putFloats(packet.data, 4 * i, 0.2 * Math.sin(0.4 * t + 0.2 * i));
				putFloats(packet.data, 16 + 4 * i, 0.1 * Math.sin(0.5 * t + 0.2 * i));
				putFloats(packet.data, 32 + 4 * i, 0.3 * Math.sin(0.6 * t + 0.2 * i));
			}
			return packet;
		default:
			return defaultConfiguration(id);
		}
	}

	/**
	 * The default configuration packets (the first data byte, permanent, is 0).
	 */
	private static ANPacket defaultConfiguration(int id) {
		ANPacket packet;
		switch (id) {
		case 11:
			// Network settings: DHCP on; static address, netmask, gateway and DNS server (bytes
			// reversed); serial number words @18
			packet = new ANPacket(30, 11);
			packet.data[1] = 1;
			int[][] addresses = {{192, 0, 2, 10}, {255, 255, 255, 0}, {192, 0, 2, 1}, {192, 0, 2, 1}};
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 4; j++) {
					packet.data[2 + 4 * i + j] = (byte) addresses[i][3 - j];
				}
			}
			for (int i = 0; i < 3; i++) {
				TypeConversion.uint32ToBytes(packet.data, 18 + 4 * i, SERIAL_NUMBER[i]);
			}
			return packet;
		case 180:
			// Packet timer period: UTC synchronisation on, 1000 microseconds
			packet = new ANPacket(4, 180);
			packet.data[1] = 1;
			TypeConversion.int16ToBytes(packet.data, 2, 1000);
			return packet;
		case 181:
			// Packet periods: the streamed packets every 100 timer periods (10 Hz)
			int[] streamed = {20, 28, 49, 58, 89};
			packet = new ANPacket(2 + 5 * streamed.length, 181);
			for (int i = 0; i < streamed.length; i++) {
				packet.data[2 + 5 * i] = (byte) streamed[i];
				TypeConversion.uint32ToBytes(packet.data, 3 + 5 * i, 100);
			}
			return packet;
		case 182:
			// Baud rates: primary, GPIO 1 and 2, auxiliary
			packet = new ANPacket(17, 182);
			for (int i = 0; i < 3; i++) {
				TypeConversion.uint32ToBytes(packet.data, 1 + 4 * i, 115200);
			}
			return packet;
		case 184:
			// Sensor ranges: the lowest accelerometer, gyroscope and magnetometer ranges
			return new ANPacket(4, 184);
		case 185:
			// Installation alignment: identity alignment matrix, zero antenna, odometer and
			// external data offsets
			packet = new ANPacket(73, 185);
			putFloats(packet.data, 1, 1, 0, 0, 0, 1, 0, 0, 0, 1);
			return packet;
		case 186:
			// Filter options: small boat; internal GNSS, magnetic heading, atmospheric altitude
			// and automatic magnetic calibration on
			packet = new ANPacket(17, 186);
			packet.data[1] = 9;
			packet.data[2] = 1;
			packet.data[3] = 1;
			packet.data[4] = 1;
			packet.data[8] = 1;
			return packet;
		case 189:
			// Magnetic calibration values: zero hard iron, identity soft iron
			packet = new ANPacket(49, 189);
			putFloats(packet.data, 13, 1, 0, 0, 0, 1, 0, 0, 0, 1);
			return packet;
		case 191:
			// Magnetic calibration status, progress, error: a calibration runs for 5 s, then
			// reports 2D or 3D completed (1 or 2) and stores its values as packet 189
			packet = new ANPacket(3, 191);
			if (calibrationStatus == 5 || calibrationStatus == 6) {
				int progress = (int) Math.min(100, 20 * (seconds() - calibrationStart));
				if (progress == 100) {
					calibrationStatus -= 4;
					byte[] values = new byte[49];
					putFloats(values, 1, 0.012, -0.034, 0.021, 1.02, 0.01, 0, 0.01, 0.98, 0, 0, 0, 1.0);
					configuration.put(189, values);
					System.out.println("magnetic calibration completed, packet 189 stored");
				}
				packet.data[1] = (byte) progress;
			} else if (calibrationStatus != 0) {
				packet.data[1] = 100;
				packet.data[2] = 3;
			}
			packet.data[0] = (byte) calibrationStatus;
			return packet;
		case 192:
			// Odometer configuration: automatic pulse length calibration on, pulse length 0.05 m
			packet = new ANPacket(8, 192);
			packet.data[1] = 1;
			putFloats(packet.data, 4, 0.05);
			return packet;
		case 188:
			// GPIO functions all inactive
			return new ANPacket(13, 188);
		case 194:
			// Reference point offsets all zero
			return new ANPacket(49, 194);
		case 195:
			// GPIO output rates all off
			return new ANPacket(33, 195);
		case 196:
			// Dual antenna configuration: automatic offset, primary fore
			packet = new ANPacket(17, 196);
			packet.data[1] = 1;
			return packet;
		case 197:
			// GNSS configuration: GPS L1 C/A and GLONASS G1 C/A on
			packet = new ANPacket(85, 197);
			packet.data[1] = (byte) 0x81;
			return packet;
		case 198:
			// User data, empty
			return new ANPacket(64, 198);
		case 199:
			// Gimbal: radians per encoder tick, the rest reserved
			packet = new ANPacket(65, 199);
			putFloats(packet.data, 1, 0.001);
			return packet;
		case 203:
			// CAN: disabled, 500000 baud, protocol 0
			packet = new ANPacket(11, 203);
			TypeConversion.uint32ToBytes(packet.data, 2, 500000);
			return packet;
		case 204:
			// Device name, 32 bytes zero padded, 32 reserved
			packet = new ANPacket(65, 204);
			byte[] name = "Stand-in".getBytes(StandardCharsets.UTF_8);
			System.arraycopy(name, 0, packet.data, 1, name.length);
			return packet;
		default:
			return null;
		}
	}

	/**
	 * System status (no failures) and filter status: two u16 words in a 4-byte block, two u32
	 * words in an 8-byte one.
	 */
	private static void status(byte[] data, int offset, int size) {
		if (size == 4) {
			TypeConversion.int16ToBytes(data, offset + 2, FILTER_STATUS);
		} else {
			TypeConversion.uint32ToBytes(data, offset + 4, FILTER_STATUS);
		}
	}

	/**
	 * Packet 24 of the 002 device: a remote beacon tracked below the vessel, with the vessel's
	 * own state, the range, azimuth and elevation to the beacon and the positions derived from
	 * them.
	 */
	private static ANPacket remoteTrack(Motion motion, double t) {
		ANPacket packet = new ANPacket(211, 24);
		byte[] data = packet.data;
		double range = 60 + 20 * Math.sin(0.05 * t);
		double azimuth = 0.8 * Math.sin(0.03 * t);
		double elevation = -0.4 - 0.1 * Math.sin(0.04 * t);
		double x = range * Math.cos(elevation) * Math.cos(azimuth);
		double y = range * Math.cos(elevation) * Math.sin(azimuth);
		double z = -range * Math.sin(elevation);
		double heading = motion.orientation[2];
		double north = x * Math.cos(heading) - y * Math.sin(heading);
		double east = x * Math.sin(heading) + y * Math.cos(heading);
		double localDepth = 2.0;

		// Remote address, data connection active, status, every valid flag
		TypeConversion.int16ToBytes(data, 0, 1);
		data[2] = 1;
		status(data, 3, 8);
		Arrays.fill(data, 11, 14, (byte) 0xFF);
		// Local time, position, velocity, orientation, standard deviations and depth
		TypeConversion.uint32ToBytes(data, 15, motion.unixTime);
		TypeConversion.uint32ToBytes(data, 19, motion.microseconds);
		putDoubles(data, 23, motion.latitude, motion.longitude, motion.height);
		putFloats(data, 47, motion.velocity);
		putFloats(data, 59, motion.orientation);
		putFloats(data, 71, 0.5, 0.5, 0.8, 0.005, 0.005, 0.01, localDepth);
		// Remote age u32, range, azimuth, elevation, raw and roll-pitch corrected XYZ, NED
		TypeConversion.uint32ToBytes(data, 99, 150000);
		putFloats(data, 103, range, azimuth, elevation, x, y, z, x, y, z, north, east, z);
		// Remote latitude, longitude, height; range, azimuth, elevation and position standard
		// deviations; depth
		putDoubles(data, 151, motion.latitude + north / EARTH_RADIUS,
				motion.longitude + east / (EARTH_RADIUS * Math.cos(motion.latitude)), motion.height - z);
		putFloats(data, 175, 0.1, 0.01, 0.01, 0.6, 0.6, 0.4, localDepth + z);
		// Signal level, signal to noise ratio, correlation, correlation interference
		data[203] = 80;
		data[204] = 20;
		data[205] = 90;
		data[206] = 5;
		return packet;
	}

	private static void putFloats(byte[] data, int offset, double... values) {
		for (int i = 0; i < values.length; i++) {
			TypeConversion.floatToBytes(data, offset + 4 * i, (float) values[i]);
		}
	}

	private static void putDoubles(byte[] data, int offset, double... values) {
		for (int i = 0; i < values.length; i++) {
			TypeConversion.doubleToBytes(data, offset + 8 * i, values[i]);
		}
	}

	/**
	 * Replies to discovery requests on the multicast group. The socket is bound to the group
	 * address, so replies sent to the asker's own port never land on it.
	 */
	private static void discovery(NetworkInterface networkInterface) {
		InetSocketAddress group = new InetSocketAddress(DISCOVERY_GROUP, DISCOVERY_PORT);
		try (MulticastSocket socket = new MulticastSocket(group); DatagramSocket replySocket = new DatagramSocket()) {
			socket.joinGroup(group, networkInterface);
			System.out.println("discovery: joined " + DISCOVERY_GROUP + ":" + DISCOVERY_PORT + " on " + networkInterface.getName());
			ANPacketDecoder decoder = new ANPacketDecoder();
			while (true) {
				DatagramPacket datagram = new DatagramPacket(decoder.buffer, decoder.bufferLength, decoder.bufferSpace());
				socket.receive(datagram);
				decoder.bufferLength += datagram.getLength();
				ANPacket packet;
				while ((packet = decoder.packetDecode()) != null) {
					if (packet.id == 1 && packet.length > 0 && packet.data[0] == 3) {
						byte[] reply = ANPacketDecoder.packetEncode(build(3, seconds()));
						replySocket.send(new DatagramPacket(reply, reply.length, datagram.getSocketAddress()));
						System.out.println("discovery: request from " + datagram.getSocketAddress() + " answered with packet 3");
					} else if (packet.id == 11 && packet.length == 30) {
						boolean ours = true;
						for (int i = 0; i < 3; i++) {
							ours &= TypeConversion.bytesToUInt32(packet.data, 18 + 4 * i) == SERIAL_NUMBER[i];
						}
						System.out.printf("discovery: packet 11 set to DHCP (flags %d) for serial %08X%08X%08X, %s%n", packet.data[1],
								TypeConversion.bytesToUInt32(packet.data, 18), TypeConversion.bytesToUInt32(packet.data, 22),
								TypeConversion.bytesToUInt32(packet.data, 26), ours ? "this device" : "another device");
					}
				}
			}
		} catch (IOException e) {
			System.out.println("discovery stopped: " + e.getMessage());
		}
	}

	/**
	 * The simulated motion at time t: once round the circular track every 251 s, rolling and
	 * pitching gently, the height swelling by a metre.
	 */
	private static class Motion {
		long unixTime;
		long microseconds;
		double latitude;
		double longitude;
		double height;
		double[] velocity;
		double[] orientation;
		double[] angularVelocity;

		Motion(double t) {
			long millis = startTime + (long) (t * 1000);
			unixTime = millis / 1000;
			microseconds = millis % 1000 * 1000;
			double turnRate = SPEED / TRACK_RADIUS;
			double angle = turnRate * t;
			latitude = START_LATITUDE + TRACK_RADIUS * Math.sin(angle) / EARTH_RADIUS;
			longitude = START_LONGITUDE + TRACK_RADIUS * (1 - Math.cos(angle)) / (EARTH_RADIUS * Math.cos(START_LATITUDE));
			height = 30 + Math.sin(0.2 * t);
			velocity = new double[] {SPEED * Math.cos(angle), SPEED * Math.sin(angle), -0.2 * Math.cos(0.2 * t)};
			orientation = new double[] {0.05 * Math.sin(0.5 * t), 0.03 * Math.sin(0.3 * t), angle % (2 * Math.PI)};
			angularVelocity = new double[] {0.025 * Math.cos(0.5 * t), 0.009 * Math.cos(0.3 * t), turnRate};
		}

		/**
		 * Unix time u32, microseconds u32, latitude, longitude, height, velocity, body
		 * acceleration, g-force, orientation, angular velocity, position standard deviation: 96
		 * bytes.
		 */
		void write(byte[] data, int offset) {
			TypeConversion.uint32ToBytes(data, offset, unixTime);
			TypeConversion.uint32ToBytes(data, offset + 4, microseconds);
			putDoubles(data, offset + 8, latitude, longitude, height);
			putFloats(data, offset + 32, velocity);
			putFloats(data, offset + 44, 0, SPEED * angularVelocity[2], 0, 1.0);
			putFloats(data, offset + 60, orientation);
			putFloats(data, offset + 72, angularVelocity);
			putFloats(data, offset + 84, 0.5, 0.5, 0.8);
		}
	}
}
