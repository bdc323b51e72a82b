/*
 * Integer codes for the actions a Di2 shifting button reports, plus an annotation type for marking
 * int values meant to hold them.
 */
package com.ralrevio.crux.codecs.ant;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxShiftingDi2ButtonAction {

    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxShiftingDi2ButtonActionEnum {
    }

    public static final int RELEASE = 0x00;
    public static final int SINGLE_CLICK = 0x01;
    public static final int LONG_PRESS = 0x02;
    public static final int LONG_PRESS_CONTINUE = 0x03;
    public static final int DOUBLE_PRESS = 0x04;
    public static final int NO_SWITCH = 0x08;
}
