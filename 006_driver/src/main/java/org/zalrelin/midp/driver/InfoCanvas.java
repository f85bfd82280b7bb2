package org.zalrelin.midp.driver;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class InfoCanvas extends Canvas {
	private String[] labels = { decodeLabel(""), decodeLabel(""), decodeLabel(""),
			decodeLabel(""), decodeLabel(""), decodeLabel("") };

	public void paint(Graphics g) {
		g.setColor(255 << 16 | 255 << 8 | 255);
		g.fillRect(0, 0, getWidth() - 1, getHeight() - 1);
		g.setColor(0);
		g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(font);
		for (int i = 0; i < labels.length; i++)
			g.drawString(labels[i], getWidth() / 2, font.getHeight() * i, Graphics.TOP | Graphics.HCENTER);
	}

	private static String decodeLabel(String s) {
		char[] data = s.toCharArray();
		final int len = data.length;
		int i = 0;
		if (len > 0) do {
			data[i] = (char) (data[i] ^ (int) ((i % 5) == 0 ? '7'
					: ((i % 5) == 1 ? 'Y' : ((i % 5) == 2 ? ')' : ((i % 5) == 3 ? '\u0005' : 'm'))))); // 55, 89, 41, 5, 109
			i++;
		} while (i < len);
		return new String(data);
	}

	public static boolean toggle;
}
