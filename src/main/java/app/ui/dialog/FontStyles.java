/*
 * Maps five int style constants to a font resource and a font asset path. Both lookups use the
 * same cases, so the resource and the path for a style name the same font, and callers such as
 * SnackbarHelper pass the pair together. An unknown value is reported through Log2.reportAssertion
 * and falls back to the regular font.
 */
package app.ui.dialog;

import androidx.annotation.FontRes;
import androidx.annotation.NonNull;

import app.log.Log2;
import com.ralrevio.boltcompanion.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Font styles used by the app, mapped to their font resources and font asset paths.
 */
public class FontStyles {

    /**
     * Source-only marker for int parameters that take one of the constants below; it has no effect
     * at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface FontStyle {
    }

    public static final int REGULAR = 0;
    public static final int SEMIBOLD = 1;
    public static final int BOLD = 2;
    /**
     * These values do not follow on from 0–2. Any int other than the five constants reaches the
     * default branch in both methods.
     */
    public static final int MEDIUM = 101;
    public static final int RBNO_BOLD = 102;

    @FontRes
    public static int getFontResource(@FontStyle int value) {
        switch (value) {
            case REGULAR:
                return R.font.source_sans_pro_regular;
            case SEMIBOLD:
                return R.font.source_sans_pro_semibold;
            case BOLD:
                return R.font.source_sans_pro_bold;
            case MEDIUM:
                return R.font.rbno21a_medium;
            case RBNO_BOLD:
                return R.font.rbno21a_bold;
            default:
                Log2.reportAssertion(value);
                return R.font.source_sans_pro_regular;
        }
    }

    @NonNull
    public static String getFontAsset(@FontStyle int value) {
        switch (value) {
            case REGULAR:
                return "font/source_sans_pro_regular.otf";
            case SEMIBOLD:
                return "font/source_sans_pro_semibold.otf";
            case BOLD:
                return "font/source_sans_pro_bold.otf";
            case MEDIUM:
                return "font/rbno21a_medium.otf";
            case RBNO_BOLD:
                return "font/rbno21a_bold.otf";
            default:
                Log2.reportAssertion(value);
                return "font/source_sans_pro_regular.otf";
        }
    }

}
