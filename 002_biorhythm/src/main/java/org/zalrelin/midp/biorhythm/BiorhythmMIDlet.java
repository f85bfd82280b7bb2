/*
 * Runs the biorhythm application by wiring a date-entry form and a graph canvas to one command
 * listener. The chosen birth date is kept in a record store as a single 8-byte long and passed to
 * the canvas to compute curves. On start the stored date is loaded: with none the form is shown,
 * otherwise the graph is drawn and the form's Exit is traded for Apply and Cancel. Date edits,
 * Apply, Cancel and shutdown write the date back, and each curve's Show and Hide commands are
 * swapped for one another as curves are toggled.
 */
package org.zalrelin.midp.biorhythm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * <code>BiorhythmMIDlet</code> is the MIDlet for the Biorhythm application.
 *
 * @see org.zalrelin.midp.biorhythm.BiorhythmCanvas
 * @see javax.microedition.midlet.MIDlet
 */
public final class BiorhythmMIDlet extends MIDlet
	implements CommandListener, ItemStateListener
{
	/** Unused string constants. */
	private static final String
	 emptyTextA = "";
	private static final String
	 emptyTextB = "";
	private static final String
	 emptyTextC = "";

	/** Exit command. */
	private Command exitCommand =
		new Command(decodeString(""), Command.EXIT, 1);
	/** Cancel command. */
	private Command cancelCommand =
		new Command(decodeString(""), Command.BACK, 1);
	/** Set Date command. */
	private Command setDateCommand =
		new Command(decodeString(""), Command.SCREEN, 1);
	/** Apply (Done) command. */
	private Command applyCommand =
		new Command(decodeString(""), Command.OK, 1);
	/** About text command. */
	private Command aboutCommand =
		new Command(decodeString(""), Command.HELP, 1);
	/** Help text command. */
	private Command helpCommand =
		new Command(decodeString(""), Command.HELP, 2);
	/** Show Physical Cycle command. */
	private Command showPhysicalCommand =
		new Command(decodeString(""), Command.SCREEN, 2);
	/** Show Emotional Cycle command. */
	private Command showEmotionalCommand =
		new Command(decodeString(""), Command.SCREEN, 3);
	/** Show Intellectual Cycle command. */
	private Command showIntellectualCommand =
		new Command(decodeString(""), Command.SCREEN, 4);
	/** Hide Physical Cycle command. */
	private Command hidePhysicalCommand =
		new Command(decodeString(""), Command.SCREEN, 2);
	/** Hide Emotional Cycle command. */
	private Command hideEmotionalCommand =
		new Command(decodeString(""), Command.SCREEN, 3);
	/** Hide Intellectual Cycle command. */
	private Command hideIntellectualCommand =
		new Command(decodeString(""), Command.SCREEN, 4);

	/** Form used for entering the birth date. */
	private Form dateForm = new Form(decodeString(""));
	/** Form field/item for entering birth date. */
	private DateField birthDateField =
		new DateField(decodeString(""), DateField.DATE);
	/** Canvas used for displaying the biorhythm graph. */
	private BiorhythmCanvas graphCanvas = new BiorhythmCanvas();
	/** Cached date for saving the current birth date. */
	private Date savedDate;
	/** Alert used for displaying information about the application. */
	private Alert aboutAlert =
		new Alert(decodeString(""),
			  decodeString(""),
			  null, AlertType.INFO);
	/** Alert used for displaying help on using the application. */
	private Alert helpAlert =
		new Alert(decodeString(""),
			  decodeString(""),
			  null, AlertType.INFO);

	/**
	 * Constructs the Biorhythm MIDlet.
	 */
	public BiorhythmMIDlet() {
		if (sessionFlag) {
			BiorhythmCanvas.tickCount += 1;
		}

		// With a FOREVER timeout the alerts stay up until dismissed, and because they are shown
		// with setCurrent(Alert) alone, dismissing one returns to whichever screen was current,
		// the form or the graph.
		this.aboutAlert.setTimeout(Alert.FOREVER);
		this.helpAlert.setTimeout(Alert.FOREVER);

		this.graphCanvas.addCommand(this.exitCommand);
		this.graphCanvas.addCommand(this.setDateCommand);
		// The canvas starts with the three Hide commands because every curve is drawn by default;
		// commandAction swaps each for its Show twin.
		this.graphCanvas.addCommand(this.hidePhysicalCommand);
		this.graphCanvas.addCommand(this.hideEmotionalCommand);
		this.graphCanvas.addCommand(this.hideIntellectualCommand);
		this.graphCanvas.addCommand(this.aboutCommand);
		this.graphCanvas.addCommand(this.helpCommand);
		this.graphCanvas.setCommandListener(this);

		this.dateForm.append(this.birthDateField);
		this.dateForm.addCommand(this.exitCommand);
		this.dateForm.addCommand(this.aboutCommand);
		this.dateForm.addCommand(this.helpCommand);
		this.dateForm.setCommandListener(this);
		// Registering this listener makes itemStateChanged run on each user edit of the date
		// field.
		this.dateForm.setItemStateListener(this);
	}

	/**
	 * Starts this MIDlet.
	 */
	public void startApp() {
		// loadDate must run before the null test below; when no record store exists yet the field
		// stays empty and the form is shown.
		loadDate();

		if (this.birthDateField.getDate() == null) {
			Display.getDisplay(this).setCurrent(this.dateForm);
			return;
		}

		// Reached only with a stored date, so the form will later be opened through Set Date and
		// offers Apply and Cancel instead of Exit.
		this.dateForm.addCommand(this.applyCommand);
		this.dateForm.removeCommand(this.exitCommand);
		this.dateForm.addCommand(this.cancelCommand);
		// getTime gives milliseconds since the epoch, which computeCurves subtracts from the
		// current time to count elapsed days.
		this.graphCanvas.computeCurves(
			this.birthDateField.getDate().getTime());
		Display.getDisplay(this).setCurrent(this.graphCanvas);
	}

	/**
	 * Pauses the MIDlet. Since this is such a minimal application,
	 * it does nothing.
	 */
	public void pauseApp() {
	}

	/**
	 * Destroys the MIDlet.
	 *
	 * @param unconditional ignored
	 */
	public void destroyApp(boolean unconditional) {
		// Writes the field's date on shutdown; saveDate does nothing when the field is empty.
		saveDate();
	}

	/**
	 * Handles commands from the graph canvas and date form.
	 */
	public void commandAction(Command command, Displayable displayable) {
		// Each test compares identity with one command field, so one call acts on at most one
		// command. Exit calls destroyApp itself because notifyDestroyed does not invoke it.
		if (command == this.exitCommand) {
			destroyApp(false);
			notifyDestroyed();
		}
		if (command == this.cancelCommand) {
			// savedDate was captured when Set Date was chosen; since itemStateChanged has already
			// stored every edit, restoring the field and saving here rolls the record store back
			// as well.
			this.birthDateField.setDate(savedDate);
			saveDate();
			Display.getDisplay(this).setCurrent(this.graphCanvas);
		}
		if (command == this.setDateCommand) {
			// Snapshot taken before editing so Cancel can restore it.
			this.savedDate = this.birthDateField.getDate();
			Display.getDisplay(this).setCurrent(this.dateForm);
		}
		if (command == this.applyCommand) {
			// Apply is added only when the field holds a date (by startApp after loading, or by
			// itemStateChanged), so getDate is expected to be non-null here.
			this.graphCanvas.computeCurves(
				this.birthDateField.getDate().getTime());
			Display.getDisplay(this).setCurrent(this.graphCanvas);
			saveDate();
		}
		if (command == this.aboutCommand) {
			Display.getDisplay(this).setCurrent(this.aboutAlert);
		}
		if (command == this.helpCommand) {
			Display.getDisplay(this).setCurrent(this.helpAlert);
		}
		if (command == this.showPhysicalCommand) {
			// Removing the chosen command and adding its twin leaves exactly one of Show or Hide
			// per curve on the canvas.
			this.graphCanvas.removeCommand(showPhysicalCommand);
			this.graphCanvas.addCommand(hidePhysicalCommand);
			this.graphCanvas.setShowPhysical(true);
		}
		if (command == this.showEmotionalCommand) {
			this.graphCanvas.removeCommand(showEmotionalCommand);
			this.graphCanvas.addCommand(hideEmotionalCommand);
			this.graphCanvas.setShowEmotional(true);
		}
		if (command == this.showIntellectualCommand) {
			this.graphCanvas.removeCommand(showIntellectualCommand);
			this.graphCanvas.addCommand(hideIntellectualCommand);
			this.graphCanvas.setShowIntellectual(true);
		}
		if (command == this.hidePhysicalCommand) {
			this.graphCanvas.removeCommand(hidePhysicalCommand);
			this.graphCanvas.addCommand(showPhysicalCommand);
			this.graphCanvas.setShowPhysical(false);
		}
		if (command == this.hideEmotionalCommand) {
			this.graphCanvas.removeCommand(hideEmotionalCommand);
			this.graphCanvas.addCommand(showEmotionalCommand);
			this.graphCanvas.setShowEmotional(false);
		}
		if (command == this.hideIntellectualCommand) {
			this.graphCanvas.removeCommand(hideIntellectualCommand);
			this.graphCanvas.addCommand(showIntellectualCommand);
			this.graphCanvas.setShowIntellectual(false);
		}
	}

	/**
	 * Handles item events from the date form. If an item has changed,
	 * saves the date to record storage and adds the Apply command to
	 * the form.
	 */
	public void itemStateChanged(Item item) {
		if (item == this.birthDateField) {
			saveDate();

			// Apply appears only once a date exists, so it cannot send a null date to
			// computeCurves.
			if (this.birthDateField.getDate() != null) {
				this.dateForm.addCommand(this.applyCommand);
			}
		}
	}

	/**
	 * Save the date to record storage.
	 */
	private void saveDate() {
		// With no date there is nothing to store, and any existing record is left as is.
		if (this.birthDateField.getDate() == null) {
			return;
		}

		byte[] bytes = null;

		try {
			ByteArrayOutputStream baos =
			 new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// writeLong emits 8 bytes, high byte first; loadDate reads them back with readLong.
			dos.writeLong(this.birthDateField.getDate().getTime());
			bytes = baos.toByteArray();
			dos.close();
		} catch (IOException e) {
			System.err.println(e);
		}

		if (bytes != null) {
			try {
				// The create flag is true, so the first save also creates the store.
				RecordStore recordStore =
				 RecordStore.openRecordStore(
					decodeString(""), true);
				try {
					// The store holds at most one record; record IDs start at 1, so the first save
					// adds ID 1 and later saves overwrite it in place.
					if (recordStore.getNumRecords() == 0) {
						recordStore.addRecord(bytes, 0,
							bytes.length);
					} else {
						recordStore.setRecord(1, bytes, 0, bytes.length);
					}
				} finally {
					// The finally block closes the store even when adding or setting the record
					// throws.
					recordStore.closeRecordStore();
				}
			} catch (RecordStoreException e) {
				System.err.println(e);
			}
		}
	}

	/**
	 * Load the date from record storage.
	 */
	private void loadDate() {
		byte[] bytes = null;

		try {
			// The create flag is false: when no store exists the open throws a
			// RecordStoreException subclass, caught below, so bytes stays null and the field keeps
			// its value.
			RecordStore recordStore =
			 RecordStore.openRecordStore(
				decodeString(""), false);
			try {
				if (recordStore.getNumRecords() != 0) {
					bytes = recordStore.getRecord(1);
				}
			} finally {
				recordStore.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			System.err.println(e);
		}

		if (bytes != null) {
			try {
				ByteArrayInputStream bais =
				 new ByteArrayInputStream(bytes);
				DataInputStream dis = new DataInputStream(bais);
				// Rebuilds the date from the 8-byte millisecond value written by saveDate.
				this.birthDateField.setDate(
					new Date(dis.readLong()));
				dis.close();
			} catch (IOException e) {
				System.err.println(e);
			}
		}
	}

	/**
	 * Decodes an XOR-obfuscated string literal.
	 */
	private static String decodeString(String s) {
		// Each character is XORed with a key picked by its position modulo 5 from five fixed
		// values.
		char[] keys = s.toCharArray();
		int length = keys.length;
		boolean flag = (length > 1);

		// For length above 1 the loop walks every character. For length 1 the test length > 0
		// holds, one character is handled and the break below ends the loop. For length 0 the body
		// never runs and the result has no characters.
		for (int i = 0; flag ? i < length : length > 0; i += 1) {
			int key;
			// The key cycles with period 5; for example the character at index 7 uses 7 % 5 = 2,
			// the same key as index 2.
			switch (i % 5) {
			case 0:
				key = 65;
				break;
			case 1:
				key = 72;
				break;
			case 2:
				key = 9;
				break;
			case 3:
				key = 105;
				break;
			default:
				key = 56;
				break;
			}
			// XOR with the same key twice gives back the original character, so running the method
			// on its own result returns the input.
			keys[i] = (char)(((int)keys[i]) ^ key);
			if (!flag) {
				break;
			}
		}

		return new String(keys);
	}

	public static boolean sessionFlag = false;
}
