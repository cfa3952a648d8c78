/*
 * Draws a fixed 75 by 75 pixel status badge: one of three coloured indicator images with one or
 * more white lines of text centred on it. Callers change what is shown through setState, which
 * triggers a repaint. The paint listener then reads the shared colour and text fields, and the
 * dispose listener frees the three images.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class StatusIndicator extends Canvas
{
	public static final int RED = 0;
	public static final int ORANGE = 1;
	public static final int GREEN = 2;
	
	private Display display;
	private Image indicatorGreen;
	private Image indicatorOrange;
	private Image indicatorRed;
	private Font font;
	
	/**
	 * Starts at -1, so the first setState call with any other state value always takes effect.
	 */
	private int state = -1;
	private int colour = RED;
	private String[] text = null;
	
	public StatusIndicator(Composite parent, int style)
	{
		// Double buffering avoids flicker on repaint, and NO_REDRAW_RESIZE skips repainting on
		// resize, which suits this fixed-size drawing.
		super(parent, style | SWT.NO_REDRAW_RESIZE | SWT.DOUBLE_BUFFERED);
		
		display = getDisplay();
		
		indicatorRed = new Image(display, Main.class.getResourceAsStream("/images/red_indicator.png")); 
		indicatorOrange = new Image(display, Main.class.getResourceAsStream("/images/orange_indicator.png")); 
		indicatorGreen = new Image(display, Main.class.getResourceAsStream("/images/green_indicator.png")); 
		
		// Mac systems get a larger point size than other systems for the same text.
		if(System.getProperty("os.name").startsWith("Mac"))
		{
			font = new Font(display, "Sans Serif", 10, SWT.BOLD);
		}
		else
		{
			font = new Font(display, "Sans Serif", 8, SWT.BOLD);
		}
		
		addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent e)
			{
				StatusIndicator.this.widgetDisposed(e);
			}
		});
		
		addPaintListener(new PaintListener()
		{
			public void paintControl(PaintEvent e)
			{
				StatusIndicator.this.paintControl(e);
			}
		});
	}
	
	public void setState(int state, int colour, String text)
	{				
		// Only a change of state number updates the fields; a repeat call with the same state
		// keeps the old colour and text even if the new ones differ.
		if(state != this.state)
		{
			this.state = state;
			this.colour = colour;
			// Splitting on newlines gives the lines that paintControl stacks vertically.
			this.text = text.split("\n");
			redraw();
			// update makes the queued paint run now instead of on a later pass of the event loop.
			update();
		}
	}

	/**
	 * The hints are ignored, so the widget always asks for the area whose centre paintControl
	 * places at 38.
	 */
	public Point computeSize(int Whint, int hHint, boolean changed)
	{
		return new Point(75, 75);
	}
		
	private void widgetDisposed(DisposeEvent e)
	{
		indicatorRed.dispose();
		indicatorOrange.dispose();
		indicatorGreen.dispose();
	}
	
	private void paintControl(PaintEvent e)
	{	
		GC gc = e.gc;
	
		gc.setAntialias(SWT.ON);
		gc.setTextAntialias(SWT.ON);
		gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
		gc.setFont(font);
		
		// Any colour value other than GREEN or ORANGE, including RED, draws the red image.
		if(colour == GREEN)
		{
			gc.drawImage(indicatorGreen, 0, 0);
		}
		else if(colour == ORANGE)
		{
			gc.drawImage(indicatorOrange, 0, 0);
		}
		else
		{
			gc.drawImage(indicatorRed, 0, 0);
		}
		
		if(text != null)
		{
			for(int i = 0; i < text.length; i++)
			{
				Point textSize = gc.stringExtent(text[i]);
				// Each line is centred horizontally on x 38, and the block of lines is centred
				// vertically on y 38; with two lines of height 12 the tops fall at 26 and 38.
				gc.drawText(text[i], 38 - (textSize.x / 2), 38 - (text.length * textSize.y / 2) + i * textSize.y, true);
			}
		}
	}
}
