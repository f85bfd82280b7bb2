/*
 * Runs as a MIDlet that switches the phone display between a menu canvas, an info form and a game
 * canvas, driven entirely by commands. The constructor attaches commands and makes this object the
 * listener for the menu and the form, and commandAction also registers it on each new game canvas.
 * Only the game canvas changes at run time: start creates it, pause and resume swap one command
 * for the other on it, and stop halts it and returns to the menu.
 */
package org.zalrelin.midp.driver;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class Driver extends MIDlet implements CommandListener {

    /**
     * Built once at class load and appended to the info form in array order, one item per entry.
     */
    private final static String[] labels = new String[] {
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

    /**
     * Stays null until the start command, and each start replaces it with a fresh canvas.
     */
    private GameCanvas session = null;

    private InfoCanvas menu = new InfoCanvas();
    private Command exitCommand = new Command(
            decode(""),
            Command.EXIT, 1);
    private Command infoCommand = new Command(
            decode(""),
            Command.OK, 1);
    private Command backCommand = new Command(
            decode(""),
            Command.STOP, 1);
    private Command startCommand = new Command(
            decode(""),
            Command.OK, 1);
    private Command pauseCommand = new Command(
            decode(""),
            Command.CANCEL, 1);
    private Command resumeCommand = new Command(
            decode(""),
            Command.CANCEL, 1);
    private Command stopCommand = new Command(
            decode(""),
            Command.STOP, 1);
    private Form infoForm = new Form(decode(""));

    public Driver() {
        menu.addCommand(exitCommand);
        menu.addCommand(startCommand);
        menu.addCommand(infoCommand);
        menu.setCommandListener(this);
        for (int i=0; i<labels.length; i++) {
            infoForm.append(labels[i]);
        }
        infoForm.addCommand(backCommand);
        infoForm.setCommandListener(this);
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(menu);
    }

    /**
     * Commands are matched by identity against the fields above, so each field must keep the
     * instance that was added to a screen.
     */
    public void commandAction (
            Command c, Displayable d) { 
        if (c == exitCommand) {
            destroyApp (false);
            notifyDestroyed();
        } else if (c == infoCommand) {
            Display.getDisplay(this).setCurrent(infoForm);
        } else if (c == backCommand) {
            Display.getDisplay(this).setCurrent(menu);
        } else if (c == startCommand) {
            // The canvas is made current before start() so that it is showing when it begins
            // running.
            session = new GameCanvas();
            session.addCommand(stopCommand);
            session.addCommand(pauseCommand);
            session.setCommandListener(this);
            Display.getDisplay(this).setCurrent(session);
            session.start();
        } else if (c == pauseCommand) {
            // Pause and resume swap commands so the canvas offers exactly one of them at a time.
            session.setPaused(true);
            session.removeCommand(pauseCommand);
            session.addCommand(resumeCommand);
        } else if (c == resumeCommand) {
            session.setPaused(false);
            session.removeCommand(resumeCommand);
            session.addCommand(pauseCommand);
        } else if (c == stopCommand) {
            session.stop();
            Display.getDisplay(this).setCurrent(menu);
        }
    }

    public void pauseApp() {
        // Clears the screen; a later startApp shows the menu, not the running session.
        Display.getDisplay(this).setCurrent(null);
    }

    public void destroyApp(boolean unconditional) {}

    /**
     * The output has the same length as the input, and the i>0 guard stops the do-while from
     * touching an empty array.
     */
    private static String decode(String s) {
        char[] as = s.toCharArray();
        int i = as.length;
        int j = 0;
        // each character is XOR-masked with a five-value repeating key
        if (i > 0) do {
            int key;
            // The key cycles on j%5, so the sixth character (j=5) reuses case 0.
            switch (j % 5) {
                case 0: key = '\\'; break;
                case 1: key = '_'; break;
                case 2: key = 'H'; break;
                case 3: key = 'T'; break;
                default: key = 16; break;
            }
            as[j] ^= key;
            j++;
        } while (j < i);
        return new String(as);
    }
}
