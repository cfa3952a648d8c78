/*
 * Shows an SWT dialog for choosing which satellite signals and L-band correction settings a
 * connected receiver uses, and for writing those choices back to it. Incoming packets reach
 * update: id 69 decides which checkboxes and groups setVisible shows, and id 197 fills the
 * controls and unlocks them. Save copies the controls back into the stored 197 packet, encodes it
 * and transmits it, then locks the form again. While the form is locked, a timer keeps sending a
 * request packet to main until a fresh 197 arrives. createContents must run before setUpToDate or
 * setVisible, because both touch widgets it creates.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket197;
import com.nordania.anPackets.ANPacket69;
import com.nordania.anPackets.ANPacketDecoder;

import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class GNSSConfiguration
{  
	/**
	 * Parallel to LBAND_SATELLITE_NAMES: index i of one array matches index i of the other, and
	 * the combo items come from the names, so a combo index maps straight to an id here. The id
	 * 100 at index 1 is the "Custom" entry that unlocks the frequency and baud fields.
	 */
	private static final int[] LBAND_SATELLITE_IDS =   { 110,    100,   2,     8,     15,    16,    17,    18,    19,    20,     22,     23,     27,     29,     30 };
	private static final String[] LBAND_SATELLITE_NAMES = { "Auto", "Custom", "IOSAT", "AORET", "RTXMX", "AMSAT", "WASAT", "OCSAT", "RTXAL", "RTXIO", "CONNA", "RTXNA", "RTXPA", "RTXEA", "EMSAT" };
	
	/**
	 * Parallel to LBAND_MODE_NAMES in the same way as the satellite arrays. For example, mode id 4
	 * is found at index 3.
	 */
	private static final int[] LBAND_MODE_IDS = { 0, 2, 3, 4, 5, 8, 9, 10, 11, 13, 14, 15, 16 };
	private static final String[] LBAND_MODE_NAMES = { "Disabled", "Omnistar Auto", "Omnistar HP", "Omnistar XP", "Omnistar VBS", "Omnistar G2", "Omnistar HP+G2", "Omnistar HP+XP", "Trimble RTX", "Omnistar L1 Only", "Omnistar G4 Only", "Omnistar G2+ Only", "Omnistar G4+ Only" };
	
	/**
	 * Initial text of the custom frequency field, in MHz; the save handler turns it into whole Hz.
	 */
	private static final String DEFAULT_CUSTOM_LBAND_FREQUENCY = "1555.7825";
	private static final String DEFAULT_CUSTOM_LBAND_BAUD = "600";

	/**
	 * Null while no window exists; createContents sets it and the dispose listener clears it.
	 * update and requestUpdate test it before touching any widget.
	 */
	private Shell shell=null;

	private Main main;
	private Button btnSave;
	/**
	 * Polling task that sends the request packet and reschedules itself every 1000 ms while
	 * upToDate is false; created in createContents.
	 */
	private Runnable timer;
	/**
	 * True only between a 197 packet being shown and the next save, open or setUpToDate(false); it
	 * gates both the controls and the polling timer.
	 */
	private boolean upToDate=false;
	//Constellation buttons
	private Button btnGpsL1;
	private Button btnGpsL2;
	private Button btnGpsL5;
	private Button btnGlonassG1;
	private Button btnGlonassG2;
	private Button btnGlonassG3;
	private Button btnGalileoE1;
	private Button btnGalileoE5a;
	private Button btnGalileoE5b;
	private Button btnGalileoE5ab;
	private Button btnBeiDouB1;
	private Button btnBeiDouB2;
	private Button btnBeiDouB3;
	private Button btnQzssL1;
	private Button btnQzssL2;
	private Button btnQzssL5;
	private Button btnQzssLex;
	private Button btnSbasL1;
	private Button btnSbasCorrections;
	private Group grpSettings;
	private Group grpLBand;
	private Combo comboLBandMode;
	private Combo comboLBandSatellite;
	private Label labelLBandFrequency;
	private Text textLBandFrequency;
	private Label labelLBandBaud;
	private Text textLBandBaud;
	
	/**
	 * Latest receiver information; starts as an empty packet so setVisible and the save handler
	 * can read it before any id 69 packet arrives.
	 */
	private ANPacket69 anPacket69=null;
	/**
	 * Stays null until the first id 197 packet. The save handler changes this same object and
	 * sends it back, so fields with no control keep the values last received.
	 */
	private ANPacket197 anPacket197=null;
	
	private Label label;
	
	public GNSSConfiguration(Main main)
	{
		this.main=main;
		anPacket69=new ANPacket69();
	}
	
	public void open()
	{
		// The first open builds the window; later opens only raise the existing one.
		if(shell==null) {
			createContents();
			shell.pack();
			shell.open();
			shell.layout();
		}
		else {
			shell.open();
		}
		// Reopening always locks the form and restarts polling, so the user edits only freshly
		// read settings.
		setUpToDate(false);
	}
	
	public void update(ANPacket anPacket)
	{
		// The stored packet is replaced only when the serial number differs, so repeated id 69
		// packets from the same receiver do not trigger a relayout.
		if(anPacket.id==69) {
			ANPacket69 newPacket69=new ANPacket69(anPacket);
			if(!anPacket69.gnssSerialNumber.equals(newPacket69.gnssSerialNumber)) {
				anPacket69=newPacket69;
				if(shell!=null) {
					// SWT widgets may only be touched on the display thread, so the change is
					// queued there. The window can be disposed before the task runs, which is why
					// shell is checked again inside.
					main.display.asyncExec(new Runnable() {
						public void run() {
							if(shell!=null) setVisible();
						}
					});
				}
			}
		}
		else if(anPacket.id==197) {
			// The packet is stored at once, outside the UI task, so the save handler later edits
			// the newest copy.
			anPacket197=new ANPacket197(anPacket);
			if(shell!=null) {
				main.display.asyncExec(new Runnable() {
					public void run() {
						if(shell!=null) {
							btnGpsL1.setSelection(anPacket197.gpsL1caEnabled);
							// Several packet flags share one checkbox, combined with OR: the box
							// is ticked if either GLONASS G1 signal is on.
							btnGlonassG1.setSelection(anPacket197.glonassG1caEnabled||anPacket197.glonassG1pEnabled);
							btnGalileoE1.setSelection(anPacket197.galileoE1Enabled);
							btnBeiDouB1.setSelection(anPacket197.beidouB1Enabled);
							btnQzssL1.setSelection(anPacket197.qzssL1caEnabled||anPacket197.qzssL1cEnabled);
							btnSbasL1.setSelection(anPacket197.sbasL1caEnabled);
							btnSbasCorrections.setSelection(anPacket197.sbasCorrectionsEnabled);
							
							btnGpsL2.setSelection(anPacket197.gpsL2cEnabled||anPacket197.gpsL2pEnabled);
							btnGlonassG2.setSelection(anPacket197.glonassG2caEnabled||anPacket197.glonassG2pEnabled);
							btnGalileoE5b.setSelection(anPacket197.galileoE5bEnabled);
							btnBeiDouB2.setSelection(anPacket197.beidouB2Enabled);
							btnQzssL2.setSelection(anPacket197.qzssL2cEnabled);
							
							btnGpsL5.setSelection(anPacket197.gpsL5Enabled);
							btnGlonassG3.setSelection(anPacket197.glonassL3ocEnabled);
							btnGalileoE5a.setSelection(anPacket197.galileoE5aEnabled);
							btnGalileoE5ab.setSelection(anPacket197.galileoE5abEnabled);
							btnBeiDouB3.setSelection(anPacket197.beidouB3Enabled);
							btnQzssL5.setSelection(anPacket197.qzssL5Enabled);
							btnQzssLex.setSelection(anPacket197.qzssLexEnabled);
							
							// Linear search for the received mode id. If no id matches, -1 is
							// kept, and SWT ignores an out-of-range index in select, so the combo
							// keeps its previous choice.
							int lBandIndex = -1;
							for (int i=0;i<LBAND_MODE_IDS.length;i++)
							{
								if (anPacket197.lbandMode == LBAND_MODE_IDS[i])
								{
									lBandIndex = i;
									break;
								}
							}
							
							comboLBandMode.select(lBandIndex);
							
							int satelliteIndex = -1;
							for (int i=0;i<LBAND_SATELLITE_IDS.length;i++)
							{
								if (anPacket197.lbandSatelliteId == LBAND_SATELLITE_IDS[i])
								{
									satelliteIndex = i;
									break;
								}
							}
							
							comboLBandSatellite.select(satelliteIndex);
							
							// The received frequency is shown in MHz only for the custom
							// satellite. For example, 1555782500 Hz / 1e6 is shown as "1555.7825".
							// Locale.ENGLISH keeps a dot as the decimal separator so
							// Double.parseDouble in the save handler can read the text back.
							boolean customLBand = anPacket197.lbandSatelliteId == 100;
							if (customLBand)
							{
								textLBandFrequency.setText(String.format(Locale.ENGLISH, "%.4f", anPacket197.lbandFrequency / 1e+6));
								textLBandBaud.setText(Long.toString(anPacket197.lbandBaud));
							}
							
							// Unlocking the controls also cancels the polling timer.
							setUpToDate(true);
						}
					}
				});
			}
		}
	}
	
	/**
	 * Enables or disables every input at once and starts or stops polling. A true value cancels
	 * the timer with a negative delay, and false schedules it after 250 ms.
	 */
	public void setUpToDate(Boolean upToDate)
	{
		this.upToDate=upToDate;
		int selection = comboLBandSatellite.getSelectionIndex();
		boolean lBandEditable = false;
		// A combo with no selection returns -1, so the fields count as custom only when an item is
		// chosen and its text is "Custom".
		if (selection > -1)
		{
			lBandEditable = comboLBandSatellite.getItem(selection).equals("Custom");
		}
		btnGpsL1.setEnabled(upToDate);
		btnGlonassG1.setEnabled(upToDate);
		btnGalileoE1.setEnabled(upToDate);
		btnBeiDouB1.setEnabled(upToDate);
		btnQzssL1.setEnabled(upToDate);
		btnSbasL1.setEnabled(upToDate);
		btnSbasCorrections.setEnabled(upToDate);
		
		btnGpsL2.setEnabled(upToDate);
		btnGlonassG2.setEnabled(upToDate);
		btnGalileoE5b.setEnabled(upToDate);
		btnBeiDouB2.setEnabled(upToDate);
		btnQzssL2.setEnabled(upToDate);
		
		btnGpsL5.setEnabled(upToDate);
		btnGlonassG3.setEnabled(upToDate);
		btnGalileoE5a.setEnabled(upToDate);
		btnGalileoE5ab.setEnabled(upToDate);
		btnBeiDouB3.setEnabled(upToDate);
		btnQzssL5.setEnabled(upToDate);
		btnQzssLex.setEnabled(upToDate);
		
		comboLBandMode.setEnabled(upToDate);
		comboLBandSatellite.setEnabled(upToDate);
		// When locked, a custom selection keeps the frequency and baud fields visible but
		// disabled.
		setEditableLBand(lBandEditable, upToDate);
		btnSave.setEnabled(upToDate);
		if(!upToDate) main.display.timerExec(250,timer);
		else main.display.timerExec(-1,timer);
	}
	
	/**
	 * Visibility depends on manufacturer and model from the id 69 packet, and the branches are
	 * checked in order. The first three lines reset the items that some branches hide, so
	 * switching receivers restores them. A manufacturer other than 1 with a model other than 2
	 * falls through the model-2 test into the last branch. If that last branch does not match
	 * either, the other widgets keep whatever visibility they had before.
	 */
	public void setVisible()
	{
		btnSbasL1.setVisible(true);
		grpSettings.setVisible(true);
		btnSbasCorrections.setVisible(true);		
		if(anPacket69.gnssManufacturerID==1) {
			btnGpsL2.setVisible(true);
			btnGlonassG2.setVisible(true);
			btnGalileoE5a.setVisible(true);
			btnGalileoE5b.setVisible(true);
			btnGalileoE5ab.setVisible(true);
			btnBeiDouB2.setVisible(true);
			btnQzssL2.setVisible(true);
			grpLBand.setVisible(true);
			if(anPacket69.gnssReceiverModel==5 || anPacket69.gnssReceiverModel==4) {
				btnGpsL5.setVisible(false);
				btnGlonassG3.setVisible(false);
				btnBeiDouB3.setVisible(false);
				btnQzssL5.setVisible(false);
				btnQzssLex.setVisible(false);
				grpSettings.setVisible(false);
				btnSbasCorrections.setVisible(false);
			}
			else {
				btnGpsL5.setVisible(true);
				btnGlonassG3.setVisible(true);
				btnBeiDouB3.setVisible(true);
				btnQzssL5.setVisible(true);
				btnQzssLex.setVisible(true);
			}
		}
		else if(anPacket69.gnssReceiverModel==2) {
			btnGpsL2.setVisible(false);
			btnGlonassG2.setVisible(false);
			btnGalileoE5a.setVisible(false);
			btnGpsL5.setVisible(false);
			btnGlonassG3.setVisible(false);
			btnGalileoE5b.setVisible(false);
			btnGalileoE5ab.setVisible(false);
			btnBeiDouB2.setVisible(false);
			btnQzssL2.setVisible(false);
			btnBeiDouB3.setVisible(false);
			btnQzssL5.setVisible(false);
			btnQzssLex.setVisible(false);
			grpLBand.setVisible(false);
		}
		else if(anPacket69.gnssManufacturerID==3 && anPacket69.gnssReceiverModel==1) {
			btnGpsL2.setVisible(true);
			btnGlonassG2.setVisible(true);
			btnGalileoE5a.setVisible(false);
			btnGpsL5.setVisible(false);
			btnGlonassG3.setVisible(false);
			btnGalileoE5b.setVisible(true);
			btnGalileoE5ab.setVisible(false);
			btnBeiDouB2.setVisible(true);
			btnQzssL2.setVisible(true);
			btnBeiDouB3.setVisible(false);
			btnQzssL5.setVisible(false);
			btnQzssLex.setVisible(false);
			grpLBand.setVisible(false);
			grpSettings.setVisible(false);
			btnSbasCorrections.setVisible(false);
		}
	}
	
	/**
	 * Create contents of the window.
	 */
	protected void createContents()
	{
		// The dialog is a child of the main window.
		shell = new Shell(main.shell);
		shell.setSize(541, 547);
		shell.setText("GNSS Configuration");
		shell.setImage(new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png")));
		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		
		
		// Cancels polling and clears shell, so the next open rebuilds every widget and pending UI
		// tasks skip their work.
		shell.addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent disposeEvent)
			{				
				main.display.timerExec(-1,timer);
				shell.dispose();
				shell = null;
			}
		});
		
		Group grpConstellationsFrequencies = new Group(shell, SWT.NONE);
		grpConstellationsFrequencies.setText("Constellations and Frequencies");
		// Three columns are filled in creation order, and the empty Labels are placeholders that
		// push buttons into the right columns. The grid ends up with three rows of GPS, GLONASS
		// and Galileo signals, then a row with only E5a+b in the third column, then a full-width
		// empty label. BeiDou, QZSS and SBAS L1 follow, with QZSS LEX alone in the middle of the
		// last row.
		grpConstellationsFrequencies.setLayout(new GridLayout(3, false));
		btnGpsL1 = new Button(grpConstellationsFrequencies, SWT.CHECK);
		// Every input starts disabled until setUpToDate(true) unlocks it.
		btnGpsL1.setEnabled(false);
		btnGpsL1.setText("GPS L1");
		
		btnGlonassG1 = new Button(grpConstellationsFrequencies, SWT.CHECK);
		btnGlonassG1.setEnabled(false);
		btnGlonassG1.setText("GLONASS G1");
		
		btnGalileoE1 = new Button(grpConstellationsFrequencies, SWT.CHECK);
		btnGalileoE1.setEnabled(false);
		btnGalileoE1.setText("Galileo E1");
		
		btnGpsL2 = new Button(grpConstellationsFrequencies, SWT.CHECK);
		btnGpsL2.setEnabled(false);
		btnGpsL2.setText("GPS L2");
		
		btnGlonassG2 = new Button(grpConstellationsFrequencies, SWT.CHECK);
		btnGlonassG2.setEnabled(false);
		btnGlonassG2.setText("GLONASS G2");
		
		btnGalileoE5a = new Button(grpConstellationsFrequencies, SWT.CHECK);
		btnGalileoE5a.setEnabled(false);
		btnGalileoE5a.setText("Galileo E5a");
		
		btnGpsL5 = new Button(grpConstellationsFrequencies, SWT.CHECK);
		btnGpsL5.setEnabled(false);
		btnGpsL5.setText("GPS L5");
		
		btnGlonassG3 = new Button(grpConstellationsFrequencies, SWT.CHECK);
		btnGlonassG3.setEnabled(false);
		btnGlonassG3.setText("GLONASS G3");
		
		btnGalileoE5b = new Button(grpConstellationsFrequencies, SWT.CHECK);
		btnGalileoE5b.setEnabled(false);
		btnGalileoE5b.setText("Galileo E5b");
		
		new Label(grpConstellationsFrequencies, SWT.NONE);
		new Label(grpConstellationsFrequencies, SWT.NONE);
		
		btnGalileoE5ab = new Button(grpConstellationsFrequencies, SWT.CHECK);
		btnGalileoE5ab.setEnabled(false);
		btnGalileoE5ab.setText("Galileo E5a+b");
		
		// Spans all three columns to split the first set of signals from the second.
		label = new Label(grpConstellationsFrequencies, SWT.HORIZONTAL);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));
			
		btnBeiDouB1 = new Button(grpConstellationsFrequencies, SWT.CHECK);
		btnBeiDouB1.setEnabled(false);
		btnBeiDouB1.setText("BeiDou B1");
		
		btnQzssL1 = new Button(grpConstellationsFrequencies, SWT.CHECK);
		btnQzssL1.setEnabled(false);
		btnQzssL1.setText("QZSS L1");
		
		btnSbasL1 = new Button(grpConstellationsFrequencies, SWT.CHECK);
		btnSbasL1.setEnabled(false);
		btnSbasL1.setText("SBAS L1");
		
		
		grpSettings = new Group(shell, SWT.NONE);
		grpSettings.setText("Settings");
		grpSettings.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		grpSettings.setLayout(new GridLayout(3, false));
		
		btnSbasCorrections = new Button(grpSettings, SWT.CHECK);
		btnSbasCorrections.setEnabled(false);
		btnSbasCorrections.setText("SBAS Corrections");
		
		// The parent, not the order in the source, decides where a widget goes. These buttons
		// therefore continue the constellation grid after SBAS L1, even though grpSettings was
		// created in between.
		btnBeiDouB2 = new Button(grpConstellationsFrequencies, SWT.CHECK);
		btnBeiDouB2.setEnabled(false);
		btnBeiDouB2.setText("BeiDou B2");
		
		btnQzssL2 = new Button(grpConstellationsFrequencies, SWT.CHECK);
		btnQzssL2.setEnabled(false);
		btnQzssL2.setText("QZSS L2");
		
		new Label(grpConstellationsFrequencies, SWT.NONE);
		
		btnBeiDouB3 = new Button(grpConstellationsFrequencies, SWT.CHECK);
		btnBeiDouB3.setEnabled(false);
		btnBeiDouB3.setText("BeiDou B3");
		
		btnQzssL5 = new Button(grpConstellationsFrequencies, SWT.CHECK);
		btnQzssL5.setEnabled(false);
		btnQzssL5.setText("QZSS L5");
		
		new Label(grpConstellationsFrequencies, SWT.NONE);
		new Label(grpConstellationsFrequencies, SWT.NONE);
		
		btnQzssLex = new Button(grpConstellationsFrequencies, SWT.CHECK);
		btnQzssLex.setEnabled(false);
		btnQzssLex.setText("QZSS LEX");		
		new Label(grpConstellationsFrequencies, SWT.NONE);
		
		grpLBand = new Group(shell, SWT.NONE);		
		grpLBand.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		grpLBand.setText("L Band");
		grpLBand.setLayout(new GridLayout(2, false));
		Label lblNewLabel = new Label(grpLBand, SWT.NONE);
		lblNewLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel.setText("Mode:");
		
		comboLBandMode = new Combo(grpLBand, SWT.READ_ONLY);
		comboLBandMode.setEnabled(false);
		// Items come from LBAND_MODE_NAMES, so a selection index lines up with LBAND_MODE_IDS.
		comboLBandMode.setItems(LBAND_MODE_NAMES);
		comboLBandMode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblNewLabel_1 = new Label(grpLBand, SWT.NONE);
		lblNewLabel_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel_1.setText("Satellite:");
		
		
		comboLBandSatellite = new Combo(grpLBand, SWT.READ_ONLY);
		comboLBandSatellite.setEnabled(false);
		comboLBandSatellite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboLBandSatellite.setItems(LBAND_SATELLITE_NAMES);
		
		labelLBandFrequency = new Label(grpLBand, SWT.NONE);
		labelLBandFrequency.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		labelLBandFrequency.setText("Frequency:");
		
		textLBandFrequency = new Text(grpLBand, SWT.BORDER);
		textLBandFrequency.setEnabled(false);
		textLBandFrequency.setText(DEFAULT_CUSTOM_LBAND_FREQUENCY);
		textLBandFrequency.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		labelLBandBaud = new Label(grpLBand, SWT.NONE);
		labelLBandBaud.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		labelLBandBaud.setText("Baud:");
		
		textLBandBaud = new Text(grpLBand, SWT.BORDER);
		textLBandBaud.setEnabled(false);
		textLBandBaud.setText(DEFAULT_CUSTOM_LBAND_BAUD);
		textLBandBaud.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// Picking "Custom" shows and enables the frequency and baud fields, and any other
		// satellite hides them.
		comboLBandSatellite.addModifyListener(new ModifyListener() 
		{
			public void modifyText(ModifyEvent e) 
			{
				int lBandSatelliteID = LBAND_SATELLITE_IDS[comboLBandSatellite.getSelectionIndex()];
				boolean customLBand = lBandSatelliteID == 100;
				setEditableLBand(customLBand, customLBand);
			}
		});
		
		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		btnSave.setText(main.messages.getString("save"));
		btnSave.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent selectionEvent)
			{
				// Each checkbox is copied into its packet field. For some manufacturer and model
				// pairs, one box also drives a second signal flag, which mirrors how update
				// combines them with OR.
				anPacket197.gpsL1caEnabled=btnGpsL1.getSelection();
				anPacket197.gpsL2cEnabled=btnGpsL2.getSelection();
				if((anPacket69.gnssManufacturerID==1 && anPacket69.gnssReceiverModel==7) ||
						(anPacket69.gnssManufacturerID==1 && anPacket69.gnssReceiverModel==3)) {
					anPacket197.gpsL2pEnabled=btnGpsL2.getSelection();
				}
				anPacket197.gpsL5Enabled=btnGpsL5.getSelection();
				anPacket197.glonassG1caEnabled=btnGlonassG1.getSelection();
				if((anPacket69.gnssManufacturerID==1 && anPacket69.gnssReceiverModel==7) ||
						(anPacket69.gnssManufacturerID==1 && anPacket69.gnssReceiverModel==3)) {
					anPacket197.glonassG1pEnabled=btnGlonassG1.getSelection();
				}
				anPacket197.glonassG2caEnabled=btnGlonassG2.getSelection();
				if((anPacket69.gnssManufacturerID==1 && anPacket69.gnssReceiverModel==7) ||
						(anPacket69.gnssManufacturerID==1 && anPacket69.gnssReceiverModel==3)) {
					anPacket197.glonassG2pEnabled=btnGlonassG2.getSelection();
				}
				anPacket197.glonassL3ocEnabled=btnGlonassG3.getSelection();
				anPacket197.beidouB1Enabled=btnBeiDouB1.getSelection();
				anPacket197.beidouB2Enabled=btnBeiDouB2.getSelection();
				anPacket197.beidouB3Enabled=btnBeiDouB3.getSelection();
				anPacket197.galileoE1Enabled=btnGalileoE1.getSelection();
				anPacket197.galileoE5bEnabled=btnGalileoE5b.getSelection();
				anPacket197.galileoE5aEnabled=btnGalileoE5a.getSelection();
				anPacket197.galileoE5abEnabled=btnGalileoE5ab.getSelection();
				// The QZSS L1 box sets different flags depending on the receiver: all three L1
				// flags for manufacturer 1 with the listed models, only the C/A flag for
				// manufacturer 3 model 1, and only the L1C flag otherwise.
				if(anPacket69.gnssManufacturerID==1 && 
						(anPacket69.gnssReceiverModel==1 || anPacket69.gnssReceiverModel==2 || anPacket69.gnssReceiverModel==3 ||
						anPacket69.gnssReceiverModel==6 || anPacket69.gnssReceiverModel==7)) {
					anPacket197.qzssL1caEnabled=btnQzssL1.getSelection();
					anPacket197.qzssL1cEnabled=btnQzssL1.getSelection();
					anPacket197.qzssL1saifEnabled=btnQzssL1.getSelection();
				}
				else if(anPacket69.gnssManufacturerID==3 && anPacket69.gnssReceiverModel==1) {
					anPacket197.qzssL1caEnabled=btnQzssL1.getSelection();
				}
				else {
					anPacket197.qzssL1cEnabled=btnQzssL1.getSelection();
				}
				anPacket197.qzssL2cEnabled=btnQzssL2.getSelection();
				anPacket197.qzssL5Enabled=btnQzssL5.getSelection();
				anPacket197.qzssLexEnabled=btnQzssLex.getSelection();
				anPacket197.sbasL1caEnabled=btnSbasL1.getSelection();
				anPacket197.sbasCorrectionsEnabled=btnSbasCorrections.getSelection();
				// The masks are set to fixed values on every save, replacing whatever the receiver
				// last reported.
				anPacket197.pdopMask = 5;
				anPacket197.tdopMask = 5;
				anPacket197.elevationMask = 5;
				anPacket197.snrMask = 20;
				
				int lBandModeIndex = comboLBandMode.getSelectionIndex();
				// With nothing selected, index 0 is used, which maps to mode id 0 and satellite id
				// 110.
				if (lBandModeIndex == -1) lBandModeIndex = 0;
				anPacket197.lbandMode = LBAND_MODE_IDS[lBandModeIndex];
				
				int lBandSatelliteIndex = comboLBandSatellite.getSelectionIndex();
				if (lBandSatelliteIndex == -1) lBandSatelliteIndex = 0;
				anPacket197.lbandSatelliteId = LBAND_SATELLITE_IDS[lBandSatelliteIndex];
				
				if (anPacket197.lbandSatelliteId == 100)
				{
					// The MHz text is converted to whole Hz. For example, 1555.7825 × 1e6 gives
					// 1555782500, and any fraction of a Hz is truncated. A blank or non-numeric
					// entry sends nothing.
					try {
						anPacket197.lbandFrequency = (long)(Double.parseDouble(textLBandFrequency.getText()) * 1e+6);
						anPacket197.lbandBaud = Long.parseLong(textLBandBaud.getText());
					} catch (NumberFormatException e) {
						System.err.println(e.toString());
						// On a parse error, nothing is sent and the form stays unlocked, so the
						// user can correct the text.
						return;
					}
				}
				else
				{
					// For a non-custom satellite, the frequency and baud are sent as zero.
					anPacket197.lbandFrequency = 0;
					anPacket197.lbandBaud = 0;
				}
				
				main.transmitData(ANPacketDecoder.packetEncode(anPacket197.toANPacket()));
				// Locking right after sending restarts polling, so the form unlocks only when the
				// receiver reports its settings back.
				setUpToDate(false);
			}
		});
		
		// Applies the receiver-specific visibility at once, using the empty packet if no id 69 has
		// arrived yet.
		if(anPacket69!=null) setVisible();
		timer=new Runnable()
		{
			public void run()
			{
				if(!upToDate) {
					// Builds a two-value request whose first value is 69, the id this class reads
					// receiver details from. The task keeps rescheduling itself every second until
					// upToDate turns true.
					ANPacket anPacket=new ANPacket(2,1);
					anPacket.data[0]=69;
					anPacket.data[1]=-59;
					main.transmitData(ANPacketDecoder.packetEncode(anPacket));
					main.display.timerExec(1000,this);
				}
			}
		};
		// setUpToDate needs timer to exist, so it is called only after the Runnable is built. The
		// immediate timer.run() sends the first request without waiting for the scheduled delay.
		setUpToDate(false);
		timer.run();
	}
	
	/**
	 * Marks the data stale and queues one poll on the display thread, without disabling the
	 * controls. Nothing happens while no window exists.
	 */
	public void requestUpdate()
	{
		if(shell!=null) {
			upToDate=false;
			main.display.asyncExec(timer);
		}
	}
	
	/**
	 * Visibility and enabled state are set separately, so the fields can be shown but locked while
	 * the form waits for data.
	 */
	private void setEditableLBand(boolean visible, boolean editable)
	{
		labelLBandFrequency.setVisible(visible);
		textLBandFrequency.setEnabled(editable);
		textLBandFrequency.setVisible(visible);
		labelLBandBaud.setVisible(visible);
		textLBandBaud.setEnabled(editable);
		textLBandBaud.setVisible(visible);
	}
}
