package com.nordania.logConversion;

import com.nordania.anPackets.ANPacket195;
import com.nordania.anPackets.ANPacket202;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class LogConversion extends Thread 
{
	
	/*
	-----------------------------------------------------------------------------
		writeOutPacket60 - writes the epoch header and the buffered satellite lines
	-----------------------------------------------------------------------------
	*/
	private void writeOutPacket60(BufferedWriter writer, String dateString, int numSatellites, int fractionalSec, ArrayList<String> sats)
	{
		// If no satellites were buffered, no epoch is written, so a header never appears without
		// its observation lines.
		if (sats.isEmpty() == false)
		{
			try 
			{
			
				// write out the header
				writer.write(dateString + "  0" + String.format(Locale.ENGLISH, "%3d      %15.12f", numSatellites, (double)fractionalSec / (double)1e9));
				writer.newLine();
				
				for (String str : sats)
				{
					writer.write(str);
					writer.newLine();
				}
			} 
			catch (IOException e) 
			{
				// A write failure is only printed. The buffered lines are still cleared below, so
				// that epoch is dropped rather than retried.
				e.printStackTrace();
			}
			
			// Clearing here lets the caller reuse the same list for the next epoch.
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
		float returnData [] = new float[3];
		
		// The exact comparisons with ±1 catch the gimbal-lock rows where asin would sit at ±90°.
		// Values only near ±1 fall through to the general branch, where asin still returns a
		// finite angle.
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
			// The general case takes omega from row 2, phi from asin of [2][0], and kappa from
			// column 0. In the two singular branches kappa is fixed at 0 and its rotation is
			// folded into omega.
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
		double e2 = 0.006694380004260835;
		// position is latitude, longitude, height, with angles in radians, as the sin/cos calls on
		// L need.
		double L 	= position[0];
		double h 	= position[2];
		
		double R[] = new double[2];
		// Meridian radius of curvature plus height: a(1-e²)/(1-e²·sin²L)^1.5 + h, with a(1-e²)
		// written out as its product. Latitude is in radians, so a metre northwards maps to 1/R[0]
		// radians of latitude.
		R[0] = 6.335439327202764e6/Math.pow((1-e2*Math.sin(L)*Math.sin(L)), 1.5) + h;
		// Transverse radius times cos(latitude) gives metres per radian of longitude. Near the
		// poles cos(L) approaches zero, and the east correction se/R[1] grows without bound.
		R[1] = (semiMajorAxis/Math.sqrt(1-e2*Math.sin(L)*Math.sin(L)) + h)*Math.cos(L);
		
		// rotate the body frame offset into north, east, down
		float [][] DCM = EulerToDCM(orientation);
				
		// The offset is multiplied by the transpose of the DCM (the columns are summed), which
		// takes a body-frame vector into north, east, down. Using rows here would rotate the wrong
		// way.
		float sn = DCM[0][0]*offset[0] + DCM[1][0]*offset[1] + DCM[2][0]*offset[2];
		float se = DCM[0][1]*offset[0] + DCM[1][1]*offset[1] + DCM[2][1]*offset[2];
		float sd = DCM[0][2]*offset[0] + DCM[1][2]*offset[1] + DCM[2][2]*offset[2];
		
		double[] returnPosition = new double[3];

		// Northing in metres becomes a latitude change in radians. For example, 1 m north at the
		// equator with h = 0 is about 1/6.3354e6 ≈ 1.58e-7 rad.
		returnPosition[0] = position[0] + sn/R[0];
		returnPosition[1] = position[1] + se/R[1];
		// Down is positive in the NED frame, so a positive down offset lowers the height.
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
		gpxWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		gpxWriter.newLine();
	
	
		gpxWriter.write("<gpx");
		gpxWriter.newLine();
		
        gpxWriter.write(" version=\"1.1\"");
        gpxWriter.newLine();
        
        gpxWriter.write(" creator=\"Advanced Navigation Spatial Manager\"");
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
		kmlPointWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		kmlPointWriter.newLine();
	
		kmlPointWriter.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\"");
		kmlPointWriter.newLine();
		
        kmlPointWriter.write("xmlns:gx=\"http://www.google.com/kml/ext/2.2\">");
        kmlPointWriter.newLine();
        
        kmlPointWriter.write("<Document>");
        kmlPointWriter.newLine();
        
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
		if ((writer == null)||(rates == null)||(portName == null))
		{
			return;
		}
		else
		{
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
			writer.write(portName	+ "IP Address = "					+	config.ipAddress.getHostAddress());
			writer.newLine();

			writer.write(portName	+ "TCP/UDP Port = "				+	config.tcpUdpPort);
			writer.newLine();

			writer.write(portName	+ "IP Dataport Mode = "		+	ANPacket202.modeToString(config.mode));
			writer.newLine();
		}
	}
}
