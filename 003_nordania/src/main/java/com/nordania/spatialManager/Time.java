/*
 * Shows a small window with a time value in three forms: raw Unix seconds, a UTC date-time, and
 * the same instant in the system's default time zone. Because the class is a selection listener,
 * selecting a widget it is attached to opens the window. update stores the latest values from any
 * thread and, when the window exists, posts the label refresh to the UI thread. Closing the window
 * clears the shell so that open builds it again.
 */
package com.nordania.spatialManager;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class Time extends SelectionAdapter
{
	/**
	 * A selection opens the window, or brings it back if it already exists.
	 */
	public void widgetSelected(SelectionEvent e)
	{
		open();
	}

	private Shell shell = null;
	private Main main;
	
	double unixTime;
	double upTime;

	Label textUnixTime;
	Label textFormattedTimeUTC;
	Label textFormattedTimeLocal;
	
	public Time(Main main) 
	{
		this.main = main;
	}	
			
	public void open()
	{
		if(shell == null)
		{
			createContents();
			// pack sizes the window to the labels' preferred sizes, replacing the size set in
			// createContents.
			shell.pack();
			shell.open();
			shell.layout();
		}
		else
		{
			shell.open();
		}
	}
	
	public void update(final double unixTime, final double upTime)
	{
		// The values are stored even while the window is closed, but the labels are only written
		// when it exists, so a newly opened window shows placeholders until the next update.
		this.unixTime = unixTime;
		this.upTime = upTime;
		
		if(shell != null)
		{
			main.display.asyncExec(new Runnable()
			{
				public void run()
				{
					if(shell != null)
					{
						// Uses a width of 14 with three decimals, so 1.5 prints as nine spaces
						// followed by 1.500.
						textUnixTime.setText(String.format("%14.3f", Time.this.unixTime));
						
						// Seconds are scaled to milliseconds and the cast truncates toward zero,
						// so 1.2345 seconds becomes 1234 ms.
						ZonedDateTime dt = ZonedDateTime.ofInstant(Instant.ofEpochMilli((long)(unixTime * 1000.0)), ZoneOffset.UTC);
						// The Z pattern prints the offset as +0000 for UTC and as the zone's own
						// offset for the local line.
						DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS Z");
						String formattedDateTime = formatter.format(dt);
						
						textFormattedTimeUTC.setText(formattedDateTime);

						// The same instant and pattern are used here, and only the zone differs.
						dt = ZonedDateTime.ofInstant(Instant.ofEpochMilli((long)(unixTime * 1000.0)), ZoneId.systemDefault());
						formattedDateTime = formatter.format(dt);
						
						textFormattedTimeLocal.setText(formattedDateTime);
					}
				}
			});
		}
	}
		
	/**
	 * Builds a two-column grid of caption and value labels; the value labels hold question-mark
	 * placeholders until update writes them.
	 */
	protected void createContents()
	{
		shell = new Shell(main.shell);
		shell.setSize(300, 200);
		shell.setText("GNSS Time");
		shell.setImage(new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png")));
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		shell.addDisposeListener(new DisposeListener() 
		{
			public void widgetDisposed(DisposeEvent disposeEvent)
			{
				shell.dispose();
				// Clearing the field lets open rebuild the window and makes any pending refresh
				// skip the disposed labels.
				shell = null;
			}
		});
		
		Label lblUnixTime = new Label(shell, SWT.NONE);
		lblUnixTime.setText("Unix:");
		
		textUnixTime = new Label(shell, SWT.NONE);
		GridData gd_textUnixTime = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_textUnixTime.widthHint = 250;
		textUnixTime.setLayoutData(gd_textUnixTime);
		textUnixTime.setText("??????????.???");
		
		Label lblUTCTime = new Label(shell, SWT.NONE);
		lblUTCTime.setText("UTC:");
		
		textFormattedTimeUTC = new Label(shell, SWT.NONE);
		GridData gd_textFormattedTimeUTC = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_textFormattedTimeUTC.widthHint = 250;
		textFormattedTimeUTC.setLayoutData(gd_textFormattedTimeUTC);
		textFormattedTimeUTC.setText("????-??-?? ??:??:??.??? ????");
		
		Label lblLocalTime = new Label(shell, SWT.NONE);
		lblLocalTime.setText("Local:");
		
		textFormattedTimeLocal = new Label(shell, SWT.NONE);
		GridData gd_textFormattedTimeLocal = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_textFormattedTimeLocal.widthHint = 250;
		textFormattedTimeLocal.setLayoutData(gd_textFormattedTimeLocal);
		textFormattedTimeLocal.setText("????-??-?? ??:??:??.??? ????");
	}
}
