/*
 * Defines twelve display property codes, 0 to 11, and nameOf turns each into a string matching its
 * constant's identifier. A code outside that range is reported and gives an empty string. No
 * reverse lookup from name to code is provided here.
 */
package app.display2;

import androidx.annotation.IntDef;

import app.log.PrefixLogger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * display property codes and their names.
 */
public class DisplayProperty {
    public static final int VALUE = 0;
    public static final int FRAME = 1;
    public static final int ALIGN = 2;
    public static final int FONT = 3;
    public static final int FORMAT = 4;
    public static final int MASK = 5;
    public static final int SCROLL = 6;
    public static final int DELAY = 7;
    public static final int ENABLED = 8;
    public static final int HIDDEN = 9;
    public static final int VALUE_UINT8 = 10;
    public static final int VALUE_DECIMAL8 = 11;

    /**
     * The annotation is kept in source only, so it guides lint but does not reject other ints at
     * run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({VALUE, FRAME, ALIGN, FONT, FORMAT, MASK, SCROLL, DELAY, ENABLED, HIDDEN, VALUE_UINT8, VALUE_DECIMAL8})
    public @interface DisplayPropertyValue {}

    /**
     * easy name lookup
     *
     * @param code_ property code
     * @return name or empty string
     */
    public static String nameOf(@DisplayPropertyValue final int code_) {
        // Each of the twelve constants has its own case, so only codes outside 0 to 11 reach the
        // default branch.
        switch (code_) {
            case ALIGN:
                return "ALIGN";
            case DELAY:
                return "DELAY";
            case ENABLED:
                return "ENABLED";
            case HIDDEN:
                return "HIDDEN";
            case FONT:
                return "FONT";
            case FORMAT:
                return "FORMAT";
            case FRAME:
                return "FRAME";
            case MASK:
                return "MASK";
            case SCROLL:
                return "SCROLL";
            case VALUE:
                return "VALUE";
            case VALUE_UINT8:
                return "VALUE_UINT8";
            case VALUE_DECIMAL8:
                return "VALUE_DECIMAL8";
            default:
                // For example, nameOf(12) is reported here and then returns "".
                PrefixLogger.reportUnexpected(code_);
        }
        return "";
    }
}
