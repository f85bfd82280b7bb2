/*
 * Runs a falling-block game on a MIDP canvas, drawing the board, the side panel and the moving
 * piece from the state held in a Board. The constructor sizes the cells to the screen, builds one
 * tile image per palette colour and renders the settled cells into an off-screen buffer. A
 * background thread started by start() steps the piece down on a timer, while key handlers move or
 * rotate it under the board's lock. Each change sets needsRepaint and calls repaint(); paint()
 * does nothing unless that flag is set, and redraws the side panel only when redrawAll is also
 * set.
 */
package org.zalrelin.midp.blocks;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
    private static final int BLACK = 0x000000;
    private static final int WHITE = 0xFFFFFF;

    /**
     * One colour per tile image; the constructor picks this, the gray or the mono table by what
     * the display reports, and all three have the same length.
     */
    private static final int[] PALETTE_COLOR = {0xE00000, 0x00B000, 0x0000E0,
            0xFF8000, 0x00B0B0, 0xB000B0, 0xE0C000, 0x806040, 0x6060FF};

    private static final int[] PALETTE_GRAY = {0x000000, 0x121212, 0x242424,
            0x363636, 0x484848, 0x5A5A5A, 0x6C6C6C, 0x7E7E7E, 0x909090};

    private static final int[] PALETTE_MONO = {0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Delay steps indexed by score / 100; run() sleeps 25 ms times the chosen value, so 20 gives
     * 500 ms and 4 gives 100 ms.
     */
    private static final byte[] SPEED_TABLE = {20, 18, 16, 14, 12, 10, 8, 6, 5, 4};

    /**
     * Left edge of the side panel; together with bottomY it also gives the size of the back
     * buffer.
     */
    private int panelX;
    private int bottomY;
    private int cellSize;
    private Board board;
    /**
     * Set when the side panel (score, next piece, labels) must be redrawn; paint() clears it after
     * drawing.
     */
    private boolean redrawAll;
    private Image[] tileImages;
    private Font font;
    private Image backBuffer;
    /**
     * Gate for paint(): repaint requests made while this is false draw nothing.
     */
    private boolean needsRepaint = false;
    private Thread gameThread;
    private int dropSpeed;
    private boolean stopRequested;
    private Image logoImage;
    /**
     * Set by FIRE; while true the game thread skips its sleep and key input is ignored until the
     * piece lands.
     */
    private boolean dropping;
    private boolean paused;
    private boolean finished;
    private Display display;

    public GameCanvas(Display display) {
        this.display = display;
        board = new Board();

        try {
            logoImage = Image.createImage(decodeString(""));
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
        }

        int canvasHeight = this.getHeight();
        // Starts from the smaller of width/16 and height/Board.HEIGHT; the two layout values add 3
        // and 2 pixels for the frame and offsets used when tiles are drawn.
        cellSize = Math.min(getWidth() / 16, canvasHeight / Board.HEIGHT);
        panelX = cellSize * Board.WIDTH + 3;
        bottomY = cellSize * Board.HEIGHT + 2;

        // shrink the cells until the board fits, but never below 2 pixels
        while ((panelX > getWidth() || bottomY > canvasHeight) && cellSize > 2) {
            cellSize--;
            panelX = cellSize * Board.WIDTH + 3;
            bottomY = cellSize * Board.HEIGHT + 2;
        }

        int[] palette;
        int borderColor;
        if (display.isColor()) {
            palette = PALETTE_COLOR;
            borderColor = 0xCFCFCF;
        } else if (display.numColors() > 2) {
            palette = PALETTE_GRAY;
            borderColor = 0xC0C0C0;
        } else {
            palette = PALETTE_MONO;
            borderColor = WHITE;
        }

        // Tiles are indexed by cell value minus one, so a cell value of 1 uses tileImages[0].
        tileImages = new Image[palette.length + 1];

        for (int i = 0; i < palette.length; i++) {
            Image tile = Image.createImage(cellSize, cellSize);
            Graphics tileGraphics = tile.getGraphics();
            tileGraphics.setColor(palette[i]);
            tileGraphics.fillRect(0, 0, cellSize, cellSize);
            // At 2 pixels or less the bottom and right border lines would cover the whole tile, so
            // only the fill is drawn.
            if (cellSize > 2) {
                tileGraphics.setColor(borderColor);
                tileGraphics.drawLine(0, cellSize - 1, cellSize - 1,
                        cellSize - 1);
                tileGraphics.drawLine(cellSize - 1, 0, cellSize - 1,
                        cellSize - 1);
            }
            tileImages[i] = tile;
        }

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        backBuffer = Image.createImage(panelX, bottomY);

        redrawAll = true;
        dropping = false;
        // The game begins at the slowest step, 20, which is 500 ms per row.
        dropSpeed = SPEED_TABLE[0];
        paused = false;
        drawBoard();
    }

    protected void showNotify() {
        needsRepaint = true;
        redrawAll = true;
        repaint();
    }

    public void paint(Graphics g) {
        // Also returns when the platform calls paint for its own reasons, so the screen is only
        // updated after a state change.
        if (!needsRepaint) {
            return;
        }

        needsRepaint = false;
        int pieceX = board.getPieceX();
        int pieceY = board.getPieceY();
        int landingRow = board.getLandingRow();
        boolean[][] piece = board.getCurrentPiece();
        int pieceIndex = board.getCurrentPieceIndex();
        boolean[][] nextPiece = board.getNextPiece();
        int nextIndex = board.getNextPieceIndex();
        g.setFont(font);

        // The panel boxes are stacked below each other: the next-piece box is 3 cells plus one
        // font line high, the score box is two font lines, and the last box fills the rest down to
        // bottomY.
        if (redrawAll) {
            redrawAll = false;

            g.setColor(WHITE);
            g.fillRect(panelX, 0, getWidth() - panelX - 1, this.getHeight() - 1);
            g.setColor(BLACK);

            g.drawRoundRect(panelX - 1, 3 * cellSize + 3 * font.getHeight() + 1,
                    getWidth() - panelX,
                    bottomY - 3 * cellSize - 3 * font.getHeight() - 2, 5, 5);
            int infoCenterX = (panelX + getWidth()) / 2;
            g.drawString(decodeString(""), infoCenterX,
                    bottomY - font.getBaselinePosition(), Graphics.BOTTOM
                            | Graphics.HCENTER);
            g.drawString(decodeString(""), infoCenterX, bottomY,
                    Graphics.BOTTOM | Graphics.HCENTER);

            g.drawRoundRect(panelX - 1, 0, getWidth() - panelX,
                    cellSize * 3 + font.getHeight() + 1, 5, 5);
            g.drawString(decodeString(""), panelX + 2, 0, Graphics.TOP
                    | Graphics.LEFT);
            Image nextImage = tileImages[nextIndex];
            for (int i = 0; i < Board.PIECE_SIZE; ++i) {
                for (int j = 0; j < Board.PIECE_SIZE; ++j) {
                    if (nextPiece[i][j]) {
                        g.drawImage(nextImage, panelX + j * cellSize + 1, i
                                * cellSize + font.getHeight(), Graphics.TOP
                                | Graphics.LEFT);
                    }
                }
            }
            g.drawRoundRect(panelX - 1, 3 * cellSize + font.getHeight() + 1,
                    getWidth() - panelX, 2 * font.getHeight(), 5, 5);
            g.drawString(decodeString(""), panelX + 2, 3 * cellSize
                    + font.getHeight(), Graphics.TOP | Graphics.LEFT);
            g.drawString(String.valueOf(board.getScore()), panelX + 2,
                    3 * cellSize + 2 * font.getHeight(), Graphics.TOP
                            | Graphics.LEFT);
        }

        // The back buffer holds the frame and settled cells; the moving piece is drawn on top each
        // time so the buffer does not need rebuilding on every move.
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Uses the same +2 and +1 pixel offsets as drawBoard so the moving piece lines up with
        // settled cells.
        for (int i = 0; i < Board.PIECE_SIZE; ++i) {
            boolean[] row = piece[i];
            for (int j = 0; j < Board.PIECE_SIZE; ++j) {
                if (row[j]) {
                    g.drawImage(tileImages[pieceIndex], (j + pieceX)
                            * cellSize + 2, (i + pieceY) * cellSize + 1,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // The rest of paint only runs after the game thread caught GameOverException.
        if (!finished) {
            return;
        }

        if (landingRow < 15) {
            String gameOver = decodeString("");
            int centerX = panelX / 2;
            int centerY = bottomY / 2;
            int anchor = Graphics.BASELINE | Graphics.HCENTER;

            // white outline around the text
            g.setColor(WHITE);
            // Drawing the text at all nine offsets around the centre in white leaves a one-pixel
            // outline once the black copy is drawn over it.
            for (int dx = -1; dx < 2; ++dx) {
                for (int dy = -1; dy < 2; ++dy) {
                    g.drawString(gameOver, centerX + dx, centerY + dy, anchor);
                }
            }

            g.setColor(BLACK);
            g.drawString(gameOver, centerX, centerY, anchor);
        }
    }

    /**
     * Rebuilds the back buffer from the board's cells; called once at construction and again each
     * time a piece lands.
     */
    private void drawBoard() {
        Graphics g = backBuffer.getGraphics();
        int landingRow = board.getLandingRow();
        int[][] cells = board.getCells();

        g.setColor(WHITE);
        g.fillRect(0, 0, panelX - 1, bottomY - 1);
        g.setColor(BLACK);
        g.drawRect(0, 0, panelX - 1, bottomY - 1);

        // Rows above the value from getLandingRow are not drawn.
        for (int i = landingRow; i < Board.HEIGHT; ++i) {
            int[] row = cells[i];
            for (int j = 0; j < Board.WIDTH; ++j) {
                // Zero or negative cell values are left as the white background.
                if (row[j] > 0) {
                    g.drawImage(tileImages[row[j] - 1], j * cellSize + 2,
                            i * cellSize + 1, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // Only flags the change; the caller still has to request a repaint.
        needsRepaint = true;
    }

    public void keyPressed(int keyCode) {
        // While a drop is in progress the piece is moved only by the game thread.
        if (dropping) {
            return;
        }

        if (paused) {
            return;
        }

        // Holding the board's monitor keeps two key events from changing the board at the same
        // time.
        synchronized (board) {
            switch (getGameAction(keyCode)) {
                case Canvas.UP:
                    board.rotate(true);
                    needsRepaint = true;
                    repaint();
                    break;

                case Canvas.LEFT:
                    board.moveLeft();
                    needsRepaint = true;
                    repaint();
                    break;

                case Canvas.RIGHT:
                    board.moveRight();
                    needsRepaint = true;
                    repaint();
                    break;

                case Canvas.DOWN:
                    board.rotate(false);
                    needsRepaint = true;
                    repaint();
                    break;

                case Canvas.FIRE:
                    // No repaint here; the game thread moves the piece and repaints on each step
                    // of the drop.
                    dropping = true;
                    break;
            }

            // serviceRepaints blocks until pending paints finish, so the screen shows this move
            // before the next event is handled.
            flushRepaint();
        }
    }

    public void pointerPressed(int x, int y) {
        // Any touch toggles pause, whatever its position.
        setPaused(!paused);
    }

    /**
     * Only sideways moves repeat while a key is held; rotation and drop need a fresh press.
     */
    public void keyRepeated(int keyCode) {
        if (dropping) {
            return;
        }

        if (paused) {
            return;
        }

        synchronized (board) {
            switch (getGameAction(keyCode)) {
                case Canvas.LEFT:
                    board.moveLeft();
                    needsRepaint = true;
                    repaint();
                    break;

                case Canvas.RIGHT:
                    board.moveRight();
                    needsRepaint = true;
                    repaint();
                    break;
            }

            flushRepaint();
        }
    }

    public void run() {
        try {
            while (!stopRequested) {

                // Polls the pause flag every 50 ms instead of stepping the piece.
                if (paused) {
                    Thread.sleep(50);
                    continue;
                }

                // Example: at score 350 the index is 3, dropSpeed is 14 and the wait is 350 ms;
                // during a drop there is no wait at all.
                if (!dropping) {
                    Thread.sleep(25 * dropSpeed);
                }

                // Checked again because a pause may have been set during the sleep.
                if (paused) {
                    continue;
                }

                boolean landed = false;
                // A false result from moveDown is treated as a landing: the buffer is rebuilt, the
                // panel is flagged for redraw and the drop ends.
                if (!board.moveDown()) {
                    drawBoard();
                    landed = true;
                    redrawAll = true;
                    dropping = false;

                    // Score 1200 gives index 12, which is clamped to 9 and yields the fastest
                    // step, 4.
                    int index = board.getScore() / 100;
                    if (index >= SPEED_TABLE.length) {
                        index = SPEED_TABLE.length - 1;
                    }
                    dropSpeed = SPEED_TABLE[index];
                }

                needsRepaint = true;
                repaint();

                if (landed) {
                    // Forces the landing frame, with the new panel, to be painted before the next
                    // step begins.
                    flushRepaint();
                }
            }
            return;
        } catch (InterruptedException e) {
            return;
        } catch (GameOverException gameOverException) {
        }

        // Reached only after GameOverException; marks the game finished so paint() adds the end
        // text.
        redrawAll = true;
        finished = true;
        needsRepaint = true;
        repaint();
    }

    /**
     * Creates and starts a fresh thread on each call.
     */
    public void start() {
        stopRequested = false;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Only sets a flag; the thread exits at its next loop check, after any sleep in progress.
     */
    public void stop() {
        stopRequested = true;
    }

    public void setPaused(boolean newPaused) {
        paused = newPaused;
    }

    private void flushRepaint() {
        this.serviceRepaints();
    }

    /**
     * XORs each character with a key that repeats every five positions and returns the result as a
     * new String; an empty input gives an empty string.
     */
    private static String decodeString(String encoded) {
        char[] data = encoded.toCharArray();

        for (int i = 0, length = data.length; i < length; ++i) {
            // Position selects the key value, for example index 7 gives 7 % 5 = 2 and is XORed
            // with 20.
            switch (i % 5) {
                case 0:
                    data[i] ^= 97;
                    break;
                case 1:
                    data[i] ^= 15;
                    break;
                case 2:
                    data[i] ^= 20;
                    break;
                case 3:
                    data[i] ^= 104;
                    break;
                default:
                    data[i] ^= 8;
                    break;
            }
        }

        return new String(data);
    }
}
