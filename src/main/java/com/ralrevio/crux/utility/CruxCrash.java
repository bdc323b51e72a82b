package com.ralrevio.crux.utility;

import com.ralrevio.crux.CruxObject;

/**
 * Native hook that deliberately crashes the process; the library loads when the class initializes.
 */
public class CruxCrash {

    public static native void crash();

    static {
        CruxObject.checkLoadCrux();
    }

}
