/*
 * Six button codes: the four corner buttons and the screen use separate bits (1, 2, 4, 8, 16),
 * while FRONT is 0 and so carries no bit. ALL lists each code once, for visiting every button, for
 * example through ButtonConfig.getAction.
 */
package app.display2;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * display button codes
 */
public class ButtonFlags {
    public static final int NORTH_WEST = 2;
    public static final int NORTH_EAST = 1;
    public static final int SOUTH_WEST = 8;
    public static final int SOUTH_EAST = 4;
    public static final int SCREEN = 16;
    public static final int FRONT = 0;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({NORTH_WEST, NORTH_EAST, SOUTH_WEST, SOUTH_EAST, SCREEN, FRONT})
    public @interface ButtonFlagsValue {}

    @ButtonFlagsValue
    @NonNull
    public static final int[] ALL = new int[] {NORTH_WEST, NORTH_EAST, SOUTH_WEST, SOUTH_EAST, SCREEN, FRONT};
}
