/*
 * Tests the falling-blocks game: startCommand on the BoardCanvas opens a GameScreen, and tests
 * read or overwrite Board fields through Phone to place known pieces before driving the game with
 * game-action keys and commands. Rule tests build a Board of their own, fill rows and set a piece
 * so one moveDown lands it, then check score, line count and what moved down. Ink is every pixel
 * that is not white, since the game paints colours.
 */
package org.zalrelin.midp.blocks;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.zalrelin.midp.test.Phone;

public class BlocksTest {
    /**
     * Pieces as (row, column) pairs in a 4 by 4 grid: BAR lies along row 1, UPRIGHT_BAR down
     * column 2, TEE is row 0 with a cell below its middle.
     */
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


    /**
     * Fields are set by reflection, not through Board's moves; while the game thread runs, callers
     * hold the board lock.
     */
    private static void place(Board board, boolean[][] piece, int index, int x, int y) {
        Phone.set(board, "piece", piece);
        Phone.set(board, "pieceIndex", index);
        Phone.set(board, "pieceX", x);
        Phone.set(board, "pieceY", y);
    }

    private static GameScreen startGame() {
        Phone.start("org.zalrelin.midp.blocks.Blocks");
        Phone.waitFor(BoardCanvas.class, 2000);
        Phone.command("startCommand");
        return Phone.waitFor(GameScreen.class, 1000);
    }

    private static Board board(GameScreen game) {
        return Phone.get(game, "board", Board.class);
    }

    private static int inked() {
        // Renders the screen three times; the count is all pixels minus the white ones.
        return Phone.screen().getWidth() * Phone.screen().getHeight() - Phone.count(Phone.screen(), 0xffffff);
    }

    @Test
    public void startCanvasHelpAndBack() {
        Phone.start("org.zalrelin.midp.blocks.Blocks");
        Phone.waitFor(BoardCanvas.class, 2000);
        Phone.command("helpCommand");
        Phone.waitFor(Form.class, 1000);
        Phone.command("backCommand");
        Phone.waitFor(BoardCanvas.class, 1000);
    }

    @Test
    public void aPieceFallsMovesRotatesAndDrops() {
        GameScreen game = startGame();
        Board board = board(game);
        int y = board.getPieceY();
        // 1200 ms spans more than two 500 ms steps, so the piece must have fallen.
        Phone.pause(1200);
        assertTrue(board.getPieceY() > y);
        // Holding the board lock keeps the game thread from moving the piece while its fields are
        // replaced.
        synchronized (board) {
            place(board, TEE, 0, 4, board.getPieceY());
        }
        // Six LEFT presses from column 4 must stop at column 0; the two extra presses check the
        // wall.
        for (int i = 0; i < 6; i++) {
            Phone.action(Canvas.LEFT);
        }
        assertEquals(0, board.getPieceX());
        Phone.action(Canvas.RIGHT);
        assertEquals(1, board.getPieceX());
        // UP must turn the TEE so [2][2] is set and [0][0] clear; DOWN must turn it back so [0][0]
        // returns.
        Phone.action(Canvas.UP);
        assertTrue(board.getPiece()[2][2] && !board.getPiece()[0][0]);
        Phone.action(Canvas.DOWN);
        assertTrue(board.getPiece()[0][0]);
        boolean[][] next = board.getNextPiece();
        Phone.action(Canvas.FIRE);
        Phone.pause(800);
        // Index 0 lands as cell value 1, here in row 18, column 2, and the next piece becomes the
        // current one.
        assertEquals(1, board.getBoard()[18][2]);
        assertSame(next, board.getPiece());
        assertTrue(inked() > 0);
    }

    @Test
    public void theGameEndsWhenTheStackReachesTheTop() {
        GameScreen game = startGame();
        Board board = board(game);
        // Up to 100 drops, stopping once the finished field is true.
        for (int i = 0; i < 100 && !Phone.get(game, "finished", Boolean.class); i++) {
            Phone.action(Canvas.FIRE);
            Phone.pause(100);
        }
        // Once finished, neither a key nor 700 ms of timer move the piece or change the picture.
        assertTrue(board.getTop() < Board.PIECE_SIZE);
        int y = board.getPieceY();
        int ink = inked();
        Phone.action(Canvas.LEFT);
        Phone.pause(700);
        assertEquals(y, board.getPieceY());
        assertEquals(ink, inked());
    }

    @Test
    public void pauseStopsTheFallAndTheKeys() {
        GameScreen game = startGame();
        Board board = board(game);
        // While paused, neither the fall nor a LEFT key moves the piece.
        Phone.command("pauseCommand");
        int y = board.getPieceY();
        int x = board.getPieceX();
        Phone.action(Canvas.LEFT);
        Phone.pause(1000);
        assertEquals(y, board.getPieceY());
        assertEquals(x, board.getPieceX());
        Phone.command("resumeCommand");
        Phone.pause(1000);
        assertTrue(board.getPieceY() > y);
    }

    @Test
    public void endReturnsAndANewGameStarts() {
        GameScreen first = startGame();
        Phone.command("endCommand");
        Phone.waitFor(BoardCanvas.class, 1000);
        // After endCommand the old game's piece must no longer fall.
        int y = board(first).getPieceY();
        Phone.pause(1000);
        assertEquals(y, board(first).getPieceY());
        Phone.command("startCommand");
        // Each startCommand makes a new GameScreen.
        assertNotSame(first, Phone.waitFor(GameScreen.class, 1000));
        Phone.command("endCommand");
        Phone.waitFor(BoardCanvas.class, 1000);
        Phone.command("exitCommand");
        assertFalse(Phone.midlet() instanceof Blocks);
    }

    @Test
    public void fullRowsClearAndScore() {
        startGame();
        // Expected scores for clearing 1, 2, 3 and 4 rows with one landing.
        int[] scores = {2, 5, 8, 20};
        for (int rows = 1; rows <= 4; rows++) {
            Board board = new Board();
            int[][] cells = board.getBoard();
            // Rows 19 - rows through 18 are filled in columns 1..11; column 0 stays open for the
            // upright bar, which at x = -2 sits in board column 0, rows 15..18.
            for (int y = 19 - rows; y < 19; y++) {
                for (int x = 1; x < 12; x++) {
                    cells[y][x] = 3;
                }
            }
            // A marker above the filled rows must end up exactly rows lower; top is set to its
            // row.
            cells[14][5] = 9;
            Phone.set(board, "top", 14);
            place(board, UPRIGHT_BAR, 8, -2, 15);
            assertFalse(board.moveDown());
            assertEquals(scores[rows - 1], board.getScore());
            assertEquals(rows, board.getLines());
            assertEquals(9, cells[14 + rows][5]);
            // Bar cells above the cleared rows move down into row 18, column 0; with 4 rows the
            // whole bar is cleared and the cell is 0.
            assertEquals(rows == 4 ? 0 : 9, cells[18][0]);
        }
    }

    @Test
    public void rotationIsBlockedByAWallOrABlockAndLandingHighEndsTheGame() {
        startGame();
        Board board = new Board();
        // At x = -2 the bar lying flat would need columns off the board, so rotation must leave
        // the same object.
        place(board, UPRIGHT_BAR, 8, -2, 5);
        board.rotate(true);
        assertSame(UPRIGHT_BAR, board.getPiece());
        place(board, BAR, 8, 4, 5);
        // A fixed cell at row 8, column 5 must block the turn; once cleared the turn goes through
        // and [3][2] is set.
        board.getBoard()[8][5] = 1;
        board.rotate(false);
        assertSame(BAR, board.getPiece());
        board.getBoard()[8][5] = 0;
        board.rotate(true);
        assertTrue(board.getPiece()[3][2]);

        // The bar lies in board row 1, columns 4..7; the cell at row 2, column 5 stops it, and
        // landing there must throw GameOverException with top 0.
        board.getBoard()[2][5] = 1;
        place(board, BAR, 8, 4, 0);
        try {
            board.moveDown();
            fail();
        } catch (GameOverException expected) {
            assertEquals(0, board.getTop());
        }
    }
}
