/*
 * Draws the score sheet of a BowlingCanvas into an off-screen image, and paint only copies that
 * image to the screen. The constructor takes the ScoreSheet from the game and fixes a three-color
 * palette from the display's color support. refresh redraws every frame box from the sheet's
 * arrays, so changes to the sheet appear only after refresh runs.
 */
package org.zalrelin.midp.bowling;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ScoreCanvas extends Canvas {

	private BowlingCanvas game;
	private ScoreSheet scores;
	private Image buffer;

	private Font font;

	/**
	 * Index 0 fills the background, index 1 draws the box outlines, and index 2 draws the marks
	 * and numbers.
	 */
	private int[] palette;

	private final int MODE_IDLE = 0;
	private final int MODE_ROLL = 1;
	private final int MODE_DONE = 2;

	private static final int [] COLORS_RGB = {
		0x002B602F, 0x00B5C6C3, 0x00FFFFFF};
	private static final int [] COLORS_GRAY = {
		0x00808080, 0x00404040, 0x00000000};
	private static final int [] COLORS_MONO = {
		0x00FFFFFF, 0x00000000, 0x00000000};

	/**
	 * Constructor
	 * 
	 * @param game
	 *            link to BowlingCanvas object
	 * @param display
	 *            display on which current game is rendered.
	 */
	public ScoreCanvas(BowlingCanvas game, Display display) {
		this.game = game;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		// The buffer is sized to the canvas when it is constructed and is never resized.
		buffer = Image.createImage(this.getWidth(), this.getHeight());

		scores = this.game.getGame();

		// The RGB palette needs instanceCount zero and either a color display or more than four
		// colors. Otherwise exactly four colors selects gray, and anything else selects mono.
		if (Bowling.instanceCount == 0) {
			if (display.isColor() || display.numColors() > 4) {
				palette = COLORS_RGB;
				return;
			}
		}

		if (display.numColors() == 4)
			palette = COLORS_GRAY;
		else
			palette = COLORS_MONO;
	}

	/**
	 * Force scoreboard refresh and paint game scoreboard to the screen
	 */
	public void refresh() {
		drawScoreboard();
	}

	/**
	 * Canvas rendering callback
	 * 
	 * @param g
	 *            Canvas graphics
	 */
	protected void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draw the game scoreboard in the internal screen buffer
	 */
	protected void drawScoreboard() {
		Graphics g = buffer.getGraphics();
		g.setColor(palette[0]);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());

		int x = 0;
		int y = 0;
		// The box width is the font width of that label followed by "300".
		int w = font.stringWidth(
				decrypt("") + 300);
		// Two text lines plus 4 pixels: the top half holds the rolls and the bottom half holds the
		// frame score.
		int h = font.getHeight() * 2 + 4;
		int m = 4;
		int d = 1;
		g.setFont(font);

		for (int p = 0; p < scores.getFrameCount(); p++) {
			g.setColor(palette[1]);
			g.drawRect(x, y, w, h);
			// This is the inner box in the top-right quarter. With w=30 and h=28, it starts at
			// x+15 and measures 15x14.
			g.drawRect(x + w - (w >> 1), y, w >> 1, h >> 1);
			g.setColor(palette[2]);

			// Frames after currentFrame get empty outlines; x still advances, so the later boxes
			// keep their positions.
			if (p <= scores.currentFrame) {

				// Type 4 draws two crossing lines over the top-left half, and type 3 draws one
				// diagonal across the inner box.
				if (scores.frameTypes[p] == 4) {
					g.drawLine(x + 1, y, x + (w >> 1), y + (h >> 1));
					g.drawLine(x, y + (h >> 1), x + (w >> 1), y);
				} else if (scores.frameTypes[p] == 3) {
					g.drawLine(x + (w >> 1), y + (h >> 1), x + w, y);
				}

				if (scores.frameTypes[p] == 2 || scores.frameTypes[p] == 1
						|| scores.frameTypes[p] == 3) {
					// A zero roll is drawn as a horizontal dash rather than the digit.
					if (scores.firstRolls[p] > 0) {
						g.drawString(Integer.toString(scores.firstRolls[p]),
								x + (w >> 2) + 1,
								y + (h >> 2) + (h >> 3) + 1,
								Graphics.BASELINE | Graphics.HCENTER);
					} else {
						g.drawLine(x, y + (h >> 2), x + (w >> 1), y
								+ (h >> 2));
					}
				}

				if (scores.frameTypes[p] == 2) {
					if (scores.secondRolls[p] > 0) {
						g.drawString(Integer.toString(scores.secondRolls[p]),
								x + (w >> 1) + (w >> 2) + 2,
								y + (h >> 2) + (h >> 3) + 1,
								Graphics.BASELINE | Graphics.HCENTER);
					} else {
						g.drawLine(x + (w >> 1), y + (h >> 2), x + w,
								y + (h >> 2));
					}
				}

				// A zero frame score is left blank.
				if (scores.frameScores[p] != 0) {
					g.drawString(Integer.toString(scores.frameScores[p]), x
							+ (w >> 1) + 1, y + h - 2, Graphics.BASELINE
							| Graphics.HCENTER);
				}

				x += (w + d);
			} else {
				x += (w + d);
			}

			// Wraps to a new row when the next box would cross the right edge. For example, with
			// width 176 and w=30, x reaches 155 after five boxes, and 155+30=185 exceeds 176.
			if (x + w > this.getWidth()) {
				x = 0;
				y += h + m;
			}
		}
	}

    /**
     * Decodes an obfuscated string literal by XOR-ing each character with a
     * repeating five-value key.
     */
    private static String decrypt(String s) {
        char[] chars = s.toCharArray();
        int i = 0;
        // Same scheme as in Bowling, with a different five-value key chosen by i % 5.
        if (chars.length > 0) do {
            chars[i] = (char)(chars[i] ^
                    (i % 5 == 0 ? 0x50 : i % 5 == 1 ? 0x7B :
                    i % 5 == 2 ? 0x2B : i % 5 == 3 ? 0x64 : 0x46));
            i ++;
        } while (i < chars.length);
        return new String(chars);
    }
}
