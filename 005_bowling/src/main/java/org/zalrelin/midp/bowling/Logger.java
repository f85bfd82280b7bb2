package org.zalrelin.midp.bowling;

class Logger {
    static final boolean debug = false;

    /**
     * Nothing is printed whatever the debug flag holds.
     */
    static public void log(String aMsg) {
        // Debug output is disabled.
    }
}
