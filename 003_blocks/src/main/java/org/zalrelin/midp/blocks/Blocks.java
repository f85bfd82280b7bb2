/*
 * Runs a falling-blocks game as a MIDlet: it builds a start canvas and a help form, then switches
 * the display between them and a game screen in response to commands. Every command reports to
 * commandAction, which compares it by identity and either changes the current Displayable or
 * drives the game object through start, setPaused and stop. The game object exists only between
 * the start and end commands. Pause, resume and end are attached only to that game screen, so they
 * can only arrive after start has run.
 */
package org.zalrelin.midp.blocks;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class Blocks extends MIDlet implements CommandListener
{
    private GameScreen game;
    private Canvas boardCanvas;
    private Form helpForm;

    private Command startCommand;
    private Command helpCommand;
    private Command exitCommand;
    private Command pauseCommand;
    private Command resumeCommand;
    private Command endCommand;
    private Command backCommand;

    private static final String EMPTY = "";

    public Blocks ()
    {
        // Every label passes through decrypt, which XORs each character with a repeating
        // five-value key, so the same call both encodes and decodes.
        helpForm = new Form(decrypt(""));
        startCommand = new Command(decrypt(""), Command.OK, 1);
        helpCommand = new Command(decrypt(""), Command.OK, 1);
        exitCommand = new Command(decrypt(""), Command.EXIT, 1);
        pauseCommand = new Command(decrypt(""), Command.CANCEL, 1);
        resumeCommand = new Command(decrypt(""), Command.CANCEL, 1);
        endCommand = new Command(decrypt(""), Command.STOP, 1);
        backCommand = new Command(decrypt(""), Command.STOP, 1);

        // The start canvas carries start, help and exit; the game screen is given its own command
        // set later in commandAction.
        boardCanvas = new BoardCanvas();
        boardCanvas.addCommand(startCommand);
        boardCanvas.addCommand(helpCommand);
        boardCanvas.addCommand(exitCommand);
        boardCanvas.setCommandListener(this);

        helpForm.append(decrypt(""));
        helpForm.addCommand(backCommand);
        helpForm.setCommandListener(this);
        // Both fields are static, so this reads and changes state shared by every instance of
        // those classes, not state owned by this MIDlet.
        if (GameOverException.errorCode != 0)
            BoardCanvas.mode += 1;
    }

    public void startApp ()
    {
        // Runs on first launch and again on every resume after pauseApp, so the start canvas is
        // always what becomes current.
        Display.getDisplay(this).setCurrent(boardCanvas);
    }

    public void commandAction (Command command, Displayable displayable)
    {
        if (command == exitCommand)
        {
            // MIDP does not call destroyApp as part of notifyDestroyed, so it is invoked here
            // first.
            destroyApp(false);
            notifyDestroyed();
        }
        else if (command == helpCommand)
        {
            Display.getDisplay(this).setCurrent(helpForm);
        }
        else if (command == startCommand)
        {
            // A new GameScreen is built on every start, wired to this listener and made current
            // before start is called.
            game = new GameScreen(Display.getDisplay(this));
            game.addCommand(pauseCommand);
            game.addCommand(endCommand);
            game.setCommandListener(this);
            Display.getDisplay(this).setCurrent(game);
            game.start();
        }
        else if (command == pauseCommand)
        {
            // Pause and resume replace each other on the game screen, so only one of the two is
            // offered at a time.
            game.setPaused(true);
            game.removeCommand(pauseCommand);
            game.addCommand(resumeCommand);
        }
        else if (command == resumeCommand)
        {
            game.removeCommand(resumeCommand);
            game.addCommand(pauseCommand);
            game.setPaused(false);
        }
        else if (command == endCommand)
        {
            game.stop();
            // Dropping the reference means the next start builds a fresh game instead of reusing
            // this one.
            game = null;
            Display.getDisplay(this).setCurrent(boardCanvas);
        }
        else if (command == backCommand)
            Display.getDisplay(this).setCurrent(boardCanvas);
    }

    /**
     * Passing null asks the device to move the application to the background.
     */
    public void pauseApp () { Display.getDisplay(this).setCurrent(null); }
    public void destroyApp (boolean unconditional) { }

    // Decodes an obfuscated string literal.
    private static String decrypt (String s)
    {
        char[] chars = s.toCharArray();

        for (int i = 0; i < chars.length; i++)
        {
            int key;

            // The key cycles with the character index; for example, characters 0 and 5 use 40, and
            // character 7 uses 98 because 7 % 5 = 2.
            switch (i % 5)
            {
                case 0: key = 40; break;
                case 1: key = 57; break;
                case 2: key = 98; break;
                case 3: key = 86; break;
                default: key = 37; break;
            }

            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars);
    }
}
