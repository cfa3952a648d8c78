/*
 * A settings window for logging, opened when the object's selection handler fires. It shows the
 * log folder as an absolute path and lets the user choose a new one. The choice is stored in the
 * static path and in the preferences under "LOG_PATH". In debugging builds, a checkbox also
 * toggles `Main.loggingEnabled`. Both controls start or stop logging only while
 * `setConnected(true)` is in effect; otherwise they change only the stored settings.
 */
package com.nordania.spatialManager;

import java.nio.file.Paths;
import java.util.prefs.BackingStoreException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Extending SelectionAdapter lets this object be registered directly as a selection listener that
 * opens the window.
 */
public class Settings extends SelectionAdapter {
	public void widgetSelected(@SuppressWarnings("unused") SelectionEvent e) {
		open();
	}
	private Shell shell = null;
	private Main main;
	private Button btnEnableLogging;
	private Text textLogPath;
	private Button btnSelectPath;
	/**
	 * Set from outside through setConnected; it decides whether changes also start or stop a
	 * running log.
	 */
	private boolean connected = false;
	
	public Settings(Main main) {
		this.main = main;
	}
	
	public void open() {
		if (shell == null) {
			createContents();
			shell.pack();
			shell.open();
			shell.layout();
		} else {
			shell.open();
		}
	}
	
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
	
	protected void createContents() {
		
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("settings"));
		shell.setImage(new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png")));
		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(@SuppressWarnings("unused") DisposeEvent disposeEvent) {
				shell.dispose();
				shell = null;
			}
		});
		
		Group grpManagerLogs = new Group(shell, SWT.NONE);
		grpManagerLogs.setText(main.messages.getString("logging"));
		grpManagerLogs.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		grpManagerLogs.setLayout(new GridLayout(2, false));
		
		if (Main.debugging) {
			btnEnableLogging = new Button(grpManagerLogs, SWT.CHECK);
			btnEnableLogging.setText(main.messages.getString("enable_logging"));
			btnEnableLogging.setSelection(Main.loggingEnabled);
			btnEnableLogging.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(@SuppressWarnings("unused") SelectionEvent e) {
					// The static flag is updated whether or not a connection exists; logging
					// itself is only started or stopped while connected.
					if (connected) {
						if (btnEnableLogging.getSelection()) {
							main.startLogging();
						} else {
							main.stopLogging();
						}
					}
					Main.loggingEnabled = btnEnableLogging.getSelection();
				}
			});
		
			// An empty cell fills the second column of the two-column group, so the next label
			// starts a new row.
			new Label(grpManagerLogs, SWT.NONE);
		}
		
		Label lblSelectLogPath = new Label(grpManagerLogs, SWT.NONE);
		lblSelectLogPath.setText(main.messages.getString("select_log_path"));
		
		// This filler sits beside the path label, which puts the text field and Browse button
		// together on the following row.
		new Label(grpManagerLogs, SWT.NONE);
		textLogPath = new Text(grpManagerLogs, SWT.BORDER | SWT.READ_ONLY);
		GridData gd_textLogPath = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_textLogPath.widthHint = 300;
		textLogPath.setLayoutData(gd_textLogPath);
		String path = Main.logFilePath;
		// An empty stored path is shown as "." made absolute, i.e. the working directory.
		if (path.isEmpty()) path = ".";
		textLogPath.setText(Paths.get(path).toAbsolutePath().normalize().toString());
		
		btnSelectPath = new Button(grpManagerLogs, SWT.NONE);
		btnSelectPath.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(@SuppressWarnings("unused") SelectionEvent e) {
				DirectoryDialog directoryDialog = new DirectoryDialog(shell, SWT.OPEN);
				directoryDialog.setFilterPath(Paths.get(Main.logFilePath).toAbsolutePath().normalize().toString());
				String path = directoryDialog.open();
				// A cancelled dialog returns null and leaves every setting unchanged.
				if(path != null)
				{
					// Logging is stopped before the path changes and restarted afterwards, so the
					// new log is opened under the new folder. Both steps only happen while
					// connected with logging on.
					if (connected && Main.loggingEnabled)
						main.stopLogging();
					Main.logFilePath = path;
					textLogPath.setText(path);
					main.preferences.put("LOG_PATH", path);
					try {
						// Flushing writes the new path to the backing store immediately; a failure
						// is printed and the in-memory value is kept.
						main.preferences.flush();
					} catch (BackingStoreException e1) {
						e1.printStackTrace();
					}
					if (connected && Main.loggingEnabled)
						main.startLogging();
				}
			}
		});
		btnSelectPath.setText(main.messages.getString("browse"));
	}
}
