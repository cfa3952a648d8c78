/*
 * Provides a read-only text window, owned by the main window, that shows appended text output.
 * open builds the window on first use and otherwise just reopens it. addText posts each append to
 * the UI thread while the window exists, and closing the window clears the shell so the next open
 * builds it again.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Terminal
{
	private Shell shell = null;
	private Main main;
	private Text text;
	
	public Terminal(Main main) 
	{
		this.main = main;
	}	
			
	public void open()
	{
		if(shell == null)
		{
			createContents();
			shell.open();
			shell.layout();
		}
		else
		{
			shell.open();
		}
	}
	
	public void addText(final String packetPrint)
	{		
		// Text sent while the window is closed is dropped, not buffered.
		if(shell != null)
		{
			main.display.asyncExec(new Runnable()
			{
				public void run()
				{
					// Checked again on the UI thread because the window may have closed after the
					// post.
					if(shell != null)
					{
						text.append(packetPrint);
					}
				}
			});
		}
	}
	
	protected void createContents()
	{
		shell = new Shell(main.shell, SWT.SHELL_TRIM);
		shell.setSize(548, 445);
		shell.setText(main.messages.getString("terminal"));
		shell.setImage(new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png")));
		shell.addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent disposeEvent)
			{
				shell.dispose();
				// Clearing the field makes open rebuild the window and makes addText drop later
				// text.
				shell = null;
			}
		});
		FillLayout fl_shell = new FillLayout(SWT.HORIZONTAL);
		fl_shell.marginWidth = 10;
		fl_shell.marginHeight = 10;
		shell.setLayout(fl_shell);
		
		text = new Text(shell, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP | SWT.MULTI);
		text.setEditable(false);
	}
}
