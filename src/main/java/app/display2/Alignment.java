/*
 * Maps alignment names to small integer codes and back, and sorts codes into centered, right-hand
 * and vertical groups. parse folds the name to lower case before matching, so "VLeft" gives
 * VERTICAL_LEFT (3), and toName(3) gives back "vleft". A null or unknown name gives NONE, and
 * toName turns NONE back into an empty string.
 */
package app.display2;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;

import app.log.PrefixLogger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

/**
 * horizontal and vertical alignment conversion helper methods
 */
public class Alignment {
    /**
     * Horizontal codes 0 to 2 and vertical codes 3 to 5 come in the same left, center, right
     * order; NONE (255) sits outside that range as the "no alignment" result.
     */
    public static final int LEFT = 0;
    public static final int CENTER = 1;
    public static final int RIGHT = 2;
    public static final int VERTICAL_LEFT = 3;
    public static final int VERTICAL_CENTER = 4;
    public static final int VERTICAL_RIGHT = 5;
    public static final int NONE = 255;

    /**
     * The annotation is kept only in source, so lint can check arguments but nothing stops any
     * other int from being passed at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({LEFT, CENTER, RIGHT, VERTICAL_LEFT, VERTICAL_CENTER, VERTICAL_RIGHT, NONE})
    public @interface AlignmentValue {}

    /**
     * @param name alignment name
     * @return alignment code, or {@link #NONE} if unknown or null
     */
    @AlignmentValue
    public static int parse(@Nullable final String name) {
        if (name != null) {
            // Locale.ROOT keeps case folding the same whatever the device language is, so a name
            // such as "VLEFT" always matches.
            final String alignment = name.toLowerCase(Locale.ROOT);
            switch (alignment) {
                case "center":
                    return Alignment.CENTER;
                case "left":
                    return Alignment.LEFT;
                case "right":
                    return Alignment.RIGHT;
                case "vcenter":
                    return Alignment.VERTICAL_CENTER;
                case "vleft":
                    return Alignment.VERTICAL_LEFT;
                case "vright":
                    return Alignment.VERTICAL_RIGHT;
                default:
                    // An unknown name such as "top" is reported, then falls through to NONE.
                    PrefixLogger.reportUnexpected(alignment);
            }
        }
        return Alignment.NONE;
    }

    /**
     * @param code_ code derived from {@link #parse(String)}
     * @return code as a string
     */
    public static String toName(@AlignmentValue final int code_) {
        switch (code_) {
            case Alignment.NONE:
                return "";
            case Alignment.CENTER:
                return "center";
            case Alignment.LEFT:
                return "left";
            case Alignment.RIGHT:
                return "right";
            case Alignment.VERTICAL_CENTER:
                return "vcenter";
            case Alignment.VERTICAL_LEFT:
                return "vleft";
            case Alignment.VERTICAL_RIGHT:
                return "vright";
            default:
                // An unknown code is reported and yields the same empty string as NONE, so callers
                // cannot tell the two apart from the result.
                PrefixLogger.reportUnexpected(code_);
        }
        return "";
    }

    /**
     * LEFT, VERTICAL_LEFT and NONE are neither centered nor right, so callers treat "left" as
     * whatever fails both tests.
     */
    public static boolean isCenter(@AlignmentValue final int code_) {
        return code_ == CENTER || code_ == VERTICAL_CENTER;
    }

    public static boolean isRight(@AlignmentValue final int code_) {
        return code_ == RIGHT || code_ == VERTICAL_RIGHT;
    }

    public static boolean isVertical(@AlignmentValue final int code_) {
        return code_ == VERTICAL_RIGHT || code_ == VERTICAL_CENTER || code_ == VERTICAL_LEFT;
    }
}
