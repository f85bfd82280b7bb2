package org.zalrelin.midp.blocks;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.zalrelin.midp.common.SplashCanvas;

/**
 * This class represents the main game. It has three basic functions:
 * <ol>
 * <li>It organizes users commands
 * <li>It makes sure that for every module exists an instance
 * <li>It opens up the menu
 * </ol>
 *
 */
public class Blocks extends MIDlet implements CommandListener {
    private static final String emptyString = "";
    private static final String blankString = "";

    /**
     * Shows the help
     */
    private Alert helpAlert = new Alert(
      /* title */decodeString(""),
      /* alertText */decodeString(""),
      /*image*/null, AlertType.INFO);

    /**
     * Shows some informations about the game
     */
    private Alert aboutAlert = new Alert(
      /* title */decodeString(""),
      /* alertText */decodeString(""),
      /*image*/null, AlertType.INFO);

    /**
     * Command to create a new game
     */
    private Command newGameCommand = new Command(
      /* label */decodeString(""),
      /* commandType */Command.OK,
      /* priority */1);
    /**
     * Command to show more informations about this project
     */
    private Command aboutCommand = new Command(
      /* label */decodeString(""),
      /* commandType */Command.SCREEN,
      /* priority */1);
    /**
     * Command to leave this game
     */
    private Command exitCommand = new Command(
      /* label */decodeString(""),
      /* commandType */Command.SCREEN,
      /* priority */2);
    /**
     * Command to pause the game
     */
    private Command pauseCommand = new Command(
      /* label */decodeString(""),
      /* commandType */Command.OK,
      /* priority */0);
    /**
     * Command to resume the game
     */
    private Command resumeCommand = new Command(
      /* label */decodeString(""),
      /* commandType */Command.OK,
      /* priority */0);
    /**
     * Command to show the help dialog
     */
    private Command helpCommand = new Command(
      /* label */decodeString(""),
      /* commandType */Command.SCREEN,
      /* priority */1);
    /**
     * The screen that was current when this MIDlet was paused.
     */
    private Displayable savedDisplayable;
    /**
     * This Canvas shows the game itself.
     */
    private GameCanvas gameCanvas = null;
    public static boolean enabled;

    /**
     * Makes the alerts stay until they are dismissed
     * @see MIDlet#MIDlet
     */
    public Blocks() {
        super();
        aboutAlert.setTimeout(Alert.FOREVER);
        helpAlert.setTimeout(Alert.FOREVER);
        if (SplashCanvas.count != 0) {
          enabled = !enabled;
        }
    }

    /**
     * Is called when this MIDlet starts
     * @see MIDlet#startApp
     */
    public void startApp() {
        if (savedDisplayable != null) {
          Display.getDisplay(this).setCurrent(savedDisplayable);
          return;
        }
        if (gameCanvas == null) {
          gameCanvas = new GameCanvas(Display.getDisplay(this));
          gameCanvas.addCommand(newGameCommand);
          gameCanvas.addCommand(helpCommand);
          gameCanvas.addCommand(aboutCommand);
          gameCanvas.addCommand(exitCommand);
          gameCanvas.setCommandListener(this);
        }
        new SplashCanvas(Display
          .getDisplay(this), gameCanvas);
    }
    /**
     * Is called when this MIDlet gets paused
     * @see MIDlet#pauseApp
     */
    public void pauseApp() {
        this.savedDisplayable = Display.getDisplay(this).getCurrent();
        if (gameCanvas != null) {
            gameCanvas.setPaused(true);
            gameCanvas.removeCommand(pauseCommand);
            gameCanvas.addCommand(resumeCommand);
        }
        Display.getDisplay(this).setCurrent(null);
    }
    /**
     * Is called when this MIDlet is freed
     * @see MIDlet#destroyApp
     */
    public void destroyApp(boolean unconditional) {
        this.gameCanvas.stop();
        this.gameCanvas = null;
        Display.getDisplay(this).setCurrent(null);
    }
    /**
     * This routine handles the commands to correctly react to user inputs.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
          destroyApp(false);
          notifyDestroyed();
          return;
        }
        if (command == aboutCommand) {
          Display.getDisplay(this).setCurrent(aboutAlert);
          return;
        }
        if (command == helpCommand) {
          Display.getDisplay(this).setCurrent(helpAlert);
          return;
        }
        if (command == newGameCommand) {
          if (gameCanvas != null) {
            gameCanvas.stop();
          }
          gameCanvas = new GameCanvas(Display.getDisplay(this));
          gameCanvas.addCommand(pauseCommand);
          gameCanvas.addCommand(exitCommand);
          gameCanvas.addCommand(newGameCommand);
          gameCanvas.addCommand(helpCommand);
          gameCanvas.addCommand(aboutCommand);
          gameCanvas.setCommandListener(this);
          Display.getDisplay(this).setCurrent(gameCanvas);
          gameCanvas.start();
          return;
        }
        if (command == pauseCommand) {
          gameCanvas.setPaused(true);
          gameCanvas.removeCommand(pauseCommand);
          gameCanvas.removeCommand(newGameCommand);
          gameCanvas.addCommand(resumeCommand);
          gameCanvas.addCommand(newGameCommand);
          return;
        }
        if (command == resumeCommand) {
          gameCanvas.removeCommand(resumeCommand);
          gameCanvas.removeCommand(newGameCommand);
          gameCanvas.addCommand(pauseCommand);
          gameCanvas.addCommand(newGameCommand);
          gameCanvas.setPaused(false);
        }
    }
    private static String decodeString(String toDecode) {
        char[] ca = toDecode.toCharArray();
        int i = 0;
        if (ca.length > 0) do {
            switch (i % 5) {
            case 0: ca[i] ^= 115; break;
            case 1: ca[i] ^= 44; break;
            case 2: ca[i] ^= 109; break;
            case 3: ca[i] ^= 31; break;
            default: ca[i] ^= 16; break;
            }
            i++;
        } while (i < ca.length);
        return new String(ca);
    }
}
