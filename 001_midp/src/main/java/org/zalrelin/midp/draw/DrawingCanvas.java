package org.zalrelin.midp.draw;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Grid of dots on the drawing surface.  Permits finger painting. 
 * Loads and saves grid from and to RMS.
 */
class DrawingCanvas extends Canvas implements Runnable {
    private boolean emulated;
    /** Off-screen buffer, drawn to the display on every paint. */
    private Image buffer;
    private Image unmarkedImage;
	private Image markedImage;
	private Image cursorImage;
	
	/** One cell per pixel. */
	private boolean[][] cells;

	/** Coordinates of the cursor. */
	private int cursorX, cursorY;

	/** Whether the pen is currently up. */
	private boolean penUp;

    /** Whether the painting is in "erase mode" */
    private boolean erasing;
    
    /** Direction of cursor movement for pointerless devices. */
    private int dirX, dirY;
	private boolean running;
	
	private Font font;

	// Display states
	private static final int STATE_IDLE = 0;
	private static final int STATE_SAVING = 1;
	private static final int STATE_LOADING = 2;
	private int state = STATE_IDLE;

	private int totalCells, progress;
	
    void advanceProgress() {
    	++progress;
    	repaint();
    	serviceRepaints();
    }

	private static final int[][] normalShapes = {};
    private static final int[][] cursorRegions = {};
    private static final int[][] markedShapes = {};

    public DrawingCanvas() {
    	font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        try {
            emulated = false;
            String platform = System.getProperty(decryptString(""));
            if (platform.compareTo(decryptString("")) == 0 || platform.compareTo(decryptString("")) == 0) {
                emulated = true;
            }
        } catch (Exception e) {
        }

		// One cell per pixel
    	cells = new boolean[getWidth()][getHeight()];
		cursorX = getWidth() / 2;
		cursorY = getHeight() / 2;
        try {
            unmarkedImage = Image.createImage(decryptString(""));
            markedImage = Image.createImage(decryptString(""));
        	cursorImage = Image.createImage(decryptString(""));
        } catch (IOException e) {
            System.err.println(e);
        }

        buffer = Image.createImage(getWidth(), getHeight());
		redrawBuffer();
        if (hasPointerEvents())
        	penUp = true;

        new Thread(this).start();
    }

	public void paint(Graphics g) {
        if (state == STATE_IDLE) {
			g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
			if (hasPointerEvents()) {
				g.setClip(0, 0, getWidth(), getHeight());
				return;
			}
	
			if (penUp) {
				// Draw crosshairs at the cursor while the pen is up
				int pX = cursorX - 3;
				int pY = cursorY - 3;
				for (int i = 0; i < cursorRegions.length; ++i) {
					int[] r = cursorRegions[i];
					g.setClip(pX + r[0], pY + r[1], r[2], r[3]);
					g.drawImage(cursorImage, pX, pY, Graphics.LEFT | Graphics.TOP);
				}
				g.setClip(0, 0, getWidth(), getHeight());
				return;
			}

			// Pen or eraser image next to the cursor
			int pX = erasing ? cursorX : cursorX + 1;
			int pY = erasing ? cursorY - 7 : cursorY - 11;
			int[][] shapes = erasing ? markedShapes : normalShapes;
			for (int i = 0; i < shapes.length; ++i) {
				int[] r = shapes[i];
				g.setClip(pX + r[0], pY + r[1], r[2], r[3]);
				g.drawImage(erasing ? markedImage : unmarkedImage, 
						pX, pY, Graphics.LEFT | Graphics.TOP);
			}
			g.setClip(0, 0, getWidth(), getHeight());
			return;
		}

       	// Progress display while saving or loading
        g.setFont(font);
        final int bandHeight = font.getHeight();
        g.setColor(0xffffff);
        g.fillRect(0, bandHeight, getWidth(), 20);
        g.setColor(0x000000);
        if (state == STATE_LOADING)
            g.drawString(decryptString(""), 
            		getWidth() >> 1, 0, Graphics.HCENTER | Graphics.TOP);
        else
            g.drawString(decryptString(""), getWidth() >> 1, 0, Graphics.HCENTER | Graphics.TOP);
        int percent = 100 * progress / totalCells;
        g.drawString(" " + percent + decryptString(""), getWidth() >> 1, bandHeight, Graphics.HCENTER | Graphics.TOP);
	}

    public void keyPressed(int keyCode) {
        switch (getGameAction(keyCode)) {
        case Canvas.LEFT:
            if (cursorX > 0)
                paintCell(--cursorX, cursorY);
            dirX = -1;
            break;
        case Canvas.RIGHT:
            if (cursorX < getWidth() - 1)
                paintCell(++cursorX, cursorY);
            dirX = 1;
            break;
        case Canvas.UP:
            if (cursorY > 0)
            	paintCell(cursorX, --cursorY);
            dirY = -1;
            break;
        case Canvas.DOWN:
            if (cursorY < getHeight() - 1)
            	paintCell(cursorX, ++cursorY);
            dirY = 1;
            break;
        case Canvas.FIRE:
			if (!hasPointerEvents()) {
				// Toggle pen position for pointerless devices
				penUp = !penUp;
        	}
        	break;
        }
        repaint();
    }

	public void keyRepeated(int keyCode) {
		if (getGameAction(keyCode) != Canvas.FIRE)
			keyPressed(keyCode);
	}

    public void keyReleased(int keyCode) {
        switch (getGameAction(keyCode)) {
        case Canvas.LEFT:
        case Canvas.RIGHT:
            dirX = 0;
            break;
        case Canvas.UP:
        case Canvas.DOWN:
            dirY = 0;
            break;
        }
    }

    public void pointerPressed(int x, int y) {
		cursorX = x; cursorY = y;
		penUp = false;
		paintCell(x, y);
		repaint(x, y, 1, 1);
    }

    public void pointerDragged(int x, int y) {
		cursorX = x; cursorY = y;
        paintCell(x, y);
		repaint(x, y, 1, 1);
    }

    public void pointerReleased(int x, int y) {
		penUp = true;
    }

	/**
	 * Colors a single dot in the paper.
     * {@link org.zalrelin.midp.draw.DrawingCanvas#setErasing(boolean)} controls
     * which color. 
	 * @param x Horizontal coordinate, starting with zero from left.
	 * @param y Vertical coordinate, starting with zero from top.
	 */
	private void paintCell(int x, int y) {
		if (penUp || x < 0 || y < 0 || x >= cells.length || y >= cells[x].length)
			return;
		Graphics g = buffer.getGraphics();
		g.setColor(erasing ? 0xffffff : 0x000000);
		drawDot(g, x, y);
		cells[x][y] = !erasing;
    }

	/**
	 * Controls whether mark-making strokes are drawn or erased
	 * as the canvas processes pointer or cursor keys.
	 * @param erasing True to begin erasing, false for drawing marks.
     */
    public void setErasing(boolean erasing) {
        this.erasing = erasing;
        repaint();
    }

	/**
	 * Sets whether the pen is down.
	 * @param pen Whether pen should be applied to the canvas.
     */
    public void setPenDown(boolean pen) {
        penUp = !pen;
      	repaint();
    }

	public void clear() {
        Graphics g = buffer.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        cells = new boolean[getWidth()][getHeight()];
        // Release old cells for next array allocation
        System.gc();
        repaint();
    }

    private void redrawBuffer() {
        Graphics g = buffer.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
       	g.setColor(0x000000);
       	for (int x = 0; x < cells.length; ++x) {
       		boolean[] column = cells[x];
       		for (int y = 0; y < column.length; ++y) {
       			if (column[y]) 
       				drawDot(g, x, y);
       		}
       	}
    }

	private void drawDot(Graphics g, int x, int y) {
		// On the detected platforms a dot is drawn as a short diagonal line
        if (emulated)
            g.drawLine(x, y, x + 1, y + 1);
        if (!emulated)
            g.drawLine(x, y, x, y);
	}

    public void saveGrid() {
    	totalCells = cells.length;
    	progress = 0;
        state = STATE_SAVING;
        repaint();
		serviceRepaints();
        try {
            RecordStore db = RecordStore.openRecordStore(decryptString(""), true);
            try {
                byte[] b = BitmapCodec.encodeBits(this, cells);
                if (db.getNumRecords() == 0)
                	db.addRecord(b, 0, b.length);
                else 
                	db.setRecord(1, b, 0, b.length);
            } finally {
                db.closeRecordStore();
            }
        } catch (RecordStoreException ex) {
            System.err.println(ex);
        } finally {
        	System.gc();
            state = STATE_IDLE;
            repaint();
            serviceRepaints();
        }
    }

	public void loadGrid() {
		totalCells = cells.length;
		progress = 0;
        state = STATE_LOADING;
        repaint();
        serviceRepaints();
        try {
            RecordStore db = RecordStore.openRecordStore(decryptString(""), false);
            try {
                // Record IDs start at 1
                cells = BitmapCodec.decodeBits(this, db.getRecord(1));
            } finally {
                db.closeRecordStore();
            }
        } catch (RecordStoreException ex) {
            System.err.println(ex);
       } finally {
    	   System.gc();
        }
		// Verify cells array has the canvas dimensions and redraw
        if (cells.length == getWidth() && cells[0].length == getHeight())
        	redrawBuffer();
        else { 
        	// Wrong dimensions: start over with a blank page
            System.err.println(decryptString(""));
            cells = new boolean[getWidth()][getHeight()];
            System.gc();
            redrawBuffer();
        }
        state = STATE_IDLE;
        repaint();
        serviceRepaints();
	}

	/**
	 * Moves the cursor by the last key direction every 333 ms.
	 */
	public void run() {
		// Only needed without pointer and key repeat events
		if (hasPointerEvents() || hasRepeatEvents())
			return;
		try {
			for (running = true; running; ) {
				int newX = cursorX;
				if (dirX != 0 || dirY != 0) {
					newX += dirX;
  					int newY = cursorY + dirY;
					if (newX >= 0 && newX < getWidth())
						cursorX = newX;
					if (newY >= 0 && newY < getHeight())
						cursorY = newY;

					if (penUp) {
	  					repaint(cursorX - 4, cursorY - 4, 9, 9);
	  				} else {
  						paintCell(cursorX, cursorY);
						repaint(cursorX - 1, cursorY - 12, 10, 13);
					}
				}
				Thread.sleep(333);
			}
		} catch (InterruptedException ex) {}
	}

    // XOR-decodes an embedded string
    private static String decryptString(String s) {
    	char[] c = s.toCharArray();
    	int n = c.length;
    	int i = 0;
    	if (n > 0) do {
    		switch (i % 5) {
    		case 0: c[i] ^= 1; break;
    		case 1: c[i] ^= 111; break;
    		case 2: c[i] ^= 24; break;
    		case 3: c[i] ^= 83; break;
    		case 4: c[i] ^= 121; break;
    		}
    	} while (++i < n);
    	return new String(c);
    }
}
