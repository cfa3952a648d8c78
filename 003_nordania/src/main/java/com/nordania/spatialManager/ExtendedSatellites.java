/*
 * Shows the satellites reported in packet 84 in a separate window, as a sky plot, a table and an
 * SNR bar graph. open() builds the window once and starts a timer that sends a request every
 * second. Replies reach update(), and one report may arrive as a set of several packets. update()
 * gathers each set into the shared satellites list, sorts it by system and then PRN when the last
 * packet arrives, refills the table and asks both canvases to repaint. Closing the window cancels
 * the timer and sets shell to null, so update() ignores packets until open() runs again.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket84;
import com.nordania.anPackets.ANPacket84.SatelliteExt;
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

public class ExtendedSatellites {
	/**
	 * Null until open() first builds the window, and null again after it is disposed; open() and
	 * update() both test it to learn whether the widgets exist.
	 */
	private Shell shell = null;
	private Main main;
	/**
	 * Request loop built in createContents(); it reschedules itself, so the dispose listener must
	 * cancel this same instance.
	 */
	private Runnable timer;

	private Table table;
    private TabFolder tabFolder;
    /**
     * Satellites of the set being gathered or last completed; null until a packet with index 1
     * arrives, and while it is null both paint listeners draw no satellites. Each new set replaces
     * the list rather than clearing it.
     */
    private ArrayList<SatelliteExt> satellites;
    /**
     * Both canvases paint from satellites; update() only asks them to redraw.
     */
    private Canvas canvasSkyPlot;
    private Canvas canvasGraph;
	private Font tahoma16;
	private Font tahoma12;
	/**
	 * Set size announced by the first packet of the current set, compared with the last packet
	 * before the set is shown.
	 */
	private int totalPackets;

	// Sky plot & graph colours
	private Color COLOUR_GPS;
	private Color COLOUR_GLONASS;
	private Color COLOUR_BEIDOU;
	private Color COLOUR_GALILEO;
	private Color COLOUR_SBAS;
	private Color COLOUR_OMNISTAR;
	/**
	 * Colours are assigned in createContents(), so they stay null until the window is first built;
	 * this one rings each sky plot marker.
	 */
	private Color COLOUR_OUTLINE;
	
	public ExtendedSatellites(Main main) {
		this.main = main;
	}

	/* OPEN
	 * This method creates the window as resizable and displays it.
	 */
	public void open() {
		// The first call builds every widget and starts the request timer; later calls only show
		// the existing shell, so the timer is never started twice.
		if(shell == null) {
			createContents();
			shell.open();
			shell.layout();
		} else {
			shell.open();
		}
	}

	/* UPDATE
	 * This method updates the window.
	 * It displays the satellite data on the sky plot and graph.
	 */
	public void update(final ANPacket packet) {
		if(shell != null) {
			// asyncExec runs the work on the UI thread, where SWT widgets must be touched; shell
			// is checked again because the window can close before the queued runnable runs.
			main.display.asyncExec(new Runnable() {
				public void run() {
					if(shell != null) {
						ANPacket84 anPacket84 = new ANPacket84(packet);
						
						// Index 1 starts a new set: the announced size is recorded and a fresh
						// list replaces the previous one.
						if(anPacket84.packetIndex == 1) {
							totalPackets = anPacket84.totalPackets;
							satellites = new ArrayList<SatelliteExt>(0);
						}
						
						// a set may be joined part way through, before its first packet arrived
						if(satellites != null && anPacket84.satellites.length > 0) {
							// Each packet of the set appends its satellites in arrival order;
							// sorting waits until the set is complete.
							satellites.addAll(Arrays.asList(anPacket84.satellites));
						}
						
						// Only the last packet of a set triggers a refresh, and only when its
						// total matches the one recorded at index 1. Example: with totalPackets 3,
						// packets 1 and 2 only append, and packet 3 sorts and redraws.
						if(anPacket84.packetIndex == anPacket84.totalPackets && anPacket84.totalPackets == totalPackets) {
						
							// sort by system and then prn
							if(!satellites.isEmpty()) {
								// Ascending by navigationSystem, then by prn, so (2,5), (1,12),
								// (1,3) becomes (1,3), (1,12), (2,5); the table rows, graph bars
								// and sky plot draw order all follow this.
								Collections.sort(satellites, new Comparator<SatelliteExt>() {
									public int compare(SatelliteExt s1, SatelliteExt s2) {
										Integer s1System = (Integer)s1.navigationSystem; 
										Integer s2System = (Integer)s2.navigationSystem;
										int compare = s1System.compareTo(s2System);
										if(compare != 0) {
											return compare;
										}
										
										Integer s1PNR = (Integer)s1.prn; 
										Integer s2PNR = (Integer)s2.prn;
										return s1PNR.compareTo(s2PNR);
									}
								});
							}
							
							// display updates
							updateTable();
							// redraw only queues a paint; the listeners read the sorted list when
							// they run.
							canvasSkyPlot.redraw();
							canvasGraph.redraw();
						}
					}
				}
			});
		}
	}

	/* CLEAR
	 * This method clears the window.
	 */
	public void clear() {
		// Builds a set of one packet whose two data bytes hold only the index and the count, so
		// update() treats it as a complete set, swaps in a new list and refreshes all three views.
		ANPacket empty_packet = new ANPacket(2, 84);
		empty_packet.data[0] = 1; // Current packet
		empty_packet.data[1] = 1; // Number of packets in set
		update(empty_packet);
	}

	 /* CREATE CONTENTS
	  * Window main layout.
	  */
	protected void createContents() {
		// SHELL_TRIM gives a resizable window with the usual title bar, owned by the main shell.
		shell = new Shell(main.shell, SWT.SHELL_TRIM);
		shell.setMinimumSize(new Point(720, 600));
		shell.setSize(720, 600);
		shell.setText(main.messages.getString("extended_satellites"));
		shell.setImage(new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png")));
		// A negative delay in timerExec cancels the pending request run; nulling shell makes
		// open() rebuild everything and update() drop packets.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				main.display.timerExec(-1, timer);
				shell.dispose();
				shell = null;
			}
		});
		shell.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		// List of colours used in the sky plot and graph
		COLOUR_GPS			= main.display.getSystemColor(SWT.COLOR_DARK_BLUE);
		COLOUR_GLONASS 		= main.display.getSystemColor(SWT.COLOR_DARK_RED);
		// Colours with no matching system colour are allocated here; the others come from the
		// display's shared system colours.
		COLOUR_BEIDOU 		= new Color(main.display, 118, 33, 204);
		COLOUR_GALILEO 		= new Color(main.display, 204, 164, 33);
		COLOUR_SBAS 		= main.display.getSystemColor(SWT.COLOR_DARK_GREEN);
		COLOUR_OMNISTAR		= main.display.getSystemColor(SWT.COLOR_BLUE);
		COLOUR_OUTLINE		= new Color(main.display, 245, 135, 243);
		
		// main tab folder
		tabFolder = new TabFolder(shell, SWT.NONE);
		
		// Fonts
		tahoma16 = new Font(main.display, "Sans Serif", 16, SWT.BOLD);
		tahoma12 = new Font(main.display, "Sans Serif", 12, SWT.BOLD);
		
		{	// SKY PLOT
			TabItem tabItemSkyPlot = new TabItem(tabFolder, SWT.NONE);
			tabItemSkyPlot.setText("Sky Plot");
			
			// Double buffering avoids flicker when the plot repaints after each completed set.
			canvasSkyPlot = new Canvas(tabFolder, SWT.DOUBLE_BUFFERED);
			tabItemSkyPlot.setControl(canvasSkyPlot);
			
			canvasSkyPlot.setLayout(new FillLayout(SWT.HORIZONTAL));
			
	        canvasSkyPlot.addPaintListener(new SkyPlotPaintListener());
			
		}
		
		{	// TABLE
			TabItem tabItemTable = new TabItem(tabFolder, SWT.NONE);
			tabItemTable.setText("Table");
			
			table = new Table(tabFolder, SWT.BORDER);
			tabItemTable.setControl(table);
			table.setHeaderVisible(true);
			table.setLinesVisible(true);
			
			// table column resize listener
			table.addControlListener(new ControlAdapter() {
				// Each of the seven columns gets one seventh of the client width, which has a
				// floor of 660. Example: width 700 gives 100 per column, while 500 is raised to
				// 660 and gives 94.
				public void controlResized(ControlEvent e) {
					int tableWidth = table.getClientArea().width;
					if(tableWidth < 660) tableWidth = 660;
					table.getColumn(0).setWidth(tableWidth/7);
					table.getColumn(1).setWidth(tableWidth/7);
					table.getColumn(2).setWidth(tableWidth/7);
					table.getColumn(3).setWidth(tableWidth/7);
					table.getColumn(4).setWidth(tableWidth/7);
					table.getColumn(5).setWidth(tableWidth/7);
					table.getColumn(6).setWidth(tableWidth/7);
				}
			});
	
			// The order of creation fixes the indices updateTable() writes: 0 system, 1 PRN, 2
			// frequencies, 3 elevation, 4 azimuth, 5 and 6 the two SNR values.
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
		}
		
		{	// GRAPH
			TabItem tabItemGraph = new TabItem(tabFolder, SWT.NONE);
			tabItemGraph.setText("Graph");
			
			canvasGraph = new Canvas(tabFolder, SWT.DOUBLE_BUFFERED);
			tabItemGraph.setControl(canvasGraph);
			
			canvasGraph.setLayout(new FillLayout(SWT.HORIZONTAL));
			
	        canvasGraph.addPaintListener(new GraphPaintListener());
		}
		
		// populate table
		for (int i = 0; i < 50; i++) {
			new TableItem(table, SWT.NONE);
		}

		// setup a timer that requests the extended satellites packet every second
		timer = new Runnable() {
			public void run() {
				ANPacket packet = new ANPacket(1, 1);
				packet.data[0] = 84;
				// transmit the request packet
				main.transmitData(ANPacketDecoder.packetEncode(packet));
				// and reset the timer
				main.display.timerExec(1000, this);
			}
		};
		// Called directly so the first request goes out at once rather than after a one-second
		// delay.
		timer.run();
	}

	/* Update table */
	private void updateTable() {
		// Reset table
		for(int i=0; i<50; i++) {
			for(int j=0; j<9; j++) {
				table.getItem(i).setText(j, "");
			}
		}
		
		// Update table
		for(int i=0; i < satellites.size() && i < 50; i++) {
			table.getItem(i).setText(0, satellites.get(i).navigationSystemString());
			table.getItem(i).setText(1, Integer.toString(satellites.get(i).prn));
			table.getItem(i).setText(2, satellites.get(i).frequenciesString());
			table.getItem(i).setText(3, Integer.toString(satellites.get(i).elevation));
			table.getItem(i).setText(4, Integer.toString(satellites.get(i).azimuth));
			// A zero SNR leaves the cell blank rather than showing 0.
			if(satellites.get(i).primary_snr != 0)
				table.getItem(i).setText(5, Integer.toString(satellites.get(i).primary_snr));
			if(satellites.get(i).secondary_snr != 0)
				table.getItem(i).setText(6, Integer.toString(satellites.get(i).secondary_snr));
		}
	}
    
	
	/* SKY PLOT PAINT LISTENER
	 * Paint sky plot.
	 */
	private class SkyPlotPaintListener implements PaintListener {
		/**
		 * Draws around the plot centre with one Transform; each element rotates or moves it, then
		 * restores it from savedTransform, so every step starts from the centre again.
		 */
		public void paintControl(PaintEvent e) {
	        // Set background colour to white and graph parameters
	        e.gc.setBackground(main.display.getSystemColor(SWT.COLOR_WHITE));
	        e.gc.setAntialias(SWT.ON);
	        e.gc.setTextAntialias(SWT.ON);
			
			// Main graph settings
			e.gc.setLineWidth(3);
			e.gc.setFont(tahoma16);
			
			// Dimensions of parent window
			Rectangle r = tabFolder.getClientArea();
			
			// Sky plot frame
			int length = (int)((0.75*r.width<r.height)?0.75*r.width:r.height);
			// Integer division happens before the conversion, so 525 gives 65; the outer ring,
			// radius 3 * 65 = 195, stands for elevation 0, and each inner ring is 30 degrees
			// higher.
			double circleRadius = length / 8;
			double circleRadiusDifference = length / 8;
			
			// Main graph transform
	        Transform tr = new Transform(main.display);
	        // Origin moves to the plot centre, (262, 262) when length is 525.
	        tr.translate(length/2, length/2);
			e.gc.setTransform(tr);
			
			// Elevation circles
			e.gc.drawOval((int)(-3*circleRadius), (int)(-3*circleRadius), (int)(6*circleRadius), (int)(6*circleRadius));
			e.gc.drawOval((int)(-2*circleRadius), (int)(-2*circleRadius), (int)(4*circleRadius), (int)(4*circleRadius));
			e.gc.drawOval((int)-circleRadius, (int)-circleRadius, (int)(2*circleRadius), (int)(2*circleRadius));
			
			// Elevation & azimuth grid		
			float[] savedTransform = new float[6];
			
			// Vertical & horizontal lines
			for(int i=0; i<6; i++) {
				tr.getElements(savedTransform);
		        tr.rotate(30*i);
				e.gc.setTransform(tr);		
				e.gc.drawLine((int)(-circleRadius*3), (int)0, (int)(circleRadius*3), (int)0);
		        tr.setElements(savedTransform[0], savedTransform[1], savedTransform[2], savedTransform[3], savedTransform[4], savedTransform[5]);
				e.gc.setTransform(tr);
			}
	
			// Inside grid labels
			drawCentredString(e, "30", 0, -2*circleRadius);
			drawCentredString(e, "60", 0, -circleRadius);
			
			// Outside grid labels
			double offset = 30;
			// Twelve azimuth labels, 0 to 330, sit 30 pixels past the outer ring: rotate to the
			// bearing, step outward along the rotated up direction, then rotate back so the text
			// stays upright.
			for(int i=0; i<12; i++) {
				tr.getElements(savedTransform);
		        tr.rotate(30*i);
		        tr.translate(0, (float)(-3*circleRadius-offset));
		        tr.rotate(-30*i);
				e.gc.setTransform(tr);
				drawCentredText(e, Integer.toString(i*30), 0, 0);
		        tr.setElements(savedTransform[0], savedTransform[1], savedTransform[2], savedTransform[3], savedTransform[4], savedTransform[5]);
				e.gc.setTransform(tr);
			}
			
			// Draw key
			tr.getElements(savedTransform);
			// The key starts five radii to the right of the centre, level with the top of the
			// outer ring.
			tr.translate((float)(5*circleRadius), (float)(-3*circleRadius));
			e.gc.setTransform(tr);
	
			double colourGuidetotalHeight = 6*circleRadius;
			int numSatellitesSystems=6;
			// Six boxes of three units and five gaps of one unit make 23 units, so the key spans
			// the full six-radius height of the plot; with radius 65 a unit is 390 / 23, about 17
			// pixels.
			double colourGuideSpacingHeight = colourGuidetotalHeight/(3*numSatellitesSystems + (numSatellitesSystems-1));
			double colourGuideBoxHeight = 3*colourGuideSpacingHeight;
			double colourGuideBoxLength = 8*colourGuideSpacingHeight;
			
			Color[] legendColours = {COLOUR_GPS, COLOUR_GLONASS, COLOUR_BEIDOU, COLOUR_GALILEO, COLOUR_SBAS, COLOUR_OMNISTAR};
			String[] legendLabels = {"GPS", "GLONASS", "BEIDOU","GALILEO", "SBAS", "OMNISTAR"};
			for(int i=0; i<numSatellitesSystems; i++) {
				Rectangle rectangle = new Rectangle((int)(-colourGuideBoxLength/2), (int)(i*(colourGuideBoxHeight+colourGuideSpacingHeight)), (int)colourGuideBoxLength, (int)colourGuideBoxHeight);
				e.gc.setBackground(legendColours[i]);
		        e.gc.fillRectangle(rectangle);
				e.gc.setForeground(main.display.getSystemColor(SWT.COLOR_WHITE));
		        drawCentredText(e, legendLabels[i], 0, i*(colourGuideBoxHeight+colourGuideSpacingHeight) + colourGuideBoxHeight/2);
			}
			
	        tr.setElements(savedTransform[0], savedTransform[1], savedTransform[2], savedTransform[3], savedTransform[4], savedTransform[5]);
			e.gc.setTransform(tr);
	
	
	        // Draw satellites on graph
	        if(satellites == null) {
	        	tr.dispose();
	        	return;
	        }
	        
	        // Markers scale with the plot: 2.5 percent of length, about 13 pixels for 525.
	        double satelliteRadius = 0.025 * length;
	        
			// Walks the list backwards, so earlier entries (lower system and PRN after sorting)
			// are painted last and lie on top where markers overlap.
			for(int i=satellites.size()-1; i>=0; i--) {
				Color colour = getSatelliteSystemColour(satellites.get(i).navigationSystem);
	    		// Skips systems without a key colour, elevation 0, and elevations above 90, which
	    		// the radius formula below would make negative.
	    		if(colour == null || satellites.get(i).elevation == 0 || satellites.get(i).elevation > 90)
	    			continue;
	    		// The radius shrinks linearly from the outer ring at elevation 0 to the centre at
	    		// 90. Example with radius 65: elevation 30 gives 60 / 90 * 195 = 130, exactly on
	    		// the ring labelled 30.
	    		int magnitude = (int)((90 - satellites.get(i).elevation)/90.0*(3*circleRadiusDifference));
	            tr.getElements(savedTransform);
	            // Positive rotation turns clockwise on screen and the step points upward, so
	            // azimuth 0 is at the top and 90 at the right; rotating back keeps the PRN text
	            // upright.
	            tr.rotate((satellites.get(i).azimuth));
	            tr.translate(0, -magnitude);
	            tr.rotate(-(satellites.get(i).azimuth));
				e.gc.setTransform(tr);
		        e.gc.setBackground(COLOUR_OUTLINE);
		        // The outline disc is 1.2 times the marker radius, which leaves a thin ring around
		        // the coloured disc.
		        e.gc.fillOval((int)(-1.2*satelliteRadius), (int)(-1.2*satelliteRadius), (int)(2.4*satelliteRadius), (int)(2.4*satelliteRadius));
		        e.gc.setBackground(colour);
		        e.gc.fillOval((int)-satelliteRadius, (int)-satelliteRadius, (int)(2*satelliteRadius), (int)(2*satelliteRadius));
		        e.gc.setForeground(main.display.getSystemColor(SWT.COLOR_WHITE));
		        drawCentredText(e, String.valueOf(satellites.get(i).prn), 0, 0);
				tr.setElements(savedTransform[0], savedTransform[1], savedTransform[2], savedTransform[3], savedTransform[4], savedTransform[5]);
				e.gc.setTransform(tr);
			}
			
			tr.dispose();
		}
		
		/* DRAW CENTRED TEXT
		 * Draw a text centered in x, y coordinates (instead of top left).
		 */
		void drawCentredText(PaintEvent e, String text, double x, double y) {
			// Centres the text by subtracting half its measured extent; the background is not
			// filled, so labels can sit over coloured boxes and markers.
			Point textSize = e.gc.textExtent(text);
			e.gc.drawText(text, (int)(x-textSize.x/2), (int)(y-textSize.y/2), SWT.DRAW_TRANSPARENT);
		}
	
		/* DRAW CENTRED STRING
		 * Draw a string centered in x, y coordinates (instead of top left).
		 * It does not set a transparent background.
		 */
		void drawCentredString(PaintEvent e, String text, double x, double y) {
			Point textSize = e.gc.textExtent(text);
			e.gc.drawString(text, (int)(x-textSize.x/2), (int)(y-textSize.y/2));
		}
		
		/* GET SATELLITE SYSTEM COLOUR */
		Color getSatelliteSystemColour(int satelliteSystem) {
			// Maps navigationSystem codes to key colours; 6, 7 and any other unlisted code give
			// null, and the sky plot skips those satellites.
			switch (satelliteSystem) {
				case 1: 	return COLOUR_GPS;
				case 2: 	return COLOUR_GLONASS;
				case 3:		return COLOUR_BEIDOU;
				case 4:		return COLOUR_GALILEO;
				case 5:		return COLOUR_SBAS;
				case 8:		return COLOUR_OMNISTAR;
					
				default:	return null;
			}
		}
	}

	/* GRAPH PAINT LISTENER
	 * Paint SNR vs PRN graph.
	 */
	private class GraphPaintListener implements PaintListener {
		/**
		 * Lays the graph out from margin, 5 percent of the area height; the title, the y-axis
		 * label strip and the x-axis label strip each take two margins, and the key sits above the
		 * title.
		 */
		public void paintControl(PaintEvent e) {
	        // Set background colour to white and graph parameters
	        e.gc.setBackground(main.display.getSystemColor(SWT.COLOR_WHITE));
	        e.gc.setAntialias(SWT.ON);
	        e.gc.setTextAntialias(SWT.ON);
			
			// Main graph settings
			e.gc.setLineWidth(3);
			e.gc.setFont(tahoma16);
			
			// Dimensions of parent window
			Rectangle r = tabFolder.getClientArea();
			
			// Graph frame
			double margin = 0.05 * r.height;
			double titleHeight 		= 2*margin;
			double yAxisLabelWidth 	= 2*margin;
			double xAxisLabelHeight = 2*margin;
	
			// Graph
			double maxSnr = 60;
			// Twelve bands of 5 cover SNR 0 to 60; twenty columns leave room for 19 bars centred
			// on the inner vertical lines.
			double numGridsVertical = maxSnr/5;
			double maxSatellitesDrawn = 19;
			double numGridsHorizontal = maxSatellitesDrawn+1;
			
			// Example for a 700 by 500 area: margin is 25, so gridWidth = (700 - 50 - 50) / 20 =
			// 30 and gridHeight = (500 - 50 - 50 - 50) / 12, about 29.2.
			double gridWidth = (r.width - 2*margin - yAxisLabelWidth) / numGridsHorizontal;
			double gridHeight = (r.height - 2*margin - titleHeight - xAxisLabelHeight) / 12;

			int numSatelliteSystems=6;
			// The key width holds six boxes of 7 units and five gaps of 1 unit, 47 units in all;
			// with 600 pixels a unit is about 12.8.
			double colourGuideSpacing = (r.width - 2*margin - yAxisLabelWidth)/(7*numSatelliteSystems + (numSatelliteSystems-1));
			double colourGuideHeight = 1.5*margin;
			double colourGuideWidth = 7*colourGuideSpacing;
			
			// draw horizontal lines
			for(int i=0; i<=numGridsVertical; i++) {
				e.gc.drawLine((int)(margin+yAxisLabelWidth), (int)(margin+titleHeight+colourGuideHeight+i*gridHeight), (int)(r.width-margin), (int)(margin+titleHeight+colourGuideHeight+i*gridHeight));
			}
			
			// draw vertical lines
			for(int i=0; i<=numGridsHorizontal; i++) {
				e.gc.drawLine((int)(margin+yAxisLabelWidth+i*gridWidth), (int)(margin+colourGuideHeight+titleHeight), (int)(margin+yAxisLabelWidth+i*gridWidth), (int)(r.height-colourGuideHeight));
			}
			
			// Graph title
			String text = "SNR vs PRN";
			Point textSize = e.gc.textExtent(text);
			// Centres the title between the left edge of the grid and r.width - margin.
			e.gc.drawString(text, (int)((margin+yAxisLabelWidth+margin+yAxisLabelWidth+r.width-2*margin-yAxisLabelWidth)/2 -textSize.x/2), (int)(margin+colourGuideHeight+titleHeight/2-textSize.y/2));
	
	
			e.gc.setForeground(main.display.getSystemColor(SWT.COLOR_WHITE));
			e.gc.setFont(tahoma12);
			
			// Color squares key
			Rectangle rectangle = new Rectangle((int)(margin+yAxisLabelWidth), (int)(margin), (int)colourGuideWidth, (int)colourGuideHeight);
			e.gc.setBackground(COLOUR_GPS);
			e.gc.fillRectangle(rectangle);
			text = "GPS";
			textSize = e.gc.textExtent(text);
	        e.gc.drawText(text, (int)(rectangle.x+rectangle.width/2-textSize.x/2), (int)(rectangle.y+rectangle.height/2-textSize.y/2), SWT.DRAW_TRANSPARENT);
			
			// Each following key box moves right by one box width plus one gap.
			rectangle.x = (int)(rectangle.x + colourGuideWidth + colourGuideSpacing);
			e.gc.setBackground(COLOUR_GLONASS);
			e.gc.fillRectangle(rectangle);
			text = "GLONASS";
			textSize = e.gc.textExtent(text);
	        e.gc.drawText(text, (int)(rectangle.x+rectangle.width/2-textSize.x/2), (int)(rectangle.y+rectangle.height/2-textSize.y/2), SWT.DRAW_TRANSPARENT);
	
			rectangle.x = (int)(rectangle.x + colourGuideWidth + colourGuideSpacing);
			e.gc.setBackground(COLOUR_BEIDOU);
			e.gc.fillRectangle(rectangle);
			text = "BEIDOU";
			textSize = e.gc.textExtent(text);
	        e.gc.drawText(text, (int)(rectangle.x+rectangle.width/2-textSize.x/2), (int)(rectangle.y+rectangle.height/2-textSize.y/2), SWT.DRAW_TRANSPARENT);
	
			rectangle.x = (int)(rectangle.x + colourGuideWidth + colourGuideSpacing);
			e.gc.setBackground(COLOUR_GALILEO);
			e.gc.fillRectangle(rectangle);
			text = "GALILEO";
			textSize = e.gc.textExtent(text);
	        e.gc.drawText(text, (int)(rectangle.x+rectangle.width/2-textSize.x/2), (int)(rectangle.y+rectangle.height/2-textSize.y/2), SWT.DRAW_TRANSPARENT);
	
			rectangle.x = (int)(rectangle.x + colourGuideWidth + colourGuideSpacing);
			e.gc.setBackground(COLOUR_SBAS);
			e.gc.fillRectangle(rectangle);
			text = "SBAS";
			textSize = e.gc.textExtent(text);
	        e.gc.drawText(text, (int)(rectangle.x+rectangle.width/2-textSize.x/2), (int)(rectangle.y+rectangle.height/2-textSize.y/2), SWT.DRAW_TRANSPARENT);
			
			rectangle.x = (int)(rectangle.x + colourGuideWidth + colourGuideSpacing);
			e.gc.setBackground(COLOUR_OMNISTAR);
			e.gc.fillRectangle(rectangle);
			text = "OMNISTAR";
			textSize = e.gc.textExtent(text);
	        e.gc.drawText(text, (int)(rectangle.x+rectangle.width/2-textSize.x/2), (int)(rectangle.y+rectangle.height/2-textSize.y/2), SWT.DRAW_TRANSPARENT);
			
			
			e.gc.setFont(tahoma16);
			e.gc.setBackground(main.display.getSystemColor(SWT.COLOR_WHITE));
			e.gc.setForeground(main.display.getSystemColor(SWT.COLOR_BLACK));
	        
	        // Y-axis labels
			for(int i=(int)numGridsVertical; i>=0; i--) {
				if(i%2 == 0) {
					text = String.valueOf(i*5);
				} else {
					text = "";
				}
				textSize = e.gc.textExtent(text);
				e.gc.drawString(text, (int)(margin + yAxisLabelWidth/2-textSize.x/2), (int)(margin+titleHeight+colourGuideHeight+Math.abs(i-12)*gridHeight-textSize.y/2));
			}
	        
			
	        // Draw satellites on graph
	       
	        if(satellites == null)
	        	return;
			
			// Bars are two thirds of a column wide and centred on vertical line i + 1, so the
			// first bar sits one column in from the axis.
			double barWidth = 2.0/3.0*gridWidth;
			// At most the first 19 satellites of the sorted list are plotted.
			for(int i = 0; i<satellites.size() && i<maxSatellitesDrawn; i++) {
				// PRN
				text = String.valueOf(satellites.get(i).prn);
				textSize = e.gc.textExtent(text);
				e.gc.setBackground(main.display.getSystemColor(SWT.COLOR_WHITE));
		        e.gc.drawText(text, (int)(margin + yAxisLabelWidth + (i+1)*gridWidth -textSize.x/2), (int)(r.height - xAxisLabelHeight/2 -textSize.y/2), SWT.DRAW_TRANSPARENT);
		        
		        // SNR
				switch(satellites.get(i).navigationSystem) {
					case 1:		e.gc.setBackground(COLOUR_GPS);			break;
					case 2:		e.gc.setBackground(COLOUR_GLONASS);		break;
					case 3:		e.gc.setBackground(COLOUR_BEIDOU);		break;
					case 4:		e.gc.setBackground(COLOUR_GALILEO);		break;
					case 5:		e.gc.setBackground(COLOUR_SBAS);		break;
					case 8:		e.gc.setBackground(COLOUR_OMNISTAR);	break;
				}
				// Bar height is primary_snr / 60 of the twelve-band grid height, drawn upward from
				// the bottom line. Example: SNR 45 with a grid of 350 pixels gives 0.75 * 350,
				// about 262 pixels.
				e.gc.fillRectangle((int)(margin + yAxisLabelWidth + (i+1)*gridWidth - barWidth/2), (int)(r.height - colourGuideHeight - satellites.get(i).primary_snr/60.0 * (12.0*gridHeight)), (int)(barWidth), (int)(satellites.get(i).primary_snr/60.0 * (12.0*gridHeight)));
			}
		}
	}
}
