/*
 * Holds the game state: a 19-row by 12-column grid of locked cells, the falling piece, the preview
 * piece, and the score and cleared-line counters. Pieces are 4x4 boolean masks built from SHAPES;
 * spawnPiece promotes the preview to the falling piece and loads a new preview. Each move and
 * rotation is tested with fits against the grid before it is applied. When moveDown is blocked,
 * lockPiece writes the piece into the grid, scores and removes full rows through shiftRows, and
 * then either spawns the next piece or throws GameOverException.
 */
package org.zalrelin.midp.blocks;

import java.util.Random;

class Board
{
    public static final int COLUMNS = 12;
    public static final int ROWS = 19;
    public static final int PIECE_SIZE = 4;

    // (row, column) pairs: T, S, Z, L, J, corner, square, block, bar
    private static final byte[][] SHAPES = new byte[][]
    {
        {0, 0, 0, 1, 0, 2, 1, 1},
        {0, 1, 0, 2, 1, 0, 1, 1},
        {0, 0, 0, 1, 1, 1, 1, 2},
        {0, 1, 1, 1, 2, 1, 2, 2},
        {0, 1, 1, 1, 2, 1, 2, 0},
        {0, 0, 1, 0, 1, 1},
        {0, 0, 0, 1, 1, 0, 1, 1},
        {0, 0},
        {1, 0, 1, 1, 1, 2, 1, 3},
    };

    /**
     * Cells hold 0 when empty, otherwise the locking piece's index plus one, so any nonzero value
     * blocks movement.
     */
    private int[][] board;
    private boolean[][] piece;
    private boolean[][] nextPiece;
    private int pieceIndex;
    private int nextIndex;
    private int score;
    private int lines;
    private int pieceX;
    private int pieceY;
    /**
     * Smallest row index holding a locked cell, adjusted as rows are cleared; it equals ROWS while
     * the grid is empty.
     */
    private int top;
    private Random random;

    public Board ()
    {
        board = new int[ROWS][COLUMNS];
        top = ROWS;
        random = new Random();
        // The first call only fills the preview, since the falling piece takes the still-null
        // preview; the second call promotes that preview and loads another.
        spawnPiece();
        spawnPiece();
    }

    public int[][] getBoard () { return board; }
    public int getTop () { return top; }
    public boolean[][] getPiece () { return piece; }
    public int getPieceX () { return pieceX; }
    public int getPieceY () { return pieceY; }
    public int getPieceIndex () { return pieceIndex; }
    public boolean[][] getNextPiece () { return nextPiece; }
    public int getNextIndex () { return nextIndex; }

    public boolean moveLeft ()
    {
        if (fits(piece, -1, 0))
        {
            pieceX--;
            return true;
        }
        else
            return false;
    }

    public boolean moveRight ()
    {
        if (fits(piece, 1, 0))
        {
            pieceX++;
            return true;
        }
        else
            return false;
    }

    /**
     * A blocked step locks the piece and spawns the next one at once, so false means the piece
     * landed; this path can also throw GameOverException.
     */
    public boolean moveDown ()
    {
        if (fits(piece, 0, 1))
        {
            pieceY++;
            return true;
        }
        else
        {
            lockPiece();
            return false;
        }
    }

    public void rotate (boolean clockwise)
    {
        // These pieces are never rotated.

        if ((pieceIndex == 6) || (pieceIndex == 7))
        {
            System.gc();
            return;
        }

        boolean[][] result = new boolean[PIECE_SIZE][PIECE_SIZE];

        // Indices 0 to 5 lie in the top-left 3x3 corner and turn inside it: clockwise sends cell
        // (row 0, col 0) to (0, 2), and counterclockwise sends (0, 2) back to (0, 0).
        if (pieceIndex <= 5)
        {
            if (clockwise)
            {
                for (int i = 0; i < 3; i++)
                    for (int j = 0; j < 3; j++)
                        result[j][2 - i] = piece[i][j];
            }
            else
            {
                for (int i = 0; i < 3; i++)
                    for (int j = 0; j < 3; j++)
                        result[i][j] = piece[j][2 - i];
            }
        }
        else if (pieceIndex == 8)
        {
            if (clockwise)
            {
                for (int i = 0; i < PIECE_SIZE; i++)
                    for (int j = 0; j < PIECE_SIZE; j++)
                        result[j][PIECE_SIZE - 1 - i] = piece[i][j];
            }
            else
            {
                for (int i = 0; i < PIECE_SIZE; i++)
                    for (int j = 0; j < PIECE_SIZE; j++)
                        result[i][j] = piece[j][PIECE_SIZE - 1 - i];
            }
        }

        // The turned mask is tested at the current position with no offset; if it collides, the
        // old mask stays and the call changes nothing.
        if (fits(result, 0, 0))
            piece = result;

        System.gc();
    }

    public int getScore () { return score; }
    public int getLines () { return lines; }

    //-------------------------------------------------------------------------

    private synchronized void spawnPiece ()
    {
        piece = nextPiece;
        pieceIndex = nextIndex;
        nextPiece = new boolean[PIECE_SIZE][PIECE_SIZE];

        System.gc();

        // The new preview index is taken modulo SHAPES.length, and the promoted piece starts at
        // column 4, row 0 with no fit check; game over is judged only when a piece locks.
        nextIndex = Math.abs(random.nextInt()) % SHAPES.length;
        loadShape(SHAPES[nextIndex]);
        pieceX = 4;
        pieceY = 0;
    }

    private void loadShape (byte[] shape)
    {
        // Entries are flat (row, column) pairs, so an 8-byte entry sets four cells and the 2-byte
        // entry sets one.
        for (int i = 0; i < shape.length; i += 2)
            nextPiece[shape[i]][shape[i + 1]] = true;
    }

    private void lockPiece ()
    {
        // This is the maximum number of lines that can be cleared with a single
        // piece.

        boolean[] clearedLines = new boolean[4];

        // Copy this piece into the board matrix.

        for (int i = 0; i < PIECE_SIZE; i++)
            for (int j = 0; j < PIECE_SIZE; j++)
                if (piece[i][j])
                    board[pieceY + i][pieceX + j] = pieceIndex + 1;

        // Remember the top row of the board, for the exception depicting game
        // over.

        top = Math.min(top, pieceY);

        int clearedLinesCount = 0;

        // Only rows the piece covered can have filled up, and fewer are checked near the floor:
        // pieceY 17 gives min(19 - 17, 4) = 2, so rows 17 and 18 are tested. clearedLines is
        // indexed relative to pieceY.
        for (int i = 0, rows = Math.min(ROWS - pieceY, PIECE_SIZE); i < rows; i++)
        {
            clearedLines[i] = true;

            for (int j = 0; j < COLUMNS; j++)
            {
                if (board[i + pieceY][j] == 0)
                {
                    clearedLines[i] = false;
                    break;
                }
            }

            if (clearedLines[i])
                clearedLinesCount++;
        }

        // Clearing rows together pays more: four lines at once give 20, against 8 for four single
        // clears.
        switch (clearedLinesCount)
        {
            case 1:
                score += 2;
                break;

            case 2:
                score += 5;
                break;

            case 3:
                score += 8;
                break;

            case 4:
                score += 20;
                break;
        }

        lines += clearedLinesCount;

        shiftRows(clearedLinesCount, clearedLines);

        // The check follows the shift, so clearing rows can avoid game over; for example, top 3
        // with one line cleared becomes 4 and play continues.
        if (top < PIECE_SIZE)
            throw new GameOverException();
        else
            spawnPiece();
    }

    /**
     * Rows move by copying row references inside board, so each slot left behind at the top gets a
     * new empty array, and no two rows end up sharing one.
     */
    private void shiftRows (int clearedLinesCount, boolean[] clearedLines)
    {
        // Clear an entire tetris

        if (clearedLinesCount == PIECE_SIZE)
        {
            // Shift the rows above the cleared block down over it.
            System.arraycopy(board, top, board, top + PIECE_SIZE,
                pieceY - top);

            // Four cleared lines must be rows pieceY to pieceY + 3, so the copy above moved rows
            // top to pieceY - 1 down by four; the top four slots still point at moved arrays and
            // are replaced here.
            for (int i = top, rows = top + PIECE_SIZE; i < rows; i++)
                board[i] = new int[Board.COLUMNS];

            top += PIECE_SIZE;

            System.gc();

            return;
        }

        // Clear the lines one by one, shifting the rows above each cleared
        // line down by one.

        for (int i = 0; i < PIECE_SIZE; i++)
        {
            // clearedLinesCount is never decremented, so this exits early only when nothing was
            // cleared.
            if (clearedLinesCount <= 0)
                break;

            if (clearedLines[i])
            {
                int shiftSize = pieceY + i - top;

                if (shiftSize > 0)
                    System.arraycopy(board, top, board, top + 1, shiftSize);

                // After a copy, board[top] and board[top + 1] hold the same array; when shiftSize
                // is 0 the cleared row is itself at top. Either way, a new empty row goes here.
                board[top] = new int[Board.COLUMNS];

                top++;
            }
        }

        System.gc();
    }

    /**
     * Tests the mask shifted by (dx, dy) from the current position, with i as the column and j as
     * the row; any set cell outside the grid or on a nonzero cell makes it fail. The break leaves
     * only the inner loop, but collides stays true.
     */
    private boolean fits (boolean[][] piece, int dx, int dy)
    {
        boolean collides = false;

        for (int i = 0; i < PIECE_SIZE; i++)
        {
            for (int j = 0; j < PIECE_SIZE; j++)
            {
                if (piece[j][i])
                {
                    int x = pieceX + dx + i;
                    int y = pieceY + dy + j;

                    if ((x < 0) || (x >= COLUMNS) || (y < 0) ||
                        (y >= ROWS) || (board[y][x] != 0))
                    {
                        collides = true;
                        break;
                    }
                }
            }
        }

        return ! collides;
    }
}
