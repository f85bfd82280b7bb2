/*
 * Tests a falling-blocks game whose GameCanvas follows the shared splash and whose Board keeps
 * other field names (currentPiece, landingRow, linesCleared). The canvas runs its game on the
 * thread in gameThread; tests check whether it is alive, read the drop speed taken from
 * SPEED_TABLE by score, and pause the game by tap, by commands and by the emulator pausing the
 * MIDlet. Rule tests again build their own Board and land one piece to check clearing, scoring,
 * rotation and game over.
 */
package org.zalrelin.midp.blocks;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.zalrelin.midp.test.Phone;

public class BlocksTest {
    private static final boolean[][] BAR = piece(new int[] {1, 0, 1, 1, 1, 2, 1, 3});
    private static final boolean[][] UPRIGHT_BAR = piece(new int[] {0, 2, 1, 2, 2, 2, 3, 2});
    private static final boolean[][] TEE = piece(new int[] {0, 0, 0, 1, 0, 2, 1, 1});

    private static boolean[][] piece(int[] cells) {
        boolean[][] piece = new boolean[4][4];
        for (int i = 0; i < cells.length; i += 2) {
            piece[cells[i]][cells[i + 1]] = true;
        }
        return piece;
    }


    private static void place(Board board, boolean[][] piece, int index, int x, int y) {
        Phone.set(board, "currentPiece", piece);
        Phone.set(board, "currentPieceIndex", index);
        Phone.set(board, "pieceX", x);
        Phone.set(board, "pieceY", y);
    }

    private static GameCanvas start() {
        Phone.start("org.zalrelin.midp.blocks.Blocks");
        return Phone.pastSplash(GameCanvas.class);
    }

    /**
     * newGameCommand must put a new GameCanvas on the screen in place of the first.
     */
    private static GameCanvas newGame() {
        GameCanvas first = start();
        Phone.command("newGameCommand");
        GameCanvas game = Phone.waitFor(GameCanvas.class, 1000);
        assertNotSame(first, game);
        return game;
    }

    private static Board board(GameCanvas game) {
        return Phone.get(game, "board", Board.class);
    }

    /**
     * An alive thread means the game is running; a finished or replaced game's thread must end.
     */
    private static boolean running(GameCanvas game) {
        return Phone.get(game, "gameThread", Thread.class).isAlive();
    }

    @Test
    public void splashThenTheGameCanvasWithItsCommands() {
        start();
        for (String command : new String[] {"newGameCommand", "helpCommand", "aboutCommand", "exitCommand"}) {
            // The first canvas must offer all four commands.
            assertTrue(Phone.commands(Phone.current()).contains(Phone.get(Phone.midlet(), command, Object.class)));
        }
    }

    @Test
    public void aPieceFallsMovesRotatesAndDrops() {
        GameCanvas game = newGame();
        Board board = board(game);
        int y = board.getPieceY();
        Phone.pause(1200);
        assertTrue(board.getPieceY() > y);
        // The piece must stay still for 700 ms while the test holds the board lock, so the fall
        // step waits for that lock; then the piece is replaced.
        synchronized (board) {
            y = board.getPieceY();
            Phone.pause(700);
            assertEquals(y, board.getPieceY());
            place(board, TEE, 0, 4, y);
        }
        // From column 4: LEFT to 3, two RIGHT to 5.
        Phone.action(Canvas.LEFT);
        assertEquals(3, board.getPieceX());
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.RIGHT);
        assertEquals(5, board.getPieceX());
        Phone.action(Canvas.UP);
        assertTrue(board.getCurrentPiece()[2][2] && !board.getCurrentPiece()[0][0]);
        Phone.action(Canvas.DOWN);
        // After UP then DOWN, cell [0][2] must be set.
        assertTrue(board.getCurrentPiece()[0][2]);
        boolean[][] next = board.getNextPiece();
        Phone.action(Canvas.FIRE);
        Phone.pause(800);
        // Index 0 lands as value 1 in row 18, column 6; with the score low, dropSpeed must be the
        // first table entry, compared as bytes.
        assertEquals(1, board.getCells()[18][6]);
        assertSame(next, board.getCurrentPiece());
        assertEquals(Phone.get(game, "SPEED_TABLE", byte[].class)[0], (byte) (int) Phone.get(game, "dropSpeed", Integer.class));
    }

    @Test
    public void theFallSpeedsUpWithTheScore() {
        GameCanvas game = newGame();
        byte[] speeds = Phone.get(game, "SPEED_TABLE", byte[].class);
        // The score is set directly; after the next landing dropSpeed must be SPEED_TABLE[score /
        // 100], capped at the last index: 250 gives index 2, 100000 the last entry.
        for (int score : new int[] {250, 100000}) {
            Phone.set(board(game), "score", score);
            Phone.action(Canvas.FIRE);
            Phone.pause(800);
            int index = Math.min(score / 100, speeds.length - 1);
            assertEquals(speeds[index], Phone.get(game, "dropSpeed", Integer.class).intValue());
        }
        // The last entry must be below the one at index 2.
        assertTrue(speeds[speeds.length - 1] < speeds[2]);
    }

    @Test
    public void tapsCommandsAndThePhonePauseTheGame() throws Exception {
        GameCanvas game = newGame();
        Board board = board(game);
        // A tap pauses: a LEFT key and 1000 ms leave the piece in place; a second tap resumes the
        // fall.
        Phone.tap(50, 50);
        int y = board.getPieceY();
        int x = board.getPieceX();
        Phone.action(Canvas.LEFT);
        Phone.pause(1000);
        assertEquals(y, board.getPieceY());
        assertEquals(x, board.getPieceX());
        Phone.tap(50, 50);
        Phone.pause(1000);
        assertTrue(board.getPieceY() > y);

        Phone.command("pauseCommand");
        y = board.getPieceY();
        Phone.pause(1000);
        assertEquals(y, board.getPieceY());
        Phone.command("resumeCommand");
        Phone.pause(1000);
        assertTrue(board.getPieceY() > y);

        // The emulator's pauseApp stops the fall too; after startApp the canvas comes back but
        // resumeCommand is still needed to go on.
        MIDletBridge.getMIDletAccess().pauseApp();
        y = board.getPieceY();
        Phone.pause(1000);
        assertEquals(y, board.getPieceY());
        MIDletBridge.getMIDletAccess().startApp();
        Phone.waitFor(game, 1000);
        Phone.command("resumeCommand");
        Phone.pause(1000);
        assertTrue(board.getPieceY() > y);
    }

    @Test
    public void theGameEndsWhenTheStackReachesTheTop() {
        GameCanvas game = newGame();
        // Drops until the game thread ends, at most 100 times.
        for (int i = 0; i < 100 && running(game); i++) {
            Phone.action(Canvas.FIRE);
            Phone.pause(100);
        }
        assertFalse(running(game));
        assertTrue(Phone.get(game, "finished", Boolean.class));
        // The stack reached within the first 4 rows.
        assertTrue(board(game).getLandingRow() < 4);
    }

    @Test
    public void alertsNewGameAndExit() {
        GameCanvas first = newGame();
        Phone.command("newGameCommand");
        assertNotSame(first, Phone.waitFor(GameCanvas.class, 1000));
        // Gives the replaced game's thread time to end.
        Phone.pause(1500);
        assertFalse(running(first));
        Phone.command("helpCommand");
        assertSame(Phone.get(Phone.midlet(), "helpAlert", Alert.class), Phone.waitFor(Alert.class, 1000));
        // The help alert is left showing, so a fresh start brings back the canvas for the about
        // command.
        start();
        Phone.command("aboutCommand");
        assertSame(Phone.get(Phone.midlet(), "aboutAlert", Alert.class), Phone.waitFor(Alert.class, 1000));
        GameCanvas last = newGame();
        Phone.command("exitCommand");
        assertFalse(Phone.midlet() instanceof Blocks);
        // After exit the last game's thread must end too.
        Phone.pause(1500);
        assertFalse(running(last));
    }

    @Test
    public void fullRowsClearAndScore() {
        start();
        int[] scores = {2, 5, 8, 20};
        for (int rows = 1; rows <= 4; rows++) {
            Board board = new Board();
            int[][] cells = board.getCells();
            // Column 0 of the filled rows stays open; the upright bar at x = -2 fills it in rows
            // 15..18 when it lands.
            for (int y = 19 - rows; y < 19; y++) {
                for (int x = 1; x < 12; x++) {
                    cells[y][x] = 3;
                }
            }
            cells[14][5] = 9;
            Phone.set(board, "landingRow", 14);
            place(board, UPRIGHT_BAR, 8, -2, 15);
            assertFalse(board.moveDown());
            assertEquals(scores[rows - 1], board.getScore());
            assertEquals(rows, board.getLinesCleared());
            assertEquals(9, cells[14 + rows][5]);
            assertEquals(rows == 4 ? 0 : 9, cells[18][0]);
            // landingRow follows the marker down, 14 + rows.
            assertEquals(14 + rows, board.getLandingRow());
        }
    }

    @Test
    public void rotationIsBlockedByAWallOrABlock() {
        start();
        Board board = new Board();
        // At x = -2 the bar cannot turn flat, so the same object stays current.
        place(board, UPRIGHT_BAR, 8, -2, 5);
        board.rotate(true);
        assertSame(UPRIGHT_BAR, board.getCurrentPiece());
        place(board, BAR, 8, 4, 5);
        board.getCells()[8][5] = 1;
        board.rotate(false);
        assertSame(BAR, board.getCurrentPiece());
        board.getCells()[8][5] = 0;
        board.rotate(true);
        assertTrue(board.getCurrentPiece()[3][2]);
    }

    @Test
    public void landingNearTheTopEndsTheGame() {
        start();
        Board board = new Board();
        // The bar lying in row 1, columns 4..7, is stopped by the cell at row 2, column 5; landing
        // that high must throw GameOverException with landingRow 0.
        board.getCells()[2][5] = 1;
        place(board, BAR, 8, 4, 0);
        try {
            board.moveDown();
            fail();
        } catch (GameOverException expected) {
            assertEquals(0, board.getLandingRow());
        }
    }
}
