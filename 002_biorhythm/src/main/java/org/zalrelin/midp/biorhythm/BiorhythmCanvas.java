package org.zalrelin.midp.biorhythm;

import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * <code>BiorhythmCanvas</code> is a <code>Canvas</code> subclass that
 * displays a biorhythm graph.
 *
 * @see javax.microedition.lcdui.Canvas
 */
final class BiorhythmCanvas extends Canvas {

	private static final long MS_PER_DAY = 24L * 60L * 60L * 1000L;

	/**
	 * Table for computing the Physical Cycle.
	 */
	private static final short[] physicalTable = {
		0, 270, 520, 731, 888, 979, 998, 942,
		817, 631, 398, 136, -136, -398, -631, -817,
		-942, -998, -979, -888, -731, -520, -270,
	};

	/**
	 * Table for computing the Emotional Cycle.
	 */
	private static final short[] emotionalTable = {
		0, 223, 434, 623, 782, 901, 975, 1000,
		975, 901, 782, 623, 434, 223, 0, -223,
		-434, -623, -782, -901, -975, -1000, -975, -901,
		-782, -623, -434, -223,
	};

	/**
	 * Table for computing the Intellectual Cycle.
	 */
	private static final short[] intellectualTable = {
		0, 189, 372, 541, 690, 815, 910, 972,
		999, 990, 945, 866, 756, 618, 458, 282,
		95, -95, -282, -458, -618, -756, -866, -945,
		-990, -999, -972, -910, -815, -690, -541, -372,
		-189,
	};

	/** Physical Cycle points. */
	private int[] physicalPoints;
	/** Emotional Cycle points. */
	private int[] emotionalPoints;
	/** Intellectual Cycle points. */
	private int[] intellectualPoints;
	/** X coordinates. */
	private int[] xPositions;
	/** Flag to control Physical Cycle drawing. */
	private boolean showPhysical = true;
	/** Flag to control Emotional Cycle drawing. */
	private boolean showEmotional = true;
	/** Flag to control Intellectual Cycle drawing. */
	private boolean showIntellectual = true;
	/** Small bold system font. */
	private Font smallFont =
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
			     Font.SIZE_SMALL);

	/**
	 * Draws the graph.
	 *
	 * @param g the graphics object with which to draw
	 */
	public void paint(Graphics g) {
		int midHeight = getHeight() / 2;

		g.setGrayScale(255);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setGrayScale(0);
		g.drawLine(this.xPositions[10], 0,
			   this.xPositions[10], getHeight());
		g.drawLine(0, midHeight, getWidth(), midHeight);

		if ((this.physicalPoints == null) ||
		    (this.emotionalPoints == null) ||
		    (this.intellectualPoints == null)) {
			return;
		}

		g.drawLine(0, midHeight, 0, midHeight + 3);

		int i = 1;
		for (; i < 21; i++) {
			int prev = i - 1;
			int x1 = this.xPositions[prev];
			int x2 = this.xPositions[i];

			if (this.showPhysical) {
				g.drawLine(x1, midHeight - this.physicalPoints[prev],
					   x2, midHeight - this.physicalPoints[i]);
			}

			if (this.showEmotional) {
				g.drawLine(x1, midHeight - this.emotionalPoints[prev],
					   x2, midHeight - this.emotionalPoints[i]);
			}

			if (this.showIntellectual) {
				g.drawLine(x1, midHeight - this.intellectualPoints[prev],
					   x2, midHeight - this.intellectualPoints[i]);
			}

			g.drawLine(x2, midHeight, x2, midHeight + 3);
		}

		g.setFont(this.smallFont);

		if (this.showPhysical) {
			drawLabel(g, "",
					0, midHeight - this.physicalPoints[0]);
		}

		if (this.showEmotional) {
			drawLabel(g, "",
					xPositions[2],
					midHeight - this.emotionalPoints[2]);
		}

		if (this.showIntellectual) {
			drawLabel(g, "",
					xPositions[4],
					midHeight - this.intellectualPoints[4]);
		}

		if (BiorhythmCanvas.tickCount != 0) {
			BiorhythmMIDlet.sessionFlag = !BiorhythmMIDlet.sessionFlag;
		}
	}

	/**
	 * Draws a label with the current font. The label is anchored
	 * at the specified location.
	 *
	 * @param g graphics object
	 * @param text label text
	 * @param x anchor point X coordinate
	 * @param y anchor point Y coordinate
	 */
	private void drawLabel(Graphics g, String text, int x, int y) {
		int anchor = Graphics.LEFT | Graphics.BASELINE;

		if (y < g.getFont().getHeight()) {
			anchor = Graphics.LEFT | Graphics.TOP;
		}

		g.drawString(text, x, y, anchor);
	}

	/**
	 * Handles key events.
	 *
	 * @param keyCode the key that was pressed
	 */
	public void keyPressed(int keyCode) {
		switch (keyCode) {
		case Canvas.KEY_NUM7:
			setShowPhysical(!this.showPhysical);
			break;
		case Canvas.KEY_NUM3:
			setShowEmotional(!this.showEmotional);
			break;
		case Canvas.KEY_NUM4:
			setShowIntellectual(!this.showIntellectual);
			break;
		default:
			break;
		}
	}

	/**
	 * Controls whether Physical Cycle is drawn on the graph.
	 *
	 * @param flag <code>true</code> to draw Physical Cycle,
	 * <code>false</code> to not draw Physical Cycle
	 */
	public void setShowPhysical(boolean flag) {
		this.showPhysical = flag;
		repaint();
	}

	/**
	 * Controls whether Emotional Cycle is drawn on the graph.
	 *
	 * @param flag <code>true</code> to draw Emotional Cycle,
	 * <code>false</code> to not draw Emotional Cycle
	 */
	public void setShowEmotional(boolean flag) {
		this.showEmotional = flag;
		repaint();
	}

	/**
	 * Controls whether Intellectual Cycle is drawn on the graph.
	 *
	 * @param flag <code>true</code> to draw Intellectual Cycle,
	 * <code>false</code> to not draw Intellectual Cycle
	 */
	public void setShowIntellectual(boolean flag) {
		this.showIntellectual = flag;
		repaint();
	}

	/**
	 * Computes the biorhythm curves for 21 days around today,
	 * based on the given birth date.
	 *
	 * @param birthDate the birth date, in milliseconds
	 */
	public void computeCurves(long birthDate) {
		long days =
			(new Date().getTime() - birthDate) / MS_PER_DAY;
		this.physicalPoints = new int[21];
		this.emotionalPoints = new int[21];
		this.intellectualPoints = new int[21];
		this.xPositions = new int[21];

		int height = getHeight() - 1;
		int width = getWidth() - 1;

		int i = 0;
		for (; i < 21; i += 1) {
			int day = (int)days + i - 10;

			// keep table indices non-negative for days before the birth date
			int physLength = BiorhythmCanvas.physicalTable.length;
			int physDay = ((day % physLength) + physLength) % physLength;
			this.physicalPoints[i] =
				((BiorhythmCanvas.physicalTable[physDay] *
				  height) / 2000);

			int emotLength = BiorhythmCanvas.emotionalTable.length;
			int emotDay = ((day % emotLength) + emotLength) % emotLength;
			this.emotionalPoints[i] =
				((BiorhythmCanvas.emotionalTable[emotDay] *
				  height) / 2000);

			int intellLength = BiorhythmCanvas.intellectualTable.length;
			int intellDay = ((day % intellLength) + intellLength) % intellLength;
			this.intellectualPoints[i] =
				((BiorhythmCanvas.intellectualTable[intellDay] *
				  height) / 2000);

			this.xPositions[i] = width * i / 20;
		}

		repaint();
	}

	public static int tickCount = 0;
}
