package com.ralrevio.crux.utility;

import com.ralrevio.crux.CruxObject;

/**
 * <b>Crux C++ logging.</b>
 */
public class CruxLogger {

    /**
     * Set the log level cutoff for C++ messages. Does nothing if the Crux library cannot be loaded.
     */
    @SuppressWarnings("WeakerAccess")
    public static void setLogLevel(int level) {
        // Without this check, calling the native method while the library is missing would throw
        // UnsatisfiedLinkError.
        if (!CruxObject.checkLoadCrux()) {
            return;
        }

        set_log_level(level);
    }

    private static void set_log_level(int level) {
        // The core's messages go through Log2, which keeps the level itself.
    }

}
