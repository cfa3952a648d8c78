/*
 * Runs on its own thread to read a binary log in chunks, decode it into packets and route each
 * packet by id and length to writers that open on first use in a folder beside the log. Packet 20
 * drives the state table, KML and GPX after its position is moved by the lever arm; packets 20 and
 * 23 feed the status table, packet 28 the raw sensor table, packets 3, 11, 184, 195 and 202 the
 * configuration text, and packet 60 the RINEX observations. The latest packet 20 is kept so rows
 * of the other tables carry its time. Packet 60 satellites are buffered until the epoch time
 * changes, so the last epoch and the closing XML tags are written after the input ends. Progress
 * and status text go to the events object, and a close is tried on each opened writer whether or
 * not conversion failed.
 */
package com.nordania.logConversion;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket11;
import com.nordania.anPackets.ANPacket184;
import com.nordania.anPackets.ANPacket195;
import com.nordania.anPackets.ANPacket20;
import com.nordania.anPackets.ANPacket202;
import com.nordania.anPackets.ANPacket23;
import com.nordania.anPackets.ANPacket28;
import com.nordania.anPackets.ANPacket3;
import com.nordania.anPackets.ANPacket60;
import com.nordania.anPackets.ANPacketDecoder;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Converts an .anpp log into a folder named after it ("X.anpp" into "X" beside it): State.csv,
 * RawSensors.csv, Status.csv, Configuration.txt, Track.kml, Track.gpx and Observations.obs (RINEX
 * 3), each written only when the log holds its packets.
 */
public class LogConversion extends Thread 
{
	
	// KML style of each GNSS fix type (packet 20 status): none, 2D, 3D, SBAS, differential,
	// Omnistar, RTK float, RTK fixed
	private static final String[] KML_STYLES = {"Dead Reckoning", "Two Dimensional Fix", "Three Dimensional Fix", "Differential", "Differential", "Omnistar", "RTK Float", "RTK Fix"};
	// RINEX system letter of each packet 60 satellite system (1 GPS to 6 QZSS)
	private static final String RINEX_SYSTEMS = " GRCESJ";
	// RINEX band and attribute of packet 60 frequencies 1 to 8, in the order of the frequency flags
	// of packets 31 and 84: L1 C/A, L1C, L1P, L1M, L2C, L2P, L2M, L5
	private static final String[] RINEX_CODES = {"1C", "1X", "1P", "1M", "2X", "2P", "2M", "5X"};
	// Each frequency gives pseudorange, carrier phase, doppler and S/N ratio columns
	private static final String RINEX_TYPES = "CLDS";

	/**
	 * The log file path, read only by run on the conversion thread.
	 */
	private String path;
	/**
	 * Receives status text, whole-percent progress and completion flags; every call is made from
	 * the conversion thread, not from the thread that built this object.
	 */
	private LogConversionEvents events;
	private int targetDevice;
	/**
	 * Lever arm in body axes; offsetPosition reads indices 0 to 2, so it needs at least three
	 * entries.
	 */
	private float[] offset;
	private boolean debugging;
	private boolean opk;
	private String title;
	/**
	 * Set by run before any output is opened; open resolves every file name against it, so open
	 * must not run before run has set it.
	 */
	private File folder;

	/**
	 * Starts converting the log at path on this thread. targetDevice is the device id the
	 * configuration packets are read for (ANPacket202 and ANPacket11 take it); offset the lever arm
	 * in metres (body x, y, z) the positions are moved by; debugging prints the packets not
	 * converted; opk adds Omega, Phi and Kappa columns to State.csv; title names the program in the
	 * GPX and RINEX headers.
	 */
	public LogConversion(String path, LogConversionEvents events, int targetDevice, float[] offset, boolean debugging, boolean opk, String title)
	{
		this.path = path;
		this.events = events;
		this.targetDevice = targetDevice;
		this.offset = offset;
		this.debugging = debugging;
		this.opk = opk;
		this.title = title;
		// Called last so that run, on the new thread, sees every field assigned above; conversion
		// is already under way when the constructor returns.
		start();
	}

	/**
	 * Does the whole conversion; it reports updateCompletion(false) first, and both the
	 * missing-file return and the finally block end with updateCompletion(true).
	 */
	@Override
	public void run()
	{
		events.updateCompletion(false);
		File logFile = new File(path);
		// A directory or absent path stops here, before any folder is made.
		if (!logFile.isFile())
		{
			events.updateStatusMessage("Log file not found: " + path);
			events.updateCompletion(true);
			return;
		}
		String name = logFile.getName();
		int extension = name.lastIndexOf('.');
		// A name without an extension would be the folder's own name, so "_converted" is added
		folder = new File(logFile.getAbsoluteFile().getParentFile(), extension > 0 ? name.substring(0, extension) : name + "_converted");

		// Writers stay null until the first packet of their kind, so a file exists only for packet
		// kinds the log holds; they are declared outside try so finally can close them.
		BufferedWriter stateWriter = null;
		BufferedWriter rawSensorsWriter = null;
		BufferedWriter statusWriter = null;
		BufferedWriter configWriter = null;
		BufferedWriter kmlWriter = null;
		BufferedWriter gpxWriter = null;
		BufferedWriter rinexWriter = null;
		// try-with-resources closes the input before the catch and finally blocks run.
		try (FileInputStream inputStream = new FileInputStream(logFile))
		{
			// The result of mkdirs is not checked; if the folder is missing, the first open throws
			// and the catch reports the failure.
			folder.mkdirs();
			events.updateStatusMessage("Converting " + name);

			ANPacketDecoder decoder = new ANPacketDecoder();
			ANPacket packet;
			// Time columns of RawSensors.csv and Status.csv come from the latest packet 20
			ANPacket20 anPacket20 = new ANPacket20();
			// Only a divisor for progress; an empty file never enters the read loop because read
			// returns -1, so a zero length is never divided by.
			long totalBytes = logFile.length();
			long bytesRead = 0;
			int percentage = 0;

			// RINEX epoch being gathered: packet 60 can split one epoch over several packets
			ArrayList<String> sats = new ArrayList<String>();
			// Time key of the epoch being gathered, GPS seconds times 10^9 plus nanoseconds; -1
			// makes the first packet 60 with a non-negative time start an epoch. receiver -1 means
			// no receiver chosen yet.
			long epoch = -1;
			String epochDate = null;
			int epochClockOffset = 0;
			int receiver = -1;

			// Each read appends after the bytes the decoder still holds, up to its free space; the
			// loop stops at end of file.
			for (int readLength; (readLength = inputStream.read(decoder.buffer, decoder.bufferLength, decoder.bufferSpace())) > 0; )
			{
				// The decoder must know the new length before packetDecode runs; every complete
				// packet in the buffer is drained before the next read.
				decoder.bufferLength += readLength;
				while ((packet = decoder.packetDecode()) != null)
				{
					// Set only by packet 20 or 23 and written to Status.csv after the branches, so
					// other packets add no status row.
					ANPacket23 status = null;
					// 100 bytes from the 001/003 device, 116 from the 002 device
					if (packet.id == 20 && (packet.length == 100 || packet.length == 116))
					{
						// Replacing anPacket20 here is what gives later RawSensors and Status rows
						// this packet's time.
						anPacket20 = new ANPacket20(packet);
						status = anPacket20.status;
						// A copy of the attitude with the heading brought back into -π to π is
						// used for the lever arm and OPK; anPacket20.orientation itself is not
						// changed here.
						float[] orientation = {anPacket20.orientation[0], anPacket20.orientation[1], (float) headingCorrect(anPacket20.orientation[2])};
						// The position is replaced before the CSV row is formed, so State.csv, KML
						// and GPX all carry the moved position. Example: zero attitude and offset
						// {1, 0, 0} moves the point 1 m north.
						anPacket20.position = offsetPosition(anPacket20.position, orientation, offset);

						if (stateWriter == null)
						{
							stateWriter = open("State.csv");
							// The header is written once; the three OPK columns are added only
							// when opk is set, matching the extra values on each row.
							stateWriter.write(anPacket20.getCSV_Header() + (opk ? ",Omega,Phi,Kappa" : ""));
							stateWriter.newLine();
						}
						stateWriter.write(anPacket20.getCSV_Data());
						if (opk)
						{
							// The angles come back in radians in Omega, Phi, Kappa order and are
							// printed in degrees, so π/2 prints as about 90.
							float[] angles = DCMToOPK(EulerToDCM(orientation));
							stateWriter.write("," + angles[0] * 180 / Math.PI + "," + angles[1] * 180 / Math.PI + "," + angles[2] * 180 / Math.PI);
						}
						stateWriter.newLine();

						// Microseconds times 1000 give the nanosecond part; Instant.toString
						// writes ISO-8601 UTC ending in Z, used as the KML description and the GPX
						// time.
						String time = Instant.ofEpochSecond(anPacket20.unixTimeStamp, anPacket20.microseconds * 1000).toString();
						// The position holds radians; KML and GPX both need degrees.
						double latitude = anPacket20.position[0] * 180 / Math.PI;
						double longitude = anPacket20.position[1] * 180 / Math.PI;
						if (kmlWriter == null)
						{
							kmlWriter = open("Track.kml");
							writeKmlHeader(kmlWriter);
						}
						// KML coordinates go longitude, latitude, altitude. The style is looked up
						// by GNSS fix type, so each KML_STYLES name must match a Style id from
						// writeKmlHeader. Locale.ENGLISH keeps the decimal point a dot.
						kmlWriter.write(String.format(Locale.ENGLISH, "\t\t<Placemark><styleUrl>#%s</styleUrl><description>%s</description><Point><altitudeMode>absolute</altitudeMode><coordinates>%.9f,%.9f,%.3f</coordinates></Point></Placemark>",
								KML_STYLES[status.gnssFixType], time, longitude, latitude, anPacket20.position[2]));
						kmlWriter.newLine();
						if (gpxWriter == null)
						{
							gpxWriter = open("Track.gpx");
							writeGpxHeader(gpxWriter);
							// The track is named after the log file name, extension included.
							gpxWriter.write("<trk><name>" + name + "</name><trkseg>");
							gpxWriter.newLine();
						}
						// GPX takes latitude before longitude, the reverse of the KML coordinate
						// order.
						gpxWriter.write(String.format(Locale.ENGLISH, "<trkpt lat=\"%.9f\" lon=\"%.9f\"><ele>%.3f</ele><time>%s</time></trkpt>", latitude, longitude, anPacket20.position[2], time));
						gpxWriter.newLine();
					}
					else if (packet.id == 23 && (packet.length == 4 || packet.length == 8))
					{
						// A 4 byte packet 23 is read by the packet constructor; an 8 byte one is
						// read from offset 0 of its data by the other constructor.
						status = packet.length == 4 ? new ANPacket23(packet) : new ANPacket23(packet.data, 0);
					}
					else if (packet.id == 28 && (packet.length == 48 || packet.length == 52))
					{
						ANPacket28 anPacket28 = new ANPacket28(packet);
						if (rawSensorsWriter == null)
						{
							rawSensorsWriter = open("RawSensors.csv");
							// Time columns come from the latest packet 20; rows before any packet
							// 20 carry the time of the ANPacket20 built with no packet.
							rawSensorsWriter.write(anPacket20.getCSV_TimeHeader() + anPacket28.getCSV_Header());
							rawSensorsWriter.newLine();
						}
						rawSensorsWriter.write(anPacket20.getCSV_TimeData() + anPacket28.getCSV_Data());
						rawSensorsWriter.newLine();
					}
					else if (packet.id == 60 && packet.length >= 16)
					{
						ANPacket60 anPacket60 = new ANPacket60(packet);
						// Only the first receiver in the log: a second one would repeat satellites in an epoch
						if (receiver < 0)
						{
							// The first receiver number seen is kept for the rest of the log.
							receiver = anPacket60.receiverNumber;
						}
						if (anPacket60.receiverNumber == receiver)
						{
							// RINEX epochs are in GPS time, ahead of UTC by the leap seconds
							long gpsTime = anPacket60.unixTime + leapSeconds(anPacket60.unixTime);
							// The header, with its TIME OF FIRST OBS, comes from the first packet
							// 60 of the chosen receiver.
							if (rinexWriter == null)
							{
								rinexWriter = open("Observations.obs");
								writeRinexHeader(rinexWriter, gpsTime, anPacket60.nanoSeconds, name);
							}
							// A new time key ends the buffered epoch, which is written with its
							// own date and clock offset before they are replaced. Packets with
							// equal keys add their satellites to one epoch.
							if (gpsTime * 1000000000L + anPacket60.nanoSeconds != epoch)
							{
								// For the first epoch sats is empty, so nothing is written and the
								// null epochDate is never used.
								writeOutPacket60(rinexWriter, epochDate, sats.size(), epochClockOffset, sats);
								epoch = gpsTime * 1000000000L + anPacket60.nanoSeconds;
								LocalDateTime date = LocalDateTime.ofEpochSecond(gpsTime, 0, ZoneOffset.UTC);
								// Whole seconds come from the date and the fraction from
								// nanoSeconds: second 5 with 250000000 ns prints " 5.2500000". GPS
								// seconds are read as a UTC calendar, so no second shift is
								// applied.
								epochDate = String.format(Locale.ENGLISH, "> %4d %02d %02d %02d %02d%11.7f", date.getYear(), date.getMonthValue(), date.getDayOfMonth(),
										date.getHour(), date.getMinute(), date.getSecond() + anPacket60.nanoSeconds / 1e9);
								// The clock offset is taken from the epoch's first packet only.
								epochClockOffset = anPacket60.receiverClockOffset;
							}
							for (ANPacket60.Satellite satellite : anPacket60.satellites)
							{
								String line = rinexObservations(satellite);
								// Null lines, for systems without a letter, are dropped, so the
								// count in the epoch line counts only written lines.
								if (line != null)
								{
									sats.add(line);
								}
							}
						}
					}
					else if (packet.id == 3 && packet.length == ANPacket3.LENGTH)
					{
						// Packets 3, 11, 184, 195 and 202 share one Configuration.txt, opened by
						// whichever of them arrives first in the log.
						configWriter = configWriter == null ? open("Configuration.txt") : configWriter;
						configWriter.write(new ANPacket3(packet).getTextOutput());
						configWriter.newLine();
					}
					else if (packet.id == 11 && packet.length == ANPacket11.LENGTH)
					{
						configWriter = configWriter == null ? open("Configuration.txt") : configWriter;
						configWriter.write(new ANPacket11(packet, targetDevice).getTextOutput());
						configWriter.newLine();
					}
					else if (packet.id == 184 && packet.length == 4)
					{
						configWriter = configWriter == null ? open("Configuration.txt") : configWriter;
						configWriter.write(new ANPacket184(packet).getTextOutput());
					}
					else if (packet.id == 195 && packet.length >= 2)
					{
						// The 33 and 183 byte layouts print by port; the 002 device's as its text
						ANPacket195 anPacket195 = new ANPacket195(packet);
						configWriter = configWriter == null ? open("Configuration.txt") : configWriter;
						// printPortConfig writes nothing for a null port, so each port block
						// appears only when the decoded packet filled it.
						printPortConfig(configWriter, anPacket195.gpio1, "GPIO1 ");
						printPortConfig(configWriter, anPacket195.gpio3, "GPIO3 ");
						printPortConfig(configWriter, anPacket195.logging, "Logging ");
						// The null test in the condition lets a packet with no data port array
						// skip the loop; ports are numbered from 1.
						for (int i = 0; anPacket195.data_ports != null && i < anPacket195.data_ports.length; i++)
						{
							printPortConfig(configWriter, anPacket195.data_ports[i], "Data Port " + (i + 1) + " ");
						}
						configWriter.write(anPacket195.getTextOutput());
						configWriter.newLine();
					}
					else if (packet.id == 202 && packet.length == ANPacket202.LENGTH)
					{
						ANPacket202 anPacket202 = new ANPacket202(packet, targetDevice);
						configWriter = configWriter == null ? open("Configuration.txt") : configWriter;
						// IP ports are numbered from 1 in the text.
						for (int i = 0; i < anPacket202.dataPorts.length; i++)
						{
							printIPdataPortConfig(configWriter, anPacket202.dataPorts[i], "IP Data Port " + (i + 1) + " ");
						}
						configWriter.newLine();
					}
					else if (debugging)
					{
						// Reached by any id, or by a known id with a length no branch accepts.
						System.out.println("Not converted: PID: " + packet.id + ", Length: " + packet.length);
					}

					// Status.csv has a row for each packet 23 and for the status in each packet 20
					if (status != null)
					{
						// The header is written once, with the time columns of the latest packet
						// 20 before the status columns.
						if (statusWriter == null)
						{
							statusWriter = open("Status.csv");
							statusWriter.write(anPacket20.getCSV_TimeHeader() + status.getCSV_Header());
							statusWriter.newLine();
						}
						statusWriter.write(anPacket20.getCSV_TimeData() + status.getCSV_Data());
						statusWriter.newLine();
					}
				}

				// Counts bytes read from the file, not bytes decoded.
				bytesRead += readLength;
				// Reports only when the whole percent rises: with 1,000,000 bytes, reaching
				// 250,000 gives 25 > 0 and sends 25; long arithmetic keeps bytesRead * 100 from
				// overflowing.
				if (bytesRead * 100 / totalBytes > percentage)
				{
					percentage = (int) (bytesRead * 100 / totalBytes);
					events.updatePercentageCompletion(percentage);
				}
			}

			if (rinexWriter != null)
			{
				// Needed because an epoch is written only when the next one starts, so the last
				// epoch is still buffered here.
				writeOutPacket60(rinexWriter, epochDate, sats.size(), epochClockOffset, sats);
			}
			if (kmlWriter != null)
			{
				// Closes the Folder and Document that writeKmlHeader leaves open, then the root
				// element.
				kmlWriter.write("\t</Folder>");
				kmlWriter.newLine();
				kmlWriter.write("</Document>");
				kmlWriter.newLine();
				kmlWriter.write("</kml>");
				kmlWriter.newLine();
			}
			if (gpxWriter != null)
			{
				// Closes the track segment opened with the first packet 20, then the root element.
				gpxWriter.write("</trkseg></trk>");
				gpxWriter.newLine();
				gpxWriter.write("</gpx>");
				gpxWriter.newLine();
			}
			if (debugging)
			{
				// Decoder counters, printed once after the whole file has been read.
				System.out.println("Packets: " + decoder.packetsDecoded + ", bytes discarded: " + decoder.bytesDiscarded + ", LRC errors: " + decoder.lrcErrors + ", CRC errors: " + decoder.crcErrors);
			}
			events.updateStatusMessage("Converted " + name + " into " + folder.getPath());
		}
		catch (Exception e)
		{
			// Any exception, including runtime ones from decoding, ends here; rows already written
			// stay in their files, and the writers are still closed below.
			events.updateStatusMessage("Conversion of " + name + " failed: " + e.getMessage());
		}
		finally
		{
			// Each close is tried on its own, so one failing close does not skip the rest; closing
			// flushes the buffer, so final rows reach the disk only here.
			for (BufferedWriter writer : new BufferedWriter[] {stateWriter, rawSensorsWriter, statusWriter, configWriter, kmlWriter, gpxWriter, rinexWriter})
			{
				try
				{
					if (writer != null)
					{
						writer.close();
					}
				}
				catch (IOException e)
				{
					events.updateStatusMessage("Conversion of " + name + " failed: " + e.getMessage());
				}
			}
			events.updateCompletion(true);
		}
	}

	/*
	-----------------------------------------------------------------------------
		open - a writer for a file of the output folder
	-----------------------------------------------------------------------------
	*/
	private BufferedWriter open(String fileName) throws IOException
	{
		// FileWriter replaces any file of the same name and uses the default charset.
		return new BufferedWriter(new FileWriter(new File(folder, fileName)));
	}

	/*
	-----------------------------------------------------------------------------
		writeRinexHeader - RINEX 3.00 observation header, with the observation types
							of every system
	-----------------------------------------------------------------------------
	*/
	private void writeRinexHeader(BufferedWriter writer, long gpsTime, long nanoSeconds, String markerName) throws IOException
	{
		// GPS seconds are read as a UTC calendar, as in the epoch lines, so the first observation
		// time matches the first epoch.
		LocalDateTime first = LocalDateTime.ofEpochSecond(gpsTime, 0, ZoneOffset.UTC);
		ArrayList<String> lines = new ArrayList<String>();
		// Prints version 3.0 as "     3.00"; "M" marks mixed systems.
		lines.add(String.format(Locale.ENGLISH, "%9.2f%11s%-20s%-20sRINEX VERSION / TYPE", 3.0, "", "OBSERVATION DATA", "M"));
		// The program title is cut to 20 characters; the run date is the current UTC time.
		lines.add(String.format(Locale.ENGLISH, "%-20.20s%-20s%-20sPGM / RUN BY / DATE", title, "", LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyyMMdd HHmmss 'UTC'"))));
		// The marker name is the log file name, cut to 60 characters.
		lines.add(String.format(Locale.ENGLISH, "%-60.60sMARKER NAME", markerName));
		lines.add(String.format(Locale.ENGLISH, "%-60sOBSERVER / AGENCY", ""));
		lines.add(String.format(Locale.ENGLISH, "%-60sREC # / TYPE / VERS", ""));
		lines.add(String.format(Locale.ENGLISH, "%-60sANT # / TYPE", ""));
		lines.add(String.format(Locale.ENGLISH, "%14.4f%14.4f%14.4f%-18sANTENNA: DELTA H/E/N", 0.0, 0.0, 0.0, ""));
		// trim drops the leading space, so each of the six letters G, R, C, E, S, J gets its own
		// type lines.
		for (char system : RINEX_SYSTEMS.trim().toCharArray())
		{
			// 13 types a line, continued on lines of their own
			String line = String.format(Locale.ENGLISH, "%c  %3d", system, RINEX_CODES.length * RINEX_TYPES.length());
			int count = 0;
			for (String code : RINEX_CODES)
			{
				for (char type : RINEX_TYPES.toCharArray())
				{
					// Breaks at counts 13 and 26, giving lines of 13, 13 and 6 types; 6 leading
					// characters plus 13 types of 4 characters is 58, inside the 60 before the
					// label.
					if (count > 0 && count % 13 == 0)
					{
						lines.add(String.format(Locale.ENGLISH, "%-60sSYS / # / OBS TYPES", line));
						line = "      ";
					}
					// Codes are the outer loop, so the order is C1C L1C D1C S1C C1X and so on, the
					// same slot order rinexObservations fills.
					line += " " + type + code;
					count++;
				}
			}
			lines.add(String.format(Locale.ENGLISH, "%-60sSYS / # / OBS TYPES", line));
		}
		// The time system is written as GPS, matching the leap second shift applied in run.
		lines.add(String.format(Locale.ENGLISH, "%6d%6d%6d%6d%6d%13.7f%5s%-3s%9sTIME OF FIRST OBS", first.getYear(), first.getMonthValue(), first.getDayOfMonth(),
				first.getHour(), first.getMinute(), first.getSecond() + nanoSeconds / 1e9, "", "GPS", ""));
		lines.add(String.format(Locale.ENGLISH, "%-60sEND OF HEADER", ""));
		for (String line : lines)
		{
			writer.write(line);
			writer.newLine();
		}
	}

	/*
	-----------------------------------------------------------------------------
		rinexObservations - the observation line of a satellite, null for a
							system RINEX has no letter for
	-----------------------------------------------------------------------------
	*/
	private String rinexObservations(ANPacket60.Satellite satellite)
	{
		// RINEX_SYSTEMS has 7 characters with a space at index 0, so only systems 1 to 6 get a
		// line.
		if (satellite == null || satellite.satelliteSystem < 1 || satellite.satelliteSystem >= RINEX_SYSTEMS.length())
		{
			return null;
		}
		// SBAS PRNs 120 to 158 are written S20 to S58, QZSS PRNs 193 to 202 J01 to J10
		int prn = satellite.prn < 100 ? satellite.prn : satellite.prn - (satellite.satelliteSystem == ANPacket60.SATELLITE_QZSS ? 192 : 100);
		// One slot for each header type, 32 in all; a slot left null prints as blanks.
		String[] fields = new String[RINEX_CODES.length * RINEX_TYPES.length()];
		for (ANPacket60.Frequency frequency : satellite.frequencies)
		{
			// Frequencies outside 1 to 8 have no RINEX code and are skipped.
			if (frequency == null || frequency.frequency < 1 || frequency.frequency > RINEX_CODES.length)
			{
				continue;
			}
			// Example: frequency 5 gives column 16, so slots 16 to 19 hold C2X, L2X, D2X and S2X.
			int column = (frequency.frequency - 1) * RINEX_TYPES.length();
			// Signal strength 1 to 9, loss of lock bit 0 for a cycle slip, bit 1 for a half cycle
			String ssi = frequency.snrValid ? Integer.toString(rinexSNR(frequency.snr)) : " ";
			// Both flags set gives 3; neither gives 0, printed as a blank.
			int lli = (frequency.carrierPhaseCycleSlip ? 1 : 0) | (frequency.carrierPhaseHalfCycle ? 2 : 0);
			if (frequency.pseudoRangeValid)
			{
				// Each field is 16 characters: a 14 wide value, a loss of lock character and a
				// signal strength character; pseudorange leaves loss of lock blank.
				fields[column] = String.format(Locale.ENGLISH, "%14.3f %s", frequency.pseudoRange, ssi);
			}
			if (frequency.carrierPhaseValid)
			{
				fields[column + 1] = String.format(Locale.ENGLISH, "%14.3f%s%s", frequency.carrierPhase, lli == 0 ? " " : Integer.toString(lli), ssi);
			}
			if (frequency.dopplerValid)
			{
				// Doppler and S/N carry no flags, so two spaces fill the 16 characters.
				fields[column + 2] = String.format(Locale.ENGLISH, "%14.3f  ", frequency.doppler);
			}
			if (frequency.snrValid)
			{
				fields[column + 3] = String.format(Locale.ENGLISH, "%14.3f  ", frequency.snr);
			}
		}
		// The satellite is written as its letter and a two digit PRN, such as "G05".
		StringBuilder line = new StringBuilder(String.format(Locale.ENGLISH, "%c%02d", RINEX_SYSTEMS.charAt(satellite.satelliteSystem), prn));
		for (String field : fields)
		{
			// A missing observation still takes 16 blanks so later columns keep their places.
			line.append(field == null ? String.format("%16s", "") : field);
		}
		// Missing observations at the end of a line are left off
		return line.toString().replaceAll("\\s+$", "");
	}

	/*
	-----------------------------------------------------------------------------
		writeOutPacket60 - writes the epoch header and the buffered satellite lines
	-----------------------------------------------------------------------------
	*/
	private void writeOutPacket60(BufferedWriter writer, String dateString, int numSatellites, int receiverClockOffset, ArrayList<String> sats)
	{
		// An empty list writes nothing, so a null dateString is never used.
		if (sats.isEmpty() == false)
		{
			try 
			{
			
				// write out the header
				writer.write(dateString + "  0" + String.format(Locale.ENGLISH, "%3d      %15.12f", numSatellites, (double)receiverClockOffset / (double)1e9));
				writer.newLine();
				
				for (String str : sats)
				{
					writer.write(str);
					writer.newLine();
				}
			} 
			catch (IOException e) 
			{
				// A write failure is printed, not thrown, so run goes on with later epochs.
				e.printStackTrace();
			}
			
			// Cleared after writing, even after a failure, so the next epoch starts empty.
			sats.clear();
		}
		
	}
	
	/*
	-----------------------------------------------------------------------------
		EulerToDCM
	-----------------------------------------------------------------------------
	*/
	protected float [][] EulerToDCM(float [] data)
	{
		// The angles are in radians with data[2] as heading; the matrix rotates by data[2] about
		// z, then data[1] about y, then data[0] about x. All zeros give the identity; heading π/2
		// alone makes the first row [0, 1, 0].
		double st = 0;
		double ct = 0;
		double ss = 0;
		double cs = 0;
		double sf= 0;
		double cf = 0;
		
		// calculate trig shortcuts
		sf = Math.sin(data[0]);
		st = Math.sin(data[1]);
		ss = Math.sin(data[2]);
		cf = Math.cos(data[0]);
		ct = Math.cos(data[1]);
		cs = Math.cos(data[2]);

		// calculate DCM
		float returnData [][] = new float[3][3];
		
		returnData[0][0] = (float) (ct*cs);
		returnData[0][1] = (float) (ct*ss);
		returnData[0][2] = (float) -st;
		returnData[1][0] = (float) (-cf*ss + sf*st*cs);
		returnData[1][1] = (float) (cf*cs + sf*st*ss);
		returnData[1][2] = (float) (ct*sf);
		returnData[2][0] = (float) (sf*ss + cf*st*cs);
		returnData[2][1] = (float) (-sf*cs + cf*st*ss);
		returnData[2][2] = (float) (ct*cf);
		
		// The rows are the rotated x, y, z axes; offsetPosition multiplies by the columns to
		// rotate a body vector back.
		return returnData;
	}
	
	/*
	-----------------------------------------------------------------------------
		DCMtoOPK - convert a direction cosine matrix to Omega Phi Kappa (3d rotation
					matrix defined by 3 Euler angles)
	-----------------------------------------------------------------------------
	*/
	protected float [] DCMToOPK(float [][] data)
	{
		// Expects a matrix laid out as EulerToDCM builds it; Omega comes from the last row and
		// Kappa from the first column.
		float returnData [] = new float[3];
		
		// At exactly ±1 Phi is ±90°, and the atan2 pairs of the general case are both zero, so
		// Kappa is set to 0 and Omega taken from other entries.
		if (data[2][0] == 1)
		{
			returnData[0] = (float) Math.atan2(data[0][1], data[1][1]);
			returnData[1] = (float) (Math.PI/2);
			returnData[2] = 0;
		}
		else if (data[2][0] == -1)
		{
			returnData[0] = (float) Math.atan2(data[1][2], data[0][2]);
			returnData[1] = (float) -(Math.PI/2);
			returnData[2] = 0;
		}
		else
		{
			// Example: the identity gives atan2(0, 1), asin(0) and atan2(0, 1), all 0.
			returnData[0] = (float) Math.atan2(-data[2][1], data[2][2]);
			returnData[1] = (float) Math.asin(data[2][0]);
			returnData[2] = (float) Math.atan2(-data[1][0], data[0][0]);
		}
			
		return returnData;
	}
	
	/*
	-----------------------------------------------------------------------------
		offsetPosition - Offsets the calculated position
	-----------------------------------------------------------------------------
	*/
	protected double[] offsetPosition(double []position, float [] orientation, float [] offset)
	{		
		// meridian and transverse radii of curvature (WGS84) plus height
		double semiMajorAxis 	= 6.378137e6;
		// The numerator constant of R[0] equals semiMajorAxis times (1 - e2).
		double e2 = 0.006694380004260835;
		double L 	= position[0];
		double h 	= position[2];
		
		double R[] = new double[2];
		// R[0] turns north metres into latitude radians; R[1] is the transverse radius plus height
		// times cos L, turning east metres into longitude radians.
		R[0] = 6.335439327202764e6/Math.pow((1-e2*Math.sin(L)*Math.sin(L)), 1.5) + h;
		R[1] = (semiMajorAxis/Math.sqrt(1-e2*Math.sin(L)*Math.sin(L)) + h)*Math.cos(L);
		
		// rotate the body frame offset into north, east, down
		float [][] DCM = EulerToDCM(orientation);
				
		// Multiplies by the transpose, taking a body vector into north, east, down. Example:
		// heading π/2 and offset {1, 0, 0} give sn 0 and se 1, so the point moves 1 m east.
		float sn = DCM[0][0]*offset[0] + DCM[1][0]*offset[1] + DCM[2][0]*offset[2];
		float se = DCM[0][1]*offset[0] + DCM[1][1]*offset[1] + DCM[2][1]*offset[2];
		float sd = DCM[0][2]*offset[0] + DCM[1][2]*offset[1] + DCM[2][2]*offset[2];
		
		double[] returnPosition = new double[3];

		// Example: at latitude 0 and height 0, R[0] is about 6,335,439 m, so 1 m north adds about
		// 1.58e-7 rad.
		returnPosition[0] = position[0] + sn/R[0];
		returnPosition[1] = position[1] + se/R[1];
		// Down is positive, so a down offset lowers the height.
		returnPosition[2] = position[2] - sd;
		
		return returnPosition;
	}
	
	/*
	-----------------------------------------------------------------------------
		writeGpxHeader
	-----------------------------------------------------------------------------
	*/
	private void writeGpxHeader(BufferedWriter gpxWriter) throws IOException
	{
		// Leaves the gpx element open; run adds the track and the closing tag.
		gpxWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		gpxWriter.newLine();
	
	
		gpxWriter.write("<gpx");
		gpxWriter.newLine();
		
        gpxWriter.write(" version=\"1.1\"");
        gpxWriter.newLine();
        
        // The creator attribute is the title given to the constructor.
        gpxWriter.write(" creator=\"" + title + "\"");
        gpxWriter.newLine();
        
        gpxWriter.write(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
        gpxWriter.newLine();
        
        gpxWriter.write(" xmlns=\"http://www.topografix.com/GPX/1/1\"");
        gpxWriter.newLine();
        
        gpxWriter.write(" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">");
        gpxWriter.newLine();
	}
	
	/*
	-----------------------------------------------------------------------------
		rinexSNR - Return rinex formatted S/N ratio
	-----------------------------------------------------------------------------
	*/
	private int rinexSNR(float snr)
	{
		// Bands of 6 dB from 12 to 54: 40 gives 6, below 12 gives 1; NaN fails every test and
		// gives 0.
		if      ( snr <12.0f ) return 1;
		else if ( snr <18.0f ) return 2;
		else if ( snr <24.0f ) return 3;
		else if ( snr <30.0f ) return 4;
		else if ( snr <36.0f ) return 5;
		else if ( snr <42.0f ) return 6;
		else if ( snr <48.0f ) return 7;
		else if ( snr <54.0f ) return 8;
		else if ( snr>=54.0f ) return 9;
		else                   return 0;
	}
	
	/*
	-----------------------------------------------------------------------------
		writeKmlHeader
	-----------------------------------------------------------------------------
	*/
	private void writeKmlHeader(BufferedWriter kmlPointWriter) throws IOException
	{
		// Leaves the Document and Folder open for the placemarks; run writes their closing tags.
		kmlPointWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		kmlPointWriter.newLine();
	
		kmlPointWriter.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\"");
		kmlPointWriter.newLine();
		
        kmlPointWriter.write("xmlns:gx=\"http://www.google.com/kml/ext/2.2\">");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("<Document>");
        kmlPointWriter.newLine();
        
        // Each Style id must equal a KML_STYLES entry, because placemarks refer to it as "#" plus
        // the name.
        kmlPointWriter.write("\t<Style id=\"Dead Reckoning\">");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t<IconStyle>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t\t<color>ffff7878</color>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t\t<scale>0.2</scale>");
        kmlPointWriter.newLine();
                
        kmlPointWriter.write("\t\t\t<Icon><href>http://maps.google.com/mapfiles/kml/pal2/icon18.png</href></Icon>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t</IconStyle>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t<BalloonStyle><text>$[description]</text></BalloonStyle>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t</Style>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t<Style id=\"Two Dimensional Fix\">");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t<IconStyle>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t\t<color>FFFF78F0</color>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t\t<scale>0.2</scale>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t\t<Icon><href>http://maps.google.com/mapfiles/kml/pal2/icon18.png</href></Icon>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t</IconStyle>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t<BalloonStyle><text>$[description]</text></BalloonStyle>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t</Style>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t<Style id=\"Differential\">");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t<IconStyle>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t\t<color>FFF0FF14</color>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t\t<scale>0.2</scale>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t\t<Icon><href>http://maps.google.com/mapfiles/kml/pal2/icon18.png</href></Icon>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t</IconStyle>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t<BalloonStyle><text>$[description]</text></BalloonStyle>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t</Style>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t<Style id=\"Three Dimensional Fix\">");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t<IconStyle>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t\t<color>ff8278F0</color>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t\t<scale>0.2</scale>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t\t<Icon><href>http://maps.google.com/mapfiles/kml/pal2/icon18.png</href></Icon>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t</IconStyle>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t<BalloonStyle><text>$[description]</text></BalloonStyle>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t</Style>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t<Style id=\"Omnistar\">");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t<IconStyle>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t\t<color>FF14B4FF</color>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t\t<scale>0.2</scale>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t\t<Icon><href>http://maps.google.com/mapfiles/kml/pal2/icon18.png</href></Icon>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t</IconStyle>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t<BalloonStyle><text>$[description]</text></BalloonStyle>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t</Style>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t<Style id=\"RTK Float\">");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t<IconStyle>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t\t<color>ff14F0FF</color>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t\t<scale>0.2</scale>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t\t<Icon><href>http://maps.google.com/mapfiles/kml/pal2/icon18.png</href></Icon>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t</IconStyle>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t<BalloonStyle><text>$[description]</text></BalloonStyle>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t</Style>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t<Style id=\"RTK Fix\">");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t<IconStyle>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t\t<color>ff00ff00</color>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t\t<scale>0.2</scale>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t\t<Icon><href>http://maps.google.com/mapfiles/kml/pal2/icon18.png</href></Icon>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t</IconStyle>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t<BalloonStyle><text>$[description]</text></BalloonStyle>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t</Style>");
        kmlPointWriter.newLine();
        
        // Placemarks written by run go inside this folder.
        kmlPointWriter.write("\t<Folder>");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("\t\t<name>Rover Position</name>");
        kmlPointWriter.newLine();
	}

	/*
	-----------------------------------------------------------------------------
		HeadingCorrect
	-----------------------------------------------------------------------------
	*/
	private double headingCorrect(double heading)
	{
		// Shifts by one turn only: 4.0 becomes 4.0 - 2π, about -2.283.
		if (heading < -Math.PI) 
		{
			return heading + 2.0*Math.PI;
		}
		else if (heading > Math.PI) 
		{
			return heading - 2.0*Math.PI;
		}
		else 
		{
			return heading;
		}
	}
	
	/*
	-----------------------------------------------------------------------------
		leapSeconds
	-----------------------------------------------------------------------------
	*/
	private int leapSeconds(long unixTime)
	{
		// The count rises from 15 to 18 as the time passes each threshold; a time exactly equal to
		// a threshold takes the lower count, since the tests are strict.
		if 			(unixTime > 1483228800L ) 	{return 18;}
		else if (unixTime > 1435708800L)		{return 17;}
		else if (unixTime > 1341100815L)		{return 16;}
		else			                     	{return 15;}
	}
	
	/*
	-----------------------------------------------------------------------------
		printPortConfig
	-----------------------------------------------------------------------------
	*/
	private void printPortConfig(BufferedWriter writer, ANPacket195.Rates rates, String portName) throws IOException
	{
		// A null writer, port or name writes nothing, which lets run pass ports the packet left
		// null.
		if ((writer == null)||(rates == null)||(portName == null))
		{
			return;
		}
		else
		{
			// Writes 18 lines for each port, each as the name, the label and " = " with the
			// decoded value.
			writer.write(portName	+ "Input Mode = "					+	ANPacket195.portModeToString(rates.inputMode));
			writer.newLine();

			writer.write(portName	+ "Output Mode = "					+	ANPacket195.portModeToString(rates.outputMode));
			writer.newLine();

			writer.write(portName	+ "NMEA Fix Behaviour = "	+	ANPacket195.nmeaFixBehaviourString(rates.nmeaFixBehaviour));
			writer.newLine();

			writer.write(portName	+ "GPZDA Tx Rate = "				+	ANPacket195.rateToString(rates.gpzda));
			writer.newLine();
			
			writer.write(portName	+ "GPGGA Tx Rate = "				+	ANPacket195.rateToString(rates.gpgga));
			writer.newLine();
			
			writer.write(portName	+ "GPVTG Tx Rate = "				+	ANPacket195.rateToString(rates.gpvtg));
			writer.newLine();
			
			writer.write(portName	+ "GPRMC Tx Rate = "				+	ANPacket195.rateToString(rates.gprmc));
			writer.newLine();
			
			writer.write(portName	+ "GPHDT Tx Rate = "				+	ANPacket195.rateToString(rates.gphdt));
			writer.newLine();

			writer.write(portName	+ "GPGLL Tx Rate = "				+	ANPacket195.rateToString(rates.gpgll));
			writer.newLine();
			
			writer.write(portName	+ "PASHR Tx Rate = "				+	ANPacket195.rateToString(rates.pashr));
			writer.newLine();

			writer.write(portName	+ "TSS1 Tx Rate = "					+	ANPacket195.rateToString(rates.tss1));
			writer.newLine();

			writer.write(portName	+ "Simrad Tx Rate = "				+	ANPacket195.rateToString(rates.simrad));
			writer.newLine();
			
			writer.write(portName	+ "GPROT Tx Rate = "				+	ANPacket195.rateToString(rates.gprot));
			writer.newLine();

			writer.write(portName	+ "GPHEV Tx Rate = "				+	ANPacket195.rateToString(rates.gphev));
			writer.newLine();

			writer.write(portName	+ "GPGSV Tx Rate = "				+	ANPacket195.rateToString(rates.gpgsv));
			writer.newLine();

			writer.write(portName	+ "PFECAtt Tx Rate = "			+	ANPacket195.rateToString(rates.pfecatt));
			writer.newLine();

			writer.write(portName	+ "PFECHve Tx Rate = "			+	ANPacket195.rateToString(rates.pfechve));
			writer.newLine();

			writer.write(portName	+ "GPGST Tx Rate = "				+	ANPacket195.rateToString(rates.gpgst));
			writer.newLine();
		}
	}
	
	/*
	-----------------------------------------------------------------------------
		printIPdataPortConfig
	-----------------------------------------------------------------------------
	*/
	private void printIPdataPortConfig(BufferedWriter writer, ANPacket202.Ports config, String portName) throws IOException
	{
		if ((writer == null)||(config == null)||(portName == null))
		{
			return;
		}
		else
		{
			// getHostAddress gives the address as text, such as dotted decimal for IPv4.
			writer.write(portName	+ "IP Address = "					+	config.ipAddress.getHostAddress());
			writer.newLine();

			// The port is printed as a plain number.
			writer.write(portName	+ "TCP/UDP Port = "				+	config.tcpUdpPort);
			writer.newLine();

			writer.write(portName	+ "IP Dataport Mode = "		+	ANPacket202.modeToString(config.mode));
			writer.newLine();
		}
	}
}
