package com.nordania.spatialManager;

import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Artificial horizon of the main window: sky and ground turned by roll and moved by pitch, a
 * heading scale along the top, and speed and height along the bottom.
 */
public class AttitudeIndicator extends Canvas {
	/**
	 * Pixels the horizon and the pitch ladder move per degree of pitch.
	 */
	private static final float PITCH_PIXELS_PER_DEGREE = 2.0f;
	/**
	 * Pixels between heading scale ticks one degree apart.
	 */
	private static final float HEADING_PIXELS_PER_DEGREE = 3.0f;
	private static final int BAND_HEIGHT = 20;

	private Display display;
	private Color sky;
	private Color ground;

	private float roll;
	private float pitch;
	private float heading;
	private float speed;
	private float height;

	public AttitudeIndicator(Composite parent, int style) {
		// Painting fills the whole area itself. Double buffering keeps the redraw on each setState
		// from flickering.
		super(parent, style | SWT.NO_BACKGROUND | SWT.DOUBLE_BUFFERED);

		display = getDisplay();
		sky = new Color(display, 70, 130, 200);
		ground = new Color(display, 140, 90, 40);

		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				// Colours hold system resources and go with the canvas.
				sky.dispose();
				ground.dispose();
			}
		});

		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				AttitudeIndicator.this.paintControl(e);
			}
		});
	}

	/**
	 * Angles in radians, speed in metres per second, height in metres.
	 */
	public void setState(float roll, float pitch, float heading, float speed, float height) {
		this.roll = roll;
		this.pitch = pitch;
		this.heading = heading;
		this.speed = speed;
		this.height = height;
		redraw();
	}

	/**
	 * Pixels the horizon moves down from the centre: nose up puts the horizon below the aircraft.
	 */
	int horizonOffset() {
		// A pitch of 10 degrees gives 20 pixels.
		return Math.round((float) Math.toDegrees(pitch) * PITCH_PIXELS_PER_DEGREE);
	}

	/**
	 * Degrees the horizon turns on screen. A transform angle turns clockwise on screen (y points
	 * down), and rolling right turns the horizon anticlockwise, hence the sign.
	 */
	float horizonRotation() {
		// A right roll of 30 degrees gives -30.
		return (float) -Math.toDegrees(roll);
	}

	/**
	 * Heading in degrees from 0 up to 360, whatever turn the radians are given in.
	 */
	double headingDegrees() {
		// -90 degrees gives -90 here and 270 after the check. 450 gives 90.
		double degrees = Math.toDegrees(heading) % 360.0;
		return degrees < 0 ? degrees + 360.0 : degrees;
	}

	private void paintControl(PaintEvent e) {
		GC gc = e.gc;
		Rectangle area = getClientArea();
		int centreX = area.width / 2;
		int centreY = area.height / 2;
		// Far enough to cover the canvas whatever the roll and pitch.
		int extent = area.width + area.height + Math.abs(horizonOffset());

		gc.setAntialias(SWT.ON);
		gc.setTextAntialias(SWT.ON);
		// Ground fills everything first. Sky is then painted over the upper half of the turned
		// frame.
		gc.setBackground(ground);
		gc.fillRectangle(area);

		// Translate, then rotate, then shift, so pitch moves the horizon at right angles to
		// itself.
		Transform transform = new Transform(display);
		transform.translate(centreX, centreY);
		transform.rotate(horizonRotation());
		transform.translate(0, horizonOffset());
		gc.setTransform(transform);

		gc.setBackground(sky);
		// The sky ends at y = 0 of the turned frame, where the horizon line is drawn.
		gc.fillRectangle(-extent, -extent, 2 * extent, extent);
		gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
		gc.setLineWidth(2);
		gc.drawLine(-extent, 0, extent, 0);

		// Pitch ladder every 10 degrees, positive above the horizon
		gc.setLineWidth(1);
		for(int degrees = -80; degrees <= 80; degrees += 10) {
			if(degrees != 0) {
				// Screen y points down, so positive pitch goes above the horizon: 10 degrees gives
				// -20 pixels.
				int y = Math.round(-degrees * PITCH_PIXELS_PER_DEGREE);
				// Every 20 degrees gets a long, labelled line. The tens between get short ones.
				int halfWidth = degrees % 20 == 0 ? 30 : 15;
				gc.drawLine(-halfWidth, y, halfWidth, y);
				if(degrees % 20 == 0) {
					String text = Integer.toString(degrees);
					gc.drawText(text, halfWidth + 4, y - gc.stringExtent(text).y / 2, true);
				}
			}
		}

		// Aircraft and bands draw in screen coordinates. The transform holds system resources and
		// is disposed on every paint.
		gc.setTransform(null);
		transform.dispose();

		// Aircraft symbol, fixed at the centre
		gc.setForeground(display.getSystemColor(SWT.COLOR_YELLOW));
		gc.setLineWidth(3);
		gc.drawLine(centreX - 50, centreY, centreX - 15, centreY);
		gc.drawLine(centreX - 15, centreY, centreX - 15, centreY + 8);
		gc.drawLine(centreX + 50, centreY, centreX + 15, centreY);
		gc.drawLine(centreX + 15, centreY, centreX + 15, centreY + 8);
		gc.drawPoint(centreX, centreY);

		// Heading scale along the top, ticks every 10 degrees and numbers every 30
		gc.setBackground(display.getSystemColor(SWT.COLOR_BLACK));
		gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
		gc.setLineWidth(1);
		gc.fillRectangle(0, 0, area.width, BAND_HEIGHT);
		double headingDegrees = headingDegrees();
		// Degrees shown each side of centre: a 600-pixel canvas gives 100.
		int span = (int) (centreX / HEADING_PIXELS_PER_DEGREE);
		// Starts at the first multiple of 10 inside the left edge. Heading 45 with span 100 starts
		// at -50, so ticks may run below 0 or past 360.
		for(int degrees = (int) Math.ceil((headingDegrees - span) / 10) * 10; degrees <= headingDegrees + span; degrees += 10) {
			int x = centreX + (int) Math.round((degrees - headingDegrees) * HEADING_PIXELS_PER_DEGREE);
			gc.drawLine(x, BAND_HEIGHT - 5, x, BAND_HEIGHT);
			if(degrees % 30 == 0) {
				// -30 is labelled 330, and 390 is labelled 30.
				String text = Integer.toString((degrees + 360) % 360);
				gc.drawText(text, x - gc.stringExtent(text).x / 2, 1, true);
			}
		}
		// 359.6 rounds to 360, and % 360 shows 000.
		String headingText = String.format(Locale.ENGLISH, "%03d°", Math.round(headingDegrees) % 360);
		Point headingSize = gc.stringExtent(headingText);
		gc.fillRectangle(centreX - headingSize.x / 2 - 4, BAND_HEIGHT, headingSize.x + 8, headingSize.y + 2);
		gc.drawRectangle(centreX - headingSize.x / 2 - 4, BAND_HEIGHT, headingSize.x + 8, headingSize.y + 2);
		gc.drawText(headingText, centreX - headingSize.x / 2, BAND_HEIGHT + 1, true);

		// Speed and height along the bottom
		gc.fillRectangle(0, area.height - BAND_HEIGHT, area.width, BAND_HEIGHT);
		String speedText = String.format(Locale.ENGLISH, "%.1f m/s", speed);
		String heightText = String.format(Locale.ENGLISH, "%.1f m", height);
		// The text is centred in the band vertically.
		gc.drawText(speedText, 5, area.height - BAND_HEIGHT + (BAND_HEIGHT - gc.stringExtent(speedText).y) / 2, true);
		gc.drawText(heightText, area.width - gc.stringExtent(heightText).x - 5, area.height - BAND_HEIGHT + (BAND_HEIGHT - gc.stringExtent(heightText).y) / 2, true);
	}
}
