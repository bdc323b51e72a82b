package com.ralrevio.crux.utility;

import com.ralrevio.crux.CruxObject;

/**
 * Native hook that deliberately crashes the process; the library loads when the class initializes.
 */
public class CruxCrash {

    public static void crash() {
        // Deliberately ends the calling thread with an uncaught error.
        throw new IllegalStateException("CruxCrash.crash");
    }

    static {
        CruxObject.checkLoadCrux();
    }

}
