/*
 * Drives the Driver MIDlet through the Phone harness, from its info screen into a drive, and
 * checks pause, stop, restart and exit against the drive thread and the Pacer's position and
 * budget. The later tests build a Pacer on its own and set its private fields. They then check
 * what one nextStep returns and how it leaves the position, budget and penalty, for leaving the
 * track, an empty budget and targets at the end of the window.
 */
package org.zalrelin.midp.driver;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.zalrelin.midp.test.Phone;

public class DriverTest {
    /**
     * Allows two seconds for the info screen, then one second for the game canvas after the start
     * command.
     */
    private static GameCanvas startDrive() {
        Phone.start("org.zalrelin.midp.driver.Driver");
        Phone.waitFor(InfoCanvas.class, 2000);
        Phone.command("startCommand");
        return Phone.waitFor(GameCanvas.class, 1000);
    }

    /**
     * Reads the canvas's private game field.
     */
    private static Pacer pacer(GameCanvas canvas) {
        return Phone.get(canvas, "game", Pacer.class);
    }


    private static boolean running(GameCanvas canvas) {
        return Phone.get(canvas, "thread", Thread.class).isAlive();
    }

    @Test
    public void infoFormAndBack() {
        Phone.start("org.zalrelin.midp.driver.Driver");
        Phone.waitFor(InfoCanvas.class, 2000);
        Phone.command("infoCommand");
        Phone.waitFor(Form.class, 1000);
        Phone.command("backCommand");
        Phone.waitFor(InfoCanvas.class, 1000);
    }

    @Test
    public void trackScrollsAndTheMarkerSteers() {
        GameCanvas canvas = startDrive();
        int[] before = Phone.pixels(Phone.screen());
        Phone.pause(300);
        // The screen is expected to change within 300 ms of drive time, and the budget is expected
        // to have fallen below its cap.
        assertFalse(java.util.Arrays.equals(before, Phone.pixels(Phone.screen())));
        Pacer pacer = pacer(canvas);
        assertTrue(pacer.getBudget() < Pacer.BUDGET_CAP);
        int position = pacer.getPosition();
        int left = canvas.getKeyCode(Canvas.LEFT);
        Phone.action(Canvas.LEFT);
        Phone.display().keyPressed(left);
        Phone.display().keyRepeated(left);
        Phone.display().keyReleased(left);
        Phone.pause(50);
        // The test expects the LEFT action plus the press, repeat and release of the left key to
        // lower the position by three in all.
        assertEquals(position - 3, pacer.getPosition());
        Phone.action(Canvas.RIGHT);
        assertEquals(position - 2, pacer.getPosition());
    }

    @Test
    public void theDriveEndsWithAResult() {
        GameCanvas canvas = startDrive();
        long end = System.currentTimeMillis() + 90000;
        // Polls every half second for up to 90 seconds until the drive thread ends by itself.
        while (running(canvas) && System.currentTimeMillis() < end) {
            Phone.pause(500);
        }
        assertFalse(running(canvas));
        assertTrue(Phone.get(canvas, "messageState", Integer.class) > 0);
        int position = pacer(canvas).getPosition();
        Phone.action(Canvas.RIGHT);
        // Once the drive has ended with a message state above zero, RIGHT is expected to leave the
        // position as it is.
        assertEquals(position, pacer(canvas).getPosition());
    }

    @Test
    public void pauseStopsTheDriveAndTheKeys() {
        GameCanvas canvas = startDrive();
        Phone.command("pauseCommand");
        Phone.pause(200);
        Pacer pacer = pacer(canvas);
        int budget = pacer.getBudget();
        int position = pacer.getPosition();
        Phone.action(Canvas.LEFT);
        Phone.pause(300);
        // While paused, neither time nor LEFT is expected to change the budget or the position.
        assertEquals(budget, pacer.getBudget());
        assertEquals(position, pacer.getPosition());
        Phone.command("resumeCommand");
        Phone.pause(300);
        assertTrue(pacer.getBudget() < budget);
    }

    @Test
    public void stopReturnsAndANewDriveStarts() {
        GameCanvas first = startDrive();
        Phone.command("stopCommand");
        Phone.waitFor(InfoCanvas.class, 1000);
        Phone.pause(200);
        assertFalse(running(first));
        Phone.command("startCommand");
        // Starting again is expected to give a new canvas, not the stopped one.
        assertNotSame(first, Phone.waitFor(GameCanvas.class, 1000));
        Phone.command("stopCommand");
        Phone.waitFor(InfoCanvas.class, 1000);
        Phone.command("exitCommand");
        assertFalse(Phone.midlet() instanceof Driver);
    }

    @Test
    public void budgetUsedUpEndsTheDrive() {
        Pacer pacer = new Pacer();
        Phone.set(pacer, "budget", 1);
        // With one unit of budget left, a single step is expected to return KIND_SMALL.
        assertEquals(Pacer.KIND_SMALL, pacer.nextStep());
    }

    @Test
    public void leavingTheTrack() {
        Pacer pacer = new Pacer();
        Phone.set(pacer, "position", -7);
        // Off the track at -7, a step is expected to return 0, keep the position and use one unit
        // of budget.
        assertEquals(0, pacer.nextStep());
        assertEquals(-7, pacer.getPosition());
        assertEquals(Pacer.BUDGET_CAP - 1, pacer.getBudget());
        Phone.set(pacer, "penalty", 4);
        assertEquals(0, pacer.nextStep());
        // Worked example: penalty 4 at -7 is expected to give position -3 and penalty 3, with the
        // budget down two more to cap minus 3. At position 20 the next step is expected to give
        // 14.
        assertEquals(-3, pacer.getPosition());
        assertEquals(3, pacer.getPenalty());
        assertEquals(Pacer.BUDGET_CAP - 3, pacer.getBudget());
        Phone.set(pacer, "position", 20);
        pacer.nextStep();
        assertEquals(14, pacer.getPosition());
    }

    @Test
    public void targetsAtTheEndOfTheWindow() {
        // Places a target at the second-to-last slot of the window, where the next step is
        // expected to read it.
        int end = Pacer.WINDOW_LENGTH - 2;
        Pacer hit = new Pacer();
        hit.getHistory()[end] = Pacer.ACTION_UP;
        hit.getTargets()[end] = hit.getPosition() + 1;
        // A target one above the position after an UP action is expected to count as a hit of
        // KIND_MEDIUM.
        assertEquals(Pacer.KIND_MEDIUM, hit.nextStep());

        Pacer miss = new Pacer();
        miss.getHistory()[end] = Pacer.ACTION_UP;
        miss.getTargets()[end] = miss.getPosition() + 4;
        assertEquals(0, miss.nextStep());
        // A target four above the position is expected to be missed, returning 0 and setting the
        // penalty to 5.
        assertEquals(5, miss.getPenalty());

        Pacer bonus = new Pacer();
        Phone.set(bonus, "budget", 650);
        bonus.getHistory()[end] = Pacer.ACTION_NONE;
        bonus.getTargets()[end] = bonus.getPosition();
        assertEquals(0, bonus.nextStep());
        assertEquals(Pacer.BUDGET_CAP, bonus.getBudget());
        // With no action and the target at the current position, a budget of 650 is expected to be
        // raised to the cap and the penalty set to 10.
        assertEquals(10, bonus.getPenalty());

        Pacer crash = new Pacer();
        crash.getOffsets()[end + 1] = crash.getPosition();
        // An offset equal to the position in the last slot is expected to give KIND_LARGE.
        assertEquals(Pacer.KIND_LARGE, crash.nextStep());
    }
}
