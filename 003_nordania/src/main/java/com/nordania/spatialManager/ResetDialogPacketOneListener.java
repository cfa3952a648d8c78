/*
 * Sends one fixed four-byte packet each time the first reset control is selected.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
* Send the first reset command from the reset dialog
*/
class ResetDialogPacketOneListener extends SelectionAdapter{
    final AlignmentConfigurationListener parent;

    ResetDialogPacketOneListener(AlignmentConfigurationListener parent) {this.parent = parent;}

    public void widgetSelected(final SelectionEvent arg0){
        final ANPacket anPacket = new ANPacket(4, 5);
        anPacket.data[0] = (byte) 0x7E;
        anPacket.data[1] = (byte) 0x7A;
        anPacket.data[2] = (byte) 0x05;
        anPacket.data[3] = (byte) 0x21;

        // The four data bytes are written in order, then the packet is encoded and passed to
        // transmitData; nothing is read back, and every selection sends a fresh packet.
        parent.main.transmitData(ANPacketDecoder.packetEncode(anPacket));
    }
}
