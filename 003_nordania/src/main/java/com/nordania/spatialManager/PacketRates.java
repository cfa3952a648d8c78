/*
 * Builds a window that reads and edits the packet timer period (packet 180) and the per-packet
 * periods (packet 181), and shows each packet's rate. The window starts locked: setUpToDate(false)
 * disables every control and starts a one-second poll asking for 180 and 181. update fills the
 * fields from the replies, and the arrival of a 181 unlocks them and stops the poll. Add and
 * Remove change only the table. Save sends a 180 and then a 181 listing every row, then locks
 * again. Any acknowledgement of 180 or 181 also relocks the window, so it reads back what the
 * device kept, and a failure is added to the status label.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket0;
import com.nordania.anPackets.ANPacket181;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog for the packet rates: the packet timer period (packet 180: permanent byte, UTC
 * synchronisation byte, period in microseconds as uint16) and the period of each packet ID in
 * timer ticks (packet 181 in the 001/003 device's layout). A packet's rate is 1 / (timer period x
 * its period).
 */
public class PacketRates {

	// A packet's data holds at most 255 bytes, so 181 carries at most (255 - 2) / 5 entries.
	private static final int MAXIMUM_ENTRIES = 50;

	private Shell shell = null;
	private Main main;
	Text textTimerPeriod;
	Button btnUtcSynchronisation;
	// Columns: packet ID, period, rate in Hz.
	Table table;
	Text textPacketId, textPeriod;
	Button btnAdd, btnRemove;
	Label lblStatus;
	Button btnSave;
	/**
	 * Runs on the display thread. It reschedules itself only while upToDate is false.
	 */
	private Runnable timer;
	/**
	 * This is null until createContents ends with setUpToDate(false). It is true only from a 181
	 * arriving until the next Save or acknowledgement.
	 */
	private Boolean upToDate;

	public PacketRates(Main main) {
		this.main = main;
	}

	/**
	 * On first use this builds and packs the window. Later calls only reopen the existing shell.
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

	public void update(final ANPacket packet) {
		if (shell != null) {
			main.display.asyncExec(new Runnable() {
				public void run() {
					// The shell is checked again because the window may close before this queued
					// runnable runs.
					if (shell != null) {
						if (packet.id == 180) {
							// Any non-zero UTC synchronisation byte ticks the box.
							btnUtcSynchronisation.setSelection(packet.data[1] != 0);
							// The modify listener recomputes the rates.
							textTimerPeriod.setText(Integer.toString(TypeConversion.bytesToUInt16(packet.data, 2)));
						} else if (packet.id == 181) {
							// Both are asked for together and 181 is answered last, so it ends
							// the polling.
							ANPacket181 anPacket181 = ANPacket181.fromPacketPeriods(packet);
							// The table is rebuilt from the reply, so rows added but not saved are
							// dropped when a 181 arrives.
							table.removeAll();
							for (int i = 0; i < anPacket181.packetID.length; i++) {
								TableItem item = new TableItem(table, SWT.NONE);
								item.setText(0, Integer.toString(anPacket181.packetID[i]));
								// A period is held as a long because an unsigned 32-bit value can
								// exceed the int range.
								item.setText(1, Long.toString(anPacket181.packetPeriod[i]));
							}
							updateRates();
							setUpToDate(true);
						}
					}
				}
			});
		}
	}

	/**
	 * Both acknowledgements get the same handling.
	 */
	public void packetTimerPeriodAcknowledge(ANPacket0 ack) {
		acknowledge(ack);
	}

	public void packetsPeriodAcknowledge(ANPacket0 ack) {
		acknowledge(ack);
	}

	/**
	 * Called from the reader thread when the device acknowledges a 180 or 181, sent by Save or by
	 * a configuration import. Either way the window reads the values back; a failure is also shown
	 * until the next Save.
	 */
	private void acknowledge(final ANPacket0 ack) {
		if (shell != null) {
			main.display.asyncExec(new Runnable() {
				public void run() {
					if (shell != null) {
						if (ack.acknowledgeResult != ANPacket0.ACKNOWLEDGE_SUCCESS) {
							// Each failure names the acknowledged packet ID and the result code in
							// brackets. Failures are added one per line to any already shown.
							String text = main.messages.getString("configuration_failed") + ": " + ack.packetIdBeingAcknowledged + " (" + ack.acknowledgeResult + ")";
							lblStatus.setText(lblStatus.getText().isEmpty() ? text : lblStatus.getText() + "\n" + text);
							// Packing grows the window to fit the extra status line.
							shell.pack();
						}
						// The window relocks even after a failure, so the fields return to the
						// device's values instead of the rejected edits.
						setUpToDate(false);
					}
				}
			});
		}
	}

	/**
	 * Fills the rate column from the timer period text and each row's period; a rate is left
	 * blank while the timer period does not parse, and a period of 0 shows 0.
	 */
	private void updateRates() {
		for (TableItem item : table.getItems()) {
			try {
				// The timer period is in microseconds, so ticks is the interval in µs. For
				// example, a timer period of 1000 and a row period of 10 give 10000 µs and a rate
				// of 1000000.0 / 10000 = 100.000 Hz. The int is widened to long before the
				// multiplication.
				long ticks = Integer.parseInt(textTimerPeriod.getText()) * Long.parseLong(item.getText(1));
				// Without this check, a zero interval would print an infinite rate.
				item.setText(2, ticks == 0 ? "0" : String.format(Locale.ENGLISH, "%.3f", 1000000.0 / ticks));
			} catch (NumberFormatException e) {
				// A row whose period text does not parse is also left blank.
				item.setText(2, "");
			}
		}
	}

	private void setUpToDate(Boolean upToDate) {
		this.upToDate = upToDate;
		textTimerPeriod.setEnabled(upToDate);
		btnUtcSynchronisation.setEnabled(upToDate);
		// The table is disabled too, so rows cannot be selected or copied while new values are
		// awaited.
		table.setEnabled(upToDate);
		textPacketId.setEnabled(upToDate);
		textPeriod.setEnabled(upToDate);
		btnAdd.setEnabled(upToDate);
		btnRemove.setEnabled(upToDate);
		btnSave.setEnabled(upToDate);
		if (upToDate == false)
			timer.run();
		else
			main.display.timerExec(-1, timer);
	}

	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("packet_rates"));
		shell.setImage(new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png")));
		GridLayout gl_shell = new GridLayout(3, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				main.display.timerExec(-1, timer);
				shell.dispose();
				shell = null;
			}
		});

		Label lblTimerPeriod = new Label(shell, SWT.NONE);
		lblTimerPeriod.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblTimerPeriod.setText(main.messages.getString("packet_timer_period") + ":");

		textTimerPeriod = new Text(shell, SWT.BORDER);
		textTimerPeriod.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// This also fires when update calls setText, which is how rates refresh after a 180
		// arrives.
		textTimerPeriod.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateRates();
			}
		});

		Label lblMicroseconds = new Label(shell, SWT.NONE);
		lblMicroseconds.setText("µs");

		new Label(shell, SWT.NONE);
		btnUtcSynchronisation = new Button(shell, SWT.CHECK);
		btnUtcSynchronisation.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		btnUtcSynchronisation.setText(main.messages.getString("utc_synchronisation"));

		table = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		GridData gd_table = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		gd_table.heightHint = 200;
		table.setLayoutData(gd_table);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		// The column order matters, because rows are read and written by column index 0, 1 and 2.
		for (String columnName : new String[] {main.messages.getString("packet_id"), main.messages.getString("period"), main.messages.getString("rate") + " (Hz)"}) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setWidth(110);
			column.setText(columnName);
		}
		// A selected row is copied into the fields below, to be changed with Add.
		table.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// e.item is the row the event reports. Selecting several rows copies only that one
				// row.
				TableItem item = (TableItem) e.item;
				textPacketId.setText(item.getText(0));
				textPeriod.setText(item.getText(1));
			}
		});

		Label lblPacketId = new Label(shell, SWT.NONE);
		lblPacketId.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPacketId.setText(main.messages.getString("packet_id") + ":");

		textPacketId = new Text(shell, SWT.BORDER);
		textPacketId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		btnAdd = new Button(shell, SWT.NONE);
		btnAdd.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnAdd.setText(main.messages.getString("add"));
		btnAdd.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				try {
					int packetId = Integer.parseInt(textPacketId.getText());
					long period = Long.parseLong(textPeriod.getText());
					// The ID must fit one byte and the period an unsigned 32-bit value. Input
					// outside these ranges, or text that does not parse, adds nothing.
					if (packetId < 0 || packetId > 255 || period < 0 || period > 0xFFFFFFFFL) return;
					// An ID already listed gets the new period, any other a new row.
					TableItem item = null;
					for (TableItem existing : table.getItems()) {
						// The match compares text. This works because every ID in the table is
						// written with Integer.toString.
						if (existing.getText(0).equals(Integer.toString(packetId)))
							item = existing;
					}
					if (item == null) {
						// A full table refuses new IDs but still lets an existing ID take a new
						// period.
						if (table.getItemCount() >= MAXIMUM_ENTRIES) return;
						item = new TableItem(table, SWT.NONE);
						item.setText(0, Integer.toString(packetId));
					}
					item.setText(1, Long.toString(period));
					updateRates();
				} catch (NumberFormatException e) {
					System.err.println(e.toString());
				}
			}
		});

		Label lblPeriod = new Label(shell, SWT.NONE);
		lblPeriod.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPeriod.setText(main.messages.getString("period") + ":");

		textPeriod = new Text(shell, SWT.BORDER);
		textPeriod.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		btnRemove = new Button(shell, SWT.NONE);
		btnRemove.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnRemove.setText(main.messages.getString("remove"));
		btnRemove.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				// Every selected row is removed. With nothing selected, nothing changes.
				table.remove(table.getSelectionIndices());
			}
		});

		lblStatus = new Label(shell, SWT.NONE);
		lblStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 3, 1));
		btnSave.setText(main.messages.getString("save"));
		btnSave.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				try {
					int timerPeriod = Integer.parseInt(textTimerPeriod.getText());
					// The timer period must fit an unsigned 16-bit field. A zero period is
					// refused.
					if (timerPeriod < 1 || timerPeriod > 65535) return;
					ANPacket packet = new ANPacket(4, 180);
					packet.data[0] = 1;
					packet.data[1] = (byte) (btnUtcSynchronisation.getSelection() ? 1 : 0);
					TypeConversion.int16ToBytes(packet.data, 2, timerPeriod);

					// The list replaces the device's: the clear flag drops the IDs left out.
					TableItem[] items = table.getItems();
					int[] packetID = new int[items.length];
					long[] packetPeriod = new long[items.length];
					// All rows are parsed before anything is transmitted, so a row that fails to
					// parse means neither packet is sent.
					for (int i = 0; i < items.length; i++) {
						packetID[i] = Integer.parseInt(items[i].getText(0));
						packetPeriod[i] = Long.parseLong(items[i].getText(1));
					}
					// The 180 is sent before the 181.
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					main.transmitData(ANPacketDecoder.packetEncode(new ANPacket181(true, true, packetID, packetPeriod).toANPacket()));
					// Clearing the status leaves only failures acknowledged after this Save on
					// show.
					lblStatus.setText("");
					// Locking starts the poll, so the window reloads whatever the device reports
					// back.
					setUpToDate(false);
				} catch (NumberFormatException e) {
					System.err.println(e.toString());
				}
			}
		});

		timer = new Runnable() {
			public void run() {
				if (upToDate == false) {
					ANPacket packet = new ANPacket(2, 1);
					packet.data[0] = (byte) 180;
					// Both IDs go in one request, asked for every second until a 181 arrives.
					packet.data[1] = (byte) 181;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					main.display.timerExec(1000, this);
				}
			}
		};

		// This must follow the timer's assignment, because setUpToDate runs the timer and enables
		// or disables every widget built above.
		setUpToDate(false);
	}
}
