package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket20;
import com.nordania.anPackets.ANPacket26;
import com.nordania.anPackets.ANPacketDecoder;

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
import org.swtchart.ISeries.SeriesType;

/**
 * Roll, pitch and heading from packet 20 and their standard deviations from packet 26, all in
 * degrees. The device does not stream packet 26, so the window polls for it while open.
 */
public class OrientationGraph {

	private static final int HISTORY_SAMPLES = 50;

	/**
	 * Group indices into charts, texts, histories and FORMATS.
	 */
	private static final int ORIENTATION = 0;
	private static final int STANDARD_DEVIATION = 1;

	/**
	 * Colour i goes with series i, so each group has at most three series.
	 */
	private static final int[] AXES_COLOURS = {SWT.COLOR_RED, SWT.COLOR_GREEN, SWT.COLOR_BLUE};
	/**
	 * Label format of each group's values.
	 */
	private static final String[] FORMATS = {"%.2f   ", "%.3f   "};

	private Shell shell = null;
	private Main main;

	Chart[] charts = new Chart[2];
	Label[][] texts = new Label[2][];

	/**
	 * Roll, pitch and heading histories of each group.
	 */
	private LinkedList[][] histories = {new LinkedList[3], new LinkedList[3]};

	private Runnable timer;

	public OrientationGraph(Main main) {
		this.main = main;

		for(int group = 0; group < histories.length; group++) {
			for(int i = 0; i < histories[group].length; i++) {
				// Histories are made here rather than in createContents, so they survive closing
				// and reopening the window.
				histories[group][i] = new LinkedList(HISTORY_SAMPLES);
			}
		}
	}

	public void open() {
		if(shell == null) {
			createContents();
			shell.open();
			shell.layout();
		} else {
			shell.open();
		}
	}

	/**
	 * Histories are updated on the caller's thread whether or not the window is open, so the
	 * charts show past samples on first open. Widgets are only touched on the display thread.
	 */
	public void updatePacket20(ANPacket20 anPacket20) {
		for(int i = 0; i < 3; i++) {
			// Index 0 is roll, 1 pitch and 2 heading. The packet holds radians.
			histories[ORIENTATION][i].pushPop(Math.toDegrees(anPacket20.orientation[i]));
		}
		refresh();
	}

	public void updatePacket26(ANPacket packet) {
		// Callers pass the raw packet; it is decoded here.
		ANPacket26 anPacket26 = new ANPacket26(packet);

		for(int i = 0; i < 3; i++) {
			histories[STANDARD_DEVIATION][i].pushPop(Math.toDegrees(anPacket26.orientationStandardDeviation[i]));
		}
		refresh();
	}

	/**
	 * The shell is checked again inside the runnable because the window may be disposed between
	 * queuing and running.
	 */
	private void refresh() {
		if(shell != null) {
			main.display.asyncExec(new Runnable() {
				public void run() {
					if(shell != null) {
						showValues();
					}
				}
			});
		}
	}

	/**
	 * Labels show the newest sample of each history, series the whole history.
	 */
	private void showValues() {
		// Must run on the display thread. Series i was created in the same order as history i.
		for(int group = 0; group < histories.length; group++) {
			for(int i = 0; i < histories[group].length; i++) {
				texts[group][i].setText(String.format(Locale.ENGLISH, FORMATS[group], histories[group][i].peek()));
				charts[group].getSeriesSet().getSeries()[i].setYSeries(histories[group][i].getArray());
			}
			// Rescales both axes to the new samples.
			charts[group].getAxisSet().adjustRange();
			charts[group].redraw();
		}
	}

	protected void createContents() {
		// Resizable, unlike the configuration dialogs, which are packed to their content.
		shell = new Shell(main.shell, SWT.SHELL_TRIM);
		shell.setSize(800, 600);
		shell.setText(main.messages.getString("orientation"));
		shell.setImage(new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png")));
		// Cancelling the timer stops the polling once the window closes. Setting shell to null
		// makes open() rebuild the window and makes queued runnables do nothing.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				main.display.timerExec(-1, timer);
				shell.dispose();
				shell = null;
			}
		});
		shell.setLayout(new GridLayout(1, false));

		String[] names = {main.messages.getString("roll"), main.messages.getString("pitch"), main.messages.getString("heading")};
		createGroup(ORIENTATION, main.messages.getString("orientation"), names);
		createGroup(STANDARD_DEVIATION, main.messages.getString("standard_deviation"), names);

		// Fills the labels and charts with stored samples at once, without waiting for the next
		// packet.
		showValues();

		// This timer reschedules itself every 1000 ms until the dispose listener cancels it. The
		// device sends packet 26 only when asked.
		timer = new Runnable() {
			public void run() {
				ANPacket packet = new ANPacket(1, 1);

				// A packet 1 lists the IDs the device should send once.
				packet.data[0] = 26;

				main.transmitData(ANPacketDecoder.packetEncode(packet));

				main.display.timerExec(1000, this);
			}
		};
		// The first request goes out now and the rest every second.
		timer.run();
	}

	/**
	 * A group with a chart of the group's histories in degrees and, beside it, one label per
	 * name, centred between two spacer rows. The names name the series too.
	 */
	private void createGroup(int group, String title, String[] names) {
		Group grp = new Group(shell, SWT.NONE);
		grp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
		grp.setLayout(new GridLayout(3, false));
		grp.setText(title);

		charts[group] = new Chart(grp, SWT.NONE);
		// The chart spans the top spacer row, one row per label and the bottom spacer row.
		charts[group].setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, names.length + 2));
		charts[group].getTitle().setVisible(false);
		charts[group].getAxisSet().getXAxis(0).getTitle().setVisible(false);
		charts[group].getAxisSet().getYAxis(0).getTitle().setText(main.messages.getString("degrees"));

		for(int i = 0; i < names.length; i++) {
			// Series follow the order of names, which must match the order of the histories.
			ILineSeries lineSeries = (ILineSeries) charts[group].getSeriesSet().createSeries(SeriesType.LINE, names[i]);
			lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
			lineSeries.setAntialias(SWT.ON);
			lineSeries.setLineColor(main.display.getSystemColor(AXES_COLOURS[i]));
		}

		Label spacer = new Label(grp, SWT.NONE);
		// Each spacer spans the two label columns and takes spare height. The pair keeps the
		// labels vertically centred.
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 2, 1));

		texts[group] = new Label[names.length];
		for(int i = 0; i < names.length; i++) {
			Label label = new Label(grp, SWT.NONE);
			label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			label.setText(names[i] + ":");

			texts[group][i] = new Label(grp, SWT.NONE);
			GridData gd_text = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
			// Keeps room for longer values, since labels start empty.
			gd_text.widthHint = 100;
			texts[group][i].setLayoutData(gd_text);
		}

		spacer = new Label(grp, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 2, 1));
	}
}
