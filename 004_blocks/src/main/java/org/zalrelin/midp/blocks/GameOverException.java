/*
 * Defines an unchecked exception that signals the end of the game; its message comes from a
 * literal run through a per-character XOR.
 */
package org.zalrelin.midp.blocks;

/**
 * Thrown when the game is over.
 */
class GameOverException extends RuntimeException {
    public GameOverException() {
        super(decodeString(""));
    }
    private static String decodeString(String toDecode) {
        char[] ca = toDecode.toCharArray();
        int i = 0;
        // The length guard keeps the do-while from indexing an empty array.
        if (ca.length > 0) do {
            // Keys repeat every five characters, so index 7 takes case 2.
            switch (i % 5) {
            case 0: ca[i] ^= 6; break;
            case 1: ca[i] ^= 25; break;
            case 2: ca[i] ^= 52; break;
            case 3: ca[i] ^= 80; break;
            default: ca[i] ^= 10; break;
            }
            i++;
        } while (i < ca.length);
        return new String(ca);
    }
}
