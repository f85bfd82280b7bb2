package org.zalrelin.midp.bowling;

import java.util.Random;

/**
 * The game: the lane with its pins and ball, the throw, and the ten-pin score
 * sheet (ten frames, then the bonus frames of the tenth).
 */
class ScoreSheet {
	/**
	 * Ten frames plus up to two bonus frames earned in the tenth.
	 */
	private static final int FRAMES = 12;

	private BowlingCanvas canvas;
	private int laneWidth, laneHeight, pinSize, ballSize;
	private int[] pinX = new int[10], pinY = new int[10];
	private int[] pinStates = new int[10], pinTimes = new int[10], pinSides = new int[10];
	private Cursor[] pinLines = new Cursor[10];
	private Cursor aimLine = new Cursor();
	// ball position and sideways speed in hundredths of a pixel
	private int ballX, ballY, speedX;
	private boolean gutter;
	private int state, power, spin, roll, standing, score;
	private Random random = new Random();

	int currentFrame;
	int[] frameTypes = new int[FRAMES];
	int[] firstRolls = new int[FRAMES];
	int[] secondRolls = new int[FRAMES];
	int[] frameScores = new int[FRAMES];

	ScoreSheet(BowlingCanvas canvas, int canvasHeight) {
		this.canvas = canvas;
		laneHeight = canvasHeight;
		// For a height of 280: width 70, pin 10, ball 15, spacing 14; pins are never smaller than
		// 3 px.
		laneWidth = canvasHeight / 4;
		pinSize = Math.max(3, laneWidth / 7);
		ballSize = pinSize * 3 / 2;
		int spacing = laneWidth / 5;
		// the head pin nearest the ball, the back row of four at the far end
		for (int row = 0, k = 0; row < 4; row++)
			for (int i = 0; i <= row; i++, k++) {
				// Left edge of the pin: row 3, i = 0 gives 35 - 21 - 5 = 9. Pins are numbered row
				// by row, 0 | 1-2 | 3-5 | 6-9, which takeNeighbour relies on.
				pinX[k] = laneWidth / 2 + (2 * i - row) * spacing / 2 - pinSize / 2;
				pinY[k] = pinSize + (3 - row) * spacing;
				pinLines[k] = new Cursor();
			}
	}

	int getLaneWidth() { return laneWidth; }
	int getLaneHeight() { return laneHeight; }
	int getPinCount() { return 10; }
	int getPinX(int k) { return pinX[k]; }
	int getPinY(int k) { return pinY[k]; }
	int getPinSize() { return pinSize; }
	int getPinState(int k) { return pinStates[k]; }
	Cursor getPinLine(int k) { return pinLines[k]; }
	/**
	 * Ball position is kept in hundredths of a pixel; the getters return whole pixels.
	 */
	int getBallX() { return ballX / 100; }
	int getBallY() { return ballY / 100; }
	int getBallSize() { return ballSize; }
	int getState() { return state; }
	int getPower() { return power; }
	int getSpin() { return spin; }
	int getScore() { return score; }

	void setState(int state) {
		this.state = state;
	}

	Cursor getAimLine() {
		aimLine.posX = getBallX() + ballSize / 2;
		aimLine.posY = getBallY();
		// Spin and power of ±100 reach a quarter of the lane's width and height.
		aimLine.baseX = aimLine.posX + spin * laneWidth / 400;
		aimLine.baseY = aimLine.posY - 2 - power * laneHeight / 400;
		return aimLine;
	}

	void moveLeft() {
		ballX = Math.max(0, ballX - 100);
	}

	void moveRight() {
		ballX = Math.min((laneWidth - ballSize) * 100, ballX + 100);
	}

	void powerUp() {
		power = Math.min(100, power + 10);
	}

	void powerDown() {
		power = Math.max(0, power - 10);
	}

	void spinLeft() {
		spin = Math.max(-100, spin - 10);
	}

	void spinRight() {
		spin = Math.min(100, spin + 10);
	}

	/** The frames on the sheet: ten, and the bonus frames that the tenth has earned. */
	int getFrameCount() {
		// Types: 1 first roll only, 2 open, 3 spare, 4 strike. A spare or strike in the tenth
		// earns frame 11; strikes in both the tenth and the eleventh earn frame 12.
		int count = frameTypes[9] >= 3 ? 11 : 10;
		if (frameTypes[9] == 4 && frameTypes[10] == 4)
			count++;
		return count;
	}

	/** The frame index that the sheet reaches when the game is over. */
	int getLastFrame() {
		// The last frame can grow while the tenth frame's result is still coming in.
		return getFrameCount();
	}

	boolean isGameOver() {
		return currentFrame >= getLastFrame();
	}

	void newGame() {
		for (int p = 0; p < FRAMES; p++) {
			frameTypes[p] = firstRolls[p] = secondRolls[p] = frameScores[p] = 0;
		}
		currentFrame = roll = score = 0;
		power = 50;
		spin = 0;
		setUp(true);
	}

	void restartGame() {
		newGame();
	}

	void endGame() {
		state = 0;
	}

	/** Sets the pins and the ball up again for the current frame. */
	void resetRound() {
		if (isGameOver())
			return;
		// Replays the current frame: its rolls are cleared and all ten pins stand again.
		frameTypes[currentFrame] = firstRolls[currentFrame] = secondRolls[currentFrame] = 0;
		roll = 0;
		computeScores();
		setUp(true);
	}

	/** One tick: rolls the ball and lets the pins fall; false ends the thread. */
	boolean update() {
		// State 7 ends the thread; only state 3 moves the ball.
		if (state == 7)
			return false;
		if (state != 3)
			return true;
		int size = ballSize * 100;
		// Up to 12 px per tick at full power; spin / 8 is added to the sideways speed every tick,
		// so the ball curves.
		ballY -= (2 + power / 10) * 100;
		speedX += spin / 8;
		ballX += speedX;
		int centerX = ballX + size / 2;
		// Once in the gutter the ball knocks no more pins.
		if (centerX < 0 || centerX > laneWidth * 100)
			gutter = true;
		boolean falling = false;
		for (int k = 0; k < 10; k++) {
			if (pinStates[k] == 1 && !gutter) {
				int dx = pinX[k] * 100 + pinSize * 50 - centerX;
				int dy = pinY[k] * 100 + pinSize * 50 - (ballY + size / 2);
				int reach = (size + pinSize * 100) / 2;
				// Hit when the centres are closer than the sum of both radii, all in hundredths.
				if (dx * dx + dy * dy < reach * reach)
					knock(k, dx < 0 ? -1 : 1);
			} else if (pinStates[k] == 2) {
				falling = true;
				// A pin falls for five ticks: on the first it may take its neighbour, after the
				// fifth it is down (3).
				if (++pinTimes[k] == 1)
					takeNeighbour(k);
				if (pinTimes[k] > 4)
					pinStates[k] = 3;
			}
		}
		// The roll ends only when no pin is still falling, so chain hits are counted.
		if ((gutter || ballY + size < 0) && !falling)
			endRoll();
		return true;
	}

	private void knock(int k, int side) {
		pinStates[k] = 2;
		pinTimes[k] = 0;
		pinSides[k] = side;
		Cursor line = pinLines[k];
		line.baseX = pinX[k] + pinSize / 2;
		line.baseY = pinY[k] + pinSize;
		line.posX = line.baseX + side * pinSize;
		line.posY = pinY[k];
	}

	/** A falling pin may take the pin behind it on the side it falls to. */
	private void takeNeighbour(int k) {
		int row = 0;
		// Row from triangular numbers 1, 3, 6: pin 4 is in row 2.
		while ((row + 1) * (row + 2) / 2 <= k)
			row++;
		if (row == 3)
			return;
		// The pin behind on the falling side: pin 4 falling left takes 7, falling right takes 8.
		int behind = k + row + 1 + (pinSides[k] > 0 ? 1 : 0);
		// The chance is power percent.
		if (pinStates[behind] == 1 && random.nextInt(100) < power)
			knock(behind, pinSides[k]);
	}

	private void endRoll() {
		int up = 0;
		for (int k = 0; k < 10; k++) {
			if (pinStates[k] == 1)
				up++;
		}
		// Pins knocked in this roll: those standing at set-up minus those still up.
		int count = standing - up;
		int p = currentFrame;
		// Frame 12, and frame 11 after a spare in the tenth, get a single roll.
		boolean oneRoll = p == 11 || (p == 10 && frameTypes[9] == 3);
		if (roll == 0) {
			firstRolls[p] = count;
			frameTypes[p] = count == 10 ? 4 : 1;
		} else {
			secondRolls[p] = count;
			frameTypes[p] = firstRolls[p] + count == 10 ? 3 : 2;
		}
		if (roll == 0 && count < 10 && !oneRoll) {
			roll = 1;
			// Keeps knocked pins down for the second roll.
			setUp(false);
		} else {
			currentFrame++;
			roll = 0;
			setUp(true);
			if (isGameOver())
				state = 0;
		}
		computeScores();
		canvas.showMessage(String.valueOf(count), null);
		canvas.updateView(BowlingCanvas.VIEW_ALL, BowlingCanvas.VIEW_ALL);
	}

	private void setUp(boolean rack) {
		standing = 0;
		for (int k = 0; k < 10; k++) {
			// A full rack stands all ten; otherwise only pins still up stay up.
			if (rack || pinStates[k] == 1) {
				pinStates[k] = 1;
				standing++;
			} else {
				pinStates[k] = 3;
			}
		}
		// Centres the ball: half of its range, in hundredths.
		ballX = (laneWidth - ballSize) * 50;
		ballY = (laneHeight - ballSize - 2) * 100;
		speedX = 0;
		gutter = false;
		state = 1;
	}

	/** Running totals by the ten-pin rules, for the frames whose bonus rolls are known. */
	private void computeScores() {
		// Flattens all rolls; a strike adds one roll of 10.
		int[] rolls = new int[2 * FRAMES];
		int n = 0;
		for (int p = 0; p < FRAMES && frameTypes[p] != 0; p++) {
			rolls[n++] = frameTypes[p] == 4 ? 10 : firstRolls[p];
			if (frameTypes[p] == 2 || frameTypes[p] == 3)
				rolls[n++] = secondRolls[p];
		}
		score = 0;
		for (int p = 0; p < FRAMES; p++)
			frameScores[p] = 0;
		// Only frames 0-9 score; later frames only supply bonus rolls. A strike or spare waits
		// until the rolls it needs are known, and a frame with only its first roll stops the
		// totals there. Strike then 3, 4 gives 17.
		for (int p = 0, r = 0; p < 10; p++) {
			int type = frameTypes[p];
			if (type == 4 && r + 2 < n) {
				score += 10 + rolls[r + 1] + rolls[r + 2];
				r++;
			} else if (type == 3 && r + 2 < n) {
				score += 10 + rolls[r + 2];
				r += 2;
			} else if (type == 2) {
				score += rolls[r] + rolls[r + 1];
				r += 2;
			} else {
				break;
			}
			frameScores[p] = score;
		}
	}
}
