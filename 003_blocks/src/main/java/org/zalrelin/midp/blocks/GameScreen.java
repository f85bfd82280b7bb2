/*
 * A falling-blocks canvas. A worker thread begun by start() wakes every 500 ms, or runs on without
 * waiting while a drop is under way, moves the piece down on the Board and repaints. keyPressed
 * moves, rotates or starts a drop on the same Board, and paint reads it; each of these locks the
 * Board, so in this class moves, fall steps and drawing do not interleave. setPaused and stop lock
 * the screen itself and notify the worker, which blocks while paused and leaves its loop once
 * stopped. A GameOverException from the board ends the loop and marks the game finished, after
 * which keys are ignored.
 */
package org.zalrelin.midp.blocks;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class GameScreen extends Canvas implements Runnable
{
    /**
     * Nine colours, picked by a board cell value minus one or by a piece index.
     */
    private static final int[] COLORS =
    {
        0xE00000, 0x00B000, 0x0000E0, 0xFF8000, 0x00B0B0, 0xB000B0, 0xE0C000,
        0x806040, 0x6060FF
    };

    private Board board;
    private boolean color;
    private int cellSize;
    private boolean paused;
    private boolean stopped;
    private boolean dropping;
    private boolean finished;

    public GameScreen (Display display)
    {
        board = new Board();
        color = display.isColor();
        // The smaller of the two sizes, so square cells fit both two thirds of the width and the
        // full height, each less the 2-pixel border.
        cellSize = Math.min((getWidth() - 2) * 2 / 3 / Board.COLUMNS,
            (getHeight() - 2) / Board.ROWS);
    }

    public void start ()
    {
        // Cleared before the thread starts, so a screen stopped before can run again.
        stopped = false;
        new Thread(this).start();
    }

    public synchronized void setPaused (boolean paused)
    {
        this.paused = paused;
        // Wakes the worker from its timed wait or its paused loop so the change takes effect at
        // once.
        notifyAll();
    }

    public synchronized void stop ()
    {
        stopped = true;
        notifyAll();
    }

    public void run ()
    {
        try
        {
            while (true)
            {
                synchronized (this)
                {
                    // While dropping there is no wait, so the piece falls as fast as the loop runs
                    // until moveDown returns false.
                    if (! dropping)
                        wait(500);

                    // A loop, not one wait, so the worker stays blocked across wakeups until
                    // resumed; stop also ends it.
                    while (paused && ! stopped)
                        wait();

                    if (stopped)
                        break;
                }

                synchronized (board)
                {
                    // false from moveDown ends a fast drop.
                    if (! board.moveDown())
                        dropping = false;
                }

                repaint();
            }
        }
        catch (InterruptedException e)
        {
        }
        catch (GameOverException e)
        {
            // An InterruptedException ends the thread without this flag; only game over sets it.
            finished = true;
            repaint();
        }
    }

    protected void keyPressed (int keyCode)
    {
        if (paused || finished)
            return;

        synchronized (board)
        {
            switch (getGameAction(keyCode))
            {
                case LEFT: board.moveLeft(); break;
                case RIGHT: board.moveRight(); break;
                case UP: board.rotate(true); break;
                case DOWN: board.rotate(false); break;
                // FIRE only sets the flag; the worker does the falling on its next pass.
                case FIRE: dropping = true; break;
            }
        }

        repaint();
    }

    protected void paint (Graphics graphics)
    {
        int width = cellSize * Board.COLUMNS;
        // The border's outer edge is at width + 1, so the panel starts with a 2-pixel gap.
        int panelX = width + 4;
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);

        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(0x000000);
        // Cells are drawn from x and y 1, inside this frame.
        graphics.drawRect(0, 0, width + 1, cellSize * Board.ROWS + 1);
        graphics.setFont(font);

        synchronized (board)
        {
            int[][] cells = board.getBoard();

            // Only rows from board.getTop() down are scanned; value 0 is empty, others give
            // COLORS[value - 1].
            for (int i = board.getTop(); i < Board.ROWS; i++)
                for (int j = 0; j < Board.COLUMNS; j++)
                    if (cells[i][j] != 0)
                        drawCell(graphics, 1 + j * cellSize, 1 + i * cellSize,
                            cells[i][j] - 1);

            drawPiece(graphics, board.getPiece(), board.getPieceIndex(),
                1 + board.getPieceX() * cellSize, 1 + board.getPieceY() * cellSize);
            // The next piece is drawn at the top of the side panel, in cell units from panelX.
            drawPiece(graphics, board.getNextPiece(), board.getNextIndex(),
                panelX, 1);

            graphics.setColor(0x000000);
            // Score goes five cells down the panel, the line count one font height below it.
            graphics.drawString(String.valueOf(board.getScore()), panelX,
                5 * cellSize, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(String.valueOf(board.getLines()), panelX,
                5 * cellSize + font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawPiece (Graphics graphics, boolean[][] piece, int index,
        int x, int y)
    {
        for (int i = 0; i < Board.PIECE_SIZE; i++)
            for (int j = 0; j < Board.PIECE_SIZE; j++)
                if (piece[i][j])
                    drawCell(graphics, x + j * cellSize, y + i * cellSize, index);
    }

    private void drawCell (Graphics graphics, int x, int y, int index)
    {
        graphics.setColor(color ? COLORS[index] : 0x000000);
        // cellSize - 1 leaves a 1-pixel gap between neighbouring cells.
        graphics.fillRect(x, y, cellSize - 1, cellSize - 1);
    }
}
