/*
 * Asks the user to confirm a factory restore in a modal yes/no box parented on the reset dialog,
 * then encodes and transmits a fixed four-byte packet. If a serial link is open at a baud rate
 * other than 115200, it then disconnects, selects 115200 in the baud combo, waits one second and
 * reconnects.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.MessageBox;

class FactoryRestoreListener extends SelectionAdapter{
    final AlignmentConfigurationListener parent;

    FactoryRestoreListener(AlignmentConfigurationListener parent) {this.parent = parent;}

    public void widgetSelected(final SelectionEvent arg0){
        // confirm if the user wants to do this
        MessageBox messageBox;

        // create a modal dialog with yes and no buttons
        messageBox = new MessageBox(parent.main.resetDialog, SWT.APPLICATION_MODAL |
                SWT.YES | SWT.NO);
        messageBox.setText(parent.main.messages.getString("factory_restore_confirmation"));
        messageBox.setMessage(parent.main.messages.getString("confirm_factory_restore"));

        // open dialog and await user selection
        int response = messageBox.open();
        // Only a response equal to 64 sends the packet; any other response leaves the device and
        // the connection untouched.
        if (response == 64) {
            ANPacket anPacket = new ANPacket(4, 4);
            anPacket.data[0] = (byte) 0x1C;
            anPacket.data[1] = (byte) 0x9E;
            anPacket.data[2] = (byte) 0x42;
            anPacket.data[3] = (byte) 0x85;

            // The packet goes out before any baud change, so it is sent on the connection that was
            // open when the user confirmed.
            parent.main.transmitData(ANPacketDecoder.packetEncode(anPacket));

            // Reconnect at 115200 baud if connected at a different baud rate
            if(parent.main.serialConnected && (parent.main.comboBaudRate.getSelectionIndex() != parent.main.comboBaudRate.indexOf("115200"))) {
                parent.main.disconnect();
                parent.main.comboBaudRate.select(parent.main.comboBaudRate.indexOf("115200"));
                // Wait before reconnecting
                try {
                    // The one second wait separates disconnect from connect; if the sleep is
                    // interrupted, the stack trace is printed and connect is skipped, leaving the
                    // link disconnected.
                    Thread.sleep(1000);
                    parent.main.connect();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
