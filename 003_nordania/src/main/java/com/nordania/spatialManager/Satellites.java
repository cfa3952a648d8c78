/*
 * Shows the device's satellite data in a window with three tabs: a sky plot, a table and an SNR
 * bar graph. While the window is open, a self-rescheduling timer asks the device for packets 84
 * and 31 once per period. Each reply passed to update is turned into the packet 84 form, collected
 * across a multi-packet sequence into the shared satellites list, and sorted by system then PRN.
 * The table and both canvases are then refreshed on the display thread, and updateTable and both
 * paint listeners all read that same list. open must be called to build the window; disposing it
 * stops the timer and resets shell, so the next open builds a fresh window.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket31;
import com.nordania.anPackets.ANPacket84;
import com.nordania.anPackets.ANPacketDecoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Each instance owns one satellite window. Colours and fonts are made once in the constructor,
 * while the shell and its widgets are only built when open is first called.
 */
public class Satellites {

    //----- consts -----//

    // Satellite polling rate (ms)
    private static int PACKET_REQUEST_PERIOD = 1000;
    /**
     * One poll period plus 100 ms, so a packet 84 answering each 1000 ms poll keeps packet 31
     * suppressed; 1100 ms after the last packet 84, packet 31 is used again.
     */
    private static int EXTENDED_SATELLITE_PACKET_TIMEOUT = PACKET_REQUEST_PERIOD + 100;
    /**
     * The table always has this many rows, created blank in createContents; satellites past the
     * 50th in the sorted list get no row.
     */
    private static int NUMBER_OF_TABLE_ROWS = 50;
    /**
     * The standard columns are system, PRN, frequency, elevation, azimuth and two SNR columns; the
     * constructor adds the optional ones on top.
     */
    private static int NUMBER_OF_TABLE_COLUMNS_STANDARD = 7;
    private static int NUMBER_OF_TABLE_COLUMNS_DIFF = 1;
    private static int NUMBER_OF_TABLE_COLUMNS_EXTENDED = 2;
    /**
     * This flag and SHOW_DIFF_COLUMN decide both which columns createContents adds and which cells
     * updateTable fills, so both places must agree; with both false the table has 7 columns.
     */
    private static boolean SHOW_EXTENDED_COLUMNS = false;
    private static boolean SHOW_DIFF_COLUMN = false;
    /**
     * Recomputed in the constructor; the resize listener and the clear loop in updateTable use it
     * to bound their column loops.
     */
    private int numberOfTableColumns = NUMBER_OF_TABLE_COLUMNS_STANDARD;

    //----- private member variables -----//

    private final Color COLOUR_GPS; // system colours for the sky plot and graph
    private final Color COLOUR_GLONASS;
    private final Color COLOUR_BEIDOU;
    private final Color COLOUR_GALILEO;
    private final Color COLOUR_SBAS;
    private final Color COLOUR_OMNISTAR;
    private final Color COLOUR_NAVIC;
    private final Color COLOUR_OUTLINE;

    /**
     * Entry i here pairs with entry i of legendLabels. Both paint listeners draw seven legend
     * boxes from these pairs, so the two arrays must keep the same order and hold at least seven
     * entries.
     */
    private final Color[] legendColours;
    private final String[] legendLabels;
    private final Font tahoma16;
    private final Font tahoma12;
    private final Font tahoma10;

    /**
     * Null while no window exists. open builds the window when it is null, the dispose listener
     * sets it back to null, and update only schedules a redraw when it is set.
     */
    private Shell shell = null;
    private Main main;
    /**
     * Poll task built in createContents that reschedules itself; the dispose listener cancels it
     * with timerExec(-1, timer).
     */
    private Runnable timer;
    private Table table;
    private TabFolder tabFolder;
    /**
     * Satellites of the current packet sequence. It is replaced by a new empty list whenever a
     * packet with index 1 arrives, and it stays null until the first such packet.
     */
    private ArrayList<ANPacket84.SatelliteExt> satellites;
    private Canvas canvasSkyPlot;
    private Canvas canvasGraph;
    /**
     * True while the display thread refreshes the table and canvases; update drops every packet
     * that arrives during that time.
     */
    private boolean isUpdating;
    /**
     * Packet count announced by the first packet of a sequence; the last packet only triggers
     * sorting and redraw when its own count matches this value.
     */
    private int totalPackets;
    /**
     * Time in ms when the last packet 84 arrived, or 0 before any packet 84 has been seen.
     */
    private long extendedSatelliteTimestamp;
    // Both Packet 31 and the extended Packet 84 may be received,
    // with the extended packet being prioritised

    public Satellites(Main main) {
        this.main = main;
        // For example, with both flags false this gives 7 + 0 + 0 = 7 columns, and with both true
        // it gives 7 + 1 + 2 = 10.
        numberOfTableColumns = NUMBER_OF_TABLE_COLUMNS_STANDARD +
                (SHOW_DIFF_COLUMN ? NUMBER_OF_TABLE_COLUMNS_DIFF : 0) +
                (SHOW_EXTENDED_COLUMNS ? NUMBER_OF_TABLE_COLUMNS_EXTENDED : 0);
        // Four colours come from the display's system colours, while BeiDou, Galileo and the dot
        // outline are built here from RGB values.
        COLOUR_GPS = main.display.getSystemColor(SWT.COLOR_DARK_BLUE);
        COLOUR_GLONASS = main.display.getSystemColor(SWT.COLOR_DARK_RED);
        COLOUR_BEIDOU = new Color(main.display, 118, 33, 204);
        COLOUR_GALILEO = new Color(main.display, 204, 164, 33);
        COLOUR_SBAS = main.display.getSystemColor(SWT.COLOR_DARK_GREEN);
        COLOUR_OMNISTAR = main.display.getSystemColor(SWT.COLOR_BLUE);
        COLOUR_NAVIC = main.display.getSystemColor(SWT.COLOR_DARK_CYAN);
        COLOUR_OUTLINE = new Color(main.display, 245, 135, 243);

        legendColours = new Color[]{COLOUR_GPS, COLOUR_GLONASS, COLOUR_BEIDOU, COLOUR_GALILEO,
                COLOUR_NAVIC, COLOUR_SBAS, COLOUR_OMNISTAR};
        legendLabels = new String[]{"GPS", "GLONASS", "BeiDou",
                "Galileo", "NavIC", "SBAS", "OmniSTAR"};
        // All three fonts are bold "Sans Serif", at 16, 12 and 10 points; the graph legend falls
        // back from 12 to 10 when a label is too wide.
        tahoma16 = new Font(main.display, "Sans Serif", 16, SWT.BOLD);
        tahoma12 = new Font(main.display, "Sans Serif", 12, SWT.BOLD);
        tahoma10 = new Font(main.display, "Sans Serif", 10, SWT.BOLD);
    }


    //----- initialisation functions -----//

    /**
     * Open or bring to front the satellite view
     */
    public void open() {
        // The first call builds the window and starts polling. Later calls only reopen the
        // existing shell, so the timer is never started a second time.
        if (shell == null) {
            createContents();
            shell.open();
            shell.layout();
        } else
            shell.open();
    }

    /**
     * Update Satellite Table
     *
     * @param packet data received from the device
     */
    public void update(final ANPacket packet) {

        // Both packet types end up in this packet 84 form, so the collecting code below treats
        // them alike.
        ANPacket84 anPacket84;

        // ignore packets while the display is being updated
        if (isUpdating)
            return;

        // Packet 31 is only used when no Packet 84 has been received recently
        if (packet.id == 31) {
            // Example: the last packet 84 arrived at t = 5000 ms. A packet 31 at t = 6000 is
            // dropped because 6100 > 6000, while one at t = 6200 is used.
            if((extendedSatelliteTimestamp + EXTENDED_SATELLITE_PACKET_TIMEOUT) > System.currentTimeMillis()) {
                return;
            }
            // The converted packet is always index 1 of 1, so each packet 31 on its own restarts
            // the list and completes it in the same call.
            anPacket84 = anPacket31ToAnPacket84(new ANPacket31(packet));
        } else if (packet.id == 84) {
            // Stamping the time here suppresses packet 31 for the next
            // EXTENDED_SATELLITE_PACKET_TIMEOUT ms.
            extendedSatelliteTimestamp = System.currentTimeMillis();
            anPacket84 = new ANPacket84(packet);
        } else {
            return;
        }

        // If first received packet start saving satellites
        if (anPacket84.packetIndex == 1) {
            // A packet with index 1 starts a new sequence and drops the satellites from the
            // previous one. Packets arriving before any index 1 are not stored, because satellites
            // is still null.
            totalPackets = anPacket84.totalPackets;
            satellites = new ArrayList<>(0);
        }

        // If length of packet is greater than 0
        if (satellites != null && anPacket84.satellites.length > 0) {
            // Add data to array, resizing as required
            satellites.addAll(Arrays.asList(anPacket84.satellites));
        }

        // If we have received the last packet
        if (anPacket84.packetIndex == anPacket84.totalPackets
                && anPacket84.totalPackets == totalPackets) {

            // This block is only reached on the last packet of a sequence whose count matches the
            // one recorded at index 1; for example, with 3 packets it runs on the packet with
            // index 3 when totalPackets is 3.
            if (!satellites.isEmpty()) {
                //sort ascending by the navigation system then by prn
                Collections.sort(satellites, new Comparator<ANPacket84.SatelliteExt>() {
                    @Override
                    public int compare(ANPacket84.SatelliteExt s1, ANPacket84.SatelliteExt s2) {
                        // Navigation system decides the order first and PRN only breaks ties, so
                        // (system 2, PRN 5) sorts after (system 1, PRN 30).
                        Integer s1System = s1.navigationSystem;
                        Integer s2System = s2.navigationSystem;
                        int compare = s1System.compareTo(s2System);
                        if (compare != 0)
                            return compare;

                        Integer s1PNR = s1.prn;
                        Integer s2PNR = s2.prn;
                        return s1PNR.compareTo(s2PNR);
                    }
                });
            }

            // update so the table contains new data
            if (shell != null) {
                // The refresh touches widgets, so it is queued on the display thread with
                // asyncExec. shell is tested again inside because the window may be closed before
                // the runnable runs.
                main.display.asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        if (shell != null) {
                            // While this flag is set, update drops incoming packets, so the list
                            // is not restarted in the middle of a refresh.
                            isUpdating = true;
                            updateTable();
                            canvasSkyPlot.redraw();
                            canvasGraph.redraw();
                            isUpdating = false;
                        }
                    }
                });
            }
        }
    }

    /**
     * Clear all data.
     */
    public void clear() {
        // an empty Packet 84 with packet index 1 of 1
        ANPacket empty_packet = new ANPacket(2, 84);
        // Going through update as index 1 of 1 with no satellites starts a new, empty sequence and
        // finishes it at once: satellites becomes empty and an open window is redrawn blank. Like
        // any packet, it is dropped while isUpdating is true.
        empty_packet.data[0] = 1;
        empty_packet.data[1] = 1;
        update(empty_packet);
    }

    /**
     * Create the Satellite View shell with the
     * sky plot, table and graph tabs.
     */
    protected void createContents() {
        // Child shell of the main shell with the normal trim; its minimum and initial size are
        // both 720 by 600.
        shell = new Shell(main.shell, SWT.SHELL_TRIM);
        shell.setMinimumSize(new Point(720, 600));
        shell.setSize(720, 600);
        shell.setText(main.messages.getString("satellites"));
        // The window icon is loaded as a classpath resource.
        shell.setImage(new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png")));

        // Cancelling the timer stops the requests to the device. Resetting shell to null lets open
        // build a new window and stops update from scheduling redraws.
        shell.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent disposeEvent) {
                main.display.timerExec(-1, timer);
                shell.dispose();
                shell = null;
            }
        });

        shell.setLayout(new FillLayout(SWT.HORIZONTAL));

        tabFolder = new TabFolder(shell, SWT.NONE);

        // Sky plot
        TabItem tabItemSkyPlot = new TabItem(tabFolder, SWT.NONE);
        tabItemSkyPlot.setText("Sky Plot");
        // SWT.DOUBLE_BUFFERED paints off screen first, so the frequent redraws from update do not
        // flicker.
        canvasSkyPlot = new Canvas(tabFolder, SWT.DOUBLE_BUFFERED);
        tabItemSkyPlot.setControl(canvasSkyPlot);
        canvasSkyPlot.setLayout(new FillLayout(SWT.HORIZONTAL));
        canvasSkyPlot.addPaintListener(new SkyPlotPaintListener());

        // Table
        TabItem tabItemTable = new TabItem(tabFolder, SWT.NONE);
        tabItemTable.setText("Table");
        table = new Table(tabFolder, SWT.BORDER);
        tabItemTable.setControl(table);

        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        table.addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                // Each column gets width/(n+1) and column 2 gets twice that, so together they fill
                // the width; the width is taken as at least 660. Example: 660 px with 7 columns
                // gives 660/8 = 82 px each and 164 px for column 2.
                int tableWidth = table.getClientArea().width;
                if (tableWidth < 660)
                    tableWidth = 660;
                int columnWidth;
                for (int column = 0; column < numberOfTableColumns; column++) {
                    columnWidth = tableWidth / (numberOfTableColumns + 1);
                    if (column == 2) //column 2 is wider
                        columnWidth = 2 * columnWidth;
                    table.getColumn(column).setWidth(columnWidth);
                }
            }
        });

        // The order in which columns are created here must match the order in which updateTable
        // fills cells with column++.
        TableColumn tblclmnSystem = new TableColumn(table, SWT.LEFT);
        tblclmnSystem.setText(main.messages.getString("satellite_system"));

        TableColumn tblclmnNumber = new TableColumn(table, SWT.NONE);
        tblclmnNumber.setText(main.messages.getString("satellite_prn"));

        TableColumn tblclmnLetter = new TableColumn(table, SWT.NONE);
        tblclmnLetter.setText(main.messages.getString("satellite_frequency"));

        TableColumn tblclmnElevation = new TableColumn(table, SWT.NONE);
        tblclmnElevation.setText(main.messages.getString("satellite_elevation"));

        TableColumn tblclmnAzimuth = new TableColumn(table, SWT.NONE);
        tblclmnAzimuth.setText(main.messages.getString("satellite_azimuth"));

        TableColumn tblclmnSnrL1 = new TableColumn(table, SWT.NONE);
        tblclmnSnrL1.setText(main.messages.getString("satellite_snr1"));

        TableColumn tblclmnSnr2L1 = new TableColumn(table, SWT.NONE);
        tblclmnSnr2L1.setText(main.messages.getString("satellite_snr2"));

        // The optional columns go after the seven standard ones, with the diff column before the
        // two extended ones, which is the same order updateTable uses.
        if(Satellites.SHOW_DIFF_COLUMN) {
            TableColumn tblclmnDiff = new TableColumn(table, SWT.NONE);
            tblclmnDiff.setText("SNR Diff");
        }

        if(Satellites.SHOW_EXTENDED_COLUMNS) {
            TableColumn tblclmnUsedSoln1 = new TableColumn(table, SWT.NONE);
            tblclmnUsedSoln1.setText(main.messages.getString("used_in_soln1"));

            TableColumn tblclmnUsedSoln2 = new TableColumn(table, SWT.NONE);
            tblclmnUsedSoln2.setText(main.messages.getString("used_in_soln2"));
        }

        // Graph
        TabItem tabItemGraph = new TabItem(tabFolder, SWT.NONE);
        tabItemGraph.setText("Graph");
        canvasGraph = new Canvas(tabFolder, SWT.DOUBLE_BUFFERED);
        tabItemGraph.setControl(canvasGraph);
        canvasGraph.setLayout(new FillLayout(SWT.HORIZONTAL));
        canvasGraph.addPaintListener(new GraphPaintListener());

        // The rows are created once and reused; updateTable only changes their text.
        for (int i = 0; i < NUMBER_OF_TABLE_ROWS; i++) {
            new TableItem(table, SWT.NONE);
        }

        // timed loop to grab packets for display
        timer = new Runnable() {
            @Override
            public void run() {
                // packet 1 requesting packets 84 and 31
                ANPacket packet = new ANPacket(2, 1);
                packet.data[0] = 84;
                packet.data[1] = 31;
                main.transmitData(ANPacketDecoder.packetEncode(packet));
                main.display.timerExec(PACKET_REQUEST_PERIOD, this);
            }
        };
        // Running it directly sends the first request at once, instead of waiting one period.
        timer.run();
    }

    /**
     * Update the table with the data that has been contained in satellites[]
     */
    private void updateTable() {
        // Every cell is blanked first, so rows left over from a longer earlier list do not stay on
        // screen.
        for (int row = 0; row < NUMBER_OF_TABLE_ROWS; row++) {
            // Clear the table
            for (int column = 0; column < numberOfTableColumns; column++) {
                table.getItem(row).setText(column, "");
            }
        }
        // Limit to the number of rows in the table
        for (int row = 0; row < satellites.size() && row < NUMBER_OF_TABLE_ROWS; row++) {
            // column counts the cells in order. Skipped values still advance it, so each later
            // value stays under its own header.
            int column = 0;
            table.getItem(row).setText(column++, satellites.get(row).navigationSystemString());
            table.getItem(row).setText(column++, Integer.toString(satellites.get(row).prn));
            table.getItem(row).setText(column++, satellites.get(row).frequenciesString());

            // An elevation of 0 leaves both the elevation and azimuth cells blank, since they were
            // cleared above.
            if(satellites.get(row).elevation != 0) {
                table.getItem(row).setText(column++, Integer.toString(satellites.get(row).elevation));
                table.getItem(row).setText(column++, Integer.toString(satellites.get(row).azimuth));
            } else {
                column += 2;
            }

            // A zero SNR leaves its cell blank instead of showing 0, and the same holds for the
            // secondary SNR below.
            if(satellites.get(row).primary_snr != 0) {
                table.getItem(row).setText(column++, Integer.toString(satellites.get(row).primary_snr));
            } else {
                column++;
            }
            if(satellites.get(row).secondary_snr != 0) {
                table.getItem(row).setText(column++, Integer.toString(satellites.get(row).secondary_snr));
            } else {
                column++;
            }

            if(Satellites.SHOW_DIFF_COLUMN) {
                // Example: a primary of 45 and a secondary of 40 shows 5; equal values leave the
                // cell blank.
                int diff = satellites.get(row).primary_snr - satellites.get(row).secondary_snr;
                if(diff != 0)
                    table.getItem(row).setText(column++, Integer.toString(diff));
                else
                    column++;
            }

            if(Satellites.SHOW_EXTENDED_COLUMNS) {
                // A bullet marks a satellite whose used-in flag is set; otherwise the cell is set
                // to empty.
                table.getItem(row).setText(column++, satellites.get(row).used_in_primary_position ? "●" : "");
                table.getItem(row).setText(column++, satellites.get(row).used_in_moving_baseline ? "●" : "");
            }
        }
    }

    /**
     * Draws a polar sky plot in the top-left corner of the tab, with a colour legend to its right.
     * Each satellite appears as a dot placed by azimuth and elevation.
     */
    private class SkyPlotPaintListener implements PaintListener {
        @Override
        public void paintControl(final PaintEvent e) {
            e.gc.setBackground(main.display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
            e.gc.setAntialias(SWT.ON);
            e.gc.setTextAntialias(SWT.ON);
            e.gc.setLineWidth(3);
            e.gc.setFont(tahoma16);

            final Rectangle r = tabFolder.getClientArea();
            // The plot size is the smaller of 0.75 times the width and the height. Example: a 720
            // by 600 area gives min(540, 600) = 540.
            final int length = (int) (0.75 * r.width < r.height ?
                    0.75 * r.width : r.height);
            // length / 8 is integer division, so 540 gives 67, not 67.5; the outer ring then has a
            // radius of 3 * 67 = 201.
            final double circleRadius = length / 8;
            final double circleRadiusDifference = length / 8;
            final Transform tr = new Transform(main.display);
            // The origin moves to the plot centre, so every later drawing uses centre-relative
            // coordinates.
            tr.translate(length / 2, length / 2);
            e.gc.setTransform(tr);
            // elevation rings at 0, 30 and 60 degrees
            e.gc.drawOval((int) (-3 * circleRadius), (int) (-3 * circleRadius),
                    (int) (6 * circleRadius), (int) (6 * circleRadius));
            e.gc.drawOval((int) (-2 * circleRadius), (int) (-2 * circleRadius),
                    (int) (4 * circleRadius), (int) (4 * circleRadius));
            e.gc.drawOval((int) (-circleRadius), (int) (-circleRadius),
                    (int) (2 * circleRadius), (int) (2 * circleRadius));

            // Holds the current matrix so that each rotation can be undone with setElements, which
            // keeps the rotations from adding up.
            final float[] savedTransform = new float[6];
            // Six lines through the centre, at 0 to 150 degrees in steps of 30, make twelve
            // spokes.
            for (int i = 0; i < 6; i++) {
                tr.getElements(savedTransform);
                tr.rotate(30 * i);
                e.gc.setTransform(tr);
                e.gc.drawLine((int) (-circleRadius * 3), 0, (int) (circleRadius * 3), 0);
                tr.setElements(savedTransform[0], savedTransform[1], savedTransform[2],
                        savedTransform[3], savedTransform[4], savedTransform[5]);
                e.gc.setTransform(tr);
            }
            // drawString, unlike drawText with DRAW_TRANSPARENT, fills the text box with the
            // current background, so these labels cover the ring line beneath them.
            drawCentredString(e, "30", 0, -2 * circleRadius);
            drawCentredString(e, "60", 0, -circleRadius);

            // For each of twelve azimuth labels: rotate by 30i, move past the outer ring by offset
            // pixels, then rotate back so the text stays upright. With y pointing down, 0 ends up
            // above the centre and 90 to its right.
            double offset = 30;
            for (int i = 0; i < 12; i++) {
                tr.getElements(savedTransform);
                tr.rotate(30 * i);
                tr.translate(0, (float) (-3 * circleRadius - offset));
                tr.rotate(-30 * i);
                e.gc.setTransform(tr);
                drawCentredText(e, Integer.toString(i * 30), 0, 0);
                tr.setElements(savedTransform[0], savedTransform[1], savedTransform[2],
                        savedTransform[3], savedTransform[4], savedTransform[5]);
                e.gc.setTransform(tr);
            }

            tr.getElements(savedTransform);
            // --------
            // set up for the satellite system legend
            tr.translate((float) (5.3 * circleRadius), (float) (-3 * circleRadius));
            e.gc.setTransform(tr);
            final double colourGuidetotalHeight = 6 * circleRadius;
            final int numSatellitesSystems = 7;
            // The legend's 6-radius height is split into 7 boxes of 3 units plus 6 gaps of 1 unit,
            // 27 units in all. With a radius of 67 this gives 402/27 ≈ 14.9 per unit, so boxes are
            // about 44.7 high and 149 wide.
            final double colourGuideSpacingHeight = (colourGuidetotalHeight /
                    (3 * numSatellitesSystems + (numSatellitesSystems - 1)));
            final double colourGuideBoxHeight = 3 * colourGuideSpacingHeight;
            final double colourGuideBoxLength = 10 * colourGuideSpacingHeight;
            for (int i = 0; i < numSatellitesSystems; i++) {
                Rectangle rectangle = new Rectangle((int) (-colourGuideBoxLength / 2),
                        (int) (i * (colourGuideBoxHeight + colourGuideSpacingHeight)),
                        (int) colourGuideBoxLength, (int) colourGuideBoxHeight);
                e.gc.setBackground(legendColours[i]);
                e.gc.fillRectangle(rectangle);
                e.gc.setForeground(main.display.getSystemColor(SWT.COLOR_WHITE));
                drawCentredText(e, legendLabels[i], 0, i * (colourGuideBoxHeight + colourGuideSpacingHeight)
                        + colourGuideBoxHeight / 2);
            }
            // --------

            tr.setElements(savedTransform[0], savedTransform[1], savedTransform[2],
                    savedTransform[3], savedTransform[4], savedTransform[5]);
            e.gc.setTransform(tr);
            // With no data, only the rings and legend are drawn; the Transform is disposed on this
            // early exit as well as at the end.
            if(satellites == null || satellites.size() == 0) {
                tr.dispose();
                return;
            }
            // The dot radius is 2.5% of length, and the outline disc drawn under it is 1.2 times
            // that.
            final double satelliteRadius = 0.025 * length;
            Color colour;
            // The loop runs backwards, so satellites earlier in the sorted list are painted last
            // and sit on top where dots overlap.
            for (int i = satellites.size() - 1; i >= 0; i--) {
                 colour = getSatelliteSystemColour(satellites.get(i).navigationSystem);
                 // Satellites are skipped when their system has no colour, their elevation is 0 or
                 // above 90, or their primary SNR is not positive.
                 if (colour == null || satellites.get(i).elevation == 0 ||
                         satellites.get(i).elevation > 90 || satellites.get(i).primary_snr <= 0)
                    continue;
                // The distance from the centre falls linearly from the outer ring at elevation 0
                // to the centre at 90. Example: elevation 30 with a radius of 67 gives (60/90) *
                // 201 = 134, which lands on the 30-degree ring.
                int magnitude = (int) (((double) (90 - satellites.get(i).elevation) / 90)
                        * (3 * circleRadiusDifference));
                tr.getElements(savedTransform);
                // This uses the same rotate, translate and rotate-back step as the azimuth labels,
                // so the dot sits at its azimuth while its PRN text stays upright.
                tr.rotate(satellites.get(i).azimuth);
                tr.translate(0, -magnitude);
                tr.rotate(-satellites.get(i).azimuth);
                e.gc.setTransform(tr);
                e.gc.setBackground(COLOUR_OUTLINE);
                e.gc.fillOval((int) (-1.2 * satelliteRadius), (int) (-1.2 * satelliteRadius),
                        (int) (2.4 * satelliteRadius), (int) (2.4 * satelliteRadius));
                e.gc.setBackground(colour);
                e.gc.fillOval((int) (-satelliteRadius), (int) (-satelliteRadius),
                        (int) (2.0 * satelliteRadius), (int) (2.0 * satelliteRadius));

                e.gc.setForeground(main.display.getSystemColor(SWT.COLOR_WHITE));
                drawCentredText(e, String.valueOf(satellites.get(i).prn), 0, 0);
                // clean up
                tr.setElements(savedTransform[0], savedTransform[1], savedTransform[2],
                        savedTransform[3], savedTransform[4], savedTransform[5]);
                e.gc.setTransform(tr);
            }
            tr.dispose();
        }

        /**
         * Centres text on (x, y) in the current transform by subtracting half its measured extent,
         * and leaves the background unpainted.
         */
        void drawCentredText(final PaintEvent e, String text, double x, double y) {
            Point textSize = e.gc.textExtent(text);
            e.gc.drawText(text, (int) (x - textSize.x / 2),
                    (int) (y - textSize.y / 2), SWT.DRAW_TRANSPARENT);
        }

        void drawCentredString(final PaintEvent e, String text, double x, double y) {
            Point textSize = e.gc.textExtent(text);
            e.gc.drawString(text, (int) (x - textSize.x / 2),
                    (int) (y - textSize.y / 2));
        }

        /**
         * Maps a navigation system code to its colour. Codes 5, 6 and 9 share COLOUR_SBAS, and 7
         * and 8 share COLOUR_OMNISTAR. Any other code returns null, which makes the sky plot skip
         * that satellite.
         */
        Color getSatelliteSystemColour(int satelliteSystem) {
            switch (satelliteSystem) {
                case 1: // GPS
                    return COLOUR_GPS;
                case 2: // GLONASS
                    return COLOUR_GLONASS;
                case 3: // BeiDou
                    return COLOUR_BEIDOU;
                case 4: // Galileo
                    return COLOUR_GALILEO;
                case 5: // SBAS
                case 6:
                case 9:
                    return COLOUR_SBAS;
                case 7: // OmniSTAR
                case 8:
                    return COLOUR_OMNISTAR;
                case 10: // NavIC
                    return COLOUR_NAVIC;
            }
            return null;
        }
    }

    /**
     * Draws a bar chart of primary SNR against PRN, with the legend across the top, a 0–60 grid
     * and one bar per visible satellite.
     */
    private class GraphPaintListener implements PaintListener {
        @Override
        public void paintControl(final PaintEvent e) {
            e.gc.setBackground(main.display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
            e.gc.setAntialias(SWT.ON);
            e.gc.setTextAntialias(SWT.ON);
            e.gc.setLineWidth(3);
            e.gc.setFont(tahoma16);

            final Rectangle r = tabFolder.getClientArea();
            // All spacing scales with height. Example: a 700 by 500 area gives margin 25 and
            // title, axis-label and label-strip sizes of 50. gridWidth is then (700-50-50)/20 = 30
            // and gridHeight is (500-50-50-50)/12 ≈ 29.2.
            final double margin = 0.05 * r.height;
            final double titleHeight = 2.0 * margin;
            final double yAxisLabelWidth = 2.0 * margin;
            final double xAxisLabelHeight = 2.0 * margin;
            final double maxSnr = 60.0;
            final double numGridsVertical = maxSnr / 5; // one grid line per 5 SNR
            final double maxSatellitesDrawn = 19;
            final double numGridsHorizontal = maxSatellitesDrawn + 1;
            final double gridWidth = ((r.width - 2.0 * margin - yAxisLabelWidth)
                    / numGridsHorizontal);
            final double gridHeight = ((r.height - 2.0 * margin - titleHeight - xAxisLabelHeight)
                    / (maxSnr / 5)); // get the height of each grid line

            // ----- legend
            final int numSatelliteSystems = 7;
            // each legend box is 7 units wide with a 1 unit gap between boxes
            final double colourGuideSpacing = ((r.width - 2.0 * margin)
                    / (7 * numSatelliteSystems + (numSatelliteSystems - 1)));
            final double colourGuideHeight = 1.5 * margin;
            final double colourGuideWidth = colourGuideSpacing * 7;
            // ----- legend

            // gridlines
            for (int i = 0; i <= numGridsVertical; i++) {
                e.gc.drawLine((int) (margin + yAxisLabelWidth),
                        (int) (margin + titleHeight + colourGuideHeight + i * gridHeight),
                        (int) (r.width - margin),
                        (int) (margin + titleHeight + colourGuideHeight + i * gridHeight));
            }
            for (int i = 0; i <= numGridsHorizontal; i++) {
                e.gc.drawLine((int) (margin + yAxisLabelWidth + i * gridWidth),
                        (int) (margin + colourGuideHeight + titleHeight),
                        (int) (margin + yAxisLabelWidth + i * gridWidth),
                        (int) (r.height - colourGuideHeight));
            }

            // title
            String text = "SNR vs PRN";
            Point textSize = e.gc.textExtent(text);
            // The x expression reduces to (width + yAxisLabelWidth)/2, the middle of the span from
            // margin + yAxisLabelWidth to width - margin.
            e.gc.drawText(text, (int) ((((margin + yAxisLabelWidth) + (margin + yAxisLabelWidth)
                            + r.width - 2.0 * margin - yAxisLabelWidth) / 2) - textSize.x / 2),
                    (int) (margin + colourGuideHeight + (titleHeight / 2) - textSize.y / 2),
                    SWT.DRAW_TRANSPARENT);

            // ----- legend
            e.gc.setForeground(main.display.getSystemColor(SWT.COLOR_WHITE));
            // The boxes start at (margin, margin), and each one moves right by its width plus one
            // spacing unit.
            Rectangle rectangle = new Rectangle((int) margin, (int) margin,
                    (int) colourGuideWidth, (int) colourGuideHeight);
            for (int i = 0; i < legendColours.length; i++) {
                e.gc.setBackground(legendColours[i]);
                e.gc.fillRectangle(rectangle);
                // draw label
                e.gc.setFont(tahoma12);
                text = legendLabels[i];
                textSize = e.gc.textExtent(text);
                // A label wider than 80% of its box is measured again and drawn in the 10-point
                // font.
                if (textSize.x > (rectangle.width * 0.8)) {
                    e.gc.setFont(tahoma10);
                    textSize = e.gc.textExtent(text);
                }
                e.gc.drawText(text, rectangle.x + ((rectangle.width / 2) - textSize.x / 2),
                        rectangle.y + ((rectangle.height / 2) - textSize.y / 2),
                        SWT.DRAW_TRANSPARENT);
                rectangle.x = (int) (rectangle.x + (colourGuideWidth + colourGuideSpacing));
            }
            // The legend changed the font and colours, so they are reset before the axis labels
            // and bars.
            e.gc.setFont(tahoma16);
            e.gc.setBackground(main.display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
            e.gc.setForeground(main.display.getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
            // ----- legend

            // labels
            for (int i = (int) numGridsVertical; i >= 0; i--) {
                // Only even rows get a label, so the labels read 0, 10, …, 60. The row offset |i -
                // 12| puts 60 on the top line and 0 on the bottom.
                text = (i % 2 == 0) ? String.valueOf(i * 5) : "";
                textSize = e.gc.textExtent(text);
                e.gc.drawText(text, (int) (margin + (yAxisLabelWidth / 2) - textSize.x / 2),
                        (int) (margin + titleHeight + colourGuideHeight +
                                 Math.abs(i - 12) * gridHeight - textSize.y / 2),
                        SWT.DRAW_TRANSPARENT);
            }
            // The grid, title and legend are drawn even before any data has arrived.
            if (satellites == null)
                return;

            // Bars are two thirds of a grid slot wide, which leaves a gap between neighbouring
            // bars.
            final double barWidth = (2.0 / 3.0) * gridWidth;
            int j = 0;
            // i walks the list and j counts bars drawn. A skipped satellite decrements j so the
            // next bar takes the same slot, and the loop stops after 19 bars. Example: if
            // satellite 0 is skipped, satellite 1 is drawn in slot 0.
            for (int i = 0; i < satellites.size() && j < maxSatellitesDrawn; i++, j++) {
                // This is the same filter as the sky plot, except that a satellite's system code
                // is not checked here.
                if(satellites.get(i).elevation == 0 || satellites.get(i).elevation > 90
                        || satellites.get(i).primary_snr <= 0) {
                    j--;
                    continue;
                }
                text = String.valueOf(satellites.get(i).prn);
                textSize = e.gc.textExtent(text);
                e.gc.setBackground(main.display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
                e.gc.drawText(text,
                        (int) (margin + yAxisLabelWidth + (j + 1) * gridWidth - textSize.x / 2),
                        (int) (r.height - (xAxisLabelHeight / 2) - textSize.y / 2),
                        SWT.DRAW_TRANSPARENT);
                switch (satellites.get(i).navigationSystem) {
                    case 1: // GPS
                        e.gc.setBackground(COLOUR_GPS);
                        break;
                    case 2: // GLONASS
                        e.gc.setBackground(COLOUR_GLONASS);
                        break;
                    case 3: // BeiDou
                        e.gc.setBackground(COLOUR_BEIDOU);
                        break;
                    case 4: // Galileo
                        e.gc.setBackground(COLOUR_GALILEO);
                        break;
                    case 5: // SBAS
                    case 6:
                    case 9:
                        e.gc.setBackground(COLOUR_SBAS);
                        break;
                    case 7: // OmniSTAR
                    case 8:
                        e.gc.setBackground(COLOUR_OMNISTAR);
                        break;
                    case 10: // NavIC
                        e.gc.setBackground(COLOUR_NAVIC);
                        break;
                }
                // + 1 so the first bar sits one grid width from the axis
                e.gc.fillRectangle(
                        (int) (margin + yAxisLabelWidth + (j + 1) * gridWidth - barWidth / 2),
                        (int) (r.height - colourGuideHeight - (satellites.get(i).primary_snr / maxSnr
                                * (12 * gridHeight))), // 12 grid rows span maxSnr
                        (int) barWidth, (int) ((satellites.get(i).primary_snr / maxSnr)
                        * (12 * gridHeight))
                );
            }
        }
    }

    /**
     * This function converts received ANPacket31 data and reforms it
     * as an ANPacket84. It is used by the Satellite window to display
     * both packet types in a similar manner.
     * @param packet device data
     * @return satellite data in 'extended' packet format
     */
    private static ANPacket84 anPacket31ToAnPacket84(ANPacket31 packet) {
        // The result is always packet 1 of 1, so update treats each packet 31 as a complete
        // sequence on its own.
        ANPacket84 anPacket84 = new ANPacket84();
        anPacket84.totalPackets = 1;
        anPacket84.packetIndex = 1;
        anPacket84.satellites = new ANPacket84.SatelliteExt[packet.satellites.length];

        int index = 0;
        // Only the fields listed below are copied, and packet 31's snr becomes primary_snr.
        for(ANPacket31.Satellite sat : packet.satellites) {
            anPacket84.satellites[index] = new ANPacket84.SatelliteExt();
            anPacket84.satellites[index].navigationSystem = sat.navigationSystem;
            anPacket84.satellites[index].prn = sat.prn;
            anPacket84.satellites[index].l1_c = sat.l1_c;
            anPacket84.satellites[index].l1_ca = sat.l1_ca;
            anPacket84.satellites[index].l1_m = sat.l1_m;
            anPacket84.satellites[index].l1_p = sat.l1_p;
            anPacket84.satellites[index].l2_c = sat.l2_c;
            anPacket84.satellites[index].l2_m = sat.l2_m;
            anPacket84.satellites[index].l2_p = sat.l2_p;
            anPacket84.satellites[index].l5 = sat.l5;
            anPacket84.satellites[index].elevation = sat.elevation;
            anPacket84.satellites[index].azimuth = sat.azimuth;
            anPacket84.satellites[index].primary_snr = sat.snr;
            index++;
        }
        return anPacket84;
    }
}
