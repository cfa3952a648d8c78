/*
 * Replays a recorded packet log on its own thread, which the constructor starts at once. The run
 * loop reads the input file in chunks into the decoder's buffer and pulls out every complete
 * packet. Time stamps in packets 20 and 21 pace the replay, scaled by rate. Packets 108 and 109 go
 * both to main.transmitData and to an output file. Progress, status and completion are reported
 * through the LogConversionEvents callbacks, and stopper sets a flag that ends the read loop
 * early.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket20;
import com.nordania.anPackets.ANPacket21;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.logConversion.LogConversionEvents;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Provides a mechanism to re-play a spatial log file
 *
 */
public class LogPlayback extends Thread {
    private String inputFilePath;
    private LogConversionEvents logConversionEvents;
    private Main main;
    /**
     * Divides log-time gaps, so 2 replays twice as fast as recorded and 0.5 at half speed.
     */
    private float rate;
    /**
     * Set by stopper from another thread and checked before each read; run clears it when it
     * begins.
     */
    private boolean stopbool = false;
    
    public LogPlayback(String inputFilePath, LogConversionEvents logConversionEvents, float rate, Main main) {
        this.inputFilePath = inputFilePath;
        this.logConversionEvents = logConversionEvents;
        this.main=main;
        this.rate=rate;
        // Every field is assigned before the thread starts, so run sees them all.
        start();
    }
    public void stopper()
    {
    	stopbool=true;
    }
    
    @Override
    public void run() {
    	stopbool=false;
    	// Counts passes and picks the output file's suffix.
    	int i=0;
    	try {
    		// The whole file is replayed once: the first pass returns. The parameter values appear
    		// only in the status message.
    		for (float prNoise=0.000001f;prNoise<0.001;prNoise*=4)
    		for (float elMin=10.0f;elMin<=30.0f;elMin+=10.0f)
    		for (int ddcount=30;ddcount<50;ddcount+=6)
    		for (float thresar=1.0f;thresar<=3.0f;thresar+=0.25f){
    		{
            // Reporting false marks playback as running, which the dialog shows as a stop button.
            logConversionEvents.updateCompletion(false);
            logConversionEvents.updateStatusMessage("Cycle " + prNoise + " "  + thresar + " " + ddcount +" " + elMin);
            logConversionEvents.updatePercentageCompletion(0);
            FileOutputStream of;
            // The pass writes "<input>0.hex".
            if (i==0)
            {
            	of = new FileOutputStream (inputFilePath+i+".hex");
            	i++;
            }
            else
            {
            	of = new FileOutputStream (inputFilePath+i+".non");
            	i++;
            }
            FileInputStream fis = new FileInputStream (inputFilePath);
            BufferedInputStream in = new BufferedInputStream (fis);

            // Total size in bytes, the denominator for the percentage below.
            long fileLength = fis.getChannel().size();
            long dataRead = 0;
            int percentageCompletion = 0;

            ANPacket p = null;
            
            ANPacket20 p20=new ANPacket20();
            
            ANPacketDecoder anPacketDecoder = new ANPacketDecoder();
            int bytesRead = 0;
            
            long systemStartTime  = System.currentTimeMillis();
      	 	// Zero means no time-stamped packet has been seen yet; the first packet 20 or 21 fixes
      	 	// the log's zero point.
      	 	long unixStartTime=0;
           
            // New bytes are appended after bufferLength, up to bufferSpace; the loop ends on end
            // of file (-1) or when the stop flag is set.
            while ( (bytesRead = in.read(anPacketDecoder.buffer, anPacketDecoder.bufferLength, anPacketDecoder.bufferSpace())) > 0 && ! stopbool) {
                anPacketDecoder.bufferLength += bytesRead;
                // Drains every complete packet before the next read; a partial packet stays
                // buffered for the next chunk.
                while ((p = anPacketDecoder.packetDecode()) != null) {
                	

                    if (p.id == 20)
                    {
                	    p20=new ANPacket20(p);
                	    
                	    // Seconds and microseconds become milliseconds: 1000 s and 250000 µs give
                	    // 1000000 + 250 = 1000250 ms. The casts to long keep the multiply from
                	    // overflowing int.
                	    long unixTime=(long)p20.unixTimeStamp*1000+(long)p20.microseconds/1000;
                	    if (unixStartTime==0)
                	    {
                	    	unixStartTime=unixTime;
                	    }
                	    // busy-wait until elapsed real time matches the scaled log time
                	    while (System.currentTimeMillis()-systemStartTime<(unixTime-unixStartTime)/rate)
                	    {

                	    }
                    }
                    else if (p.id == 21){
	                    ANPacket21 p21=new ANPacket21(p);
                	    long unixTime=(long)p21.unixTimeStamp*1000+(long)p21.microseconds/1000;
                	    if (unixStartTime==0)
                	    {
                	    	unixStartTime=unixTime;
                	    }
                	    // Same pacing as packet 20: a packet 5000 ms into the log at rate 2 waits
                	    // until 2500 ms of real time have passed.
                	    while (System.currentTimeMillis()-systemStartTime<(unixTime-unixStartTime)/rate)
                	    {

                	    }

                    }
                    // Only these two ids are forwarded; every other packet serves only for pacing
                    // or is skipped.
                    if (p.id == 108 || p.id == 109) {
                    	main.transmitData(ANPacketDecoder.packetEncode(p));
                    	of.write(ANPacketDecoder.packetEncode(p));
                    }
                }
                dataRead += bytesRead;
                // Reported only when the whole percent rises: 512 of 2048 bytes gives 25. An empty
                // file never enters the loop, so the division by zero is not reached.
                if (100 * dataRead / fileLength > percentageCompletion) {
                    percentageCompletion = (int) (100 * dataRead / fileLength);
                    logConversionEvents.updatePercentageCompletion(percentageCompletion);
                }
            }
            
            
            of.close();
            in.close();
            fis.close();
            // A stopped replay reports completion without the 100% or success message.
            if (stopbool)
            {
            	logConversionEvents.updateCompletion(true);
            	return;
            }
            logConversionEvents.updatePercentageCompletion(100);
            logConversionEvents.updateStatusMessage("Log Playback Completed Successfully");
            logConversionEvents.updateCompletion(true);
            return;
    		}}
        } catch (Exception e) {
            e.printStackTrace();
            logConversionEvents.updateStatusMessage("Log Playback Error");
            logConversionEvents.updateCompletion(true);
        }
    }
}
