package com.nordania.anPackets;

public class ANPacket61 {

    public long unixTime;

    public int satelliteSystem;
    
    public int satelliteNumber;

    //GPS ephemeris data
    
    public class GPSEphemeris {
    	
    	public long  toe;                  ///< Time of ephemeris, seconds of the week
    	public int   iodc;                 ///< Issue of clock data
        public int   iode;                 ///< Issue of ephemeris data
        public float af0;                  ///< Clock bias, s
        public float af1;                  ///< Clock drift, s/s
        public float af2;                  ///< Clock drift rate, s/s/s
        public float crs;                  ///< Radius correction amplitude, sine harmonic correction, m
        public float deltaN;               ///< Mean motion difference from computed value, radians/second
        public double m0;                   ///< Mean anomaly at reference time, radians
        public float cuc;                  ///< Latitude correction, cosine harmonic correction
        public double e;                    ///< Orbit eccentricity
        public float cus;                  ///< Latitude correction, sine harmonic correction
        public double sqrtA;                ///< Square root of the orbit semi-major axis
        public float cic;                  ///< Inclination correction, cosine harmonic correction
        public double omega0;               ///< Longitude of ascending node, radians
        public float cis;                  ///< Inclination correction, sine harmonic correction
        public double i0;                   ///< Inclination angle, radians
        public float crc;                  ///< Radial correction amplitude, cosine harmonic correction
        public double omega;                ///< Argument of perigee, radians
        public double omegaDot;             ///< Rate of right ascension, radians/second
        public double idot;                 ///< Rate of inclination angle, radians/second
        public float tgd;                  ///< Group-delay differential (s)
        public int gpsWeek;                ///< GPS week for toe (weeks)
        public long tow;                   ///< GPS number of seconds in week for toe (seconds)
        public int ura;                  ///< User range accuracy (metres)
        public Boolean l2PData;             ///< For description of these values look up the document: &quot;NAVSTAR GPS SPACE SEGMENT/NAVIGATION USER INTERFACES&quot; 
        public Boolean l2Codes;
        public Boolean antiSpoofing;
        public int satelliteHealth;
        public Boolean fitInterval;
        public Boolean uraBad;
        public int satelliteType;
    	
    	/**
    	 * Offsets start at 6, after the common time, system and number header; packet.data needs
    	 * 132 bytes.
    	 */
    	public GPSEphemeris(ANPacket packet) {
    		
    		// Unsigned 32-bit and 16-bit fields are widened, so toe, iodc and iode never read as
    		// negative.
    		toe = TypeConversion.bytesToUInt32(packet.data, 6);
    		iodc = TypeConversion.bytesToUInt16(packet.data, 10);
    		iode = TypeConversion.bytesToUInt16(packet.data, 12);
    		af0 = TypeConversion.bytesToFloat(packet.data, 14);
    		af1 = TypeConversion.bytesToFloat(packet.data, 18);
    		af2 = TypeConversion.bytesToFloat(packet.data, 22);
    		crs = TypeConversion.bytesToFloat(packet.data, 26);
    		deltaN = TypeConversion.bytesToFloat(packet.data, 30);
    		m0 = TypeConversion.bytesToDouble(packet.data, 34);
    		cuc = TypeConversion.bytesToFloat(packet.data, 42);
    		e = TypeConversion.bytesToDouble(packet.data, 46);
    		cus = TypeConversion.bytesToFloat(packet.data, 54);
    		sqrtA = TypeConversion.bytesToDouble(packet.data, 58);
    		cic = TypeConversion.bytesToFloat(packet.data, 66);
    		omega0 = TypeConversion.bytesToDouble(packet.data, 70);
    		cis = TypeConversion.bytesToFloat(packet.data, 78);
    		i0 = TypeConversion.bytesToDouble(packet.data, 82);
    		crc = TypeConversion.bytesToFloat(packet.data, 90);
    		omega = TypeConversion.bytesToDouble(packet.data, 94);
    		omegaDot = TypeConversion.bytesToDouble(packet.data, 102);
    		idot = TypeConversion.bytesToDouble(packet.data, 110);
    		tgd = TypeConversion.bytesToFloat(packet.data, 118);
    		gpsWeek = TypeConversion.bytesToUInt16(packet.data, 122);
    		tow = TypeConversion.bytesToUInt32(packet.data, 124);
    		ura = TypeConversion.bytesToUInt16(packet.data, 128);
    		// Byte 130 holds these three flags in bits 0 to 2 and the low four health bits in bits
    		// 4 to 7.
    		l2PData = (packet.data[130] & 0x01) > 0;
    		l2Codes = (packet.data[130] & 0x02) > 0;
    		antiSpoofing = (packet.data[130] & 0x04) > 0;
    		// Health is six bits: bits 0-1 of byte 131 become bits 4-5, and bits 4-7 of byte 130
    		// become bits 0-3. For example, 0x01 and 0x30 give 0x13. The 0xf mask drops
    		// sign-extended bits from the byte.
    		satelliteHealth = ((packet.data[131] & 0x03) << 4) | (((packet.data[130] >>> 4) & 0xf));
    		// Bits 2 and 3 of byte 131 are the fit interval and URA flags.
    		fitInterval = (packet.data[131] & 0x04) > 0;
    		uraBad = (packet.data[131] & 0x08) > 0;
    		// Bits 4 to 6 of byte 131; >> sign-extends, but the 0x07 mask drops the extra bits.
    		satelliteType = ((packet.data[131] >> 4) & 0x07);

    	}
    }
    
    public class GlonassEphemeris {
    	
    	/// Clock bias, seconds
    	public float clockBias;
    	
    	/// Clock frequency bias 
    	public float frequencyBias;
    	
    	public double[] position;
    	public double[] velocity;
    	public double[] acceleration;
    	public long frameStartTime; ///< The number of seconds in the day, GPS+10800(+3 hour)
    	public int age; ///< Age of information in days
    	public int frequencySlot; ///< Frequency slot
    	public int satelliteHealth; ///< From page of 4-string, MSB bit is n code bit
    	 
    	/**
    	 * Fields start at offset 6. Position, velocity and acceleration are three doubles each, 24
    	 * bytes per vector.
    	 */
    	public GlonassEphemeris(ANPacket packet) {
    		
    		clockBias = TypeConversion.bytesToFloat(packet.data, 6);
    		frequencyBias = TypeConversion.bytesToFloat(packet.data, 10);
    		
    		position = new double[3];
    		position[0] = TypeConversion.bytesToDouble(packet.data, 14);
    		position[1] = TypeConversion.bytesToDouble(packet.data, 22);
    		position[2] = TypeConversion.bytesToDouble(packet.data, 30);
    		
    		velocity = new double[3];
    		velocity[0] = TypeConversion.bytesToDouble(packet.data, 38);
    		velocity[1] = TypeConversion.bytesToDouble(packet.data, 46);
    		velocity[2] = TypeConversion.bytesToDouble(packet.data, 54);

    		acceleration = new double[3];
    		acceleration[0] = TypeConversion.bytesToDouble(packet.data, 62);
    		acceleration[1] = TypeConversion.bytesToDouble(packet.data, 70);
    		acceleration[2] = TypeConversion.bytesToDouble(packet.data, 78);

    		frameStartTime = TypeConversion.bytesToUInt32(packet.data, 86);
    		
    		age = (packet.data[90] & 0xff);
    		// The frequency slot is read as a signed byte, so negative slots keep their sign. Age
    		// and health are unsigned.
    		frequencySlot = packet.data[91];
    		satelliteHealth = (packet.data[92] & 0xff);
    		
    	}
    }
    
    public class GPSIonosphericUTC {
    	
        public double[] alpha = new double[4]; /// < The first Klobuchar ionospheric coefficients
        public double[] beta; /// < The second Klobuchar ionospheric coefficients
        public double[] asub; /// < The GPS UTC conversion factors, a0 and a1 in rad/s and s/s respectively. 
        public int deltatls; /// < Current number of leap seconds since 06-Jan-1980.
        public int deltatlsf;/// < Future number of leap seconds since 06-Jan-1980 (determined by the Grid).
        public int wnsublsf; /// < Week number when the next leap second occurs.
        public int dn; /// < Day of week when the next leap second occurs (0-6)

        public GPSIonosphericUTC(ANPacket packet) {
        	
        	// Four alpha then four beta doubles, 8 bytes apart, starting at offset 6.
        	alpha[0] = TypeConversion.bytesToDouble(packet.data, 6);
        	alpha[1] = TypeConversion.bytesToDouble(packet.data, 14);
        	alpha[2] = TypeConversion.bytesToDouble(packet.data, 22);
        	alpha[3] = TypeConversion.bytesToDouble(packet.data, 30);

        	beta = new double[4];
        	beta[0] = TypeConversion.bytesToDouble(packet.data, 38);
        	beta[1] = TypeConversion.bytesToDouble(packet.data, 46);
        	beta[2] = TypeConversion.bytesToDouble(packet.data, 54);
        	beta[3] = TypeConversion.bytesToDouble(packet.data, 62);

        	asub = new double[2];
        	asub[0] = TypeConversion.bytesToDouble(packet.data, 70);
        	asub[1] = TypeConversion.bytesToDouble(packet.data, 78);

        	// The leap-second counts are signed 16-bit values; the week number is one unsigned byte.
        	deltatls = TypeConversion.bytesToInt16(packet.data, 86);
        	deltatlsf = TypeConversion.bytesToInt16(packet.data, 88);
        	wnsublsf = (packet.data[90] & 0xff);
        	dn = packet.data[91];
        	
        }
    }
    
    /**
     * At most one of these is non-null after construction. All three stay null for other systems
     * or lengths.
     */
    public GPSEphemeris gpsEphemeris = null;
    public GlonassEphemeris glonassEphemeris = null;
    public GPSIonosphericUTC gpsIonosphericUTC = null;
    
    /**
     * The system byte and the packet length together select which nested structure, if any, gets
     * filled.
     */
    public ANPacket61(ANPacket packet) {
    	
        // pull out common satellite details
        unixTime = TypeConversion.bytesToUInt32(packet.data, 0);
        // System and number are unsigned bytes at offsets 4 and 5, after the 4-byte Unix time.
        // System is compared with the ANPacket60 constants.
        satelliteSystem = (packet.data[4] & 0xff);
        satelliteNumber = (packet.data[5] & 0xff);
        
        //pull out system specific details
        if (satelliteSystem == ANPacket60.SATELLITE_GPS) {
        	
        	// 132 bytes is the 6-byte common header plus the GPS ephemeris body, whose last byte
        	// is at offset 131.
        	if (packet.length == 132) {
        		gpsEphemeris = new GPSEphemeris(packet);
        	}
        	else if (packet.length == 92) {
        		// A 92-byte GPS packet carries ionospheric and UTC parameters instead of an
        		// ephemeris.
        		gpsIonosphericUTC = new GPSIonosphericUTC(packet);
        	}
        }
        else if (satelliteSystem == ANPacket60.SATELLITE_GLONASS && packet.length == 6+88) {
        	// Only a 94-byte GLONASS packet, 6 header bytes plus 88 body bytes, is parsed. Any
        	// other length leaves every structure null.
        	glonassEphemeris = new GlonassEphemeris(packet);
        }
    }
	
}
