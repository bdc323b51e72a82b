package app.display2;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import app.log.PrefixLogger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * convert display integer-based color codes to ARGB values and names, and names back to codes.
 */
public class NamedColor {
    public static final int BLACK = 0;
    public static final int DARK_GRAY = 1;
    public static final int LIGHT_GRAY = 2;
    public static final int WHITE = 3;
    public static final int NONE = 4;
    public static final int INVALID = 255;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({BLACK, DARK_GRAY, LIGHT_GRAY, WHITE, NONE, INVALID})
    public @interface NamedColorValue {}

    /**
     * BY_NAME is built from this array, so a code left out here cannot be found by fromName.
     */
    @NonNull
    private static int[] VALUES = new int[] {
        NamedColor.BLACK,
        NamedColor.DARK_GRAY,
        NamedColor.LIGHT_GRAY,
        NamedColor.WHITE,
        NamedColor.NONE,
        NamedColor.INVALID,
    };

    @NonNull
    private static final Map<String, Integer> BY_NAME = new HashMap<>();

    static {
        // VALUES and BY_NAME are declared above this block, so both are initialized before it
        // runs.
        for (@NamedColor.NamedColorValue final int v : NamedColor.VALUES) {
            // Keys are upper-cased names such as "DARKGRAY", "NONE" and "INVALID". A spelling with
            // a space, like "dark gray", is not found.
            BY_NAME.put(NamedColor.toName(v).toUpperCase(Locale.US), v);
        }
    }

    /**
     * @param name_ color string name
     * @param default_ default return color value
     * @return int color code or the default
     */
    public static Integer fromName(final String name_, @NonNull final Integer default_) {
        // Lookup is case-insensitive. A null or unknown name returns default_.
        final Integer uc = name_ != null
            ? BY_NAME.get(name_.toUpperCase(Locale.US))
            : null;
        return uc != null
            ? uc
            : default_;
    }

    /**
     * @param color_ one of the color constants of this class
     * @return named color as an int
     */
    public static int toArgb(@NamedColor.NamedColorValue final int color_) {
        switch (color_) {
            case NamedColor.BLACK:
                // Values are ARGB with alpha in the top byte; 0xff means fully opaque.
                return 0xff000000;
            case NamedColor.DARK_GRAY:
                return 0xff444444;
            case NamedColor.LIGHT_GRAY:
                return 0xffcccccc;
            case NamedColor.WHITE:
                return 0xffffffff;

            case NamedColor.INVALID:
            case NamedColor.NONE:
                // 0 has zero alpha, so it is fully transparent.
                return 0;
            default:
                PrefixLogger.reportUnexpected(color_);
        }
        return 0;
    }

    /**
     * @param color_ one of the color constants of this class
     * @return named color as a string
     */
    @NonNull
    public static String toName(@NamedColor.NamedColorValue final int color_) {
        switch (color_) {
            case NamedColor.BLACK:
                return "Black";
            case NamedColor.DARK_GRAY:
                return "DarkGray";
            case NamedColor.LIGHT_GRAY:
                return "LightGray";
            case NamedColor.WHITE:
                return "White";

            case NamedColor.INVALID:
                return "Invalid";
            case NamedColor.NONE:
                return "None";
            default:
                PrefixLogger.reportUnexpected(color_);
        }
        // An unknown code is reported and named like INVALID. fromName("Invalid") then returns
        // INVALID, not the original code.
        return "Invalid";
    }
}
