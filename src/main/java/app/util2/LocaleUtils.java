/*
 * Returns the JVM default locale from Locale.getDefault(), or FALLBACK_LOCALE (Locale.US) whenever
 * that call returns null.
 */
package app.util2;

import androidx.annotation.NonNull;

import java.util.Locale;

public class LocaleUtils {

    @NonNull
    public static final Locale FALLBACK_LOCALE = Locale.US;

    @NonNull
    public static Locale getDefaultLocale() {
        Locale defaultLoc = Locale.getDefault();
        if (defaultLoc != null) {
            return defaultLoc;
        }
        return FALLBACK_LOCALE;
    }

}
