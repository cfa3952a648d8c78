/*
 * Shows the device's orientation as a rotating 3D model in its own window by embedding a
 * jMonkeyEngine canvas in an SWT shell through an AWT frame. createContents builds the shell and
 * starts the engine. update hands each new ANPacket20 orientation to the model on the AWT event
 * thread. The dispose listener stops the engine and clears both fields, so the next open builds
 * everything again.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket20;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeCanvasContext;
import com.jme3.system.NativeLibraryLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Panel;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class Model3DView {

	// The shell for the 3D model View
	private Shell shell = null;

	private Main main;
	private ModelApplication modelApplication = null;

	public Model3DView(Main main) {

		this.main = main;
	}

	// Open the Model3DView dialog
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

	// Causes the model to be updated from a new ANPacket20 object
	public void update(final ANPacket20 anPacket20) {

		// Packets that arrive while the window is closed are dropped.
		if (shell != null) {

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {

					// Checked again when the task runs, because the window may have closed after
					// the task was queued. Orientation indices 0, 1 and 2 are passed as roll,
					// pitch and yaw.
					if (shell == null || modelApplication == null) {
						return;
					}

					modelApplication.setState(anPacket20.orientation[0],
							anPacket20.orientation[1], anPacket20.orientation[2]);
				}
			});
		}
	}

	protected void createContents() {

		shell = new Shell(main.shell, SWT.SHELL_TRIM);
		shell.setMinimumSize(new Point(600, 600));
		shell.setText(main.messages.getString("model_3d"));
		shell.setImage(new Image(main.display, Main.class
				.getResourceAsStream("/images/an_icon.png")));

		shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {

				// Stops the render loop before the fields are cleared; after that, queued updates
				// see null and return.
				modelApplication.stop();

				shell.dispose();
				modelApplication = null;
				shell = null;
			}
		});

		shell.setLayout(new FillLayout(SWT.HORIZONTAL));

		// SWT_AWT.new_Frame needs an SWT.EMBEDDED composite. It supplies the AWT frame that the
		// engine canvas is added to.
		final Composite composite = new Composite(shell, SWT.EMBEDDED);
		final Frame frame = SWT_AWT.new_Frame(composite);

		final Panel panel = new Panel();

		frame.add(panel);
		panel.setLayout(new BorderLayout(0, 0));

		// Native libraries loaded by the engine are extracted into the system temporary directory.
		NativeLibraryLoader.setCustomExtractionFolder(System
				.getProperty("java.io.tmpdir"));

		Logger.getLogger("com.jme3").setLevel(Level.OFF);

		AppSettings settings = new AppSettings(true);

		// get screen resolution properties
		GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getDefaultScreenDevice();
		DisplayMode[] dMode = gd.getDisplayModes();

		// Refresh rate and bit depth are copied from the first display mode reported, if there is
		// one.
		if (dMode.length > 0) {
			settings.setFrequency(dMode[0].getRefreshRate());
			settings.setBitsPerPixel(dMode[0].getBitDepth());
		}

		// disable sound playback
		settings.setAudioRenderer(null);

		settings.setFrameRate(30);

		modelApplication = new ModelApplication();
		modelApplication.setSettings(settings);
		// createCanvas must come before getContext so that the context is a canvas context.
		// startCanvas runs only after the canvas has been added to the panel.
		modelApplication.createCanvas();

		JmeCanvasContext ctx = (JmeCanvasContext) modelApplication.getContext();
		ctx.setSystemListener(modelApplication);

		panel.add(ctx.getCanvas());
		panel.setBackground(Color.black);

		modelApplication.startCanvas();
	}
}
