/*
 * Drives the SpruceDraw MIDlet through the headless Phone helper. Each test starts the MIDlet,
 * gets past the shared splash to a DrawingCanvas, then feeds pointer strokes, game-action keys or
 * commands picked by field name. Results are checked by counting black pixels on a fresh render of
 * the screen. Storage tests either save with a command or write a record themselves, and read the
 * error output captured from System.err. The last test checks BitmapCodec round trips alone, using
 * the canvas only as an argument.
 */
package org.zalrelin.midp.draw;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.zalrelin.midp.common.SplashCanvas;
import org.zalrelin.midp.test.Phone;

public class SpruceDrawTest {
    /**
     * Zero stands for black because Phone.pixels masks off the alpha byte, so opaque black
     * compares equal to 0.
     */
    private static final int BLACK = 0;

    /**
     * Phone.start clears the record stores, so no test sees a page saved by another; options such
     * as a device file go before the MIDlet class.
     */
    private static DrawingCanvas start(String... options) {
        Phone.start("org.zalrelin.midp.draw.SpruceDraw", options);
        return Phone.pastSplash(DrawingCanvas.class);
    }

    /**
     * Press at (x, y), length-1 drags one pixel further right each, release at x+length-1: a
     * horizontal run of length pixels, e.g. stroke(20, 30, 10) covers columns 20..29 of row 30.
     * The pauses give the emulator's event thread time to handle each event before the screen is
     * read.
     */
    private static void stroke(int x, int y, int length) {
        Phone.display().pointerPressed(x, y);
        for (int i = 1; i < length; i++) {
            Phone.pause(5);
            Phone.display().pointerDragged(x + i, y);
        }
        Phone.display().pointerReleased(x + length - 1, y);
        Phone.pause(50);
    }

    /**
     * Renders the screen anew on each call and counts pixels exactly equal to BLACK, so any other
     * black drawn on the canvas would count as well.
     */
    private static int inked() {
        return Phone.count(Phone.screen(), BLACK);
    }

    /**
     * System.err is put back in finally even if the action throws, so later tests still print
     * errors normally.
     */
    private static String stderrOf(Runnable action) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }

    @Test
    public void splashClosesAfterFiveSecondsOrOnAKeyOrATap() {
        // The first start only gets through the splash by a key; the second start shows the splash
        // again and a tap at (5, 5) must close it within a second.
        start();
        Phone.start("org.zalrelin.midp.draw.SpruceDraw");
        Phone.waitFor(SplashCanvas.class, 2000);
        Phone.tap(5, 5);
        Phone.waitFor(DrawingCanvas.class, 1000);
        // On the third start nothing is pressed, so the splash must close by itself; 4500 ms
        // leaves slack against the five-second timer and the time waitFor needs to see the splash.
        Phone.start("org.zalrelin.midp.draw.SpruceDraw");
        long shown = System.currentTimeMillis();
        Phone.waitFor(SplashCanvas.class, 2000);
        Phone.waitFor(DrawingCanvas.class, 7000);
        assertTrue(System.currentTimeMillis() - shown >= 4500);
    }

    @Test
    public void pointerDraws() {
        start();
        assertEquals(0, inked());
        stroke(20, 30, 10);
        assertEquals(10, inked());
        // Index is row * 176 + column on the 176-pixel-wide screen; row 30, column 25 lies inside
        // the first stroke (columns 20..29).
        assertEquals(BLACK, Phone.pixels(Phone.screen())[30 * 176 + 25]);
        // Starting at x = 170 on a 176-wide screen, only columns 170..175 are on it: 6 pixels,
        // hence the total 10 + 6 + 5.
        stroke(170, 50, 12);
        stroke(20, 60, 5);
        assertEquals(10 + 6 + 5, inked());
    }

    @Test
    public void cursorKeysDrawAndFireLiftsThePenWithoutPointer() {
        // The pointerless device file gives a canvas without pointer events, so only keys can
        // draw.
        DrawingCanvas canvas = start("--device", "org/microemu/device/default/pointerless.xml");
        assertFalse(canvas.hasPointerEvents());
        // Two RIGHT and one DOWN ink 3 pixels; after FIRE two LEFT moves ink nothing, and after a
        // second FIRE one UP inks one more, 4 in all.
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.DOWN);
        assertEquals(3, inked());
        Phone.action(Canvas.FIRE);
        Phone.action(Canvas.LEFT);
        Phone.action(Canvas.LEFT);
        assertEquals(3, inked());
        Phone.action(Canvas.FIRE);
        Phone.action(Canvas.UP);
        assertEquals(4, inked());
    }

    @Test
    public void erasingClearsStrokes() {
        start();
        stroke(10, 10, 20);
        // After onCommand a 5-pixel stroke over the start of the 20-pixel one erases it, 20 - 5 =
        // 15; after offCommand the same stroke draws again and the count is back to 20.
        Phone.command("onCommand");
        stroke(10, 10, 5);
        assertEquals(15, inked());
        Phone.command("offCommand");
        stroke(10, 10, 5);
        assertEquals(20, inked());
    }

    @Test
    public void penCommandsAndAboutWithoutPointer() {
        start("--device", "org/microemu/device/default/pointerless.xml");
        // With hideCommand in effect a cursor move inks nothing; after showCommand the same move
        // inks one pixel.
        Phone.command("hideCommand");
        Phone.action(Canvas.RIGHT);
        assertEquals(0, inked());
        Phone.command("showCommand");
        Phone.action(Canvas.RIGHT);
        assertEquals(1, inked());
        Phone.command("aboutCommand");
        // assertSame checks that the alert shown is exactly the one held in the MIDlet's
        // aboutAlert field.
        assertSame(Phone.get(Phone.midlet(), "aboutAlert", Alert.class), Phone.waitFor(Alert.class, 1000));
    }

    @Test
    public void clearEmptiesThePage() {
        start();
        stroke(40, 40, 30);
        Phone.command("resetCommand");
        assertEquals(0, inked());
    }

    @Test
    public void saveAndLoadBack() throws Exception {
        start();
        stroke(7, 9, 13);
        // nextCommand stores the page, resetCommand blanks it and prevCommand must bring back all
        // 13 pixels, including row 9, column 19, the last one of the stroke (columns 7..19).
        Phone.command("nextCommand");
        Phone.command("resetCommand");
        assertEquals(0, inked());
        Phone.command("prevCommand");
        assertEquals(13, inked());
        assertEquals(BLACK, Phone.pixels(Phone.screen())[9 * 176 + 19]);
    }

    @Test
    public void loadWithNothingSavedKeepsThePage() {
        start();
        stroke(7, 9, 13);
        String err = stderrOf(new Runnable() {
            public void run() {
                // With no store saved, loading prints a RecordStoreNotFoundException to standard
                // error and the 13 drawn pixels stay.
                Phone.command("prevCommand");
            }
        });
        assertTrue(err, err.contains("RecordStoreNotFoundException"));
        assertEquals(13, inked());
    }

    @Test
    public void loadingOtherDimensionsLeavesABlankPage() throws Exception {
        DrawingCanvas canvas = start();
        // A blank 20 by 30 page, unlike the canvas's size, is encoded and added as a record to the
        // store opened here, created if absent.
        byte[] other = BitmapCodec.encodeBits(canvas, new boolean[20][30]);
        RecordStore store = RecordStore.openRecordStore("", true);
        store.addRecord(other, 0, other.length);
        store.closeRecordStore();
        stroke(7, 9, 13);
        String err = stderrOf(new Runnable() {
            public void run() {
                Phone.command("prevCommand");
            }
        });
        // Loading that record must report an error and leave a blank page instead of the stroke
        // drawn before; a later 3-pixel stroke still draws, so the canvas stays usable.
        assertTrue(err.length() > 0);
        assertEquals(0, inked());
        stroke(7, 9, 3);
        assertEquals(3, inked());
    }

    @Test
    public void helpAlertAndExit() {
        start();
        Phone.command("helpCommand");
        assertSame(Phone.get(Phone.midlet(), "helpAlert", Alert.class), Phone.waitFor(Alert.class, 1000));
        // The help alert is left showing, so a fresh start brings the canvas back; exitCommand
        // must end the MIDlet.
        start();
        Phone.command("exitCommand");
        assertFalse(Phone.midlet() instanceof SpruceDraw);
    }

    @Test
    public void codecKeepsAPageExactly() {
        DrawingCanvas canvas = start();
        // Cell counts 384, 273, 30976 and 9 are both multiples and non-multiples of 8.
        int[][] sizes = {{16, 24}, {13, 21}, {176, 176}, {1, 9}};
        for (int[] size : sizes) {
            boolean[][] bits = new boolean[size[0]][size[1]];
            for (int i = 0; i < size[0]; i++) {
                for (int j = 0; j < size[1]; j++) {
                    // Cells where (7i + 3j) mod 5 is 0 are set, e.g. (0, 0) and (1, 1) since 7 + 3
                    // = 10; the last cell is then forced true so that a loss at the very end would
                    // show.
                    bits[i][j] = (i * 7 + j * 3) % 5 == 0;
                }
            }
            bits[size[0] - 1][size[1] - 1] = true;
            boolean[][] back = BitmapCodec.decodeBits(canvas, BitmapCodec.encodeBits(canvas, bits));
            // Only the row count is checked directly; assertArrayEquals then checks each row's
            // length and values.
            assertEquals(size[0], back.length);
            for (int i = 0; i < size[0]; i++) {
                assertArrayEquals(bits[i], back[i]);
            }
        }
    }
}
