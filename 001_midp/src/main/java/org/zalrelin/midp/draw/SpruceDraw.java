/*
 * Runs a MIDlet whose main screen is a DrawingCanvas, with commands whose labels, like the alert
 * texts, pass through decode. The constructor attaches the commands, adding about, hide and show
 * only when the canvas reports no pointer events. startApp shows a SplashCanvas on first launch,
 * which hands over to the canvas, and shows the canvas directly afterwards. commandAction maps
 * each command to one canvas or display call. The static flipped flag, read on entry to each of
 * these, is shared with BitmapCodec.
 */
package org.zalrelin.midp.draw;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.zalrelin.midp.common.SplashCanvas;

/**
 * Simple drawing application.
 */
public class SpruceDraw extends MIDlet implements CommandListener {
    private static final String alertTitle = "";
    private static final String alertBody = "";

    /**
     * Single drawing canvas that most commands act on and that the splash returns to.
     */
    private DrawingCanvas screen = new DrawingCanvas();
    private Alert aboutAlert = new Alert(decode(""),
                                  decode(""),
                                  null,
                                  AlertType.INFO);

    private Alert helpAlert = new Alert(decode(""),
                                  decode(""),
                                  null,
                                  AlertType.INFO);

    // Commands
    private Command exitCommand = new Command(decode(""),
                                   Command.EXIT,
                                   3);

    private Command aboutCommand = new Command(decode(""),
                                   Command.HELP,
                                   3);

    private Command helpCommand = new Command(decode(""),
                                   Command.HELP,
                                   3);

    /**
     * Priority 1 ranks these above the priority-3 commands, while hide and show at 0 rank highest
     * among the screen commands.
     */
    private Command offCommand = new Command(decode(""),
                                   Command.SCREEN,
                                   1);

    private Command onCommand = new Command(decode(""),
                                   Command.SCREEN,
                                   1);

    private Command hideCommand = new Command(decode(""),
                                   Command.SCREEN,
                                   0);

    private Command showCommand = new Command(decode(""),
                                   Command.SCREEN,
                                   0);

    private Command resetCommand = new Command(decode(""),
                                   Command.SCREEN,
                                   3);

    private Command nextCommand = new Command(decode(""),
                                   Command.SCREEN,
                                   3);

    private Command prevCommand = new Command(decode(""),
                                   Command.SCREEN,
                                   3);

    /**
     * Set on the first startApp and null until then, which is how startApp tells a first launch
     * from a resume.
     */
    private Display     display = null;

    /**
     * Static flag read at the start of the constructor, startApp and commandAction, and written by
     * BitmapCodec.encodeBits when SplashCanvas.count is nonzero.
     */
    public static boolean flipped = false;

    public SpruceDraw()
    {
        boolean OK = flipped;

        // Set up alerts
        aboutAlert.setTimeout(Alert.FOREVER);
        // FOREVER keeps each alert up until the user dismisses it.
        helpAlert.setTimeout(Alert.FOREVER);

        // Set up screen
        screen.addCommand(exitCommand);
        screen.addCommand(resetCommand);
        screen.addCommand(onCommand);
        screen.addCommand(offCommand);
        screen.addCommand(prevCommand);
        screen.addCommand(nextCommand);


        // About, hide and show commands only for devices without pointer events
        if (!screen.hasPointerEvents())
        {
            screen.addCommand(aboutCommand);
            screen.addCommand(hideCommand);
            screen.addCommand(showCommand);
        }

        screen.addCommand(helpCommand);
        screen.setCommandListener(this);


        // With flipped set at construction, the shared SplashCanvas.count is incremented, which
        // changes how the splash paints and animates.
        if (OK) {
               ++SplashCanvas.count;
               }
    }
    //
    // Lifecycle methods
    //

    public void startApp()
    {
      boolean OK;

      OK = flipped;

      // The splash is created only while display is null, so after a pause startApp shows the
      // canvas again instead of another splash. The SplashCanvas constructor makes itself current
      // and switches to screen when it closes.
      if ((!OK) && this.display == null)
      {
            this.display = Display.getDisplay(this);

            // Show splash screen for 5 seconds or until any input detected
            new SplashCanvas(display,
                    screen);
            return;

        }

        this.display.setCurrent(screen);
    }

    //
    // CommandListener methods
    //
    public void commandAction(Command command,
                            Displayable d)
    {
        boolean OK = flipped;

        // With flipped false, each command is matched once and the method returns right after its
        // action, so only one branch runs.
        if ((!OK) && (command == exitCommand))
        {
            // destroyApp does nothing here, so notifyDestroyed is what ends the MIDlet.
            destroyApp(false);
            notifyDestroyed();
            return;
        }
        if ((!OK) &&  command == onCommand)
        {
            // onCommand turns erasing on and offCommand turns it off.
            screen.setErasing(true);
            return;
        }
        if ((!OK) &&  command == offCommand)
        {
            screen.setErasing(false);
            return;
        }
        if ((!OK) &&  command == hideCommand)
        {
            // hideCommand lifts the pen and showCommand lowers it again.
            screen.setPenDown(false);
            return;
        }
        if (command == (OK ? exitCommand : showCommand))
        {
            screen.setPenDown(true);

        if (!OK) 
           return;

        }
        if ((!OK) &&  command == resetCommand)
        {
            screen.clear();
            return;
        }
        if (command == (OK ? resetCommand : aboutCommand))
        {
            Display.getDisplay(this).setCurrent(aboutAlert);

        if (!OK) 
           return;

        }
        if ((!OK) &&  command == helpCommand)
        {
            Display.getDisplay(this).setCurrent(helpAlert);
            return;
        }
        // nextCommand stores the current grid through the canvas, and prevCommand below loads one
        // back.
        if (command == (OK ? helpCommand : nextCommand))
        {
            screen.saveGrid();

        if (!OK) 
           return;

        }
        // Last case, with no return after it, so a command that matches nothing falls through with
        // no effect.
        if (command == prevCommand)
        {
            screen.loadGrid();
        }
    }

    public void pauseApp()
    {
        // Clears the current displayable while paused; startApp later sets the canvas current
        // again.
        Display.getDisplay(this).setCurrent(null);
    }

    /**
     * Empty: nothing is released on destroy.
     */
    public void destroyApp(boolean unconditional)
    {}

    /**
     * Decodes a string by XOR with a repeating five-value key.
     */
    private static String decode(String input) {
        // Same XOR scheme as SplashCanvas.decode but with a different key set, so the two are not
        // interchangeable. The index modulo 5 picks the key.
        char[] cs = input.toCharArray();
        int length = cs.length;
        int index = 0;

        if (length > 0) do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 108;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 66;
                    break;
                default:
                    key = 123;
                    break;
            }
            cs[index] ^= key;
            ++index;
        } while (index < length);
        return new String(cs);
    }    
}
