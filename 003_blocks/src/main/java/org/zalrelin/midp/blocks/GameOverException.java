/*
 * Unchecked exception thrown by Board.lockPiece once locked cells reach the top four rows; because
 * it extends RuntimeException, it passes through moveDown with no throws clause. The Blocks
 * constructor reads its static errorCode.
 */
package org.zalrelin.midp.blocks;

class GameOverException extends RuntimeException
{
    public static int errorCode = 0;

    public GameOverException ()
    {
        super(decrypt(""));
    }

    // Decodes an obfuscated string literal.
    private static String decrypt (String s)
    {
        char[] chars = s.toCharArray();

        for (int i = 0; i < chars.length; i++)
        {
            int key;

            switch (i % 5)
            {
                case 0: key = 111; break;
                case 1: key = 16; break;
                case 2: key = 3; break;
                case 3: key = 105; break;
                default: key = 68; break;
            }

            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars);
    }
}
