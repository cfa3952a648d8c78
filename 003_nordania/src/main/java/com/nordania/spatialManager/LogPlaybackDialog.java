/*
 * Serves as the log playback window and as the LogConversionEvents sink for the LogPlayback thread
 * it launches. The shell is built lazily on the first open and rebuilt after it is closed. A
 * single button toggles playback. The first press creates a LogPlayback with the file path and
 * rate typed into the fields, and the next press asks it to stop and drops the reference.
 * Progress, status and completion callbacks arrive on the playback thread. Each posts its widget
 * update to the UI thread through display.asyncExec and skips it if the shell has been disposed
 * meanwhile.
 */
package com.nordania.spatialManager;

import com.nordania.logConversion.LogConversionEvents;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Presents a user interface and feedback about the state of the LogPlayback process
 *
 */
public class LogPlaybackDialog extends SelectionAdapter implements LogConversionEvents {
    /**
     * Lets the dialog be registered directly as a selection listener, so any selection opens it.
     */
    @Override
    public void widgetSelected(final SelectionEvent event) {
        open();
    }

    /**
     * Null means not yet built or already disposed; the dispose listener resets it, and every
     * callback checks it before touching widgets.
     */
    private Shell shell = null;
    private Main main;

    private Text textInputFile;

    private Button btnConvert;
    private Label lblStatus;
    private ProgressBar progressBar;

    /**
     * Keeps the chosen path even while no shell exists; createContents copies it into the text
     * field.
     */
    private String stringInputFile = "";

    private Group grpPositionOffset;
    private Text textRate;
    /**
     * Non-null means the next button press stops playback instead of starting it.
     */
    private LogPlayback logPlayback;

    public LogPlaybackDialog(final Main main) {
        this.main = main;
    }

    /**
     * Reopening an existing shell skips building, so widget state such as the rate is kept.
     */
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

    /**
     * May be called from any thread; the text update is posted to the UI thread and checks the
     * shell again, since it may close before the runnable runs.
     */
    public void setLogFilename(String filename) {
        stringInputFile = filename;
        if (shell != null) {
            main.display.asyncExec(new Runnable() {
                @Override
                public void run() {
                    if (shell != null) {
                        textInputFile.setText(stringInputFile);
                    }
                }
            });
        }
    }

    protected void createContents() {
        shell = new Shell(main.shell);
        shell.setText("Log Playback");
        shell.setImage(new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png")));
        // Two columns, with empty labels filling the right-hand cell where a row has only one
        // widget.
        GridLayout gl_shell = new GridLayout(2, false);
        gl_shell.verticalSpacing = 10;
        gl_shell.marginTop = 10;
        gl_shell.marginRight = 10;
        gl_shell.marginLeft = 10;
        gl_shell.marginBottom = 10;
        gl_shell.horizontalSpacing = 10;
        shell.setLayout(gl_shell);

        // Clearing shell here makes the next open rebuild the window and stops pending UI updates
        // from touching disposed widgets.
        shell.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent disposeEvent) {
                shell.dispose();
                shell = null;
            }
        });

        Label lblSelectSpatialState = new Label(shell, SWT.NONE);
        lblSelectSpatialState.setText(main.messages.getString("select_log_file"));

        new Label(shell, SWT.NONE);

        textInputFile = new Text(shell, SWT.BORDER);
        GridData gd_textInputFile = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gd_textInputFile.widthHint = 1200;
        textInputFile.setLayoutData(gd_textInputFile);
        textInputFile.setText(stringInputFile);

        Button btnInputBrowse = new Button(shell, SWT.NONE);
        btnInputBrowse.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                FileDialog dialog = new FileDialog(shell, SWT.OPEN);
                // Only files with the .anpp extension are listed.
                dialog.setFilterExtensions(new String[] { "*.anpp" });
                dialog.setFileName(stringInputFile);
                String path = dialog.open();
                if (path != null) {
                    stringInputFile = path;
                    textInputFile.setText(path);
                }
            }
        });
        btnInputBrowse.setText(main.messages.getString("browse"));


        lblStatus = new Label(shell, SWT.NONE);
        lblStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        lblStatus.setText(main.messages.getString("ready"));
        new Label(shell, SWT.NONE);

        progressBar = new ProgressBar(shell, SWT.NONE);
        progressBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));

        btnConvert = new Button(shell, SWT.NONE);
        btnConvert.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
            	// The path comes from the text field, so a typed path is used even if Browse was
            	// never pressed.
            	String inputFilePath = textInputFile.getText();
            	// A non-numeric rate makes parseFloat throw before any playback is created.
            	float rate = Float.parseFloat(textRate.getText());
            	if (logPlayback==null)
            	{
                    logPlayback = new LogPlayback(inputFilePath, LogPlaybackDialog.this,rate, main);
            	}
            	else
            	{
            		// Only requests the stop; the old thread may still be finishing when the
            		// reference is dropped.
            		logPlayback.stopper();
            		logPlayback=null;
            	}
            }
        });
        // updateCompletion later replaces this label with "go" or "stop".
        btnConvert.setText("Playback");

        // Spans both shell columns and holds the rate label and field.
        grpPositionOffset = new Group(shell, SWT.NONE);
        grpPositionOffset.setLayout(new GridLayout(3, false));
        grpPositionOffset.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
        grpPositionOffset.setText("Playback Rate");
        
        Label lblX = new Label(grpPositionOffset, SWT.NONE);
        lblX.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblX.setText("Rate");
        
        textRate = new Text(grpPositionOffset, SWT.BORDER | SWT.RIGHT);
        // A rate of 1 replays at the recorded speed.
        textRate.setText("1");
        textRate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        
    }
    
    /**
     * Percentages from 0 to 100 fit the progress bar's default SWT range.
     */
    @Override
    public void updatePercentageCompletion(final int percentage) {
        main.display.asyncExec(new Runnable() {
            @Override
            public void run() {
                if (shell != null) {
                    progressBar.setSelection(percentage);
                }
            }
        });
    }

    @Override
    public void updateStatusMessage(final String message) {
        main.display.asyncExec(new Runnable() {
            @Override
            public void run() {
                if (shell != null) {
                    lblStatus.setText(message);
                }
            }
        });
    }

    /**
     * False marks playback as running and shows "stop"; true shows "go".
     */
    @Override
    public void updateCompletion(final boolean complete) {
        main.display.asyncExec(new Runnable() {
            @Override
            public void run() {
                if (shell == null) {
                    return;
                }
                if (complete) {
                    btnConvert.setText("go");
                }
                else
                {
                    btnConvert.setText("stop");
                }
            }
        });
    }
}
