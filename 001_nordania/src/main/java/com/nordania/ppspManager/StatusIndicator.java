/*
 * Draws a fixed-size Swing panel that shows one of three images loaded from the classpath at
 * construction, picked by a colour code. The panel's text lines are drawn centred over the image.
 * setState stores a new colour and text and repaints only when the state number differs from the
 * last one. A call with the same state but a different colour or text changes nothing.
 */
package com.nordania.ppspManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/**
 * Status indicator component for use in the main window
 */
public class StatusIndicator extends JPanel {
	private static final long serialVersionUID = -5981443943622518662L;

	public static final int RED = 0;
	public static final int ORANGE = 1;
	public static final int GREEN = 2;
	
	private BufferedImage indicatorGreen;
	private BufferedImage indicatorOrange;
	private BufferedImage indicatorRed;
	/**
	 * Starting at -1 means the first setState call with any other state number takes effect.
	 */
	private int state = -1;
	private int colour = RED;
	private String[] text = null;
	
	public StatusIndicator(){
		super();
		
		try {
			// A failed read is only printed, so any image not yet loaded stays null.
			indicatorGreen = ImageIO.read(Main.class.getResourceAsStream("/com/nordania/images/green_indicator.png"));
			indicatorOrange = ImageIO.read(Main.class.getResourceAsStream("/com/nordania/images/orange_indicator.png"));
			indicatorRed = ImageIO.read(Main.class.getResourceAsStream("/com/nordania/images/red_indicator.png"));
		} catch (IOException e) {
			// Log the error
			e.printStackTrace();
		}
	}
	
	public void setState(int state, int colour, String text){
		// Change detection looks only at the state number.
		if (state != this.state){
			this.state = state;
			this.colour = colour;
			// The text must not be null. Each newline starts a new drawn line.
			this.text = text.split("\n");
			invalidate();
			repaint();
		}
	}
	
	@Override
	public Dimension getPreferredSize() {
        return new Dimension(75, 75);
    }
	
	@Override
	public Dimension getMinimumSize() {
        return new Dimension(75, 75);
    }
	
	@Override
	public void paintComponent(Graphics g){
		super.paintComponent(g);
		
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setColor(Color.WHITE);
		g2d.setFont(new Font("Sans Serif", Font.BOLD, 10));
		
		// Paint the indicator background
		if (colour == GREEN){
			g2d.drawImage(indicatorGreen, 0, 0, null);
		}else if (colour == ORANGE){
			g2d.drawImage(indicatorOrange, 0, 0, null);
		}else{
			g2d.drawImage(indicatorRed, 0, 0, null);
		}

		// Paint the indicator text
		if(text != null){
			FontMetrics metrics = g2d.getFontMetrics(g2d.getFont());
			int textHeight = metrics.getHeight();
			
			for(int i=0; i<text.length; i++){
				int textWidth = metrics.stringWidth(text[i]);
				// Each line is centred on x = 38, and the block of lines is centred near y = 38.
				// With a textHeight of 12 and two lines, the baselines fall at 38 + 9 - 12 = 35
				// and then 47.
				g2d.drawString(text[i], 38 - textWidth/2,
						38 + 3*textHeight/4 - text.length*textHeight/2 + i*textHeight);
			}
		}
		
	}
	
}
