package com.ralrevio.crux.utility;

/**
 * The core's log level cutoff for its own messages, set through CruxLogger.
 */
final class CruxLogLevel {

    private static volatile int sLevel;

    private CruxLogLevel() {}

    static void set(int level) {
        sLevel = level;
    }
}
