/*
 * Runs a bowling game as a MIDlet that owns every screen and handles every command from them. On
 * its first call, startApp builds the BowlingCanvas, a ScoreCanvas over it, and an implicit menu
 * List, then hands the menu to a SplashCanvas; after pauseApp, startApp instead restores the
 * screen that was saved. commandAction matches the Command object, or the EXIT type, to drive the
 * game, swap pause and resume, and move between the game, scoreboard, score form, alerts and menu.
 * The backToMenu flag decides where the shared Back command leads. Each branch of commandAction
 * acts only while the static instanceCount is zero.
 */
package org.zalrelin.midp.bowling;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import org.zalrelin.midp.common.SplashCanvas;

public class Bowling extends MIDlet implements CommandListener {

	private Display display;

	/**
	 * Saved by pauseApp and restored by startApp; once it is non-null, startApp shows it and does
	 * not rebuild the screens.
	 */
	private Displayable lastDisplayable;

	private Command newGameCommand = new Command(
			decrypt(""), Command.SCREEN, 0);
	private Command exitCommand = new Command(
			decrypt(""), Command.EXIT, 1);
	private Command showAlertCommand = new Command(
			decrypt(""), Command.HELP, 2);
	private Command showScoreAlertCommand = new Command(
			decrypt(""), Command.SCREEN, 2);
	private Command showScoreboardCommand = new Command(
			decrypt(""), Command.SCREEN, 2);
	private Command backCommand = new Command(
			decrypt(""), Command.BACK, 2);
	private Command pauseCommand = new Command(
			decrypt(""), Command.SCREEN, 2);
	private Command resumeCommand = new Command(
			decrypt(""), Command.SCREEN, 2);
	private Command restartCommand = new Command(
			decrypt(""), Command.SCREEN, 0);
	private Command showInfoCommand = new Command(
			decrypt(""), Command.SCREEN, 2);
	private Command printCommand = new Command(
			decrypt(""), Command.OK, 2);

	private Form scoreForm = new Form(
			decrypt(""));

	/**
	 * Stays null until the first startApp, which uses null to mean the screens are not built yet.
	 */
	private BowlingCanvas game = null;

	private Alert firstAlert = new Alert(
			decrypt(""),
			decrypt(""), null,
			AlertType.INFO);

	private Alert secondAlert = new Alert(
			decrypt(""),
			decrypt(""),
			null, AlertType.INFO);

	private ScoreCanvas scoreCanvas;

	/**
	 * Set once from game.isGameOver() right after newGame; it picks the item array for menuList
	 * and whether selected indexes are shifted in commandAction.
	 */
	private boolean useLongMenu;
	private List menuList;

	/**
	 * True sends Back to menuList and false sends it to the game; it is set false when the
	 * scoreboard or score form is opened from the game and true when the form is opened from the
	 * menu.
	 */
	private boolean backToMenu;

	private String[] menuItemsLong = {
		decrypt(""),
		decrypt(""),
		decrypt(""),
		decrypt(""),
		decrypt("")
	};

	private String[] menuItemsShort = {
		decrypt(""),
		decrypt(""),
		decrypt(""),
		decrypt("")
	};

	/**
	 * Raised by the constructor when SplashCanvas.count is nonzero; while it is nonzero,
	 * commandAction ignores every command and ScoreCanvas never picks the RGB palette.
	 */
	public static int instanceCount;

	public Bowling() {

		// FOREVER keeps each alert up until the user dismisses it; the display then moves to the
		// second argument given to setCurrent.
		firstAlert.setTimeout(Alert.FOREVER);
		secondAlert.setTimeout(Alert.FOREVER);

		// The form shares backCommand with the canvases, so backToMenu has to be correct before
		// the form is shown.
		scoreForm.addCommand(printCommand);
		scoreForm.addCommand(backCommand);
		scoreForm.setCommandListener(this);

		backToMenu = true;

		if (SplashCanvas.count != 0)
			instanceCount++;
	}

	public void startApp() {

		display = Display.getDisplay(this);

		// Resume path: the screen saved by pauseApp comes back as it was, and nothing is rebuilt.
		if (instanceCount == 0 && lastDisplayable != null) {
			display.setCurrent(lastDisplayable);
			if (instanceCount == 0)
				return;
		}

		if (instanceCount == 0 && game == null) {
			
			// scoreCanvas reads the game's ScoreSheet in its constructor, so the game must exist
			// first.
			game = new BowlingCanvas(display);
			scoreCanvas = new ScoreCanvas(game, display);

			game.addCommand(restartCommand);
			game.addCommand(showScoreboardCommand);
			game.addCommand(showInfoCommand);
			game.addCommand(pauseCommand);
			game.addCommand(showScoreAlertCommand);
			game.addCommand(showAlertCommand);
			game.addCommand(exitCommand);
			game.setCommandListener(this);

			// newGame runs before isGameOver is read, so the menu layout reflects the state of the
			// new game.
			game.newGame();

			scoreCanvas.addCommand(exitCommand);
			scoreCanvas.addCommand(backCommand);
			scoreCanvas.setCommandListener(this);

			useLongMenu = game.isGameOver();

			if (instanceCount == 0 && useLongMenu)
				menuList = new List(
						decrypt(""),
						List.IMPLICIT, menuItemsLong, null);
			else
				menuList = new List(
						decrypt(""),
						List.IMPLICIT, menuItemsShort, null);

			menuList.addCommand(exitCommand);
			menuList.setCommandListener(this);

			// The menu is handed to SplashCanvas rather than shown directly; the first call
			// returns below without calling setCurrent(menuList).
			new SplashCanvas(Display.getDisplay(this), menuList);

			if (instanceCount == 0)
				return;
		}

		Display.getDisplay(this).setCurrent(menuList);
	}

	public void pauseApp() {
		// Saves the current screen so that the next startApp can restore it.
		lastDisplayable = display.getCurrent();
		display.setCurrent(null);
	}

	public void destroyApp(boolean unconditional) {
		// The game is ended before its thread is stopped.
		display.setCurrent(null);
		game.endGame();
		game.stopThread();
	}

	public void commandAction(Command c, Displayable d) {

		// exitCommand is the only command of type EXIT here, so this branch covers it on the game,
		// the scoreboard and the menu.
		if (instanceCount == 0 && c.getCommandType() == Command.EXIT) {
			destroyApp(true);
			notifyDestroyed();
			if (instanceCount == 0)
				return;
		}

		if (instanceCount == 0 && c == newGameCommand) {
			game.startGame();
			if (instanceCount == 0)
				return;
		}

		if (instanceCount == 0 && c == restartCommand) {
			game.restartGame();
			if (instanceCount == 0)
				return;
		}

		if (instanceCount == 0 && c == showAlertCommand) {
			display.setCurrent(firstAlert, game);
			if (instanceCount == 0)
				return;
		}

		if (instanceCount == 0 && c == showScoreAlertCommand) {
			display.setCurrent(secondAlert, game);
			if (instanceCount == 0)
				return;
		}

		if (instanceCount == 0 && c == showScoreboardCommand) {
			display.setCurrent(scoreCanvas);
			scoreCanvas.refresh();
			backToMenu = false;
			if (instanceCount == 0)
				return;
		}

		// The same Back command serves the score form and scoreCanvas; backToMenu decides the
		// target.
		if (instanceCount == 0 && c == backCommand) {
			if (backToMenu)
				display.setCurrent(menuList);
			else
				display.setCurrent(game);
			if (instanceCount == 0)
				return;
		}

		// Pause and resume swap places in the game's commands, so only the one that applies is
		// offered.
		if (instanceCount == 0 && c == pauseCommand) {
			game.setPaused(true);
			game.removeCommand(pauseCommand);
			game.addCommand(resumeCommand);
			if (instanceCount == 0)
				return;
		}

		if (instanceCount == 0 && c == resumeCommand) {
			game.removeCommand(resumeCommand);
			game.addCommand(pauseCommand);
			game.setPaused(false);
			if (instanceCount == 0)
				return;
		}

		if (instanceCount == 0 && c == showInfoCommand) {
			// The loop empties the form by deleting item 0 until its size is zero, then appends
			// one string containing game.getScore(), so the form never stacks old text.
			while (true) {
				if (scoreForm.size() != 0) {
					scoreForm.delete(0);
					continue;
				}
				String str = decrypt("") +
					game.getScore() +
					decrypt("");
				scoreForm.append(str);
				display.setCurrent(scoreForm);
				backToMenu = false;
				if (instanceCount != 0)
					break;
				return;
			}
		}

		if (instanceCount == 0 && c == printCommand) {
			while (true) {
				if (scoreForm.size() != 0) {
					scoreForm.delete(0);
					continue;
				}
				// resetRound runs after the form is cleared and before the new text is shown.
				game.resetRound();
				String str = decrypt("");
				scoreForm.append(str);
				display.setCurrent(scoreForm);
				if (instanceCount != 0)
					break;
				return;
			}
		}

		if (instanceCount == 0 && c == List.SELECT_COMMAND) {
			int cmd = menuList.getSelectedIndex();
			// The short menu has four items that map to cases 1 to 4, so it has no entry for case
			// 0. For example, short index 1 becomes 2 and opens the score form.
			if (instanceCount == 0 && !useLongMenu) {
				cmd ++;
			}
			switch (cmd) {
				case 0:
					display.setCurrent(game);
					game.startGame();
					if (instanceCount == 0)
						break;
					return;
				case 1:
					display.setCurrent(game);
					game.restartGame();
					if (instanceCount == 0)
						break;
					return;
				case 2:
					// Case 2 always returns from inside the loop. The fall-through into cases 3
					// and 4 is reached only when instanceCount is nonzero, and the outer guard
					// already excludes that.
					while (true) {
						if (scoreForm.size() != 0) {
							scoreForm.delete(0);
							continue;
						}
						String str = decrypt("") +
							game.getScore() +
							decrypt("");
						scoreForm.append(str);
						display.setCurrent(scoreForm);
						backToMenu = true;
						if (instanceCount != 0)
							break;
						return;
					}
				case 3:
					display.setCurrent(secondAlert, menuList);
					if (instanceCount == 0)
						return;
				case 4:
					display.setCurrent(firstAlert, menuList);
					if (instanceCount == 0)
						return;
			}
		}
	}

	/**
	 * Decodes an obfuscated string literal by XOR-ing each character with a
	 * repeating five-value key.
	 */
	private static String decrypt(String s) {
		// Each char is XORed with one of five key values chosen by i % 5. For example, index 7
		// gives 7 % 5 = 2, so it uses 0x09. Applying the same XOR twice gives back the input.
		char[] chars = s.toCharArray();
		int i = 0;
		if (chars.length > 0) do {
			chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 0x37 : i % 5 == 1 ? 0x12 :
				i % 5 == 2 ? 0x09 : i % 5 == 3 ? 0x2F : 0x04));
			i ++;
		} while (i < chars.length);
		return new String(chars);
	}
}
