/*
 * Runs a track game on an MIDP canvas. The constructor sizes a grid from the screen and builds the
 * static background and every sprite once. paint then composes each frame from the state read off
 * a Pacer. A worker thread started by start steps that Pacer, advances the centre-line animation
 * and repaints, speeding up over time, until a step returns a non-zero message state or stop is
 * called. Left and right keys move the player through the same Pacer between steps, and setPaused
 * freezes both stepping and input.
 */
package org.zalrelin.midp.driver;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
	private static final int colorGray = 0xC0C0C0, colorGreen = 0x8000; // Colors.
	private int cellSize, rowHeight, trackWidth, trackLeft;
	private Image markerImage, backBuffer, stripeImages[] = new Image[30];
	private Image ballImage, starImage, flagImage, pinImage, cornerImage;
	private int panelX;
	private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private Pacer game = new Pacer();
	private Thread thread;
	private int frameIndex;
	private int messageState;
	private boolean paused, stopped;
	private static final int sleepDelays[] = { 100, 85, 70, 60, 50, 40 };

	public GameCanvas() {
		super();
		try {
			cornerImage = Image.createImage(GameCanvas.decodeText(""));
		} catch (IOException e) {}
		panelX = getWidth() - (cornerImage == null ? 0 : cornerImage.getWidth());
		// A row starts at a tenth of the canvas height.
		rowHeight = 3 * getHeight() / 30;
		// The cell size starts at 3/4 of the row height.
		cellSize = 3 * rowHeight / 4;
		if (GameCanvas.ready)
			InfoCanvas.toggle = !InfoCanvas.toggle;
		// Shrink the cell until the track fits beside the panel, stopping at 3.
		while (cellSize * 19 > 2 * panelX && cellSize > 3)
			cellSize--;
		// Example: with height 300 and panelX 200, rowHeight starts at 30 and cellSize at 22.
		// Since 22*19=418 exceeds 400, the loop stops at 21, and rowHeight becomes 28.
		rowHeight = 4 * cellSize / 3;
		// Track width is 13/2 cells, rounded up to a whole number of cells.
		trackWidth = cellSize * 13 / 2;
		// With cellSize 21, 21*13/2=136 leaves remainder 10, so 11 is added, giving 147, exactly 7
		// cells.
		if (trackWidth % cellSize != 0)
			trackWidth += cellSize - trackWidth % cellSize;
		// Centres the track in the play area, e.g. (200-147)/2=26.
		trackLeft = (panelX - trackWidth) / 2;
		markerImage = this.makeBarImage(255 << 16, 127 << 16);
		pinImage = this.makeBarImage(255 << 16 | 255 << 8, 127 << 16 | 127 << 8);
		// The buffer covers only the play area left of panelX: a green field with a gray road half
		// a cell wider than the track on each side.
		backBuffer = Image.createImage(panelX, getHeight());
		Graphics g = backBuffer.getGraphics();
		g.setColor(colorGreen);
		g.fillRect(0, 0, panelX, getHeight());
		g.setColor(colorGray);
		g.fillRect(trackLeft - cellSize / 2, 0, trackWidth + cellSize, getHeight());
		// Animation frames of the dashed centre line, each shifted down by one
		// thirtieth of the height.
		for (int stripe = 0; stripe < stripeImages.length; stripe++) {
			stripeImages[stripe] = Image.createImage(2, getHeight());
			g = stripeImages[stripe].getGraphics();
			g.setColor(colorGray);
			g.fillRect(0, 0, 2, getHeight());
			g.setColor(255 << 16 | 255 << 8 | 255);
			// Starting one height above the top keeps the top edge covered after shifting. Dashes
			// are 10 px long every 15 px, so with height 300, frame 10 moves them down 100 px.
			for (int top = -getHeight(); top < getHeight(); top += 15)
				g.fillRect(0, top + stripe * getHeight() / 30, 2, 10);
		}
		// Sprites are cellSize squares with gray corners so they blend into the road.
		ballImage = Image.createImage(cellSize, cellSize);
		g = ballImage.getGraphics();
		g.setColor(colorGray);
		g.fillRect(0, 0, cellSize, cellSize);
		g.setColor(127 << 16 | 63 << 8 | 63);
		g.fillArc(0, 0, cellSize, cellSize, 0, 360);
		starImage = Image.createImage(cellSize, cellSize);
		g = starImage.getGraphics();
		g.setColor(colorGray);
		g.fillRect(0, 0, cellSize, cellSize);
		g.setColor(255 << 8 | 255);
		g.fillArc(0, 3, 6, 6, 0, 360);
		g.fillArc(3, 4, 5, 5, 0, 360);
		g.fillArc(4, 1, 5, 5, 0, 360);
		flagImage = Image.createImage(cellSize, cellSize);
		g = flagImage.getGraphics();
		g.setColor(colorGray);
		g.fillRect(0, 0, cellSize, cellSize);
		g.setColor(255 << 16 | 127 << 8);
		g.fillArc(0, 0, cellSize, cellSize, 0, 360);
		g.setColor(0);
		g.drawLine(3, 2, 3, 7);
		g.drawLine(3, 2, 6, 2);
		g.drawLine(3, 4, 5, 4);
	}

	/**
	 * Builds a cellSize by rowHeight bar in the body colour, with gray and white top-corner
	 * pixels, black detail lines and a final line at y=9 in the second colour. The marker and the
	 * pin differ only in these two colours.
	 */
	private Image makeBarImage(int color, int color2) {
		Image image = Image.createImage(cellSize, rowHeight);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, cellSize, rowHeight);
		g.setColor(colorGray);
		g.drawLine(0, 0, 0, 0);
		g.drawLine(cellSize - 1, 0, cellSize - 1, 0);
		g.setColor(255 << 16 | 255 << 8 | 255);
		g.drawLine(1, 0, 2, 0);
		g.drawLine(cellSize - 3, 0, cellSize - 2, 0);
		g.setColor(0);
		g.fillRect(2, 2, cellSize - 4, 2);
		g.drawLine(1, 3, 1, 4);
		g.drawLine(cellSize - 2, 3, cellSize - 2, 4);
		g.drawLine(2, 7, cellSize - 3, 7);
		g.setColor(color2);
		g.drawLine(2, 9, cellSize - 3, 9);
		return image;
	}

	public void paint(Graphics g) {
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(stripeImages[frameIndex], panelX / 2, 0, Graphics.TOP | Graphics.HCENTER);
		int history[] = game.getHistory();
		int targets[] = game.getTargets();
		for (int index = 0; index < targets.length; index++) {
			Image image = null;
			// History code 1 draws a ball, 2 a star and -1 a flag; any other value leaves that row
			// empty.
			if (history[index] == 1)
				image = ballImage;
			else if (history[index] == 2)
				image = starImage;
			else if (history[index] == -1)
				image = flagImage;
			if (image != null) {
				// Row tops split the height into Pacer.WINDOW_LENGTH bands, and the sprite's
				// bottom sits on that line.
				int top = index * getHeight() / Pacer.WINDOW_LENGTH;
				g.drawImage(image, toPixelX(targets[index]), top, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
		int offsets[] = game.getOffsets();
		for (int index = 0; index < offsets.length; index++) {
			// Offsets below -30 are not drawn.
			if (offsets[index] >= -30)
				drawSprite(g, pinImage, toPixelX(offsets[index]), index * getHeight() / Pacer.WINDOW_LENGTH);
		}
		// The player marker always stands on the bottom edge of the canvas.
		drawSprite(g, markerImage, toPixelX(game.getPosition()), getHeight());
		int extraHeight = 0;
		if (cornerImage != null) {
			g.drawImage(cornerImage, getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
			extraHeight = cornerImage.getHeight();
		}
		g.setColor(255 << 16 | 255 << 8 | 255);
		// Fills the side panel white but stops above the corner image so that image stays visible.
		g.fillRect(panelX, 0, getWidth() - panelX, getHeight() - extraHeight);
		g.setColor(127 << 16);
		g.setFont(font);
		g.drawString(String.valueOf(game.getPenalty()), getWidth(), 0, Graphics.TOP | Graphics.RIGHT);
		g.setColor(255 << 16 | 255 << 8);
		// Budget bar on the left edge: a budget of half BUDGET_CAP on height 300 gives a line from
		// 300 up to 150.
		g.drawLine(0, getHeight(), 0, (getHeight() - getHeight() * game.getBudget() / Pacer.BUDGET_CAP));
		if (messageState != 0) {
			String s = "";
			if (messageState == 1)
				s = GameCanvas.decodeText("");
			else
				s = GameCanvas.decodeText("");
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
			int x = panelX / 2, y = getHeight() / 2;
			g.setColor(255 << 16 | 255 << 8 | 255);
			// Drawing the text in white at all nine one-pixel offsets forms an outline, and the
			// red copy drawn after it sits on top.
			for (int shiftX = -1; shiftX <= 1; shiftX++)
				for (int shiftY = -1; shiftY <= 1; shiftY++) {
					g.drawString(s, x + shiftX, y + shiftY, Graphics.BASELINE | Graphics.HCENTER);
					g.drawString(GameCanvas.decodeText(""), x + shiftX, y + shiftY,
							Graphics.TOP | Graphics.HCENTER);
				}
			g.setColor(255 << 16);
			g.drawString(s, x, y, Graphics.BASELINE | Graphics.HCENTER);
			g.drawString(GameCanvas.decodeText(""), x, y, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private void drawSprite(Graphics g, Image image, int x, int y) {
		// Anchors the image at its bottom centre, e.g. a 21-wide image at x=100 starts at 90. The
		// first clip drops the end pixels of the top row, and the last call restores a full-canvas
		// clip for later drawing.
		x -= image.getWidth() / 2;
		y -= image.getHeight();
		g.setClip(x + 1, y, image.getWidth() - 2, 1);
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(x, y + 1, image.getWidth(), image.getHeight() - 1);
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, getWidth(), getHeight());
	}

	/**
	 * Example with trackWidth 147 and trackLeft 26: position 0 maps to 26 and position 11 to 173.
	 */
	private int toPixelX(int x) {
		// Maps a track position, in elevenths of the track width, to a pixel x.
		return (trackWidth * x / 11 + trackLeft);
	}

	public void keyPressed(int keyCode) {
		if (paused)
			return;
		// Input is ignored while a message is shown, so the final state cannot change.
		if (messageState != 0)
			return;
		switch (getGameAction(keyCode)) {
		case Canvas.LEFT:
			game.retreat();
			repaint();
			serviceRepaints();
			break;
		case Canvas.RIGHT:
			game.advance();
			repaint();
			serviceRepaints();
			break;
		default:
			break;
		}
	}

	/**
	 * Holding a key repeats the move at the device's repeat rate.
	 */
	public void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	public void run() {
		try {
			long oldTime = System.currentTimeMillis();
			do {
				if (!paused) {
					// A non-zero result both selects the message paint shows and ends the loop.
					messageState = game.nextStep();
					frameIndex++;
					if (frameIndex >= stripeImages.length)
						frameIndex = 0;
					repaint();
					serviceRepaints();
				}
				// Every 15 s of elapsed time picks the next, shorter delay. For example, after 31
				// s the index is 2, giving 70 ms, and from 75 s on it stays at 40 ms.
				Thread.sleep(sleepDelays[Math.min((int) ((System.currentTimeMillis() - oldTime) / 15000),
						sleepDelays.length - 1)]);
			} while (messageState == 0 && !stopped);
		} catch (InterruptedException e) {
		}
	}

	public void start() {
		paused = false;
		// Each call starts a new thread running this canvas's loop.
		thread = new Thread(this);
		thread.start();
	}

	public void setPaused(boolean value) {
		paused = value;
	}

	public void stop() {
		stopped = true;
	}

	/**
	 * XORs each character with a five-entry key picked by index mod 5, so applying it twice
	 * returns the input.
	 */
	private static String decodeText(String s) {
		char[] data = s.toCharArray();
		final int len = data.length;
		int i = 0;
		if (len > 0) do {
			data[i] = (char) (data[i] ^ (int) ((i % 5) == 0 ? 'x'
					: ((i % 5) == 1 ? 'o' : ((i % 5) == 2 ? '\u001c' : ((i % 5) == 3 ? '\u001f' : '\''))))); // 120, 111, 28, 31, 39
			i++;
		} while (i < len);
		return new String(data);
	}

	public static boolean ready;
}
