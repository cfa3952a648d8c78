/*
 * Follows the same flow as the first reset listener with a different four-byte payload, sent from
 * its own control.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
* Send the second reset command from the reset dialog
*/
class ResetDialogPacketTwoListener extends SelectionAdapter {
    final AlignmentConfigurationListener parent;

    ResetDialogPacketTwoListener(AlignmentConfigurationListener parent) {this.parent = parent;}

    public void widgetSelected(final SelectionEvent arg0) {
        final ANPacket anPacket = new ANPacket(4, 5);
        anPacket.data[0] = (byte) 0xB7;
        anPacket.data[1] = (byte) 0x38;
        anPacket.data[2] = (byte) 0x5D;
        anPacket.data[3] = (byte) 0x9A;

        // Each selection encodes and transmits a new packet; no state records whether the first
        // reset packet was sent before this one.
        parent.main.transmitData(ANPacketDecoder.packetEncode(anPacket));
    }
}
