package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket20;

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
 * Velocity (north, east, down), body acceleration and g-force from packet 20.
 */
public class VelocityAccelerationGraph {

	/**
	 * Capacity given to each history; each chart shows at most this many samples.
	 */
	private static final int HISTORY_SAMPLES = 50;

	/**
	 * Group indices into charts, texts and histories; all three arrays must keep this order.
	 */
	private static final int VELOCITY = 0;
	private static final int ACCELERATION = 1;
	private static final int G_FORCE = 2;

	private static final String[] VELOCITY_CHART_SERIES = {"N", "E", "D"};
	private static final String[] ACCELERATION_CHART_SERIES = {"X", "Y", "Z"};
	/**
	 * Series i of every group gets colour i, so N/X are red, E/Y green and D/Z blue. The single
	 * g-force series is red.
	 */
	private static final int[] AXES_COLOURS = {SWT.COLOR_RED, SWT.COLOR_GREEN, SWT.COLOR_BLUE};

	private Shell shell = null;
	private Main main;

	Chart[] charts = new Chart[3];
	/**
	 * The rows are sized in createGroup(), one label per series name.
	 */
	Label[][] texts = new Label[3][];

	/**
	 * One history per series of each group: three velocities, three accelerations, one g-force.
	 */
	private LinkedList[][] histories = {new LinkedList[3], new LinkedList[3], new LinkedList[1]};

	public VelocityAccelerationGraph(Main main) {
		this.main = main;

		// Filled here rather than in createContents(), so update() can record samples before the
		// window is first opened.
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
	public void update(ANPacket20 anPacket20) {
		for(int i = 0; i < 3; i++) {
			// Assumes packet 20 carries three velocities and three accelerations.
			histories[VELOCITY][i].pushPop(anPacket20.velocity[i]);
			histories[ACCELERATION][i].pushPop(anPacket20.acceleration[i]);
		}
		histories[G_FORCE][0].pushPop(anPacket20.gForce);

		// The shell is checked again inside the runnable because the window may be disposed
		// between queuing and running.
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
			for(int i = 0; i < histories[group].length; i++) {
				// Locale.ENGLISH keeps a decimal point whatever the default locale is. The
				// trailing spaces widen the label text.
				texts[group][i].setText(String.format(Locale.ENGLISH, "%.3f   ", histories[group][i].peek()));
				// Series i is history i only because createGroup() creates series in name order.
				// Each group's name count must equal its history count.
				charts[group].getSeriesSet().getSeries()[i].setYSeries(histories[group][i].getArray());
			}
			// Rescales both axes to the new data on every update.
			charts[group].getAxisSet().adjustRange();
			charts[group].redraw();
		}
	}

	protected void createContents() {
		shell = new Shell(main.shell, SWT.SHELL_TRIM);
		// A fixed size instead of pack(), so the charts get room to grow.
		shell.setSize(800, 800);
		shell.setText(main.messages.getString("velocity_and_acceleration"));
		shell.setImage(new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png")));
		// Setting shell to null makes open() rebuild the window and makes queued runnables do
		// nothing.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				shell.dispose();
				shell = null;
			}
		});
		shell.setLayout(new GridLayout(1, false));

		createGroup(VELOCITY, main.messages.getString("velocity"), main.messages.getString("metres_per_second"), VELOCITY_CHART_SERIES);
		createGroup(ACCELERATION, main.messages.getString("acceleration"), main.messages.getString("metres_per_second_per_second"), ACCELERATION_CHART_SERIES);
		createGroup(G_FORCE, main.messages.getString("g_force"), "g", new String[] {main.messages.getString("g_force")});

		// Draws the samples collected before the window opened.
		showValues();
	}

	/**
	 * A group with a chart of the group's histories and, beside it, one label per name, centred
	 * between two spacer rows. The names name the series too.
	 */
	private void createGroup(int group, String title, String yTitle, String[] names) {
		Group grp = new Group(shell, SWT.NONE);
		grp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
		// Three columns: the chart, the name labels and the value labels.
		grp.setLayout(new GridLayout(3, false));
		grp.setText(title);

		charts[group] = new Chart(grp, SWT.NONE);
		// The chart spans the top spacer row, one row per label and the bottom spacer row.
		charts[group].setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, names.length + 2));
		charts[group].getTitle().setVisible(false);
		// A legend is shown only for groups with more than one series, so not for g-force.
		charts[group].getLegend().setVisible(histories[group].length > 1);
		charts[group].getAxisSet().getXAxis(0).getTitle().setVisible(false);
		charts[group].getAxisSet().getYAxis(0).getTitle().setText(yTitle);

		for(int i = 0; i < names.length; i++) {
			ILineSeries lineSeries = (ILineSeries) charts[group].getSeriesSet().createSeries(SeriesType.LINE, names[i]);
			lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
			lineSeries.setAntialias(SWT.ON);
			lineSeries.setLineColor(main.display.getSystemColor(AXES_COLOURS[i]));
		}

		Label spacer = new Label(grp, SWT.NONE);
		// The spacer spans the two label columns and takes spare height; with the bottom spacer it
		// keeps the labels vertically centred.
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 2, 1));

		texts[group] = new Label[names.length];
		for(int i = 0; i < names.length; i++) {
			Label label = new Label(grp, SWT.NONE);
			label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			label.setText(names[i] + ":");

			texts[group][i] = new Label(grp, SWT.NONE);
			GridData gd_text = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
			gd_text.widthHint = 100;
			texts[group][i].setLayoutData(gd_text);
		}

		spacer = new Label(grp, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 2, 1));
	}
}
