/*
 * Builds and reuses a window where the user picks an ANPP log file, enters X, Y and Z position
 * offsets in metres, and starts a LogConversion. The class is its own selection listener, so
 * selecting its control calls open, which creates the widgets once and reopens the same shell
 * afterwards. The conversion reports back through the LogConversionEvents methods, each of which
 * posts its widget change to the display thread. The chosen file name lives in a field, so it
 * survives closing the window.
 */
package com.nordania.spatialManager;

import com.nordania.logConversion.LogConversion;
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

/*
* Window for converting ANPP log files
*/
public class LogConverter extends SelectionAdapter implements LogConversionEvents {
    public void widgetSelected(SelectionEvent e) {
        open();
    }

    /**
     * Null until the first open and again after the window is disposed; open and setLogFilename
     * use it to tell whether widgets exist.
     */
    private Shell shell = null;
    private Main main;
    private Text textInputFile;
    private Button btnConvert;
    private Label lblStatus;
    private ProgressBar progressBar;
    /**
     * Starts empty and keeps the last chosen or set file, so a rebuilt window shows it in the
     * input field.
     */
    private String stringInputFile = "";
    private Group grpPositionOffset;
    private Text textXOffset;
    private Text textYOffset;
    private Text textZOffset;
    private Label lblMetres;
    private Label lblMetres_1;
    private Label lblMetres_2;

    /**
     * Each Convert click replaces this with a new conversion object.
     */
    private LogConversion logConversion;


    public LogConverter(Main parent) {
        main = parent;
    }

    public void open() {
        if(shell == null) {
            createContents();
            // pack sizes the shell to its contents only on first creation; a reused shell keeps
            // its earlier size.
            shell.pack();
            shell.open();
            shell.layout();
        } else
            shell.open();
    }

    /**
     * Set the input log file name, updating the text field if the window is open
     * @param filename the log file name
     */
    public void setLogFilename(String filename) {
        // A null name is ignored and the previous name kept.
        if(filename == null) return;

        stringInputFile = filename;

        if(shell!=null){
            // The text box is changed on the display thread; shell is checked again inside the
            // runnable because the window may be closed before it runs.
            main.display.asyncExec(new Runnable() {
                @Override
                public void run() {
                    if(shell!=null)
                        textInputFile.setText(stringInputFile);
                }
            });
        }
    }


    protected void createContents() {
        // The two-column grid fills cells left to right in the order widgets are created, so
        // adding or removing one shifts every later cell.
        shell = new Shell(main.shell);
        shell.setText(main.messages.getString("log_converter"));

        // set the icon
        shell.setImage(new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png")));

        GridLayout gl_shell = new GridLayout(2, false);
        gl_shell.verticalSpacing = 10;
        gl_shell.marginTop = 10;
        gl_shell.marginRight = 10;
        gl_shell.marginLeft = 10;
        gl_shell.marginBottom = 10;
        gl_shell.horizontalSpacing = 10;
        shell.setLayout(gl_shell);
        // Clearing shell here makes the next open build fresh widgets instead of showing a
        // disposed shell.
        shell.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent disposeEvent) {
                shell.dispose();
                shell = null;
            }
        });

        Label lblSelectSpatialState = new Label(shell, 0);
        lblSelectSpatialState.setText(main.messages.getString("select_log_file"));

        // Empty label fills the second column so the file field starts a new row.
        new Label(shell, SWT.NONE);

        textInputFile = new Text(shell, SWT.BORDER | SWT.READ_ONLY);
        GridData gd_textInputFile = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gd_textInputFile.widthHint = 300;
        textInputFile.setLayoutData(gd_textInputFile);
        // Filled from the field so a name set before the window existed shows up.
        textInputFile.setText(stringInputFile);

        Button btnInputBrowse = new Button(shell, 0);
        btnInputBrowse.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent arg0) {
                FileDialog dialog = new FileDialog(shell, SWT.OPEN);
                dialog.setFilterExtensions(new String[] {"*.anpp"});
                // The dialog starts at the current name, limited to .anpp files.
                dialog.setFileName(stringInputFile);

                String path = dialog.open();
                // A cancelled dialog returns null, leaving the previous file in place.
                if(path != null)
                {
                    stringInputFile = path;
                    textInputFile.setText(path);
                }

            }
        });
        btnInputBrowse.setText(main.messages.getString("browse"));

        lblStatus = new Label(shell, 0);
        lblStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        lblStatus.setText(main.messages.getString("ready"));
        new Label(shell, 0);

        progressBar = new ProgressBar(shell, 0);
        progressBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

        btnConvert = new Button(shell, 0);
        btnConvert.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
        btnConvert.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent arg0) {
                // The path comes from the read-only text box, not from stringInputFile.
                String inputFilePath = textInputFile.getText();
                float[] positionOffset = new float[3];
                // Each offset is read in metres; text that is not a number is reported and no
                // conversion starts.
                try {
                    positionOffset[0] = Float.parseFloat(textXOffset.getText());
                    positionOffset[1] = Float.parseFloat(textYOffset.getText());
                    positionOffset[2] = Float.parseFloat(textZOffset.getText());
                } catch (NumberFormatException e) {
                    lblStatus.setText("Invalid position offset: " + e.getMessage());
                    return;
                }

                // This window is passed as the events receiver, so progress, status and completion
                // arrive through the three update methods below; the debugging and output flags
                // come from Main statics.
                logConversion = new LogConversion(inputFilePath, LogConverter.this, 1, positionOffset,
                        Main.debugging, Main.OPKoutput, Main.programTitle());

            }
        });
        btnConvert.setText(main.messages.getString("convert"));

        // The offset group spans both columns and uses a three-column grid of label, value and
        // metres unit for each axis.
        grpPositionOffset = new Group(shell, SWT.NONE);
        grpPositionOffset.setLayout(new GridLayout(3, false));
        grpPositionOffset.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
        grpPositionOffset.setText(main.messages.getString("position_offset"));

        Label lblX = new Label(grpPositionOffset, SWT.NONE);
        lblX.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblX.setText("X:");

        textXOffset = new Text(grpPositionOffset, SWT.BORDER | SWT.RIGHT);
        // Each offset starts at 0, so Convert with untouched fields passes offsets of 0, 0 and 0.
        textXOffset.setText("0");
        textXOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        lblMetres = new Label(grpPositionOffset, SWT.NONE);
        lblMetres.setText(main.messages.getString("metres"));

        Label lblY = new Label(grpPositionOffset, SWT.NONE);
        lblY.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblY.setText("Y:");

        textYOffset = new Text(grpPositionOffset, SWT.BORDER | SWT.RIGHT);
        textYOffset.setText("0");
        textYOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        lblMetres_1 = new Label(grpPositionOffset, SWT.NONE);
        lblMetres_1.setText(main.messages.getString("metres"));

        Label lblZ = new Label(grpPositionOffset, SWT.NONE);
        lblZ.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblZ.setText("Z:");

        textZOffset = new Text(grpPositionOffset, SWT.BORDER | SWT.RIGHT);
        textZOffset.setText("0");
        textZOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        lblMetres_2 = new Label(grpPositionOffset, SWT.NONE);
        lblMetres_2.setText(main.messages.getString("metres"));
    }

    /**
     * Progress is set on the display thread; the disposed check skips the update if the window was
     * closed before the runnable runs.
     */
    public void updatePercentageCompletion(final int percentage) {
        main.display.asyncExec(new Runnable() {
            public void run() {
                if(!progressBar.isDisposed())
                    progressBar.setSelection(percentage);
            }
        });
    }

    /**
     * The status text is set on the display thread and skipped once the label is disposed.
     */
    public void updateStatusMessage(final String message) {
        main.display.asyncExec(new Runnable() {
            public void run() {
                if(!lblStatus.isDisposed())
                    lblStatus.setText(message);
            }
        });
    }

    /**
     * true enables the Convert button and false disables it, applied on the display thread.
     */
    public void updateCompletion(final boolean complete) {
        main.display.asyncExec(new Runnable() {
            public void run() {
                if(!btnConvert.isDisposed())
                    btnConvert.setEnabled(complete);
            }
        });
    }
}
