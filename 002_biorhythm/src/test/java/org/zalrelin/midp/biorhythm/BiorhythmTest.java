/*
 * Tests the biorhythm MIDlet through Phone: a birth date is set in the form's DateField, the apply
 * command switches to the chart canvas, and the checks read the canvas's point arrays or count
 * black pixels on a rendered screen. Some tests use file-based record stores and restart without
 * clearing them, to check that the date survives a restart. Expected points are table values
 * scaled to the canvas, as in 998 * 175 / 2000, which is 87 after integer division.
 */
package org.zalrelin.midp.biorhythm;

import static org.junit.Assert.*;

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.zalrelin.midp.test.Phone;

public class BiorhythmTest {
    private static final String MIDLET = "org.zalrelin.midp.biorhythm.BiorhythmMIDlet";
    /**
     * The L makes the product long, so daysAgo * DAY stays in range for thousands of days.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static Form form() {
        return Phone.get(Phone.midlet(), "dateForm", Form.class);
    }

    private static BiorhythmCanvas canvas() {
        return Phone.get(Phone.midlet(), "graphCanvas", BiorhythmCanvas.class);
    }

    /**
     * Compares against the command object held in the MIDlet field of that name; a missing field
     * fails through Phone.get's AssertionError.
     */
    private static boolean offers(String command) {
        return Phone.commands(Phone.current()).contains(Phone.get(Phone.midlet(), command, Object.class));
    }

    /** Enters a birth date in the form as a user does. */
    private static void enter(long daysAgo) {
        DateField field = Phone.get(Phone.midlet(), "birthDateField", DateField.class);
        field.setDate(new Date(System.currentTimeMillis() - daysAgo * DAY));
        // setDate alone does not notify the form's listener; notifyStateChanged does, as a user
        // edit would, so the MIDlet can react and offer apply.
        field.notifyStateChanged();
        Phone.pause(50);
    }

    private static int[] points(String name) {
        return Phone.get(canvas(), name, int[].class);
    }

    private static int inked() {
        return Phone.count(Phone.screen(), 0);
    }

    /**
     * Options go to the emulator, e.g. "--rms file" to keep record stores in files.
     */
    private static void startWithChart(long daysAgo, String... options) {
        Phone.start(MIDLET, options);
        Phone.waitFor(form(), 2000);
        enter(daysAgo);
        Phone.command("applyCommand");
        Phone.waitFor(canvas(), 1000);
    }

    @Test
    public void firstStartShowsTheDateForm() {
        Phone.start(MIDLET);
        Phone.waitFor(form(), 2000);
        // Before any date is entered neither apply nor cancel is offered.
        assertFalse(offers("applyCommand"));
        assertFalse(offers("cancelCommand"));
    }

    @Test
    public void settingTheDateOffersApplyWhichDrawsTheChart() {
        Phone.start(MIDLET);
        Phone.waitFor(form(), 2000);
        // 9200 days is 400 times 23, and the test expects the physical point at index 10 to be 0.
        enter(23 * 400);
        assertTrue(offers("applyCommand"));
        Phone.command("applyCommand");
        Phone.waitFor(canvas(), 1000);
        assertEquals(0, points("physicalPoints")[10]);
        // More than three rows' worth of a 176-wide screen must be black, so the curves were
        // drawn.
        assertTrue(inked() > 3 * 176);
    }

    @Test
    public void curvesHideAndShowByCommandsAndKeys() {
        startWithChart(1000);
        int all = inked();
        String[] names = {"Physical", "Emotional", "Intellectual"};
        // Keys 7, 3 and 4 pair with physical, emotional and intellectual; each must toggle to
        // exactly the pixel count the hide and show commands give.
        int[] keys = {Canvas.KEY_NUM7, Canvas.KEY_NUM3, Canvas.KEY_NUM4};
        for (int i = 0; i < 3; i++) {
            Phone.command("hide" + names[i] + "Command");
            int hidden = inked();
            assertTrue(hidden < all);
            assertTrue(offers("show" + names[i] + "Command"));
            Phone.command("show" + names[i] + "Command");
            assertEquals(all, inked());
            Phone.key(keys[i]);
            assertEquals(hidden, inked());
            Phone.key(keys[i]);
            assertEquals(all, inked());
        }
    }

    @Test
    public void setDateAgainRedrawsAndCancelReturns() {
        startWithChart(23 * 400, "--rms", "file");
        Phone.command("setDateCommand");
        Phone.waitFor(form(), 1000);
        // Six days later the physical point at index 10 is expected as 998 * 175 / 2000 = 87.
        enter(23 * 400 + 6);
        Phone.command("applyCommand");
        Phone.waitFor(canvas(), 1000);
        assertEquals(998 * 175 / 2000, points("physicalPoints")[10]);

        // restart keeps the stores, so the chart shows at once without the form.
        Phone.restart(MIDLET, "--rms", "file");
        Phone.waitFor(canvas(), 2000);
        Phone.command("setDateCommand");
        enter(5);
        // Cancel drops the date entered 5 days ago; the field must hold 9206 days before now
        // again, counted by integer division of milliseconds by DAY.
        Phone.command("cancelCommand");
        Phone.waitFor(canvas(), 1000);
        DateField field = Phone.get(Phone.midlet(), "birthDateField", DateField.class);
        assertEquals(23 * 400 + 6, (System.currentTimeMillis() - field.getDate().getTime()) / DAY);
    }

    @Test
    public void aboutAndHelpAlerts() {
        startWithChart(100);
        Phone.command("aboutCommand");
        assertSame(Phone.get(Phone.midlet(), "aboutAlert", Alert.class), Phone.waitFor(Alert.class, 1000));
        startWithChart(100);
        Phone.command("helpCommand");
        assertSame(Phone.get(Phone.midlet(), "helpAlert", Alert.class), Phone.waitFor(Alert.class, 1000));
    }

    @Test
    public void exitSavesAndTheNextStartDrawsTheSavedDate() {
        // 1400 days is 50 times 28; 7 more days are entered but not applied, and after exitCommand
        // the next start must draw them, 1000 * 175 / 2000 = 87 at index 10.
        startWithChart(28 * 50, "--rms", "file");
        Phone.command("setDateCommand");
        enter(28 * 50 + 7);
        Phone.command("exitCommand");
        assertFalse(Phone.midlet() instanceof BiorhythmMIDlet);
        Phone.restart(MIDLET, "--rms", "file");
        Phone.waitFor(canvas(), 2000);
        assertEquals(1000 * 175 / 2000, points("emotionalPoints")[10]);
        Phone.command("setDateCommand");
        // With a saved date the form offers apply and cancel at once.
        assertTrue(offers("applyCommand"));
        assertTrue(offers("cancelCommand"));
    }

    @Test
    public void curvesFollowTheCycles() {
        startWithChart(0);
        BiorhythmCanvas canvas = canvas();
        int half = canvas.getHeight() - 1;
        // 23 * 28 * 33 = 21252 days is a multiple of all three cycle lengths, so each curve must
        // be 0 at index 10, below zero at 9 and above at 11.
        canvas.computeCurves(System.currentTimeMillis() - 23 * 28 * 33 * DAY - DAY / 2);
        for (String name : new String[] {"physicalPoints", "emotionalPoints", "intellectualPoints"}) {
            assertEquals(0, points(name)[10]);
            assertTrue(points(name)[9] < 0);
            assertTrue(points(name)[11] > 0);
        }
        // Index 16 is 6 days past the crossing and 17 is 7 days past; 3 is 7 days before, where
        // the emotional value is the negative of that at 17.
        assertEquals(998 * half / 2000, points("physicalPoints")[16]);
        assertEquals(1000 * half / 2000, points("emotionalPoints")[17]);
        assertEquals(-1000 * half / 2000, points("emotionalPoints")[3]);
    }

    @Test
    public void datesBeforeTheBirthDateStillIndexTheTables() {
        startWithChart(0);
        // A birth date 5.5 days ahead gives negative day counts; the test expects -979 scaled at
        // index 10 and 0 at index 15, not a failure.
        canvas().computeCurves(System.currentTimeMillis() + 5 * DAY + DAY / 2);
        int half = canvas().getHeight() - 1;
        assertEquals(-979 * half / 2000, points("physicalPoints")[10]);
        assertEquals(0, points("physicalPoints")[15]);
    }
}
