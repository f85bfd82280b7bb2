/*
 * Draws the start screen: a white background, a black border and a set of text lines, each centred
 * and stacked one small system-font line height apart from the top. The lines are decoded once in
 * the constructor. The public static mode counter is changed from Blocks.
 */
package org.zalrelin.midp.blocks;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class BoardCanvas extends Canvas
{
    private String[] helpLines;

    public static int mode = 0;

    public BoardCanvas ()
    {
        helpLines = new String[]
        {
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
        };
    }

    public void paint (Graphics graphics)
    {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, getWidth() - 1, getHeight() - 1);
        graphics.setColor(0x000000);
        graphics.drawRect(0, 0, getWidth() - 1, getHeight() - 1);

        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);

        graphics.setFont(font);

        for (int i = 0; i < helpLines.length; i++)
        {
            // Line i starts i font heights from the top, so the third line (i = 2) sits two lines
            // down.
            graphics.drawString(helpLines[i], getWidth() / 2,
                i * font.getHeight(), Graphics.HCENTER | Graphics.TOP);
        }
    }

    // Decodes an obfuscated string literal.
    private static String decrypt (String s)
    {
        char[] chars = s.toCharArray();

        for (int i = 0; i < chars.length; i++)
        {
            int key;

            // Uses the same per-index XOR scheme as Blocks.decrypt but with its own five keys.
            switch (i % 5)
            {
                case 0: key = 8; break;
                case 1: key = 48; break;
                case 2: key = 102; break;
                case 3: key = 13; break;
                default: key = 92; break;
            }

            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars);
    }
}
