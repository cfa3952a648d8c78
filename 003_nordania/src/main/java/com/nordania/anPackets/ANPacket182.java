/*
 * Decodes and encodes serial port settings as a 17-byte packet with ID 182. The packet holds a
 * permanent flag and three unsigned 32-bit words at offsets 1, 5 and 9, each with a baud rate in
 * its low 24 bits and an RS-232/RS-422 mode in its top bit. targetDevice 19 switches to a two-port
 * layout: the word at 5 is the auxiliary port, the GPIO fields are zeroed and the sense of the
 * mode bit is inverted. The decoder and toANPacket apply the same rule for the same target, so a
 * decoded instance re-encodes in its own layout.
 */
package com.nordania.anPackets;

public class ANPacket182 
{
	private int targetDevice;
	public Boolean permanent;
	public Boolean primary232Mode;
	private Boolean gpio1And2_232Mode;
	public Boolean auxiliary232Mode;
	public Long primaryBaudRate;
	public Long gpio1And2BaudRate;
	public Long auxiliaryBaudRate;
	
	public static final int LENGTH = 17;
	
	/**
	 * Leaves the Boolean and Long fields null; everything toANPacket reads must be set before
	 * calling it, or unboxing throws.
	 */
	public ANPacket182(int targetDevice)
	{
		this.targetDevice=targetDevice;
	}
	
	public ANPacket182 (ANPacket packet,int targetDevice)
	{	
		this.targetDevice=targetDevice;
		permanent=(packet.data[0]!=0);
		
		long primaryBaudRaw = TypeConversion.bytesToUInt32(packet.data, 1);
		long gpio12BaudRaw = TypeConversion.bytesToUInt32(packet.data, 5);
		long auxiliaryBaudRaw = TypeConversion.bytesToUInt32(packet.data, 9);
		
		long BAUD_MASK = 0xFFFFFF;
		primaryBaudRate = primaryBaudRaw & BAUD_MASK;
		gpio1And2BaudRate = gpio12BaudRaw & BAUD_MASK;
		auxiliaryBaudRate = auxiliaryBaudRaw & BAUD_MASK;
		
		// Without target 19 a clear top bit means RS-232, so a raw word of 0x80002580 gives 9600
		// baud in RS-422 mode.
		long MODE_MASK = 0x80000000L;
		primary232Mode = (primaryBaudRaw & MODE_MASK) == 0;
		gpio1And2_232Mode = (gpio12BaudRaw & MODE_MASK) == 0;
		auxiliary232Mode = (auxiliaryBaudRaw & MODE_MASK) ==0;	

		if(this.targetDevice==19)
		{
			// Inverted here, so for target 19 a set top bit means RS-232.
			primary232Mode=!primary232Mode;
			auxiliary232Mode = !gpio1And2_232Mode;
			auxiliaryBaudRate = gpio1And2BaudRate;
			gpio1And2_232Mode = false;
			gpio1And2BaudRate = (long)0;
		}
	}
	
	public ANPacket toANPacket() throws IndexOutOfBoundsException
	{
		ANPacket packet = new ANPacket( LENGTH, 182 );
		
		packet.data[0] = (byte)(permanent?1:0);
		
		if(targetDevice==19)
		{
			// Rates outside 1200–1000000 throw IndexOutOfBoundsException, and no packet is
			// returned.
			if (primaryBaudRate<1200 || primaryBaudRate>1000000) throw new IndexOutOfBoundsException();
			TypeConversion.int32ToBytes(packet.data,1,primaryBaudRate.intValue());
			if(primary232Mode)
			{
				// Byte 4 holds the mode flag of the word written at offset 1; for this target,
				// 0x80 there marks RS-232.
				packet.data[4] = (byte)0x80;
			}
			if (auxiliaryBaudRate<1200 || auxiliaryBaudRate>1000000) throw new IndexOutOfBoundsException();
			TypeConversion.int32ToBytes(packet.data, 5, auxiliaryBaudRate.intValue());
			if(auxiliary232Mode)
			{
				packet.data[8] = (byte)0x80;
			}
			
			for( int i=9;i<17;i++ ) packet.data[i]=0;
		}
		else
		{
			// These limits keep each rate below 2^24, within the 0xFFFFFF mask the decoder
			// applies.
			if (primaryBaudRate<2400 || primaryBaudRate>2000000) throw new IndexOutOfBoundsException();
			TypeConversion.int32ToBytes( packet.data, 1, primaryBaudRate.intValue() );
			// In the default layout the flag marks RS-422, the opposite of target 19.
			if(!primary232Mode)
			{
				packet.data[4] = (byte)0x80;
			}
			if (gpio1And2BaudRate<2400 || gpio1And2BaudRate>250000) throw new IndexOutOfBoundsException();
			// The GPIO word gets no mode flag, and its rate is capped lower, at 250000.
			TypeConversion.int32ToBytes( packet.data, 5, gpio1And2BaudRate.intValue() );
			
			if (auxiliaryBaudRate<2400 || auxiliaryBaudRate>2000000) throw new IndexOutOfBoundsException();
			TypeConversion.int32ToBytes( packet.data, 9, auxiliaryBaudRate.intValue() );
			if(!auxiliary232Mode)
			{
				packet.data[12] = (byte)0x80;
			}
			
			for( int i=13;i<17;i++ ) packet.data[i]=0;
		}
		
		return packet;
	}
	
	public String modeString(boolean rs232mode)
	{
		if (rs232mode) return "RS-232"; 
		else return "RS-422";
	}
}
