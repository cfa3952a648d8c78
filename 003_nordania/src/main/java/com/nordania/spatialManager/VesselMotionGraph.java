/*
 * Shows a window of live vessel motion: for four measurement points it keeps a rolling history of
 * surge, sway and heave values, and plots each axis as a four-line chart beside the newest
 * numbers. Packets arrive through update. It records samples from full motion packets (id 89), or
 * from heave-only packets (id 58) when no packet 89 has come for 1500 ms, then queues a redraw on
 * the display thread if the window exists. open builds the widgets; until then update only fills
 * the histories. createContents seeds the labels and series from whatever history has built up,
 * and closing the window clears shell so the next open rebuilds everything.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket58;
import com.nordania.anPackets.ANPacket89;

import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.swtchart.Chart;
import org.swtchart.ILineSeries;
import org.swtchart.ISeries;

/**
 * The histories are created once in the constructor and never replaced, so they persist while the
 * window is opened, closed and rebuilt any number of times.
 */
public class VesselMotionGraph {

    /**
     * Size passed to each of the twelve history lists when they are created.
     */
    private static final int HISTORY_SAMPLES = 50;
    /**
     * Milliseconds after the last packet 89 during which packet 58 is ignored, so heave-only data
     * fills in only when full motion data has stopped.
     */
    private static final int VESSEL_MOTION_PACKET_TIMEOUT = 1500;

    /**
     * Null until the window is built and again after it is disposed; open and update both branch
     * on it.
     */
    private Shell shell = null;

    private Main main;

    private Chart surgeChart;
    private Chart swayChart;
    private Chart heaveChart;

    /**
     * Index 0 to 3 holds measurement points 1 to 4; index i feeds the Point i+1 label and the
     * chart series named i+1.
     */
    private LinkedList[] surgeHistory;
    private LinkedList[] swayHistory;
    private LinkedList[] heaveHistory;

    /**
     * Value labels showing the newest sample of each point, for surge here and sway and heave
     * below; created in createContents and rewritten by the update methods.
     */
    private Label textSurgePoint1;
    private Label textSurgePoint2;
    private Label textSurgePoint3;
    private Label textSurgePoint4;

    private Label textSwayPoint1;
    private Label textSwayPoint2;
    private Label textSwayPoint3;
    private Label textSwayPoint4;

    private Label textHeavePoint1;
    private Label textHeavePoint2;
    private Label textHeavePoint3;
    private Label textHeavePoint4;

    /**
     * Selects a heave-only window: smaller shell, different title, no surge or sway groups, and
     * update skips refreshing them.
     */
    private final boolean hasHeaveOnly;
    /**
     * Raised while a queued refresh runs; update drops any packet that arrives meanwhile, so those
     * samples never enter the histories.
     */
    private boolean isUpdating;

    /**
     * Epoch milliseconds of the latest accepted packet 89; it starts at 0, so the first packet 58
     * is always accepted.
     */
    private long vesselMotionTimestamp;

    /**
     * Constructor
     *
     * @param main        - main application reference
     */
    public VesselMotionGraph(Main main) {

        this.main = main;

        // Four lists per axis, one per measurement point, all built before any packet can arrive,
        // so update never meets a null entry.
        surgeHistory = new LinkedList[4];
        swayHistory = new LinkedList[4];
        heaveHistory = new LinkedList[4];

        for( int i = 0; i < 4; i++ ) {
            surgeHistory[i] = new LinkedList(HISTORY_SAMPLES);
            swayHistory[i] = new LinkedList(HISTORY_SAMPLES);
            heaveHistory[i] = new LinkedList(HISTORY_SAMPLES);
        }

        // Fixed to false here, so createContents builds all three groups and update refreshes all
        // three charts.
        hasHeaveOnly = false;
    }

    /**
     * Activate the window
     */
    public void open() {

        // The first call, or the first after the window was closed, builds the widgets; later
        // calls only reopen the existing shell.
        if (shell == null) {

            createContents();
            shell.open();
            // Lays out after opening so the grid sizes are computed for the newly created
            // controls.
            shell.layout();

        } else {

            shell.open();
        }
    }

    /**
     * Update incoming vessel motion data display points
     * @param anPacket - incoming packet 89 or 58
     */
    public void update(ANPacket anPacket) {

        // Drops the whole packet, history included, while a refresh is running on the display
        // thread.
        if (isUpdating)
            return;

        // Packet 58 is accepted only at exactly 16 bytes and carries heave alone.
        if (anPacket.id == 58 && anPacket.length == 16) {

            // Holds off heave-only data while full motion data is fresh. Example: packet 89 at
            // t=10000 gives a cutoff of 11500; a packet 58 at t=11000 returns here, while one at
            // t=11600 is recorded.
            if (vesselMotionTimestamp + VESSEL_MOTION_PACKET_TIMEOUT > System.currentTimeMillis())
                return;

            final ANPacket58 anPacket58 = new ANPacket58(anPacket);

            for (int i = 0; i < 4; i++) {
                // Surge and sway receive NaN so that all twelve histories advance together and
                // stay aligned in time with heave; a NaN sample formats as NaN in the labels.
                surgeHistory[i].pushPop(Double.NaN);
                swayHistory[i].pushPop(Double.NaN);
                heaveHistory[i].pushPop(anPacket58.heave[i]);
            }

        } else if (anPacket.id == 89 && anPacket.length == 48) {

            // Packet 89 must be exactly 48 bytes; stamping the time here is what holds off packet
            // 58 for the next 1500 ms.
            vesselMotionTimestamp = System.currentTimeMillis();

            final ANPacket89 anPacket89 = new ANPacket89(anPacket);

            for( int i = 0; i < 4; i++ ) {
                surgeHistory[i].pushPop(anPacket89.surgePoints[i]);
                swayHistory[i].pushPop(anPacket89.swayPoints[i]);
                heaveHistory[i].pushPop(anPacket89.heavePoints[i]);
            }

        } else {
            // Any other id or length returns before a redraw is queued, so unrelated packets cost
            // no UI work.
            return;
        }

        // Without a window the samples are still stored, so a window opened later shows recent
        // history.
        if (shell != null) {

            // Widgets may only be touched on the display thread; asyncExec queues the refresh
            // there and returns at once.
            main.display.asyncExec(() -> {

                // Checked again because the window may be disposed between queuing and running
                // this refresh.
                if (shell != null) {

                    // Raised for the duration of the refresh; update calls from another thread
                    // return early until it is lowered.
                    isUpdating = true;

                    if (!hasHeaveOnly) {

                        updateSurge();
                        updateSway();
                    }

                    updateHeave();

                    isUpdating = false;
                }
            });
        }
    }

    /**
     * Update the surge points
     */
    private void updateSurge() {

        // Locale.ENGLISH forces a decimal point whatever the default locale; three decimals are
        // shown.
        textSurgePoint1.setText(String.format(Locale.ENGLISH, "%.3f", surgeHistory[0].peek()));
        textSurgePoint2.setText(String.format(Locale.ENGLISH, "%.3f", surgeHistory[1].peek()));
        textSurgePoint3.setText(String.format(Locale.ENGLISH, "%.3f", surgeHistory[2].peek()));
        textSurgePoint4.setText(String.format(Locale.ENGLISH, "%.3f", surgeHistory[3].peek()));

        // Series names 1 to 4 must match those created in createContents; each call hands the
        // chart the array taken from the matching history.
        surgeChart.getSeriesSet().getSeries("1").setYSeries(surgeHistory[0].getArray());
        surgeChart.getSeriesSet().getSeries("2").setYSeries(surgeHistory[1].getArray());
        surgeChart.getSeriesSet().getSeries("3").setYSeries(surgeHistory[2].getArray());
        surgeChart.getSeriesSet().getSeries("4").setYSeries(surgeHistory[3].getArray());
        // Rescales the axes to the new data before redrawing, so the plot follows the current
        // motion range.
        surgeChart.getAxisSet().adjustRange();
        surgeChart.redraw();
    }

    /**
     * Update the sway points
     */
    private void updateSway() {

        // Same steps as updateSurge, applied to the sway labels, histories and chart.
        textSwayPoint1.setText(String.format(Locale.ENGLISH, "%.3f", swayHistory[0].peek()));
        textSwayPoint2.setText(String.format(Locale.ENGLISH, "%.3f", swayHistory[1].peek()));
        textSwayPoint3.setText(String.format(Locale.ENGLISH, "%.3f", swayHistory[2].peek()));
        textSwayPoint4.setText(String.format(Locale.ENGLISH, "%.3f", swayHistory[3].peek()));

        swayChart.getSeriesSet().getSeries("1").setYSeries(swayHistory[0].getArray());
        swayChart.getSeriesSet().getSeries("2").setYSeries(swayHistory[1].getArray());
        swayChart.getSeriesSet().getSeries("3").setYSeries(swayHistory[2].getArray());
        swayChart.getSeriesSet().getSeries("4").setYSeries(swayHistory[3].getArray());
        swayChart.getAxisSet().adjustRange();
        swayChart.redraw();
    }

    /**
     * Update the heave points
     */
    private void updateHeave() {

        // Runs even when hasHeaveOnly is set, since the heave group is always built.
        textHeavePoint1.setText(String.format(Locale.ENGLISH, "%.3f", heaveHistory[0].peek()));
        textHeavePoint2.setText(String.format(Locale.ENGLISH, "%.3f", heaveHistory[1].peek()));
        textHeavePoint3.setText(String.format(Locale.ENGLISH, "%.3f", heaveHistory[2].peek()));
        textHeavePoint4.setText(String.format(Locale.ENGLISH, "%.3f", heaveHistory[3].peek()));

        heaveChart.getSeriesSet().getSeries("1").setYSeries(heaveHistory[0].getArray());
        heaveChart.getSeriesSet().getSeries("2").setYSeries(heaveHistory[1].getArray());
        heaveChart.getSeriesSet().getSeries("3").setYSeries(heaveHistory[2].getArray());
        heaveChart.getSeriesSet().getSeries("4").setYSeries(heaveHistory[3].getArray());
        heaveChart.getAxisSet().adjustRange();
        heaveChart.redraw();
    }

    /**
     * Create content of the graph window
     */
    protected void createContents() {
        
        // A child of the main window's shell with standard trim; the height drops from 800 to 400
        // when only heave is shown.
        shell = new Shell(main.shell, SWT.SHELL_TRIM);
        shell.setSize(800, hasHeaveOnly ? 400 : 800 );
        shell.setText(hasHeaveOnly ? "Heave" : "Vessel Motion");
        // The icon is loaded from the classpath each time the window is built.
        shell.setImage(new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png")));
        // Clearing shell on disposal makes update stop queuing refreshes and makes the next open
        // rebuild all widgets.
        shell.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent disposeEvent) {
                
                shell.dispose();
                shell = null;
            }
        });
        // One column, so the groups stack vertically.
        shell.setLayout(new GridLayout(1, false));

        if( !hasHeaveOnly ) {

            final Group grpSurge = new Group(shell, SWT.NONE);
            // Each group grabs spare space both ways, so the visible groups share the window
            // height.
            grpSurge.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
            // Three columns: the chart in the first, then label and value pairs in the other two.
            grpSurge.setLayout(new GridLayout(3, false));
            grpSurge.setText("Surge");

            surgeChart = new Chart(grpSurge, SWT.NONE);
            // The chart spans six rows, matching the column beside it: a top spacer, four label
            // and value rows, and a bottom spacer.
            surgeChart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 6));
            surgeChart.getTitle().setVisible(false);
            surgeChart.getAxisSet().getXAxis(0).getTitle().setVisible(false);
            surgeChart.getAxisSet().getYAxis(0).getTitle().setText(main.messages.getString("metres"));

            Label spacer = new Label(grpSurge, SWT.NONE);
            // Spans both right-hand columns and grabs vertical space; with its twin after the
            // fourth row it centres the value rows beside the chart.
            spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 2, 1));

            Label lblSurgePoint1 = new Label(grpSurge, SWT.NONE);
            lblSurgePoint1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
            lblSurgePoint1.setText("Surge Point 1:");

            textSurgePoint1 = new Label(grpSurge, SWT.NONE);
            final GridData gd_textSurgePoint1 = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
            // The width hint reserves room for the formatted value before any data arrives.
            gd_textSurgePoint1.widthHint = 80;
            textSurgePoint1.setLayoutData(gd_textSurgePoint1);
            // Seeded from the current history, so a rebuilt window shows the latest values at
            // once.
            textSurgePoint1.setText(String.format(Locale.ENGLISH, "%.3f", surgeHistory[0].peek()));

            Label lblSurgePoint2 = new Label(grpSurge, SWT.NONE);
            lblSurgePoint2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
            lblSurgePoint2.setText("Surge Point 2:");

            textSurgePoint2 = new Label(grpSurge, SWT.NONE);
            final GridData gd_textSurgePoint2 = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
            gd_textSurgePoint2.widthHint = 80;
            textSurgePoint2.setLayoutData(gd_textSurgePoint2);
            textSurgePoint2.setText(String.format(Locale.ENGLISH, "%.3f", surgeHistory[1].peek()));

            Label lblSurgePoint3 = new Label(grpSurge, SWT.NONE);
            lblSurgePoint3.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
            lblSurgePoint3.setText("Surge Point 3:");

            textSurgePoint3 = new Label(grpSurge, SWT.NONE);
            final GridData gd_textSurgePoint3 = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
            gd_textSurgePoint3.widthHint = 80;
            textSurgePoint3.setLayoutData(gd_textSurgePoint3);
            textSurgePoint3.setText(String.format(Locale.ENGLISH, "%.3f", surgeHistory[2].peek()));

            Label lblSurgePoint4 = new Label(grpSurge, SWT.NONE);
            lblSurgePoint4.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
            lblSurgePoint4.setText("Surge Point 4:");

            textSurgePoint4 = new Label(grpSurge, SWT.NONE);
            final GridData gd_textSurgePoint4 = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
            gd_textSurgePoint4.widthHint = 80;
            textSurgePoint4.setLayoutData(gd_textSurgePoint4);
            textSurgePoint4.setText(String.format(Locale.ENGLISH, "%.3f", surgeHistory[3].peek()));

            spacer = new Label(grpSurge, SWT.NONE);
            spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 2, 1));

            // Series 1 to 4 plot points 1 to 4 in red, green, blue and yellow, and the same
            // colours are used on all three charts.
            ILineSeries lineSeries = (ILineSeries) surgeChart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, "1");
            lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
            lineSeries.setAntialias(SWT.ON);
            lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_RED));
            lineSeries.setYSeries(surgeHistory[0].getArray());

            lineSeries = (ILineSeries) surgeChart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, "2");
            lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
            lineSeries.setAntialias(SWT.ON);
            lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_GREEN));
            lineSeries.setYSeries(surgeHistory[1].getArray());

            lineSeries = (ILineSeries) surgeChart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, "3");
            lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
            lineSeries.setAntialias(SWT.ON);
            lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_BLUE));
            lineSeries.setYSeries(surgeHistory[2].getArray());

            lineSeries = (ILineSeries) surgeChart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, "4");
            lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
            lineSeries.setAntialias(SWT.ON);
            lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_YELLOW));
            lineSeries.setYSeries(surgeHistory[3].getArray());

            // Fits the axes to the seeded history before the first display; later fits happen in
            // updateSurge.
            surgeChart.getAxisSet().adjustRange();

            // The sway group repeats the surge layout, bound to the sway histories.
            final Group grpSway = new Group(shell, SWT.NONE);
            grpSway.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
            grpSway.setLayout(new GridLayout(3, false));
            grpSway.setText("Sway");

            swayChart = new Chart(grpSway, SWT.NONE);
            swayChart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 6));
            swayChart.getTitle().setVisible(false);
            swayChart.getAxisSet().getXAxis(0).getTitle().setVisible(false);
            swayChart.getAxisSet().getYAxis(0).getTitle().setText(main.messages.getString("metres"));

            spacer = new Label(grpSway, SWT.NONE);
            spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 2, 1));

            final Label lblSwayPoint1 = new Label(grpSway, SWT.NONE);
            lblSwayPoint1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
            lblSwayPoint1.setText("Sway Point 1:");

            textSwayPoint1 = new Label(grpSway, SWT.NONE);
            final GridData gd_textSwayPoint1 = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
            gd_textSwayPoint1.widthHint = 80;
            textSwayPoint1.setLayoutData(gd_textSwayPoint1);
            textSwayPoint1.setText(String.format(Locale.ENGLISH, "%.3f", swayHistory[0].peek()));

            final Label lblSwayPoint2 = new Label(grpSway, SWT.NONE);
            lblSwayPoint2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
            lblSwayPoint2.setText("Sway Point 2:");

            textSwayPoint2 = new Label(grpSway, SWT.NONE);
            final GridData gd_textSwayPoint2 = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
            gd_textSwayPoint2.widthHint = 80;
            textSwayPoint2.setLayoutData(gd_textSwayPoint2);
            textSwayPoint2.setText(String.format(Locale.ENGLISH, "%.3f", swayHistory[1].peek()));

            final Label lblSwayPoint3 = new Label(grpSway, SWT.NONE);
            lblSwayPoint3.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
            lblSwayPoint3.setText("Sway Point 3:");

            textSwayPoint3 = new Label(grpSway, SWT.NONE);
            final GridData gd_textSwayPoint3 = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
            gd_textSwayPoint3.widthHint = 80;
            textSwayPoint3.setLayoutData(gd_textSwayPoint3);
            textSwayPoint3.setText(String.format(Locale.ENGLISH, "%.3f", swayHistory[2].peek()));

            final Label lblSwayPoint4 = new Label(grpSway, SWT.NONE);
            lblSwayPoint4.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
            lblSwayPoint4.setText("Sway Point 4:");

            textSwayPoint4 = new Label(grpSway, SWT.NONE);
            final GridData gd_textSwayPoint4 = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
            gd_textSwayPoint4.widthHint = 80;
            textSwayPoint4.setLayoutData(gd_textSwayPoint4);
            textSwayPoint4.setText(String.format(Locale.ENGLISH, "%.3f", swayHistory[3].peek()));

            spacer = new Label(grpSway, SWT.NONE);
            spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 2, 1));

            lineSeries = (ILineSeries) swayChart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, "1");
            lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
            lineSeries.setAntialias(SWT.ON);
            lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_RED));
            lineSeries.setYSeries(swayHistory[0].getArray());

            lineSeries = (ILineSeries) swayChart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, "2");
            lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
            lineSeries.setAntialias(SWT.ON);
            lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_GREEN));
            lineSeries.setYSeries(swayHistory[1].getArray());

            lineSeries = (ILineSeries) swayChart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, "3");
            lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
            lineSeries.setAntialias(SWT.ON);
            lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_BLUE));
            lineSeries.setYSeries(swayHistory[2].getArray());

            lineSeries = (ILineSeries) swayChart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, "4");
            lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
            lineSeries.setAntialias(SWT.ON);
            lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_YELLOW));
            lineSeries.setYSeries(swayHistory[3].getArray());

            swayChart.getAxisSet().adjustRange();
        }

        // The heave group is built unconditionally, outside the hasHeaveOnly check.
        final Group grpHeave = new Group(shell, SWT.NONE);
        grpHeave.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        grpHeave.setLayout(new GridLayout(3, false));
        grpHeave.setText("Heave");

        heaveChart = new Chart(grpHeave, SWT.NONE);
        heaveChart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 6));
        heaveChart.getTitle().setVisible(false);
        heaveChart.getAxisSet().getXAxis(0).getTitle().setVisible(false);
        heaveChart.getAxisSet().getYAxis(0).getTitle().setText(main.messages.getString("metres"));

        // Declared afresh because the earlier spacer variable is scoped to the block above.
        Label spacer = new Label(grpHeave, SWT.NONE);
        spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 2, 1));

        final Label lblHeavePoint1 = new Label(grpHeave, SWT.NONE);
        lblHeavePoint1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblHeavePoint1.setText("Heave Point 1:");

        textHeavePoint1 = new Label(grpHeave, SWT.NONE);
        final GridData gd_textHeavePoint1 = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
        gd_textHeavePoint1.widthHint = 80;
        textHeavePoint1.setLayoutData(gd_textHeavePoint1);
        textHeavePoint1.setText(String.format(Locale.ENGLISH, "%.3f", heaveHistory[0].peek()));

        final Label lblHeavePoint2 = new Label(grpHeave, SWT.NONE);
        lblHeavePoint2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblHeavePoint2.setText("Heave Point 2:");

        textHeavePoint2 = new Label(grpHeave, SWT.NONE);
        final GridData gd_textHeavePoint2 = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
        gd_textHeavePoint2.widthHint = 80;
        textHeavePoint2.setLayoutData(gd_textHeavePoint2);
        textHeavePoint2.setText(String.format(Locale.ENGLISH, "%.3f", heaveHistory[1].peek()));

        final Label lblHeavePoint3 = new Label(grpHeave, SWT.NONE);
        lblHeavePoint3.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblHeavePoint3.setText("Heave Point 3:");

        textHeavePoint3 = new Label(grpHeave, SWT.NONE);
        final GridData gd_textHeavePoint3 = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
        gd_textHeavePoint3.widthHint = 80;
        textHeavePoint3.setLayoutData(gd_textHeavePoint3);
        textHeavePoint3.setText(String.format(Locale.ENGLISH, "%.3f", heaveHistory[2].peek()));

        final Label lblHeavePoint4 = new Label(grpHeave, SWT.NONE);
        lblHeavePoint4.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblHeavePoint4.setText("Heave Point 4:");

        textHeavePoint4 = new Label(grpHeave, SWT.NONE);
        final GridData gd_textHeavePoint4 = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
        gd_textHeavePoint4.widthHint = 80;
        textHeavePoint4.setLayoutData(gd_textHeavePoint4);
        textHeavePoint4.setText(String.format(Locale.ENGLISH, "%.3f", heaveHistory[3].peek()));

        spacer = new Label(grpHeave, SWT.NONE);
        spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 2, 1));

        // These series names must match those looked up by updateHeave.
        ILineSeries lineSeries = (ILineSeries) heaveChart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, "1");
        lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
        lineSeries.setAntialias(SWT.ON);
        lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_RED));
        lineSeries.setYSeries(heaveHistory[0].getArray());

        lineSeries = (ILineSeries) heaveChart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, "2");
        lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
        lineSeries.setAntialias(SWT.ON);
        lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_GREEN));
        lineSeries.setYSeries(heaveHistory[1].getArray());

        lineSeries = (ILineSeries) heaveChart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, "3");
        lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
        lineSeries.setAntialias(SWT.ON);
        lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_BLUE));
        lineSeries.setYSeries(heaveHistory[2].getArray());

        lineSeries = (ILineSeries) heaveChart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, "4");
        lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
        lineSeries.setAntialias(SWT.ON);
        lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_YELLOW));
        lineSeries.setYSeries(heaveHistory[3].getArray());

        // Fits the axes to the seeded data; later fits happen in updateHeave.
        heaveChart.getAxisSet().adjustRange();
    }
}
