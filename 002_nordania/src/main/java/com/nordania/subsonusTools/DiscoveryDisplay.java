/*
 * Builds a Swing window that lists the devices a NetworkDiscovery instance finds, and lets the
 * user choose which local interface to search on. open() fills the interface combo box with
 * interfaces that have a non-loopback IPv4 address and starts discovery on the first one. It then
 * builds the device table and starts a background thread that, once a second, copies the shared
 * discoveredDevices map into the table and appends any interfaces that have newly appeared.
 * Choosing another interface stops the current NetworkDiscovery and replaces it. close() stops all
 * of this, and sendDHCpCommand multicasts a packet addressed to one device by its serial number.
 */
package com.nordania.subsonusTools;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;
import com.nordania.spatialManager.DiscoveredDevice;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

/**
 * The DiscoveryDisplay Class implements the dispay used for finding devices on the network
 * <p>
 */
public class DiscoveryDisplay {
/**
 * Holds one ComboItem per qualifying interface and is read by open(), the update thread and the
 * selection listener.
 */
private JComboBox comboInterfaces = null;
/**
 * Loops while run is true, and close() joins it.
 */
private Thread displayUpdateThread = null;
private JTable discoveryTable = null;
/**
 * Backs discoveryTable, and the shown code only ever adds rows to it, so a row index is the
 * device's position in the map iteration.
 */
private DefaultTableModel dtm = null;
/**
 * Replaced each time the selection changes, and stays null until an interface has been selected
 * without error.
 */
public NetworkDiscovery networkDiscovery = null;
/**
 * Loop condition for displayUpdateThread, set in open() and cleared first thing in close().
 */
private boolean run=false;

/**
* Creates the discovery display.
* @param main parent window
*/
public DiscoveryDisplay(Main main)
{
}

/**
* Assembles GUI for discovery display
*/
public void open() {
final JFrame discoveryDialog = new JFrame();
discoveryDialog.setTitle("Device Discovery");
discoveryDialog.setVisible(true);
discoveryDialog.setBounds(150, 150, 750, 460);
discoveryDialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
// close() runs before dispose(), so discovery and the update thread are stopped along with the
// window.
discoveryDialog.addWindowListener(new WindowAdapter() {
@Override
public void windowClosing(WindowEvent e) {
DiscoveryDisplay.this.close();
discoveryDialog.dispose();
}
});
// Row 0 holds the connection panel with no vertical weight, and row 1 holds the device list, which
// takes all the extra height.
GridBagLayout gridBagLayout = new GridBagLayout();
gridBagLayout.columnWidths = new int[] { 0, 0 };
gridBagLayout.rowHeights = new int[] { 0, 0, 0, 0 };
gridBagLayout.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
gridBagLayout.rowWeights = new double[] { 0.0, 1.0, Double.MIN_VALUE };
discoveryDialog.getContentPane().setLayout(gridBagLayout);
JPanel panelInterface = new JPanel();
panelInterface.setBorder(new TitledBorder(null, "Connection", TitledBorder.LEADING, TitledBorder.TOP, null, null));
GridBagConstraints gbc_panelInterface = new GridBagConstraints();
gbc_panelInterface.insets = new Insets(5, 5, 5, 5);
gbc_panelInterface.fill = GridBagConstraints.BOTH;
gbc_panelInterface.gridx = 0;
gbc_panelInterface.gridy = 0;
discoveryDialog.getContentPane().add(panelInterface, gbc_panelInterface);
GridBagLayout gbl_panelInterface = new GridBagLayout();
gbl_panelInterface.columnWidths = new int[] { 0, 0, 0, 0, 0 };
gbl_panelInterface.rowHeights = new int[] { 0, 0, 0 };
gbl_panelInterface.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
gbl_panelInterface.rowWeights = new double[] { 0.0, 0.0, Double.MIN_VALUE };
panelInterface.setLayout(gbl_panelInterface);
final JPanel panelSelect = new JPanel();
GridBagConstraints gbc_panelSelect = new GridBagConstraints();
gbc_panelSelect.insets = new Insets(5, 5, 5, 5);
gbc_panelSelect.fill = GridBagConstraints.BOTH;
gbc_panelSelect.gridx = 0;
gbc_panelSelect.gridy = 0;
panelInterface.add(panelSelect, gbc_panelSelect);
JLabel lblSelectInterface = new JLabel("Select the local network interface:");
GridBagConstraints gbc_lblSelectInterface = new GridBagConstraints();
gbc_lblSelectInterface.anchor = GridBagConstraints.EAST;
gbc_lblSelectInterface.insets = new Insets(5, 5, 5, 5);
gbc_lblSelectInterface.gridx = 0;
gbc_lblSelectInterface.gridy = 0;
panelSelect.add(lblSelectInterface, gbc_lblSelectInterface);
// The HTML form makes the label break onto a second line at the <br>.
JLabel lblWifiWarning = new JLabel("<html>Network discovery may not work if the computer is connected to the network over WiFi.<br>Many network routers do not automaticaly forward multicast messages to wireless networks");
GridBagConstraints gbc_lblWifiWarning = new GridBagConstraints();
gbc_lblWifiWarning.anchor = GridBagConstraints.EAST;
gbc_lblWifiWarning.insets = new Insets(5, 5, 5, 5);
gbc_lblWifiWarning.gridx = 0;
gbc_lblWifiWarning.gridy = 1;
panelInterface.add(lblWifiWarning, gbc_lblWifiWarning);
comboInterfaces = new JComboBox();
GridBagConstraints gbc_comboInterfaces = new GridBagConstraints();
gbc_comboInterfaces.insets = new Insets(5, 5, 5, 5);
gbc_comboInterfaces.fill = GridBagConstraints.HORIZONTAL;
gbc_comboInterfaces.gridx = 1;
gbc_comboInterfaces.gridy = 0;
panelSelect.add(comboInterfaces, gbc_comboInterfaces);

 // Build interface list
try {
    Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
        while(ifs.hasMoreElements())
        {
        NetworkInterface xface = ifs.nextElement();
        Enumeration<InetAddress> addrs = xface.getInetAddresses();
        String name = xface.getName();
        boolean has_address = false;
        while(addrs.hasMoreElements())
        {
        InetAddress addr = addrs.nextElement();
        
        if(addr instanceof Inet4Address && !(addr.getHostAddress().equals("127.0.0.1")))
        {
            has_address = true;
        }
    }
    
    System.out.println();
        
        
    try{
            if(has_address)
            {
            // ComboItem wraps the interface, and getValue() later returns it for NetworkDiscovery.
            comboInterfaces.addItem(new ComboItem(xface));
            }
    } catch (Exception e) {
    }
    }

    comboInterfaces.revalidate();
    
    try{
            // run is set before the selection is read, so the update thread still loops when no
            // interface qualified and can pick one up later.
            run = true;
            // With no qualifying interface the selected item is null and the cast throws; the
            // empty catch then leaves networkDiscovery null, which the update thread and close()
            // allow for.
            NetworkInterface selected = ((ComboItem)comboInterfaces.getSelectedItem()).getValue();
            networkDiscovery = new NetworkDiscovery(selected);
    } catch (Exception e) {
    }
    
    
    
} catch (Exception ex) {
    System.out.println("Error building interface list");
    ex.printStackTrace();
}   
// The listener is attached after the initial fill, so the addItem calls above do not start a
// second NetworkDiscovery.
comboInterfaces.addActionListener (new ActionListener () {
public void actionPerformed(ActionEvent e) {
    try{ 
        NetworkInterface selected = ((ComboItem)comboInterfaces.getSelectedItem()).getValue();
        System.out.println("Selected Interface: " + selected.getDisplayName());
        // The old instance's threads are interrupted before replacing it, and the new instance
        // starts with an empty device map.
        if(networkDiscovery != null)
            networkDiscovery.stop();
        networkDiscovery = new NetworkDiscovery(selected);
    }catch(Exception ex){System.out.println("Error running NetworkDiscovery");}
    
}
});
		
String[] columnNames = {"Device Type", "Serial Number", "Address", "Last Update", "Action"};
// Starts with five blank rows, and addTableRow appends rows only when the device count reaches the
// current row count.
dtm = new DefaultTableModel(5,5);
dtm.setColumnIdentifiers(columnNames);
discoveryTable = new JTable();
discoveryTable.setModel(dtm);
discoveryTable.getColumn("Action").setCellRenderer(new ButtonRenderer());
discoveryTable.getColumn("Action").setCellEditor(new ButtonEditor(new JCheckBox(), comboInterfaces));		
discoveryTable.getColumnModel().getColumn(0).setPreferredWidth(120);
discoveryTable.getColumnModel().getColumn(1).setPreferredWidth(240);
discoveryTable.getColumnModel().getColumn(2).setPreferredWidth(120);
discoveryTable.getColumnModel().getColumn(3).setPreferredWidth(120);
discoveryTable.getColumnModel().getColumn(4).setPreferredWidth(120);
discoveryTable.setRowHeight(25);
discoveryTable.setMinimumSize(new Dimension(700, 600));
discoveryTable.revalidate();	
// Turning auto-resize off keeps the preferred widths set above, and the scroll pane shows a
// horizontal bar when the window is narrower.
discoveryTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
JScrollPane panelDiscovery = new JScrollPane(discoveryTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
panelDiscovery.setBorder(new TitledBorder(null, "Discoverd Devices", TitledBorder.LEADING, TitledBorder.TOP, null, null));
GridBagConstraints gbc_panelDiscovery = new GridBagConstraints();
gbc_panelDiscovery.insets = new Insets(5, 5, 5, 5);
gbc_panelDiscovery.fill = GridBagConstraints.BOTH;
gbc_panelDiscovery.gridx = 0;
gbc_panelDiscovery.gridy = 1;
discoveryDialog.getContentPane().add(panelDiscovery, gbc_panelDiscovery);
discoveryDialog.revalidate();

// Runs outside the Swing event thread. Each pass redraws the table from the map and then rescans
// interfaces, and the one-second sleep makes "Last Update" advance in whole seconds.
displayUpdateThread = new Thread(new Runnable() {
public void run() {
while(run){	
    try{
        generateTable();
        discoveryTable.revalidate();
        addInterfaces();
        Thread.sleep(1000);
    } catch (InterruptedException e) {
        e.printStackTrace();
    }
}
}
});
displayUpdateThread.start();
}

/**
* Performs clean close of threads and other necessary items.
*/
public void close(){
// Clearing the flag first lets the update thread leave after its current pass and sleep, so join()
// waits about one second at most plus one pass.
run=false;
	try{
		if(networkDiscovery != null)
		{
			networkDiscovery.stop();
			networkDiscovery.clear();
		}
		// Waits for the update thread so it does not touch the table or the discovery after
		// close() returns.
		displayUpdateThread.join();
	} catch (InterruptedException e) {
			e.printStackTrace();
	}
}

/**
* Add newly found interfaces to the interface list
*/
private void addInterfaces(){
// Rescans the interfaces with the same IPv4 test as open(). An interface is added only when no
// existing item's text equals the text of a ComboItem built from it, so this matching depends on
// ComboItem.toString.
try {
  Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
  while(ifs.hasMoreElements())
  {
    NetworkInterface xface = ifs.nextElement();
    Enumeration<InetAddress> addrs = xface.getInetAddresses();
    String name = xface.getName();
    boolean has_address = false;
    while(addrs.hasMoreElements())
    {
    	InetAddress addr = addrs.nextElement();
    	if(addr instanceof Inet4Address && !(addr.getHostAddress().equals("127.0.0.1")))
    	{
    		has_address = true;
    	}
    }
    
   
    try{
            if(has_address)
            {
        // add new interfaces to list     	
        Integer items = comboInterfaces.getItemCount();
        boolean found = false;
        for(Integer i = 0; i < items; i++)
		{
			if( comboInterfaces.getItemAt(i).toString().equals(new ComboItem(xface).toString()) )
			{
				found = true;
			}
		}
		// If the combo box was empty, adding the first item selects it and fires the action
		// listener, which starts discovery on it.
		if(!found)
		{
			comboInterfaces.addItem(new ComboItem(xface));
			System.out.println("Found New Interface: " + name);
		}
    }
	} catch (Exception e) {}
	
  }
} catch (SocketException e) {
  e.printStackTrace();
} 
}

/**
* Display discovered devices
*/
private void generateTable() {
    // Rewrites rows 0 to n-1 in the map's iteration order on each pass. ConcurrentHashMap
    // iteration is weakly consistent, so a device added during the loop may not show until the
    // next pass. Rows past n keep their earlier contents.
    if(networkDiscovery != null && networkDiscovery.discoveredDevices.size() > 0)
    {
        Integer GridCount = 0;
        for(String key : networkDiscovery.discoveredDevices.keySet() ){
            DiscoveredDevice dd = networkDiscovery.discoveredDevices.get(key);
            addTableRow(GridCount, dd);
            GridCount++; 
        }
    }
}

/**
* Adds a table row when needed and fills it with the device details
*/
private void addTableRow(Integer row, DiscoveredDevice dd) {
// For example, with the five initial rows, the sixth device (row 5) first appends a blank row and
// then fills it.
if( discoveryTable.getRowCount() <= row )
{
dtm.addRow(new Object[]{"","","","",""});
}
updateTableRow(row, dd);
}

/**
* Fills a table row with the device details
*/
private void updateTableRow(Integer row, DiscoveredDevice dd) {
// Used for the "Last Update" column: whole seconds since the device's last report, using integer
// division, so 2500 ms shows as "2 seconds".
Date date = new Date(); 
String key = dd.deviceInfo.serialNumberString();
discoveryTable.setValueAt(dd.deviceInfo.deviceIdString(), row, 0);
discoveryTable.setValueAt(key, row, 1);
discoveryTable.setValueAt(dd.address.getHostAddress(), row, 2);
discoveryTable.setValueAt(Long.toString((date.getTime() - dd.last_update.getTime())/1000) + " seconds", row, 3);

// Label for the Action column, whose renderer and editor are set in open().
discoveryTable.setValueAt("Set to DHCP", row, 4);
}

/**
 * sn must hold at least 24 hex digits. A shorter string throws StringIndexOutOfBoundsException,
 * and non-hex text throws NumberFormatException; neither is caught, because only IOException is.
 * Each 8-digit group parses to at most 0xFFFFFFFF, which fits a 32-bit word.
 */
public static void sendDHCpCommand(String sn)
	{
	// Packet 11 with only the DHCP flags set, addressed by the serial number's three 32-bit words
	// (24 hex digits) at offsets 18, 22 and 26. The send goes out by the multicast route.
	ANPacket packet = new ANPacket(30, 11);
	packet.data[0] = 1;
	packet.data[1] = 3;
	TypeConversion.uint32ToBytes(packet.data, 18, Long.parseLong(sn.substring(0, 8), 16));
	TypeConversion.uint32ToBytes(packet.data, 22, Long.parseLong(sn.substring(8, 16), 16));
	TypeConversion.uint32ToBytes(packet.data, 26, Long.parseLong(sn.substring(16, 24), 16));
	// The socket is bound to the discovery port and is closed by try-with-resources once the
	// single send is done.
	try (MulticastSocket socket = new MulticastSocket(NetworkDiscovery.PORT)) {
		socket.send(new DatagramPacket(ANPacketDecoder.packetEncode(packet), packet.length + 5, InetAddress.getByName(NetworkDiscovery.INET_ADDR), NetworkDiscovery.PORT));
		System.out.println("Sent DHCP reset to: " + sn);
	} catch (IOException e) {
		e.printStackTrace();
	}
	}
}
