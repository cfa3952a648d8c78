/*
 * Shows a window of live raw sensor readings (accelerometer, gyroscope and magnetometer axes,
 * pressure and temperatures), each as a text value beside a line chart of recent samples. Packets
 * arrive through the two update overloads, which push samples into histories and then queue a
 * UI-thread task that refreshes labels and charts only while the shell exists. The first open runs
 * createContents, which builds only the groups the current device id calls for; the has* checks
 * make the same choices again in update. A one-second timer started there requests packet 85
 * whenever none has arrived within 900 ms, and disposing the shell cancels it and clears shell so
 * the next open rebuilds everything.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket28;
import com.nordania.anPackets.ANPacket85;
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

public class RawSensorsGraph {

	/**
	 * Capacity given to every history list built in the constructor.
	 */
	private static final int HISTORY_SAMPLES = 50;

	private static final String[] AXES_CHART_SERIES = {"X", "Y", "Z"};
	/**
	 * Index order matches temperaturesHistory as filled by update(ANPacket85): 0 to 2
	 * accelerometer axes, 3 to 5 gyroscope axes, 6 magnetometer, 7 pressure sensor.
	 */
	private static final String[] TEMPERATURE_CHART_SERIES = {"T(Ax)", "T(Ay)", "T(Az)", "T(Gx)", "T(Gy)", "T(Gz)", "T(M)", "T(P)"};
	/**
	 * Eight colours so each temperature series gets its own by index; the three-axis charts use
	 * only the first three.
	 */
	private static final int[] AXES_COLOURS = {SWT.COLOR_RED, SWT.COLOR_GREEN, SWT.COLOR_BLUE, SWT.COLOR_CYAN, SWT.COLOR_MAGENTA, SWT.COLOR_YELLOW, SWT.COLOR_BLACK, SWT.COLOR_GRAY};

	/**
	 * Null until the first open and again after disposal; both update methods and their queued
	 * tasks check it before touching any widget.
	 */
	private Shell shell = null;
	private Main main;

	/**
	 * Decides which sensors are shown, through hasPressure, hasMagnetometer and
	 * hasSensorTemperatures.
	 */
	private int deviceId;

	private Label[] textGyroscopes = new Label[AXES_CHART_SERIES.length];
	private Label[] textAccelerometers = new Label[AXES_CHART_SERIES.length];
	private Label[] textMagnetometers = new Label[AXES_CHART_SERIES.length];
	private Label textPressure;
	private Label textPressureTemperature;
	private Label textIMUTemperature;
	private Label[] textAccelerometerTemperatures = new Label[AXES_CHART_SERIES.length];
	private Label[] textGyroscopeTemperatures = new Label[AXES_CHART_SERIES.length];
	private Label textMagnetometersTemperature;
	private Chart accelerometersChart;
	private Chart gyroscopesChart;
	private Chart magnetometersChart;
	private Chart pressureChart;
	private Chart temperaturesChart;

	/**
	 * One history per axis or temperature channel, filled by the update methods and read through
	 * getArray whenever a chart series is set.
	 */
	private LinkedList[] accelerometersHistory;
	private LinkedList[] gyroscopesHistory;
	private LinkedList[] magnetometersHistory;
	private LinkedList pressureHistory;
	private LinkedList[] temperaturesHistory;

	/**
	 * Start as fresh packets so createContents can format initial label text before any real
	 * packet arrives; the update methods replace them.
	 */
	private ANPacket28 anPacket28;
	private ANPacket85 anPacket85;
	/**
	 * Polling task created in createContents and kept so the dispose listener can cancel it.
	 */
	private Runnable timer;
	/**
	 * Time in milliseconds after which the timer requests packet 85 again; starting at 0 means the
	 * first tick sends a request.
	 */
	private long sensorTemperaturesTimeout = 0;

	public RawSensorsGraph(Main main) {
		this.main = main;
		// Device 1 passes every has* check, so by default all groups and all eight temperature
		// series are shown.
		this.setDeviceId(1);

		anPacket28 = new ANPacket28();
		anPacket85 = new ANPacket85();

		accelerometersHistory = new LinkedList[AXES_CHART_SERIES.length];
		gyroscopesHistory = new LinkedList[AXES_CHART_SERIES.length];
		magnetometersHistory = new LinkedList[AXES_CHART_SERIES.length];
		pressureHistory = new LinkedList(HISTORY_SAMPLES);
		temperaturesHistory = new LinkedList[TEMPERATURE_CHART_SERIES.length];

		// Eight is the temperature channel count; the first three passes also build the three
		// per-axis histories.
		for(int i = 0; i < 8; i++) {
			if(i < AXES_CHART_SERIES.length) {
				accelerometersHistory[i] = new LinkedList(HISTORY_SAMPLES);
				gyroscopesHistory[i] = new LinkedList(HISTORY_SAMPLES);
				magnetometersHistory[i] = new LinkedList(HISTORY_SAMPLES);
			}
			temperaturesHistory[i] = new LinkedList(HISTORY_SAMPLES);
		}
	}

	/**
	 * Only stores the id; widgets already built by createContents are not rebuilt, so the id in
	 * force at the first open fixes which groups exist, while update keeps re-checking the current
	 * id.
	 */
	public void setDeviceId(int deviceId) {
		if(deviceId != this.deviceId) {
			this.deviceId = deviceId;
		}
	}

	/**
	 * Device ids 3, 11 and 19 get no pressure group and no pressure samples.
	 */
	private boolean hasPressure() {
		return deviceId != 3 && deviceId != 11 && deviceId != 19;
	}
	
	private boolean hasMagnetometer() {
		return deviceId != 28;
	}

	/**
	 * Same id test as hasPressure; when false, temperature slot 0 carries the IMU temperature from
	 * packet 28 instead of per-sensor values from packet 85.
	 */
	private boolean hasSensorTemperatures() {
		return deviceId != 3 && deviceId != 11 && deviceId != 19;
	}

	/**
	 * First call builds the widgets and starts the polling timer; later calls reopen the existing
	 * shell, and once disposal has nulled shell the next call rebuilds.
	 */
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
	 * Histories are updated right away, while widget changes are queued with asyncExec so they run
	 * on the UI thread.
	 */
	public void update(ANPacket28 anPacket28) {
		this.anPacket28 = anPacket28;

		for(int i = 0; i < AXES_CHART_SERIES.length; i++) {
			accelerometersHistory[i].pushPop(anPacket28.accelerometers[i]);
			// Gyroscope rates are converted from radians to degrees per second, e.g. 1.0 times 180
			// over π gives about 57.2958.
			gyroscopesHistory[i].pushPop(((anPacket28.gyroscopes[i] * 180.0f) / Math.PI));
			magnetometersHistory[i].pushPop(anPacket28.magnetometers[i]);
		}

		if(hasPressure()) {
			pressureHistory.pushPop(anPacket28.pressure);
		}

		// Without per-sensor temperatures the IMU temperature goes into slot 0, which the chart
		// shows under the t_imu series name.
		if(hasSensorTemperatures() == false) {
			temperaturesHistory[0].pushPop(anPacket28.imuTemperature);
		}

		// The task runs later on the UI thread; the inner shell check covers a window closed in
		// between.
		if(shell != null) {
			main.display.asyncExec(new Runnable() {
				public void run() {
					if(shell != null) {
						for(int i = 0; i < AXES_CHART_SERIES.length; i++) {
							// The task reads the field, not the parameter, so if several packets
							// arrive before it runs, each queued task shows the newest packet's
							// values.
							textAccelerometers[i].setText(String.format(Locale.ENGLISH, "%.4f   ", RawSensorsGraph.this.anPacket28.accelerometers[i]));
							textGyroscopes[i].setText(String.format(Locale.ENGLISH, "%.4f   ", ((RawSensorsGraph.this.anPacket28.gyroscopes[i] * 180.0f) / ((float) Math.PI))));

							accelerometersChart.getSeriesSet().getSeries(AXES_CHART_SERIES[i]).setYSeries(accelerometersHistory[i].getArray());
							gyroscopesChart.getSeriesSet().getSeries(AXES_CHART_SERIES[i]).setYSeries(gyroscopesHistory[i].getArray());

							// Magnetometer labels and chart exist only when hasMagnetometer held
							// at build time.
							if(hasMagnetometer()) {
								textMagnetometers[i].setText(String.format(Locale.ENGLISH, "%.2f   ", RawSensorsGraph.this.anPacket28.magnetometers[i]));
								magnetometersChart.getSeriesSet().getSeries(AXES_CHART_SERIES[i]).setYSeries(magnetometersHistory[i].getArray());
							}
						}

						// adjustRange rescales the axes to the new data before the redraw.
						accelerometersChart.getAxisSet().adjustRange();
						accelerometersChart.redraw();
						gyroscopesChart.getAxisSet().adjustRange();
						gyroscopesChart.redraw();

						if(hasMagnetometer()) {
							magnetometersChart.getAxisSet().adjustRange();
							magnetometersChart.redraw();
						}

						if(hasPressure()) {
							textPressure.setText(String.format(Locale.ENGLISH, "%.2f   ", RawSensorsGraph.this.anPacket28.pressure));
							// This label is written here from packet 28 and also by
							// update(ANPacket85).
							textPressureTemperature.setText(String.format(Locale.ENGLISH, "%.2f   ", RawSensorsGraph.this.anPacket28.pressureTemperature));

							// Series are looked up by the same localised name used to create them
							// in createContents.
							pressureChart.getSeriesSet().getSeries(main.messages.getString("p")).setYSeries(pressureHistory.getArray());
							pressureChart.getAxisSet().adjustRange();
							pressureChart.redraw();
						}

						// The IMU temperature label is built for every device, so it is set
						// without a check.
						textIMUTemperature.setText(String.format(Locale.ENGLISH, "%.2f   ", RawSensorsGraph.this.anPacket28.imuTemperature));

						if(hasSensorTemperatures() == false) {
							temperaturesChart.getSeriesSet().getSeries(main.messages.getString("t_imu")).setYSeries(temperaturesHistory[0].getArray());
							temperaturesChart.getAxisSet().adjustRange();
							temperaturesChart.redraw();
						}
					}
				}
			});
		}
	}

	/**
	 * Stamps the arrival time before anything else, so the polling timer stays quiet for 900 ms
	 * even on devices whose sensor temperatures are not shown.
	 */
	public void update(ANPacket85 anPacket85) {
		this.anPacket85 = anPacket85;
		// With a packet at t=10000 the timeout is 10900: a tick at 10500 sends nothing, and one at
		// 11500 sends a request unless a newer packet came.
		sensorTemperaturesTimeout = System.currentTimeMillis() + 900;

		// Such devices have no labels or series for this data, and slot 0 already holds the IMU
		// temperature.
		if(hasSensorTemperatures() == false) {
			return;
		}

		for(int i = 0; i < 3; i++) {
			temperaturesHistory[i].pushPop(anPacket85.accelerometerTemperature[i]);
			temperaturesHistory[3+i].pushPop(anPacket85.gyroscopeTemperature[i]);
		}

		// Slot 6 is left untouched without a magnetometer, matching the T(M) series that is never
		// created then.
		if(hasMagnetometer()) {
			temperaturesHistory[6].pushPop(anPacket85.magnetometersTemperature);
		}

		temperaturesHistory[7].pushPop(anPacket85.pressureTemperature);

		if(shell != null) {
			main.display.asyncExec(new Runnable() {
				public void run() {
					if(shell != null) {
						for(int i = 0; i < 3; i++) {
							// Here anPacket85 is the method parameter, so each task shows the
							// packet that queued it rather than the field.
							textAccelerometerTemperatures[i].setText(String.format(Locale.ENGLISH, "%.2f   ", anPacket85.accelerometerTemperature[i]));
							textGyroscopeTemperatures[i].setText(String.format(Locale.ENGLISH, "%.2f   ", anPacket85.gyroscopeTemperature[i]));
						}

						if(hasMagnetometer()) {
							textMagnetometersTemperature.setText(String.format(Locale.ENGLISH, "%.2f   ", anPacket85.magnetometersTemperature));
						}

						// The label exists here: it is built when hasPressure holds inside the
						// hasSensorTemperatures branch, and both use the same id test as the early
						// return above.
						textPressureTemperature.setText(String.format(Locale.ENGLISH, "%.2f   ", anPacket85.pressureTemperature));

						for(int i = 0; i < TEMPERATURE_CHART_SERIES.length; i++) {
							// Index 6 is T(M), skipped without a magnetometer because that series
							// was never created.
							if(i != 6 || hasMagnetometer()) {
								temperaturesChart.getSeriesSet().getSeries(TEMPERATURE_CHART_SERIES[i]).setYSeries(temperaturesHistory[i].getArray());
							}
						}
						
						temperaturesChart.getAxisSet().adjustRange();
						temperaturesChart.redraw();
					}
				}
			});
		}
	}

	/**
	 * Lays the shell out as a two-column grid: accelerometers beside a temperatures group spanning
	 * two rows, then gyroscopes, then magnetometers and pressure when present. Each group has
	 * three columns: the chart spans the first over several rows, and the other two hold name and
	 * value label pairs between two spacer rows that grab spare height to centre them.
	 */
	protected void createContents() {
		shell = new Shell(main.shell, SWT.SHELL_TRIM);
		shell.setSize(1000, 800);
		shell.setText(main.messages.getString("raw_sensors"));
		shell.setImage(new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png")));
		// Disposal cancels the polling timer (a negative delay to timerExec cancels it) and resets
		// shell to null so updates stop touching widgets and open rebuilds.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				main.display.timerExec(-1, timer);
				shell.dispose();
				shell = null;
			}
		});
		shell.setLayout(new GridLayout(2, false));

		Group grpAccelerometers = new Group(shell, SWT.NONE);
		grpAccelerometers.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
		grpAccelerometers.setLayout(new GridLayout(3, false));
		grpAccelerometers.setText(main.messages.getString("accelerometers"));

		accelerometersChart = new Chart(grpAccelerometers, SWT.NONE);
		// Five rows: spacer, X, Y, Z, spacer.
		accelerometersChart.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 5));
		accelerometersChart.getTitle().setVisible(false);
		accelerometersChart.getAxisSet().getXAxis(0).getTitle().setVisible(false);
		accelerometersChart.getAxisSet().getYAxis(0).getTitle().setText(main.messages.getString("metres_per_second_per_second"));

		for(int i = 0; i < AXES_CHART_SERIES.length; i++) {
			ILineSeries lineSeries = (ILineSeries) accelerometersChart.getSeriesSet().createSeries(SeriesType.LINE, AXES_CHART_SERIES[i]);
			lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
			lineSeries.setAntialias(SWT.ON);
			lineSeries.setLineColor(main.display.getSystemColor(AXES_COLOURS[i]));

			lineSeries.setYSeries(accelerometersHistory[i].getArray());
		}

		accelerometersChart.getAxisSet().adjustRange();

		// Spacer in column two; the blank label after it fills column three so the next name and
		// value pair starts a new row.
		Label spacer = new Label(grpAccelerometers, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1, 1));

		new Label(grpAccelerometers, SWT.NONE);
		for(int i = 0; i < AXES_CHART_SERIES.length; i++) {
			Label lblAccelerometer = new Label(grpAccelerometers, SWT.NONE);
			lblAccelerometer.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			lblAccelerometer.setText(AXES_CHART_SERIES[i] + ":");

			textAccelerometers[i] = new Label(grpAccelerometers, SWT.NONE);
			GridData gd_accelerometerXText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
			textAccelerometers[i].setLayoutData(gd_accelerometerXText);
			textAccelerometers[i].setText(String.format(Locale.ENGLISH, "%.4f   ", anPacket28.accelerometers[i]));

		}
		spacer = new Label(grpAccelerometers, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1, 1));
		new Label(grpAccelerometers, SWT.NONE);

		Group grpTemperatures = new Group(shell, SWT.NONE);
		grpTemperatures.setLayout(new GridLayout(3, false));
		grpTemperatures.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 2));
		grpTemperatures.setText("Temperatures");

		temperaturesChart = new Chart(grpTemperatures, SWT.NONE);
		// Eleven rows: spacer, IMU, three accelerometer, three gyroscope, magnetometer and
		// pressure temperatures, spacer; fewer rows are filled on devices lacking some.
		temperaturesChart.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 11));
		temperaturesChart.getTitle().setVisible(false);
		temperaturesChart.getAxisSet().getXAxis(0).getTitle().setVisible(false);
		temperaturesChart.getAxisSet().getYAxis(0).getTitle().setText("Celsius");

		// These devices get one IMU series fed from slot 0; the others get one series per channel,
		// leaving out T(M) without a magnetometer.
		if(hasSensorTemperatures() == false) {
			ILineSeries lineSeries = (ILineSeries) temperaturesChart.getSeriesSet().createSeries(SeriesType.LINE, main.messages.getString("t_imu"));
			lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
			lineSeries.setAntialias(SWT.ON);
			lineSeries.setLineColor(main.display.getSystemColor(AXES_COLOURS[0]));
			
			lineSeries.setYSeries(temperaturesHistory[0].getArray());
		} else {
			for(int i = 0; i < TEMPERATURE_CHART_SERIES.length; i++) {
				// Tests by name where update(ANPacket85) tests index 6; both single out the
				// magnetometer channel.
				if((TEMPERATURE_CHART_SERIES[i].equals("T(M)") == false) || hasMagnetometer()) {
					ILineSeries lineSeries = (ILineSeries) temperaturesChart.getSeriesSet().createSeries(SeriesType.LINE, TEMPERATURE_CHART_SERIES[i]);
					lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
					lineSeries.setAntialias(SWT.ON);
					lineSeries.setLineColor(main.display.getSystemColor(AXES_COLOURS[i]));

					lineSeries.setYSeries(temperaturesHistory[i].getArray());
				}
			}
		}
		temperaturesChart.getAxisSet().adjustRange();

		spacer = new Label(grpTemperatures, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1, 1));
		new Label(grpTemperatures, SWT.NONE);
		
		Label lblTIMU = new Label(grpTemperatures, SWT.NONE);
		lblTIMU.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblTIMU.setText(main.messages.getString("t_imu") + ":");

		textIMUTemperature = new Label(grpTemperatures, SWT.NONE);
		textIMUTemperature.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		textIMUTemperature.setText(String.format(Locale.ENGLISH, "%.2f   ", anPacket28.imuTemperature));

		if(hasSensorTemperatures()) {
			for(int i = 0; i < AXES_CHART_SERIES.length; i++) {
				Label lblAccelerometerTemperature = new Label(grpTemperatures, SWT.NONE);
				lblAccelerometerTemperature.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
				lblAccelerometerTemperature.setText(TEMPERATURE_CHART_SERIES[i] + ":");

				textAccelerometerTemperatures[i] = new Label(grpTemperatures, SWT.NONE);
				textAccelerometerTemperatures[i].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				// Initial values come from the packet made in the constructor until a real packet
				// 85 arrives.
				textAccelerometerTemperatures[i].setText(String.format(Locale.ENGLISH, "%.2f   ", anPacket85.accelerometerTemperature[i]));
			}

			for(int i = 0; i < AXES_CHART_SERIES.length; i++) {
				Label lblGyroscopeTemperature = new Label(grpTemperatures, SWT.NONE);
				lblGyroscopeTemperature.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
				// Offset 3 picks the gyroscope names T(Gx) to T(Gz).
				lblGyroscopeTemperature.setText(TEMPERATURE_CHART_SERIES[i+3] + ":");

				textGyroscopeTemperatures[i] = new Label(grpTemperatures, SWT.NONE);
				textGyroscopeTemperatures[i].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				textGyroscopeTemperatures[i].setText(String.format(Locale.ENGLISH, "%.2f   ", anPacket85.gyroscopeTemperature[i]));
			}

			if(hasMagnetometer()) {
				Label lblMagnetometerTemperature = new Label(grpTemperatures, SWT.NONE);
				lblMagnetometerTemperature.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
				lblMagnetometerTemperature.setText(TEMPERATURE_CHART_SERIES[6] + ":");

				textMagnetometersTemperature = new Label(grpTemperatures, SWT.NONE);
				textMagnetometersTemperature.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				textMagnetometersTemperature.setText(String.format(Locale.ENGLISH, "%.2f   ", anPacket85.magnetometersTemperature));
			}

			if(hasPressure()) {
				Label lblPressureTemperature = new Label(grpTemperatures, SWT.NONE);
				lblPressureTemperature.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
				lblPressureTemperature.setText(TEMPERATURE_CHART_SERIES[7] + ":");

				textPressureTemperature = new Label(grpTemperatures, SWT.NONE);
				textPressureTemperature.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				textPressureTemperature.setText(String.format(Locale.ENGLISH, "%.2f   ", anPacket85.pressureTemperature));
			}
		}

		spacer = new Label(grpTemperatures, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1, 1));
		new Label(grpTemperatures, SWT.NONE);

		Group grpGyroscopes = new Group(shell, SWT.NONE);
		grpGyroscopes.setLayout(new GridLayout(3, false));
		grpGyroscopes.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
		grpGyroscopes.setText(main.messages.getString("gyroscopes"));

		gyroscopesChart = new Chart(grpGyroscopes, SWT.NONE);
		gyroscopesChart.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 5));
		gyroscopesChart.getTitle().setVisible(false);
		gyroscopesChart.getAxisSet().getXAxis(0).getTitle().setVisible(false);
		gyroscopesChart.getAxisSet().getYAxis(0).getTitle().setText(main.messages.getString("degrees_per_second"));

		for(int i = 0; i < AXES_CHART_SERIES.length; i++) {
			ILineSeries lineSeries = (ILineSeries) gyroscopesChart.getSeriesSet().createSeries(SeriesType.LINE, AXES_CHART_SERIES[i]);
			lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
			lineSeries.setAntialias(SWT.ON);
			lineSeries.setLineColor(main.display.getSystemColor(AXES_COLOURS[i]));

			lineSeries.setYSeries(gyroscopesHistory[i].getArray());
		}
		gyroscopesChart.getAxisSet().adjustRange();

		spacer = new Label(grpGyroscopes, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1, 1));

		new Label(grpGyroscopes, SWT.NONE);
		for(int i = 0; i < AXES_CHART_SERIES.length; i++) {
			Label lblGyroscope = new Label(grpGyroscopes, SWT.NONE);
			lblGyroscope.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			lblGyroscope.setText(AXES_CHART_SERIES[i] + ":");

			textGyroscopes[i] = new Label(grpGyroscopes, SWT.NONE);
			GridData gd_gyroscopeXText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
			textGyroscopes[i].setLayoutData(gd_gyroscopeXText);
			// Same radians-to-degrees conversion as update(ANPacket28).
			textGyroscopes[i].setText(String.format(Locale.ENGLISH, "%.4f   ", ((anPacket28.gyroscopes[i] * 180.0f) / ((float) Math.PI))));
		}
		spacer = new Label(grpGyroscopes, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1, 1));
		new Label(grpGyroscopes, SWT.NONE);

		if(hasMagnetometer()) {
			Group grpMagnetometers = new Group(shell, SWT.NONE);
			grpMagnetometers.setLayout(new GridLayout(3, false));
			grpMagnetometers.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
			grpMagnetometers.setText(main.messages.getString("magnetometers"));
			
			magnetometersChart = new Chart(grpMagnetometers, SWT.NONE);
			magnetometersChart.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 5));
			magnetometersChart.getTitle().setVisible(false);
			magnetometersChart.getAxisSet().getXAxis(0).getTitle().setVisible(false);
			magnetometersChart.getAxisSet().getYAxis(0).getTitle().setText(main.messages.getString("milligauss"));

			for(int i = 0; i < AXES_CHART_SERIES.length; i++) {
				ILineSeries lineSeries = (ILineSeries) magnetometersChart.getSeriesSet().createSeries(SeriesType.LINE, AXES_CHART_SERIES[i]);
				lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
				lineSeries.setAntialias(SWT.ON);
				lineSeries.setLineColor(main.display.getSystemColor(AXES_COLOURS[i]));

				lineSeries.setYSeries(magnetometersHistory[i].getArray());
			}
			magnetometersChart.getAxisSet().adjustRange();

			spacer = new Label(grpMagnetometers, SWT.NONE);
			spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1, 1));

			new Label(grpMagnetometers, SWT.NONE);
			for(int i = 0; i < AXES_CHART_SERIES.length; i++) {
				Label lblM = new Label(grpMagnetometers, SWT.NONE);
				lblM.setText(AXES_CHART_SERIES[i] + ":");

				textMagnetometers[i] = new Label(grpMagnetometers, SWT.NONE);
				GridData gd_magnetometerXText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
				textMagnetometers[i].setLayoutData(gd_magnetometerXText);
				textMagnetometers[i].setText(String.format(Locale.ENGLISH, "%.2f   ", anPacket28.magnetometers[i]));
			}

			spacer = new Label(grpMagnetometers, SWT.NONE);
			spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1, 1));
			new Label(grpMagnetometers, SWT.NONE);
		}

		if(hasPressure()) {
			Group grpPressure = new Group(shell, SWT.NONE);
			grpPressure.setLayout(new GridLayout(3, false));
			grpPressure.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
			grpPressure.setText(main.messages.getString("pressure"));
			
			pressureChart = new Chart(grpPressure, SWT.NONE);
			// Three rows: spacer, pressure value, spacer.
			pressureChart.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 3));
			pressureChart.getTitle().setVisible(false);
			// Legend hidden since the chart has a single series.
			pressureChart.getLegend().setVisible(false);
			pressureChart.getAxisSet().getXAxis(0).getTitle().setVisible(false);
			pressureChart.getAxisSet().getYAxis(0).getTitle().setText(main.messages.getString("pascals"));

			ILineSeries lineSeries = (ILineSeries) pressureChart.getSeriesSet().createSeries(SeriesType.LINE, main.messages.getString("p"));
			lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
			lineSeries.setAntialias(SWT.ON);
			lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_RED));

			lineSeries.setYSeries(pressureHistory.getArray());
			pressureChart.getAxisSet().adjustRange();

			spacer = new Label(grpPressure, SWT.NONE);
			spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1, 1));
			new Label(grpPressure, SWT.NONE);

			Label lblP = new Label(grpPressure, SWT.NONE);
			lblP.setText(main.messages.getString("p") + ":");

			textPressure = new Label(grpPressure, SWT.NONE);
			textPressure.setText(String.format(Locale.ENGLISH, "%.2f   ", anPacket28.pressure));

			spacer = new Label(grpPressure, SWT.NONE);
			spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1, 1));
			new Label(grpPressure, SWT.NONE);
		}
		
		// Runs on the UI thread once a second through timerExec and sends a request only when no
		// packet 85 has arrived before the timeout.
		timer = new Runnable() {
			public void run() {
				// poll for packet 85 whenever it has not arrived recently
				if(sensorTemperaturesTimeout < System.currentTimeMillis()) {
					// The first payload byte is set to the id of the wanted packet, and
					// packetEncode turns the packet into bytes before transmitData sends them.
					ANPacket packet = new ANPacket(1, 1);
					
					packet.data[0] = 85;
					
					main.transmitData(ANPacketDecoder.packetEncode(packet));
				}
				
				// Rescheduling itself keeps the loop going until the dispose listener cancels it.
				main.display.timerExec(1000, this);
			}
		};
		// Runs the first tick at once, so unless a packet 85 arrived within the last 900 ms a
		// request goes out as the window opens.
		timer.run();
	}
}
