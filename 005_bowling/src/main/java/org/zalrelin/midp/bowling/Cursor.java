package org.zalrelin.midp.bowling;

class Cursor {
	/**
	 * Update cursor position
	 * 
	 * @param dx
	 *            x offset
	 * @param dy
	 *            y offset
	 */
	void move(int dx, int dy) {
		posX += dx;
		baseX += dx;
		posY += dy;
		baseY += dy;
	}

	int posX;
	int posY;
	int baseX;
	int baseY;
}
