/*
 * Draws a bowling game on a MIDP canvas and drives it from a background thread. The constructor
 * sizes a lane strip on the left and a score panel on the right from the screen and the
 * ScoreSheet's lane size, and picks a palette from the display's colour depth. Lane, score grid
 * and status box are each rendered into their own offscreen image, then combined with the ball,
 * aim line and scrolling message into a back buffer that paint only copies. The run loop advances
 * the ScoreSheet about every 100 ms while holding its lock, and keyPressed changes power, position
 * and spin in states 1 and 2.
 */
package org.zalrelin.midp.bowling;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that also serves as the Runnable of its own game thread; the ScoreSheet it creates is
 * handed a reference back to it.
 */
class BowlingCanvas extends Canvas implements Runnable {
	private ScoreSheet game;
	private int canvasWidth;
	private int margin, laneWidth, laneHeight, gridX;
	/**
	 * Pixel gaps between grid cells across and down; the constructor sets rowGap to 0 when the
	 * rows would overflow the panel height.
	 */
	private int panelWidth,panelHeight,gap=2,rowGap=2, cellWidth, cellHeight;
	private int rows, columns;
	private int statusX, statusHeight, statusWidth, statusY;
	/**
	 * Index of the first frame whose grid row would reach the status box, or 11 if every row fits
	 * above it; the constructor only logs it.
	 */
	private int frameIndex;

	/**
	 * Volatile so the run loop sees a replaced or cleared thread and exits on its next pass.
	 */
	private volatile Thread thread = null;
	private boolean paused = false;
	private Font smallFont,boldFont;
	private Image laneBuffer;
	private Image gridBuffer;
	private Image statusBuffer;
	private Image backBuffer;

	static final int VIEW_NONE = 0;
	static final int VIEW_ALL = 1;
	static final int VIEW_LANE = 2;
	static final int VIEW_GRID = 3;
	static final int VIEW_STATUS = 4;

	private static final int COLOR_BLACK = 0;
	private static final int COLOR_DARK_GRAY = 0x404040;
	private static final int COLOR_GRAY = 0x808080;
	private static final int COLOR_WHITE = 0xffffff;
	private static final int PALETTE_BACKGROUND = 0;
	private static final int PALETTE_LANE = 1;
	private static final int PALETTE_PINS = 2;
	private static final int PALETTE_BALL = 3;
	private static final int PALETTE_AIM_LINE = 4;
	private static final int PALETTE_GRID_BACKGROUND = 5;
	private static final int PALETTE_GRID_LINES = 6;
	private static final int PALETTE_GRID_NUMBERS = 7;
	private static final int PALETTE_STATUS_BACKGROUND = 8;
	private static final int PALETTE_STATUS_FRAME = 9;
	private static final int PALETTE_STATUS_BAR = 10;
	private static final int PALETTE_MESSAGE = 11;
	private static final int PALETTE_MESSAGE_SHADOW = 12;
	// background, lane, pins, ball, aim line, grid background, grid lines, grid numbers,
	// status background, status frame and text, status bar, message, message shadow
	private static final int[] PALETTE_COLOR = {0x204020, 0xD8B070, 0xFFFFFF, 0x202080,
		0xFF0000, 0xFFFFFF, 0x000000, 0x000000, 0xE0E0E0, 0x000000, 0x00A000, 0xFFFF00,
		0x000000};
	/**
	 * Each palette holds one colour per PALETTE_* index in the order listed above, so all three
	 * arrays must keep 13 entries in the same order.
	 */
	private static final int[] PALETTE_GRAY_4 = {COLOR_DARK_GRAY, COLOR_WHITE, COLOR_BLACK,
		COLOR_DARK_GRAY, COLOR_GRAY, COLOR_WHITE, COLOR_BLACK, COLOR_BLACK, COLOR_WHITE,
		COLOR_BLACK, COLOR_GRAY, COLOR_WHITE, COLOR_BLACK};
	private static final int[] PALETTE_MONO = {COLOR_BLACK, COLOR_WHITE, COLOR_BLACK,
		COLOR_BLACK, COLOR_BLACK, COLOR_WHITE, COLOR_BLACK, COLOR_BLACK, COLOR_WHITE,
		COLOR_BLACK, COLOR_BLACK, COLOR_BLACK, COLOR_WHITE};
	private int[] palette;
	private String message = null;
	private String subMessage = null;
	/**
	 * messageX is the current left edge of the scrolling message; run moves it left on each tick.
	 */
	private int messageX, messageStartX;
	/**
	 * Number of score cells drawn, capped at 10; frames past it scroll the grid.
	 */
	private int visibleCells;
	boolean repaintPending = true;
	/**
	 * Creates a new instance of <CODE>BowlingCanvas</CODE> to use with the parent midlet
	 * display.
	 *
	 * @param display the midlet display tied to this canvas.
	 */
	public BowlingCanvas(Display display) {
		super();
		boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// A colour display, or one with more than 4 colours, gets PALETTE_COLOR; exactly 4 gets
		// the gray palette; anything else gets the mono one.
		if (display.isColor() || display.numColors() > 4) {
			palette = PALETTE_COLOR;
			Logger.log(decodeText(""));
		} else if (display.numColors() == 4) {
			palette = PALETTE_GRAY_4;
			Logger.log(decodeText(""));
		} else {
			palette = PALETTE_MONO;
			Logger.log(decodeText(""));
		}
		
		backBuffer = Image.createImage(getWidth(), getHeight());
		// The ScoreSheet must exist before the lane size is read from it on the next lines.
		game = new ScoreSheet(this, getHeight());

		margin = 2;
		laneWidth = game.getLaneWidth();
		laneHeight = game.getLaneHeight();
		laneBuffer = Image.createImage(laneWidth, laneHeight);

		gridX = margin + laneWidth + 2;
		// The score panel takes the width left after the lane, margin and a 4-pixel gutter, but no
		// more than twice the lane width.
		panelWidth = getWidth() - laneWidth - margin - 4;
		panelHeight = laneHeight;

		if (panelWidth > 2 * laneWidth)
			panelWidth = 2 * laneWidth;
		canvasWidth = Math.min(getWidth(), panelWidth + laneWidth + 4
				* margin);

		cellHeight = 2 * smallFont.getHeight() + 4;
		// Cells are wide enough for the decoded text followed by "300" in the small font.
		cellWidth = smallFont.stringWidth(decodeText("") + 300);

		gridBuffer = Image.createImage(panelWidth, panelHeight);

		// Example: panelWidth 100 and cellWidth 20 give columns 100/22 = 4; the remainder 100 % 88
		// = 12 is shared out, so cellWidth becomes 23.
		columns = panelWidth / (cellWidth + gap);
		Logger.log(decodeText("") + columns);
		
		// spread the spare width over the cells of a row
		int widthRemainder = panelWidth % (columns * (cellWidth + gap));
		if (columns * (cellWidth + gap) < panelWidth) {
			if (widthRemainder != 0)
				cellWidth += widthRemainder / columns;
		}
		// Rounds up so all 10 frames fit: with 4 columns, 10/4 = 2 plus one row for the remaining
		// 2 frames gives 3.
		rows = 10 / columns;
		if (10%columns != 0)
			rows++;
		Logger.log(decodeText("") + rows);

		// spread the spare height over the rows, or drop the row gap if the rows do not fit
		int heightRemainder = panelHeight % (rows * (cellHeight + rowGap));
		// Example: 3 rows of height 26+2 on a 120-pixel panel use 84, so 36/3 = 12 is added,
		// giving 38, then capped at three font heights.
		if (rows * (cellHeight + rowGap) < panelHeight && heightRemainder != 0) {
			cellHeight += heightRemainder / rows;
			cellHeight = Math.min(cellHeight, 3 * smallFont.getHeight());
		} else if (rows * (cellHeight + rowGap) > panelHeight + 1)
			rowGap = 0;

		// The status box sits in the bottom right of the panel, one pixel in from the edges.
		statusWidth = smallFont.stringWidth(decodeText("")) + 8;
		statusHeight = 2 * smallFont.getHeight();
		statusX = laneWidth + panelWidth - statusWidth - 1;
		statusY = getHeight() - statusHeight - 1;

		frameIndex = 11;
		for(int row = 0; row < rows; row++) {
			// Stops at the first row whose bottom edge would reach the status box.
			if ((row + 1) * (cellHeight + rowGap) > statusY) {
				frameIndex = row * columns;
				break;
			}
		}
		Logger.log(decodeText("") + frameIndex);
		statusBuffer = Image.createImage(statusWidth, statusHeight);

		// Keeps the run loop idle until showNotify or a start call clears it.
		paused = true;

		// Cells per row times the rows that fit above the status box.
		visibleCells = (panelWidth / cellWidth)
			*(statusY / (cellHeight + rowGap));
		if (visibleCells > 10)
			visibleCells = 10;
	}

	/**
	 * The old loop is stopped before the game is reset, so a running update cannot interleave with
	 * newGame; the fresh thread starts only after the first full redraw.
	 */
	void startGame() {
		stopThread();
		thread = new Thread(this);
		game.newGame();
		updateView(VIEW_ALL, VIEW_ALL);
		paused = false;
		thread.start();
	}

	/**
	 * Same sequence as startGame, but resets through the ScoreSheet's restartGame.
	 */
	void restartGame() {
		stopThread();
		thread = new Thread(this);
		game.restartGame();
		updateView(VIEW_ALL, VIEW_ALL);
		paused = false;
		thread.start();
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	/**
	 * Setting state 7 and clearing the field under the game lock means the old loop either
	 * finishes its current update first or sees the mismatch before the next one.
	 */
	void stopThread() {
		if (thread != null) {
			synchronized (game) {
				game.setState(7);
				thread = null;
			}
		}
	}

	/**
	 * Renders the new view.
	 *
	 * @param viewMode indicates what portion of the view is to be refreshed.
	 * @param layer defines which graphics area is to be redrawn.
	 */
	void updateView(int viewMode, int layer) {
		// Renders into the back buffer first, so the repaint that follows only copies finished
		// pixels.
		drawLayers(viewMode, layer);
		repaint();
		if (viewMode == VIEW_ALL || viewMode == VIEW_LANE) {
			// repaints are serviced only on every other call
			if (repaintPending) {
				serviceRepaints();
				repaintPending = false;
			} else
				repaintPending = true;
		}
	}

	/**
	 * Each new message scrolls in from the right edge of the used width; passing two nulls clears
	 * both.
	 */
	void showMessage(String message, String subMessage) {
		this.message = message;
		this.subMessage = subMessage;
		messageX = canvasWidth;
		messageStartX = canvasWidth;
	}

	boolean hasMessage() {
		return message != null || subMessage != null;
	}

	/**
	 * Resumes the loop and redraws everything, since the screen may have been covered.
	 */
	protected void showNotify() {
		paused = false;
		updateView(VIEW_ALL, VIEW_ALL);
	}

	protected void hideNotify() {
		paused = true;
	}

	/**
	 * Repaints the lane image from scratch; pin and ball coordinates from the ScoreSheet are
	 * relative to this image.
	 */
	private void drawLane() {
		Graphics g = laneBuffer.getGraphics();
		g.setColor(palette[PALETTE_LANE]);
		g.fillRect(0, 0, laneWidth, laneHeight);

		g.setColor(COLOR_BLACK);
		g.drawRect(0, 0, laneWidth - 1, laneHeight - 1);
		// In state 0 only the empty lane is drawn.
		if (game.getState() == 0)
			return;

		int pinSize = game.getPinSize();
		g.setColor(palette[PALETTE_PINS]);
		for (int k = 0; k < game.getPinCount(); k++) {
			int i = game.getPinX(k);
			int j = game.getPinY(k);
			// Pin state 1 draws a filled circle and state 2 a line from the pin's cursor; other
			// states draw nothing.
			switch (game.getPinState(k)) {
			case 1: {
				g.fillArc(i, j, pinSize, pinSize, 0, 360);
				break;
			}
			case 2: {
				Cursor cursor = game.getPinLine(k);
				// The side baseX falls on chooses the direction of the two extra lines drawn after
				// each Cursor.move when pins are wider than 5 pixels.
				if (cursor.baseX < 0) {
					g.drawLine(cursor.posX, cursor.posY, cursor.baseX,
							cursor.baseY);
					if (pinSize > 5) {
						cursor.move(1, -1);
						g.drawLine(cursor.posX, cursor.posY, cursor.baseX,
								cursor.baseY);
						cursor.move(-2, 2);
						g.drawLine(cursor.posX, cursor.posY, cursor.baseX,
								cursor.baseY);
					}
				} else {
					g.drawLine(cursor.posX, cursor.posY, cursor.baseX,
							cursor.baseY);
					if (pinSize > 5) {
						cursor.move(-1, -1);
						g.drawLine(cursor.posX, cursor.posY, cursor.baseX,
								cursor.baseY);
						cursor.move(2, 2);
						g.drawLine(cursor.posX, cursor.posY, cursor.baseX,
								cursor.baseY);
					}
				}
				break;
			}
			}
		}
	}

	/**
	 * Lays cells out left to right, wrapping to a new row when the next cell would pass
	 * panelWidth, and fills only cells up to the current frame.
	 */
	private void drawScoreGrid() {
		Graphics g = gridBuffer.getGraphics();
		g.setColor(palette[PALETTE_GRID_BACKGROUND]);
		g.fillRect(0, 0, panelWidth, panelHeight);
		int px = 0, py = 0;

		g.setFont(smallFont);
		for (int index = 0; index < visibleCells; index++) {
			g.setColor(palette[PALETTE_GRID_LINES]);
			g.drawRect(px, py, cellWidth, cellHeight);
			g.drawRect(px + cellWidth - (cellWidth >> 1), py, cellWidth >> 1,
					cellHeight >> 1);
			g.setColor(palette[PALETTE_GRID_NUMBERS]);
			if (index <= game.currentFrame) {
				int k = index;
				// Once the current frame reaches the last visible cell, cells map to later frames;
				// with 8 cells and currentFrame 9, k = index + 2, so the last cell shows frame 9.
				if (game.currentFrame >= visibleCells - 1)
					k = index + 1 + game.currentFrame - visibleCells;
				if (game.currentFrame == game.getLastFrame())
					k = index + game.currentFrame - visibleCells;
				// Type 4 draws a cross in the top-left quarter; type 3 draws a diagonal across the
				// top-right box.
				if (game.frameTypes[k] == 4) {
					g.drawLine(px + 1, py, px + (cellWidth >> 1), py
							+ (cellHeight >> 1));
					g.drawLine(px, py + (cellHeight >> 1),
							px + (cellWidth >> 1), py);
				}
				if (game.frameTypes[k] == 3)
					g.drawLine(px + (cellWidth >> 1), py + (cellHeight >> 1),
							px + cellWidth, py);
				// A first roll of 0 is drawn as a dash instead of a number; type 2 does the same
				// for the second roll in the top-right box.
				if (game.frameTypes[k] == 2
						|| game.frameTypes[k] == 1 || game.frameTypes[k] == 3)
					if (game.firstRolls[k] > 0) {
						g.drawString(Integer.toString(game.firstRolls[k]), px + (cellWidth >> 2)
								+ 1, py + (cellHeight >> 2)
								+ (cellHeight >> 3) + 1, Graphics.HCENTER
								| Graphics.BASELINE);
					} else
						g.drawLine(px, py + (cellHeight >> 2), px
								+ (cellWidth >> 1), py + (cellHeight >> 2));
				if (game.frameTypes[k] == 2)
					if (game.secondRolls[k] > 0) {
						g.drawString(Integer.toString(game.secondRolls[k]), px
								+ (cellWidth >> 1) + (cellWidth >> 2) + 1, py
								+ (cellHeight >> 2) + (cellHeight >> 3)
								+ 1, Graphics.HCENTER | Graphics.BASELINE);
					} else
						g.drawLine(px + (cellWidth >> 1), py
								+ (cellHeight >> 2), px + cellWidth, py
								+ (cellHeight >> 2));
				// A frame score of 0 leaves the bottom of the cell blank.
				if (game.frameScores[k] != 0)
					g.drawString(Integer.toString(game.frameScores[k]), px + (cellWidth >> 1)
							+ 1, py + cellHeight - 2, Graphics.HCENTER
							| Graphics.BASELINE);
				px = px + cellWidth + gap;
				if (px + cellWidth > panelWidth) {
					px = 0;
					py = py + cellHeight + rowGap;
				}
			} else {
				// Cells past the current frame still advance the position so the empty outlines
				// keep the layout.
				px = px + cellWidth + gap;
				if (px + cellWidth > panelWidth) {
					px = 0;
					py = py + cellHeight + rowGap;
				}
			}
		}
	}

	/**
	 * Draws the state 1 power bar or the state 2 spin bar; in other states only the background is
	 * filled.
	 */
	private void drawStatus() {
		Graphics g = statusBuffer.getGraphics();
		g.setColor(palette[PALETTE_STATUS_BACKGROUND]);
		g.setFont(smallFont);
		g.fillRect(0, 0, statusWidth, statusHeight);
		if (game.getState() == 1) {
			g.setColor(palette[PALETTE_STATUS_FRAME]);
			g.drawRect(0, 0, statusWidth - 1, statusHeight - 1);
			g.drawString(decodeText(""), statusWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
			g.drawRect(2, (statusHeight>>1) + 2,
					statusWidth - 5, smallFont.getHeight()
							- 5);
			g.setColor(palette[PALETTE_STATUS_BAR]);
			// Power is scaled as a percent of the inner width: power 50 with statusWidth 45 fills
			// 50*40/100 = 20 pixels.
			g.fillRect(2, (statusHeight>>1) + 2, game.getPower()
					* (statusWidth - 5) / 100, smallFont.getHeight()
					- 5);
		}
		if (game.getState() == 2) {
			g.setColor(palette[PALETTE_STATUS_FRAME]);
			g.drawRect(0, 0, statusWidth - 1, statusHeight - 1);
			g.drawString(decodeText(""),
					statusWidth >> 1, 0, Graphics.HCENTER
							| Graphics.TOP);
			// the bar grows left or right from the middle
			int fillX=3 + ((statusWidth - 5) >> 1);
			// Example: statusWidth 45 puts the middle at fillX 23 with a half-width of 20; spin
			// -50 gives width -10, so the fill starts at 13 and ends at the middle, while spin +50
			// fills 23 to 33.
			int width=game.getSpin()
					* ((statusWidth - 5) >> 1) / 100;
			if (width<0)
				fillX+=width;
			g.drawRect(2, (statusHeight>>1) + 2,
					statusWidth - 5, smallFont.getHeight()
							- 5);
			g.setColor(palette[PALETTE_STATUS_BAR]);
			g.fillRect(fillX, (statusHeight>>1) + 2, Math.max(1, Math.abs(width)),
					smallFont.getHeight()
					- 5);
		}
	}

	/**
	 * layer chooses which offscreen images are re-rendered; viewMode chooses which are copied into
	 * the back buffer, so VIEW_NONE as layer just recomposites existing images.
	 */
	private void drawLayers(int viewMode, int layer) {
		if (layer == VIEW_ALL || layer == VIEW_LANE)
			drawLane();
		if (layer == VIEW_ALL || layer == VIEW_GRID)
			drawScoreGrid();
		if (layer == VIEW_ALL || layer == VIEW_STATUS)
			drawStatus();
		// Flush layers to backbuffer
		Graphics g = backBuffer.getGraphics();
		// Only a full view clears the background; partial views draw over what is already there.
		if (viewMode == VIEW_ALL) {
			g.setColor(palette[PALETTE_BACKGROUND]);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		if (viewMode == VIEW_ALL || viewMode == VIEW_GRID)
			g.drawImage(gridBuffer, gridX, 0, Graphics.TOP | Graphics.LEFT);
		if (viewMode == VIEW_ALL || viewMode == VIEW_LANE)
			g.drawImage(laneBuffer, margin, 0, Graphics.TOP | Graphics.LEFT);
		// The status box is shown only in states 1 and 2, even when it was re-rendered.
		if ((viewMode == VIEW_ALL || viewMode == VIEW_STATUS)
				&& (game.getState() == 1 || game
						.getState() == 2))
			g.drawImage(statusBuffer, statusX, statusY, Graphics.TOP
					| Graphics.LEFT);
		if ((viewMode == VIEW_ALL || viewMode == VIEW_LANE)
				&& game.getState() != 0) {
			g.setColor(palette[PALETTE_BALL]);
			// The ball is drawn after the lane image so the lane cannot cover it, offset by margin
			// like the lane.
			g.fillArc(margin + game.getBallX(), game.getBallY(), game.getBallSize(), game
					.getBallSize(), 0, 360);
			if (game.getState() == 1
					|| game.getState() == 2) {
				g.setColor(palette[PALETTE_AIM_LINE]);
				Cursor crs = game.getAimLine();
				g.drawLine(margin + crs.posX, crs.posY, margin
						+ crs.baseX, crs.baseY);
			}
		}
		// The message is drawn last, with a shadow one pixel down and right, at the vertical
		// middle of the screen.
		String shown = message;
		if (shown != null) {
			g.setFont(boldFont);
			g.setColor(palette[PALETTE_MESSAGE_SHADOW]);
			g.drawString(shown, messageX + 1, (getHeight()
					>> 1) + 1, Graphics.BASELINE | Graphics.LEFT);
			g.setColor(palette[PALETTE_MESSAGE]);
			g.drawString(shown, messageX, getHeight() >> 1,
					Graphics.BASELINE | Graphics.LEFT);
		}
	}

	/**
	 * All drawing happens in drawLayers, so paint only copies the back buffer.
	 */
	protected void paint(Graphics g) {
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public void keyPressed(int keyCode) {
		int state;
		// While a message is showing, any key dismisses it and is otherwise ignored.
		if (hasMessage()) {
			showMessage(null, null);
			return;
		}
		state = game.getState();
		switch (state) {
		case 1:
			// In state 1 up and down change power, left and right move the ball with a full
			// recomposite, and fire moves on to state 2.
			switch (getGameAction(keyCode)) {
			case UP: {
				game.powerUp();
				updateView(VIEW_STATUS, VIEW_STATUS);
				break;
			}
			case DOWN: {
				game.powerDown();
				updateView(VIEW_STATUS, VIEW_STATUS);
				break;
			}
			case LEFT: {
				game.moveLeft();
				updateView(VIEW_ALL, VIEW_LANE);
				break;
			}
			case RIGHT: {
				game.moveRight();
				updateView(VIEW_ALL, VIEW_LANE);
				break;
			}
			case FIRE: {
				game.setState(2);
				break;
			}
			default:
				repaint();
			}
			break;
		case 2:
			// In state 2 only spin changes and fire are handled; keys in other states do nothing.
			switch (getGameAction(keyCode)) {
			case UP:
			case DOWN:
				break;
			case LEFT: {
				game.spinLeft();
				updateView(VIEW_STATUS, VIEW_STATUS);
				break;
			}
			case RIGHT: {
				game.spinRight();
				updateView(VIEW_STATUS, VIEW_STATUS);
				break;
			}
			case FIRE: {
				game.setState(3);
				break;
			}
			default:
				repaint();
			}
			break;
		}
	}

	/**
	 * Each pass either advances the game or scrolls the message, then sleeps so one pass takes
	 * about 100 ms.
	 */
	public void run() {
		try {
			while (true) {
				if (thread != Thread.currentThread()) {
					break;
				}
				long currentTime = System.currentTimeMillis();
				if (!paused) {
					// While subMessage is set the game does not advance, because only a key press
					// clears it.
					if (message == null && subMessage == null) {
						synchronized (game) {
							// the loop ends once the game reports no further update
							if (!game.update())
								break;
						}
						updateView(VIEW_ALL, VIEW_LANE);
					} else {
						String shown = message;
						// Example: canvasWidth 176 scrolls by max(6, 8) = 8 pixels per tick; the
						// message is cleared once it is fully past the left edge.
						messageX = messageX - Math.max(6, canvasWidth / 20);
						if (shown != null && messageX < -boldFont.stringWidth(shown))
							message = null;
						updateView(VIEW_ALL, VIEW_NONE);
					}
				}
				// A pass taking 30 ms sleeps 70 ms; one taking 150 ms is clamped to a 1 ms sleep.
				Thread.sleep(100L - Math.min(99L,
						System.currentTimeMillis() - currentTime));
			}
		} catch (Exception e) {
			// Any exception or error ends the loop after logging; nothing restarts the thread.
			Logger.log(e.getMessage());
			e.printStackTrace();
		} catch (Error err) {
			Logger.log(err.getMessage());
			err.printStackTrace();
		}
	}

	/**
	 * Pass-throughs to the ScoreSheet for the owning midlet.
	 */
	public ScoreSheet getGame() {
		return game;
	}
	public void newGame() {
		game.newGame();
	}
	public void endGame() {
		game.endGame();
	}
	public int getScore() {
		return game.getScore();
	}
	public void resetRound() {
		game.resetRound();
	}
	public boolean isGameOver() {
		return game.isGameOver();
	}

	/**
	 * XORs each character with one of five keys chosen by its position mod 5; the output has the
	 * input's length, and applying it twice gives back the input.
	 */
	private static String decodeText(String text) {
		char[] buffer = text.toCharArray();
		int length = buffer.length;
		for(int index = 0; index < length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 73;
				break;
			case 1:
				key = 120;
				break;
			case 2:
				key = 113;
				break;
			case 3:
				key = 83;
				break;
			default:
				key = 25;
				break;
			}
			buffer[index] = (char)(buffer[index] ^ key);
		}
		return new String(buffer);
	}
}
