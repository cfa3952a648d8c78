package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket20;
import com.nordania.anPackets.ANPacket54;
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
 * Latitude and longitude in degrees, height in metres and their standard deviations in metres
 * from packet 20, and the geoid height from packet 54. The device does not stream packet 54, so
 * the window polls for it while open.
 */
public class PositionGraph {

	private static final int HISTORY_SAMPLES = 50;

	private static final int LATITUDE = 0;
	private static final int LONGITUDE = 1;
	private static final int HEIGHT = 2;
	/**
	 * Group indices into charts, texts, histories and FORMATS.
	 */
	private static final int STANDARD_DEVIATION = 3;

	/**
	 * Colour i goes with series i. Only the standard deviation group has three series.
	 */
	private static final int[] AXES_COLOURS = {SWT.COLOR_RED, SWT.COLOR_GREEN, SWT.COLOR_BLUE};
	/**
	 * Label format of each group's values. Eight decimals of a degree are about a millimetre.
	 */
	private static final String[] FORMATS = {"%.8f   ", "%.8f   ", "%.3f   ", "%.3f   "};

	private Shell shell = null;
	private Main main;

	/**
	 * One chart per group: latitude, longitude, height and standard deviations.
	 */
	Chart[] charts = new Chart[4];
	/**
	 * One label per history of each group; the height group has the geoid height label after it.
	 */
	Label[][] texts = new Label[4][];

	/**
	 * One history per series of each group: latitude, longitude, height, then the three standard
	 * deviations.
	 */
	private LinkedList[][] histories = {new LinkedList[1], new LinkedList[1], new LinkedList[1], new LinkedList[3]};
	/**
	 * Written on the caller's thread and read on the display thread. It keeps only the latest
	 * value, with no history or series.
	 */
	private volatile float geoidHeight;

	private Runnable timer;

	public PositionGraph(Main main) {
		this.main = main;

		for(int group = 0; group < histories.length; group++) {
			for(int i = 0; i < histories[group].length; i++) {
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
	public void updatePosition(ANPacket20 anPacket20) {
		// The packet holds latitude and longitude in radians. Height is already in metres and is
		// not converted.
		histories[LATITUDE][0].pushPop(Math.toDegrees(anPacket20.position[0]));
		histories[LONGITUDE][0].pushPop(Math.toDegrees(anPacket20.position[1]));
		histories[HEIGHT][0].pushPop(anPacket20.position[2]);

		for(int i = 0; i < 3; i++) {
			// Standard deviations are in metres and are not converted.
			histories[STANDARD_DEVIATION][i].pushPop(anPacket20.positionStandardDeviation[i]);
		}
		refresh();
	}

	public void updateGeoidHeight(ANPacket packet) {
		// Replaces the single stored value. Nothing is pushed to a history.
		geoidHeight = new ANPacket54(packet).geoidHeight;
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
		for(int group = 0; group < histories.length; group++) {
			// Loops over histories, not labels. The height group's second label is set below.
			for(int i = 0; i < histories[group].length; i++) {
				texts[group][i].setText(String.format(Locale.ENGLISH, FORMATS[group], histories[group][i].peek()));
				charts[group].getSeriesSet().getSeries()[i].setYSeries(histories[group][i].getArray());
			}
			charts[group].getAxisSet().adjustRange();
			charts[group].redraw();
		}
		// The height group's second label shows the geoid height.
		texts[HEIGHT][1].setText(String.format(Locale.ENGLISH, "%.3f   ", geoidHeight));
	}

	protected void createContents() {
		shell = new Shell(main.shell, SWT.SHELL_TRIM);
		shell.setSize(1000, 700);
		shell.setText(main.messages.getString("position"));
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
		// Two equal columns lay the four groups out as a 2 × 2 grid.
		shell.setLayout(new GridLayout(2, true));

		String latitude = main.messages.getString("latitude");
		String longitude = main.messages.getString("longitude");
		String height = main.messages.getString("height");
		createGroup(LATITUDE, latitude, main.messages.getString("degrees"), new String[] {latitude});
		createGroup(LONGITUDE, longitude, main.messages.getString("degrees"), new String[] {longitude});
		// The second name only labels the geoid height. This group has one history, so it gets no
		// series.
		createGroup(HEIGHT, height, main.messages.getString("metres"), new String[] {height, main.messages.getString("geoid_height")});
		// The standard deviation rows reuse the position names.
		createGroup(STANDARD_DEVIATION, main.messages.getString("standard_deviation"), main.messages.getString("metres"), new String[] {latitude, longitude, height});

		// Fills the labels and charts with stored samples at once, without waiting for the next
		// packet.
		showValues();

		// This timer reschedules itself every 1000 ms until the dispose listener cancels it. The
		// device sends packet 54 only when asked.
		timer = new Runnable() {
			public void run() {
				ANPacket packet = new ANPacket(1, 1);

				// A packet 1 lists the IDs the device should send once.
				packet.data[0] = 54;

				main.transmitData(ANPacketDecoder.packetEncode(packet));

				main.display.timerExec(1000, this);
			}
		};
		// The first request goes out now and the rest every second.
		timer.run();
	}

	/**
	 * A group with a chart of the group's histories and, beside it, one label per name, centred
	 * between two spacer rows. The first names name the series too.
	 */
	private void createGroup(int group, String title, String yTitle, String[] names) {
		Group grp = new Group(shell, SWT.NONE);
		grp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
		grp.setLayout(new GridLayout(3, false));
		grp.setText(title);

		charts[group] = new Chart(grp, SWT.NONE);
		// The chart spans the top spacer row, one row per label and the bottom spacer row.
		charts[group].setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, names.length + 2));
		charts[group].getTitle().setVisible(false);
		// A legend only where several series share the chart.
		charts[group].getLegend().setVisible(histories[group].length > 1);
		charts[group].getAxisSet().getXAxis(0).getTitle().setVisible(false);
		charts[group].getAxisSet().getYAxis(0).getTitle().setText(yTitle);

		// Loops over histories, not names. Labels without a history get no series.
		for(int i = 0; i < histories[group].length; i++) {
			ILineSeries lineSeries = (ILineSeries) charts[group].getSeriesSet().createSeries(SeriesType.LINE, names[i]);
			lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
			lineSeries.setAntialias(SWT.ON);
			lineSeries.setLineColor(main.display.getSystemColor(AXES_COLOURS[i]));
		}

		Label spacer = new Label(grp, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 2, 1));

		texts[group] = new Label[names.length];
		for(int i = 0; i < names.length; i++) {
			Label label = new Label(grp, SWT.NONE);
			label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			label.setText(names[i] + ":");

			texts[group][i] = new Label(grp, SWT.NONE);
			GridData gd_text = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
			// Wider than in the orientation window, to fit eight decimals of a degree such as
			// "-123.12345678".
			gd_text.widthHint = 120;
			texts[group][i].setLayoutData(gd_text);
		}

		spacer = new Label(grp, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 2, 1));
	}
}
