/*
 * NtripCaster: a plain stand-in for an NTRIP caster, so the programs' NTRIP clients can be tried
 * on a machine without one. It is not a caster and relays no corrections: it serves a
 * sourcetable built from its arguments and, for each mountpoint, a stream of generated RTCM-like
 * frames (RTCM 3 framing and CRC around made-up content), about 300 bytes a second.
 *
 * Run from the repository root (it needs no project classes):
 *   java stubs/NtripCaster.java [--port N] [--user NAME:PASSWORD] [--chunked] MOUNTPOINT...
 *
 * It serves 127.0.0.1, port 2101 unless --port says otherwise. GET / (or an unknown mountpoint)
 * gets the sourcetable. A mountpoint gets the stream: after "ICY 200 OK" for an NTRIP 1 request,
 * after "HTTP/1.1 200 OK" with "Ntrip-Version: Ntrip/2.0" when the request carries that header,
 * in chunked transfer encoding when started with --chunked. With --user the mountpoints ask for
 * those Basic credentials (401 Unauthorized otherwise); the sourcetable stays open to all.
 */

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;

public class NtripCaster {
	private static final List<String> mountpoints = new ArrayList<>();
	// "user:password" in Base64 as a Basic Authorization header carries it, or null for none
	private static String credentials;
	private static boolean chunked;

	public static void main(String[] args) throws IOException {
		int port = 2101;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--port") && i + 1 < args.length) {
				port = Integer.parseInt(args[++i]);
			} else if (args[i].equals("--user") && i + 1 < args.length && args[i + 1].contains(":")) {
				credentials = Base64.getEncoder().encodeToString(args[++i].getBytes(StandardCharsets.UTF_8));
			} else if (args[i].equals("--chunked")) {
				chunked = true;
			} else if (!args[i].startsWith("-")) {
				mountpoints.add(args[i]);
			} else {
				mountpoints.clear();
				break;
			}
		}
		if (mountpoints.isEmpty()) {
			System.err.println("usage: java stubs/NtripCaster.java [--port N] [--user NAME:PASSWORD] [--chunked] MOUNTPOINT...");
			System.exit(2);
		}

		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("NTRIP caster stand-in on 127.0.0.1:" + port + ", mountpoints " + mountpoints);
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> serve(socket)).start();
			}
		}
	}

	private static void serve(Socket socket) {
		try (socket) {
			List<String> request = readRequest(socket.getInputStream());
			if (request.isEmpty()) {
				return;
			}
			String[] requestLine = request.get(0).split(" ");
			String mountpoint = requestLine.length > 1 ? requestLine[1].replaceFirst("^/", "") : "";
			boolean ntrip2 = header(request, "Ntrip-Version").equals("Ntrip/2.0");
			OutputStream output = socket.getOutputStream();
			String asked = request.get(0) + (ntrip2 ? " (Ntrip/2.0)" : "") + ": ";

			if (!mountpoints.contains(mountpoint)) {
				System.out.println(asked + "sourcetable");
				sourcetable(output, ntrip2);
			} else if (credentials != null && !header(request, "Authorization").equals("Basic " + credentials)) {
				System.out.println(asked + "401 Unauthorized");
				write(output, (ntrip2 ? "HTTP/1.1 401 Unauthorized\r\nNtrip-Version: Ntrip/2.0\r\n" : "HTTP/1.0 401 Unauthorized\r\n")
						+ "WWW-Authenticate: Basic realm=\"/" + mountpoint + "\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
			} else {
				System.out.println(asked + "stream");
				stream(output, ntrip2, mountpoint);
			}
		} catch (IOException e) {
			System.out.println("connection error: " + e.getMessage());
		}
	}

	/**
	 * The request line and header lines, up to the empty line that ends them; whatever the client
	 * sends after it (an NMEA GGA sentence) is left unread.
	 */
	private static List<String> readRequest(InputStream input) throws IOException {
		List<String> lines = new ArrayList<>();
		InputStream bytes = new BufferedInputStream(input);
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = bytes.read()) != -1 && line.length() < 8192) {
			if (c == '\n') {
				if (line.length() == 0) {
					break;
				}
				lines.add(line.toString());
				line.setLength(0);
			} else if (c != '\r') {
				line.append((char) c);
			}
		}
		return lines;
	}

	private static String header(List<String> request, String name) {
		for (String line : request) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
				return line.substring(colon + 1).trim();
			}
		}
		return "";
	}

	private static void sourcetable(OutputStream output, boolean ntrip2) throws IOException {
		StringBuilder body = new StringBuilder();
		for (String mountpoint : mountpoints) {
			body.append("STR;").append(mountpoint).append(';').append(mountpoint)
					.append(";RTCM 3.2;1005(10),1077(1),1087(1);2;GPS+GLO;StandIn;DNK;55.68;12.57;1;0;NtripCaster stand-in;none;")
					.append(credentials != null ? 'B' : 'N').append(";N;2400;none\r\n");
		}
		body.append("ENDSOURCETABLE\r\n");
		int length = body.toString().getBytes(StandardCharsets.US_ASCII).length;
		if (ntrip2) {
			write(output, "HTTP/1.1 200 OK\r\nNtrip-Version: Ntrip/2.0\r\nServer: NtripCaster stand-in\r\nContent-Type: gnss/sourcetable\r\n"
					+ "Content-Length: " + length + "\r\nConnection: close\r\n\r\n" + body);
		} else {
			write(output, "SOURCETABLE 200 OK\r\nServer: NtripCaster stand-in\r\nContent-Type: text/plain\r\nContent-Length: " + length
					+ "\r\n\r\n" + body);
		}
	}

	/**
	 * Four frames a second until the client leaves: a station message (1005) then GPS and GLONASS
	 * observation messages (1077, 1087) in turn.
	 */
	private static void stream(OutputStream output, boolean ntrip2, String mountpoint) throws IOException {
		if (ntrip2) {
			write(output, "HTTP/1.1 200 OK\r\nNtrip-Version: Ntrip/2.0\r\nServer: NtripCaster stand-in\r\nContent-Type: gnss/data\r\n"
					+ "Cache-Control: no-store, no-cache, max-age=0\r\nConnection: close\r\n"
					+ (chunked ? "Transfer-Encoding: chunked\r\n" : "") + "\r\n");
		} else {
			write(output, "ICY 200 OK\r\n");
		}
		// Seeded from the mountpoint name, so every connection to one mountpoint gets the same
		// byte sequence from its start, unlike a real caster, whose stream carries live data.
		Random random = new Random(mountpoint.hashCode());
		int[] messages = {1005, 1077, 1087};
		long total = 0;
		try {
			for (int i = 0; ; i++) {
				// Only the preamble, length, message number and CRC-24Q are valid here. The rest
				// of each frame is random, so a client that decodes the 1005, 1077 or 1087 fields
				// gets meaningless values.
				byte[] frame = rtcmFrame(messages[i % 3], i % 3 == 0 ? 19 : 100, random);
				if (ntrip2 && chunked) {
					write(output, Integer.toHexString(frame.length) + "\r\n");
					output.write(frame);
					write(output, "\r\n");
				} else {
					output.write(frame);
					output.flush();
				}
				total += frame.length;
				Thread.sleep(250);
			}
		} catch (IOException | InterruptedException e) {
			System.out.println("stream of " + mountpoint + " ended after " + total + " bytes");
		}
	}

	/**
	 * An RTCM 3 frame: preamble 0xD3, 10-bit length, the message (its number in the first 12
	 * bits, random bytes after), CRC-24Q.
	 */
	private static byte[] rtcmFrame(int message, int length, Random random) {
		byte[] frame = new byte[length + 6];
		random.nextBytes(frame);
		frame[0] = (byte) 0xD3;
		frame[1] = (byte) (length >> 8);
		frame[2] = (byte) length;
		frame[3] = (byte) (message >> 4);
		frame[4] = (byte) ((message << 4) | (frame[4] & 0x0F));
		int crc = 0;
		for (int i = 0; i < length + 3; i++) {
			crc ^= (frame[i] & 0xFF) << 16;
			for (int bit = 0; bit < 8; bit++) {
				crc <<= 1;
				if ((crc & 0x1000000) != 0) {
					crc ^= 0x1864CFB;
				}
			}
		}
		frame[length + 3] = (byte) (crc >> 16);
		frame[length + 4] = (byte) (crc >> 8);
		frame[length + 5] = (byte) crc;
		return frame;
	}

	private static void write(OutputStream output, String text) throws IOException {
		output.write(text.getBytes(StandardCharsets.US_ASCII));
		output.flush();
	}
}
