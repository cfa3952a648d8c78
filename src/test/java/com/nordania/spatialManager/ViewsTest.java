/*
 * Checks the spatialManager views through a MainHarness. The attitude indicator's horizon maths is
 * tested first. The orientation, position and velocity graphs get request packets, are fed
 * ANPacket20 data and then show values in text fields and charts. A final test sends packets 89
 * and 84 through processPacket and searches every open shell for the heave and satellite output.
 * main.flush runs before each read of the widgets.
 */
package com.nordania.spatialManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.swtchart.Chart;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket20;
import com.nordania.anPackets.TypeConversion;

class ViewsTest {
	private final MainHarness main = new MainHarness();

	@AfterEach
	void dispose() {
		main.shell.dispose();
	}

	@Test
	void attitudeIndicatorMovesHorizonDownForNoseUpAndTurnsItAgainstRoll() {
		AttitudeIndicator indicator = new AttitudeIndicator(main.shell, SWT.NONE);
		indicator.setSize(300, 200);
		main.shell.open();
		// Roll 30°, pitch 10° and heading -90°, all passed in radians. The asserts expect a
		// 20-pixel offset, a rotation of -30°, opposite to the roll, and a heading wrapped to
		// 270°.
		indicator.setState((float) Math.toRadians(30), (float) Math.toRadians(10), (float) Math.toRadians(-90), 5, 100);
		indicator.update();
		main.flush();
		assertEquals(20, indicator.horizonOffset());
		assertEquals(-30, indicator.horizonRotation(), 1e-4);
		assertEquals(270, indicator.headingDegrees(), 1e-4);
	}

	@Test
	void orientationGraphChartsDegreesAndPollsStandardDeviations() {
		OrientationGraph graph = new OrientationGraph(main);
		graph.open();
		// Opening the graph sends a request, packet 1, whose first byte asks for packet 26.
		assertEquals(26, main.lastSent(1).data[0]);
		ANPacket20 anPacket20 = new ANPacket20();
		// A yaw of π/2 rad should chart as 90° in series 2 of the first chart.
		anPacket20.orientation = new float[] {0, 0, (float) (Math.PI / 2)};
		graph.updatePacket20(anPacket20);
		ANPacket packet26 = new ANPacket(12, 26);
		// The third float, at offset 8, is set to 2° in radians; the text shows it back in degrees
		// as "2.000".
		TypeConversion.floatToBytes(packet26.data, 8, (float) Math.toRadians(2));
		graph.updatePacket26(packet26);
		main.flush();
		assertEquals(90, newest(graph.charts[0], 2), 1e-4);
		assertEquals("2.000", graph.texts[1][2].getText().trim());
	}

	@Test
	void positionGraphShowsDegreesStandardDeviationsAndPolledGeoidHeight() {
		PositionGraph graph = new PositionGraph(main);
		graph.open();
		// The position graph polls packet 54, the geoid height, when it opens.
		assertEquals(54, main.lastSent(1).data[0]);
		ANPacket20 anPacket20 = new ANPacket20();
		anPacket20.position = new double[] {Math.toRadians(-33.5), Math.toRadians(151.25), 40};
		anPacket20.positionStandardDeviation = new float[] {0.5f, 0.25f, 1.5f};
		graph.updatePosition(anPacket20);
		ANPacket packet54 = new ANPacket(4, 54);
		TypeConversion.floatToBytes(packet54.data, 0, 22.5f);
		graph.updateGeoidHeight(packet54);
		main.flush();
		// Latitude is stored in radians and shown in degrees with eight decimals.
		assertEquals("-33.50000000", graph.texts[0][0].getText().trim());
		assertEquals(151.25, newest(graph.charts[1], 0), 1e-9);
		// texts[3][2] is the height standard deviation, 1.5, and texts[2][1] holds the polled
		// geoid height.
		assertEquals("1.500", graph.texts[3][2].getText().trim());
		assertEquals("22.500", graph.texts[2][1].getText().trim());
	}

	@Test
	void velocityAccelerationGraphChartsVelocityAndGForce() {
		VelocityAccelerationGraph graph = new VelocityAccelerationGraph(main);
		graph.open();
		ANPacket20 anPacket20 = new ANPacket20();
		anPacket20.velocity = new float[] {1, 2, 3};
		anPacket20.gForce = 1.25f;
		graph.update(anPacket20);
		main.flush();
		assertEquals("3.000", graph.texts[0][2].getText().trim());
		// The g-force goes into series 0 of the third chart.
		assertEquals(1.25, newest(graph.charts[2], 0), 1e-6);
	}

	@Test
	void mainRoutesPacket89ToHeaveAndPacket84ToSatellites() throws Exception {
		// These are the fields processPacket uses to route packets 89 and 84 to their windows.
		main.deviceConnection = true;
		main.configurationExport = new ConfigurationExport(main);
		main.heaveGraph = new VesselMotionGraph(main);
		main.detailedSatellites = new Satellites(main);
		main.extendedSatellites = new ExtendedSatellites(main);
		main.heaveGraph.open();
		main.detailedSatellites.open();
		ANPacket packet89 = new ANPacket(48, 89);
		// Offset 32 is the first of the four heave floats after surge and sway, so heave point 1
		// reads 1.250.
		TypeConversion.floatToBytes(packet89.data, 32, 1.25f);
		main.processPacket(packet89);
		// a part 2 of 2 arriving before any part 1 is passed over
		ANPacket packet84 = new ANPacket(11, 84);
		// Byte 0 is this part and byte 1 the part count; 11 bytes hold the 2-byte header and one
		// 9-byte satellite entry.
		packet84.data[0] = 2;
		packet84.data[1] = 2;
		main.processPacket(packet84);
		// one Galileo satellite, part 1 of 1
		packet84.data[0] = 1;
		packet84.data[1] = 1;
		// Byte 2 is the first satellite's navigation system.
		packet84.data[2] = 4;
		main.processPacket(packet84);
		main.flush();
		List<String> texts = new ArrayList<>();
		// The graphs open in shells of their own, so every child shell of main.shell is searched.
		for (Shell shell : main.shell.getShells()) {
			collectTexts(shell, texts);
		}
		assertTrue(texts.contains("1.250"), "heave point 1");
		assertTrue(texts.contains("Galileo"), "satellite table");
	}

	/**
	 * Returns the last y value of the series, the sample added most recently.
	 */
	private static double newest(Chart chart, int series) {
		double[] values = chart.getSeriesSet().getSeries()[series].getYSeries();
		return values[values.length - 1];
	}

	/** The text of every label and of every table row's first cell under the composite. */
	private static void collectTexts(Composite parent, List<String> texts) {
		for (Control control : parent.getChildren()) {
			if (control instanceof Label) {
				texts.add(((Label) control).getText());
			} else if (control instanceof Table) {
				for (TableItem item : ((Table) control).getItems()) {
					texts.add(item.getText(0));
				}
			} else if (control instanceof Composite) {
				// In SWT Table is a Composite, so the Table branch must come first, or rows would
				// never be read as items.
				collectTexts((Composite) control, texts);
			}
		}
	}
}
