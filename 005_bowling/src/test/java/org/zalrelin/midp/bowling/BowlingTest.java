/*
 * Drives the bowling MIDlet through the Phone harness, from splash to menu and into the game
 * canvas, and plays throws with the keys as a user would. Scoring is checked apart from the lane
 * physics: the roll helper takes pins down by hand and then runs one tick of update, so endRoll
 * files exactly the chosen count on the ScoreSheet. Sheets made by sheet() come from a paused
 * canvas, and the tests call the ScoreSheet directly; they read its fields and getters to check
 * frame types, running totals and the frame count.
 */
package org.zalrelin.midp.bowling;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.zalrelin.midp.test.Phone;

public class BowlingTest {
    /**
     * Starts the MIDlet and waits until the splash has given way to the menu list.
     */
    private static List menu() {
        Phone.start("org.zalrelin.midp.bowling.Bowling");
        return Phone.pastSplash(List.class);
    }

    /**
     * Selecting item 0 and sending SELECT_COMMAND is expected to open the game canvas within a
     * second.
     */
    private static BowlingCanvas play() {
        List menu = menu();
        menu.setSelectedIndex(0, true);
        Phone.display().commandAction(List.SELECT_COMMAND, menu);
        return Phone.waitFor(BowlingCanvas.class, 1000);
    }


    /** A roll that knocks down the given count of the standing pins. */
    private static void roll(ScoreSheet sheet, int count) {
        // The entries are set to state 3 (down) rather than 2 (falling), so update does not wait
        // for a fall animation. A count larger than the number of standing pins takes down only
        // those that stand.
        int[] pins = Phone.get(sheet, "pinStates", int[].class);
        for (int k = 0; k < 10 && count > 0; k++) {
            if (pins[k] == 1) {
                pins[k] = 3;
                count--;
            }
        }
        // In hundredths of a pixel this is -100 pixels. Update then subtracts at least 200 more,
        // so ballY + size falls below zero on the first tick and endRoll runs at once. endRoll
        // counts standing minus pins still up, which gives exactly the pins taken down here.
        Phone.set(sheet, "ballY", -10000);
        // Update moves the ball only in state 3 and returns early in any other state.
        sheet.setState(3);
        sheet.update();
    }

    private static ScoreSheet sheet() {
        BowlingCanvas canvas = play();
        // Pausing comes before newGame, which clears every frame and racks all ten pins in state
        // 1.
        canvas.setPaused(true);
        canvas.getGame().newGame();
        return canvas.getGame();
    }

    private static void rolls(ScoreSheet sheet, int... counts) {
        for (int count : counts) {
            roll(sheet, count);
        }
    }

    /** Plays one roll with the keys, as a user does. */
    private static void throwBall(BowlingCanvas canvas) {
        ScoreSheet sheet = canvas.getGame();
        int x = sheet.getBallX();
        Phone.action(Canvas.LEFT);
        // LEFT takes 100 hundredths off ballX, which is one pixel on the getBallX scale.
        assertEquals(x - 1, sheet.getBallX());
        Phone.action(Canvas.RIGHT);
        for (int i = 0; i < 5; i++) {
            Phone.action(Canvas.UP);
        }
        // Power starts at 50 and rises by 10 per press, so five UP presses reach the cap of 100.
        assertEquals(100, sheet.getPower());
        Phone.action(Canvas.FIRE);
        // After the first FIRE, state 2 is expected, and in that state RIGHT changes the spin
        // rather than the ball's position.
        assertEquals(2, sheet.getState());
        Phone.action(Canvas.RIGHT);
        assertEquals(10, sheet.getSpin());
        Phone.action(Canvas.FIRE);
        long end = System.currentTimeMillis() + 10000;
        // endRoll sets frameTypes[0], so the loop waits up to ten seconds for the throw to finish.
        while (sheet.frameTypes[0] == 0 && System.currentTimeMillis() < end) {
            Phone.pause(100);
        }
    }

    @Test
    public void splashThenTheMenu() {
        menu();
    }

    @Test
    public void aRollFromTheMenuKnocksPinsAndFillsTheGrid() {
        BowlingCanvas canvas = play();
        throwBall(canvas);
        ScoreSheet sheet = canvas.getGame();
        assertTrue(sheet.firstRolls[0] > 0);
        assertTrue(canvas.hasMessage());
        int gone = 0;
        for (int k = 0; k < 10; k++) {
            gone += sheet.getPinState(k) == 3 ? 1 : 0;
        }
        // After a strike, setUp(true) racks the pins again and none show state 3. Otherwise
        // setUp(false) leaves the knocked pins down, and their count must equal the first roll.
        assertTrue(sheet.frameTypes[0] == 4 || gone == sheet.firstRolls[0]);

        canvas.showMessage("1", "2");
        // Waits up to five seconds for the canvas's message field to clear.
        for (int i = 0; i < 50 && Phone.get(canvas, "message", String.class) != null; i++) {
            Phone.pause(100);
        }
        Phone.pause(300);
        assertTrue(Phone.get(canvas, "thread", Thread.class).isAlive());
    }

    @Test
    public void restartStartsTheSheetOver() {
        BowlingCanvas canvas = play();
        Thread first = Phone.get(canvas, "thread", Thread.class);
        throwBall(canvas);
        Phone.key(Canvas.KEY_NUM5);
        // newGame leaves frame 0 empty and setUp leaves state 1. The old thread is expected to end
        // and a new one to be running.
        Phone.command("restartCommand");
        assertEquals(0, canvas.getGame().frameTypes[0]);
        assertEquals(1, canvas.getGame().getState());
        Phone.pause(300);
        assertFalse(first.isAlive());
        assertTrue(Phone.get(canvas, "thread", Thread.class).isAlive());
    }

    @Test
    public void theScoreSheetScreenAndBack() {
        BowlingCanvas canvas = play();
        throwBall(canvas);
        Phone.command("showScoreboardCommand");
        ScoreCanvas sheet = Phone.waitFor(ScoreCanvas.class, 1000);
        int[] colors = Phone.get(sheet, "palette", int[].class);
        // More than ten screen pixels are expected in the score screen's third palette colour.
        assertTrue(Phone.count(Phone.screen(), colors[2]) > 10);
        Phone.command("backCommand");
        Phone.waitFor(canvas, 1000);
    }

    @Test
    public void theScoreFormAndItsPrintCommand() {
        BowlingCanvas canvas = play();
        throwBall(canvas);
        Phone.command("showInfoCommand");
        Form form = Phone.waitFor(Form.class, 1000);
        assertEquals(String.valueOf(canvas.getScore()), ((StringItem) form.get(0)).getText());
        Phone.command("printCommand");
        ScoreSheet sheet = canvas.getGame();
        // The print command is expected to leave the sheet as resetRound does: the current frame
        // cleared and all ten pins up.
        assertEquals(0, sheet.frameTypes[sheet.currentFrame]);
        for (int k = 0; k < 10; k++) {
            assertEquals(1, sheet.getPinState(k));
        }
        Phone.command("backCommand");
        Phone.waitFor(canvas, 1000);
    }

    @Test
    public void pausingStopsTheGameAlertsShowAndExitEndsTheThread() {
        BowlingCanvas canvas = play();
        ScoreSheet sheet = canvas.getGame();
        Phone.command("pauseCommand");
        // With the canvas paused, state 3 must not move the ball. After resume, ballY decreases as
        // the ball travels toward the pins.
        sheet.setState(3);
        int y = sheet.getBallY();
        Phone.pause(400);
        assertEquals(y, sheet.getBallY());
        Phone.command("resumeCommand");
        Phone.pause(400);
        assertTrue(sheet.getBallY() < y);
        Phone.command("showAlertCommand");
        assertSame(Phone.get(Phone.midlet(), "firstAlert", Alert.class), Phone.waitFor(Alert.class, 1000));
        play();
        Phone.command("showScoreAlertCommand");
        assertSame(Phone.get(Phone.midlet(), "secondAlert", Alert.class), Phone.waitFor(Alert.class, 1000));
        canvas = play();
        Thread thread = Phone.get(canvas, "thread", Thread.class);
        Phone.command("exitCommand");
        assertFalse(Phone.midlet() instanceof Bowling);
        Phone.pause(400);
        assertFalse(thread.isAlive());
    }

    @Test
    public void perfectGame() {
        ScoreSheet sheet = sheet();
        // Ten strikes make frameTypes[9] 4, which opens frame 10. A strike there opens frame 11,
        // giving 12 frames, and every frame scores 10+10+10.
        rolls(sheet, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10);
        assertTrue(sheet.isGameOver());
        assertEquals(12, sheet.getFrameCount());
        assertEquals(300, sheet.getScore());
        assertEquals(300, sheet.frameScores[9]);
    }

    @Test
    public void spareAndOpenGames() {
        ScoreSheet sheet = sheet();
        for (int i = 0; i < 10; i++) {
            rolls(sheet, 5, 5);
        }
        assertFalse(sheet.isGameOver());
        rolls(sheet, 5);
        assertTrue(sheet.isGameOver());
        assertEquals(150, sheet.getScore());
        assertEquals(30, sheet.frameScores[1]);

        sheet.newGame();
        for (int i = 0; i < 10; i++) {
            rolls(sheet, 3, 4);
        }
        assertTrue(sheet.isGameOver());
        assertEquals(10, sheet.getFrameCount());
        assertEquals(70, sheet.getScore());
    }

    @Test
    public void bonusesOfTheTenthFrame() {
        ScoreSheet sheet = sheet();
        // Eighteen zeros fill frames 0 to 8, then the tenth is a strike. After the bonus 3, the
        // strike still lacks its second following roll, so frameScores[9] stays 0.
        rolls(sheet, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 3);
        assertFalse(sheet.isGameOver());
        assertEquals(0, sheet.frameScores[9]);
        rolls(sheet, 4);
        assertTrue(sheet.isGameOver());
        // The bonus frame scores 3 and 4 as type 2, not a strike, so no twelfth frame opens. The
        // total is 10+3+4 = 17.
        assertEquals(11, sheet.getFrameCount());
        assertEquals(17, sheet.getScore());

        sheet.newGame();
        // Frame 0 scores 10+0+0. The tenth is the spare 6,4, which scores 10 plus the bonus 10,
        // giving 20 and a total of 30. The bonus strike ends the game in one roll because
        // frameTypes[9] is 3.
        rolls(sheet, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 4, 10);
        assertTrue(sheet.isGameOver());
        assertEquals(10, sheet.frameScores[0]);
        assertEquals(30, sheet.getScore());
    }

    @Test
    public void aFullPowerRollAtTheHeadPinKnocksPinsAndAGutterBallNone() {
        ScoreSheet sheet = sheet();
        for (int i = 0; i < 5; i++) {
            // Raises power from 50 to 100, so the ball climbs 12 pixels per tick straight up the
            // middle of the lane.
            sheet.powerUp();
        }
        sheet.setState(3);
        for (int i = 0; i < 100 && sheet.frameTypes[0] == 0; i++) {
            sheet.update();
        }
        assertTrue(sheet.firstRolls[0] > 0);

        sheet.newGame();
        for (int i = 0; i < 30; i++) {
            // The ball is clamped at x 0 and the spin at -100, so speedX falls by 12 each tick.
            // The centre soon leaves the lane, gutter is set, pins stop being hit, and endRoll
            // files an open frame of 0.
            sheet.moveLeft();
            sheet.spinLeft();
        }
        sheet.setState(3);
        for (int i = 0; i < 100 && sheet.frameTypes[0] == 0; i++) {
            sheet.update();
        }
        assertEquals(1, sheet.frameTypes[0]);
        assertEquals(0, sheet.firstRolls[0]);
    }
}
