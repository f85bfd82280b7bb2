/*
 * Shows a splash canvas that closes on any key or pointer press, or after a timed task, and then
 * returns to a given screen. The constructor makes the canvas current. When the platform then
 * calls showNotify, a SwitchTask is scheduled for five seconds and a thread starts that flips
 * frame and requests a repaint every half second while running is true. paint alternates between a
 * centred image built lazily from imageData and two lines of decoded text, depending on frame.
 * finish cancels the timer, clears running so the animation loop can end, and puts returnScreen
 * back on the display.
 */
package org.zalrelin.midp.common;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen with a simple two-frame animation.
 */
public class SplashCanvas extends Canvas implements Runnable
{
    private Display    display;
    /**
     * Screen restored by finish when the splash closes.
     */
    private Displayable returnScreen;
    /**
     * Single timer for the auto-close task; finish cancels it.
     */
    private Timer      timer         = new Timer();
    private Image      image         = null;
    /**
     * Set by showNotify and cleared by finish; the run loop sleeps and repaints only while it is
     * true.
     */
    private boolean    running       = false;
    private boolean    enabled       = true;
    /**
     * Animation phase, switched between 0 and 1 by run and read by paint to choose between the
     * image and the text.
     */
    private int        frame         = 0;

    // a blank placeholder picture (1x1 white PNG)
    private byte[] imageData = {
        -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82,
        0, 0, 0, 1, 0, 0, 0, 1, 1, 0, 0, 0, 0, 55, 110, -7, 36, 0, 0, 0,
        10, 73, 68, 65, 84, 120, -38, 99, 104, 0, 0, 0, -126, 0, -127, -38,
        69, 8, 59, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

    /**
     * Shared static counter read at the start of paint and run, incremented by the SpruceDraw
     * constructor and tested by BitmapCodec.encodeBits.
     */
    public static int count=0;

    public SplashCanvas(final Display display,
                        final Displayable returnScreen)
    {
        this.display = display;
        this.returnScreen = returnScreen;

        // Making the canvas current leads the platform to call showNotify, which starts the timer
        // and the animation thread.
        display.setCurrent(this);
    }

    protected void keyPressed(final int key)
    {
        finish();
    }

    protected void paint(final Graphics g)
    {
        // count is read once per paint, so both checks below use the same value.
        int counter = count;
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());

        // The image is decoded only on the first paint that needs it and is then kept in the
        // field.
        if (counter == 0 && this.image == null)
        {
            try
            {
                this.image = Image.createImage(imageData,
                                               0,
                                               imageData.length);
            }
            catch (Exception e)
            {
                // On failure the screen is left blank white and paint returns; image stays null,
                // so the next paint tries again.
                System.out.println(e.getMessage());
                System.out.println(e);
                return;
            }
        }

        if (this.frame == 0)
        {
            g.drawImage(this.image,
                        getWidth() / 2,
                        getHeight() / 2,
                        Graphics.HCENTER | Graphics.VCENTER);
            // With count zero, frame 0 shows only the image, and the text lines are drawn on frame
            // 1.
            if (counter == 0)
            {
                return;
            }
        }

        // paint frame
        g.setColor(0x000000);
        // The two lines are stacked: the first ends at the vertical centre and the second starts
        // there, both centred horizontally.
        Font font = Font.getDefaultFont();
        g.drawString(decode(""),
                     getWidth() / 2,
                     getHeight() / 2 - font.getHeight(),
                     Graphics.TOP | Graphics.HCENTER);
        g.drawString(decode(""),
                     getWidth() / 2,
                     getHeight() / 2,
                     Graphics.TOP | Graphics.HCENTER);
    }

    protected void pointerPressed(final int x,
                                  final int y)
    {
        finish();
    }

    protected void showNotify()
    {
        // Auto-close deadline of 5000 ms. running is set before the thread starts, so the thread's
        // first loop pass sees it as true.
        this.timer.schedule(new SwitchTask(this, null),
                       5000L);
        this.running = true;

        Thread thread = new Thread(this);
        thread.start();
    }

    private void finish()
    {
        // Key and pointer presses both route here. Cancelling first keeps the scheduled task from
        // firing after the screen has already been switched.
        this.timer.cancel();
        this.running = false;
        this.display.setCurrent(this.returnScreen);
    }

    //
    // Runnable
    //

    public void run()
    {
        // With count zero, each loop pass sleeps 500 ms, repaints and flips frame, so the image
        // and the text alternate every half second; once running is false the loop breaks.
        int counter = count;
        try
        {
            if (counter != 0)
            {
                Thread.sleep(500L);
                repaint();
                this.frame = (this.frame + 1) % 2;
            }

            while (true)
            {
                if (this.running)
                {
                    Thread.sleep(500L);
                    repaint();
                }
                else if (counter == 0)
                {
                    break;
                }
                // (frame + 1) % 2 maps 0 to 1 and 1 to 0.
                this.frame = (this.frame + 1) % 2;
            }
        }
        catch (InterruptedException ignored)
        {
        }
    }

    /**
     * Closes the splash screen of the given canvas.
     */
    static void finishSplash(final SplashCanvas canvas)
    {
        // Lets other classes in this package close the splash through the same path as user input.
        canvas.finish();
    }

    /**
     * Decodes a string by XOR with a repeating five-value key.
     */
    private static String decode(String input) {
        // Each character is XORed with a key chosen by its index modulo 5, so index 6 uses the
        // same key as index 1. Applying decode twice restores the input, and an empty input yields
        // an empty string.
        char[] cs = input.toCharArray();
        int length = cs.length;
        int index = 0;

        if (length > 0) do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 114;
                    break;
                case 1:
                    key = 8;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 121;
                    break;
                default:
                    key = 21;
                    break;
            }
            cs[index] ^= key;
            ++index;
        } while (index < length);
        return new String(cs);
    }    
}
