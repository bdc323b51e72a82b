/*
 * Maps small integer language ids to Locales, to string resource ids for display names and to
 * upper-case debug names. It also looks ids up from a Locale or a two-letter language code.
 * Lookups compare only the language part, so the region is ignored and the first id with that
 * language wins. The type argument selects a list of supported ids, but every type currently
 * resolves to the same LANGUAGES array. Unknown ids are reported through Log2 and mapped to
 * English fallbacks rather than throwing.
 */
package app.bolt.sync;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import com.ralrevio.boltcompanion.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

public class LanguageIds {

    /**
     * Source-only marker for int values that hold one of the ids below; it has no effect at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LanguageId {}

    public static final int ENGLISH = 0;
    public static final int GERMAN = 1;
    public static final int SPANISH = 2;
    public static final int ITALIAN = 3;
    public static final int FRENCH = 4;

    public static final int CHINESE = 5;
    public static final int KOREAN = 6;
    public static final int JAPANESE = 7;
    public static final int DUTCH = 8;
    public static final int PORTUGUESE = 9;
    public static final int THAI = 10;

    /**
     * The order matches the id values 0 to 10, so each index into this array equals the id stored
     * there. localeAt depends on these positions.
     */
    @NonNull
    public static final int[] LANGUAGES = new int[] {
        ENGLISH,
        GERMAN,
        SPANISH,
        ITALIAN,
        FRENCH,

        CHINESE,
        KOREAN,
        JAPANESE,
        DUTCH,
        PORTUGUESE,
        THAI,
    };

    /**
     * If the locale is supported by the provided type this will return the corresponding languageId.
     */
    public static @Nullable Integer findLanguageId(int type, @NonNull Locale locale) {
        String language = locale.getLanguage();
        for (int languageId : getLanguages(type)) {
            // For example, Locale("es", "MX") has language "es", which matches es_ES, so SPANISH
            // is returned even though the country differs.
            if (language.equals(getLocale(languageId).getLanguage())) {
                return languageId;
            }
        }
        return null;
    }

    /**
     * If the locale is supported this will return the corresponding languageId.
     *
     * @param language A 2-letter name (as per {@link Locale#getLanguage()}), e.g "en"
     */
    public static @Nullable Integer idForLanguage(@NonNull String language) {
        for (int languageId : LANGUAGES) {
            // The match is an exact string comparison, so the argument must already be in the
            // lowercase form that getLanguage returns. Passing "EN" gives null.
            if (getLocale(languageId).getLanguage().equals(language)) {
                return languageId;
            }
        }
        return null;
    }

    /**
     * If the locale is supported this will return the corresponding languageId.
     */
    public static @Nullable Integer idForLocale(@NonNull Locale locale) {
        String language = locale.getLanguage();
        // Same scan as findLanguageId, but over LANGUAGES directly with no type.
        for (int languageId : LANGUAGES) {
            if (language.equals(getLocale(languageId).getLanguage())) {
                return languageId;
            }
        }
        return null;
    }

    public static Locale localeAt(int type, int pos) {
        // pos indexes the type's list, so a position outside 0 to 10 throws
        // ArrayIndexOutOfBoundsException; for example, position 3 gives Italian.
        return getLocale(getLanguages(type)[pos]);
    }

    @NonNull
    public static int[] getLanguages(int type) {
        switch (type) {
            // The default label comes first and has no return, so an unknown type is reported and
            // then falls through to the shared list.
            default:
                Log2.reportAssertion(type);
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                return LANGUAGES;
        }
    }

    @NonNull
    public static Locale getLocale(int languageId) {
        switch (languageId) {
            // Some ids map to language-only constants with no country, while others map to locales
            // built with a country. English is always the US locale.
            case GERMAN:
                return Locale.GERMAN;
            case FRENCH:
                return Locale.FRENCH;
            case SPANISH:
                return new Locale("es", "ES");
            case ENGLISH:
                return Locale.US;
            case ITALIAN:
                return Locale.ITALIAN;
            case CHINESE:
                return Locale.CHINESE;
            case KOREAN:
                return Locale.KOREAN;
            case JAPANESE:
                return Locale.JAPANESE;

            case DUTCH:
                return new Locale("nl", "NL");
            case PORTUGUESE:
                return new Locale("pt", "PT");
            case THAI:
                return new Locale("th", "TH");

            default:
                // An unknown id is reported twice, first inside getLanguageName and then here with
                // its "UNKNOWN_" name. It is then treated as US English.
                Log2.reportAssertion(getLanguageName(languageId));
                return Locale.US;
        }
    }

    public static int getNameResId(int languageId) {
        switch (languageId) {
            case ENGLISH:
                return R.string.lang_english;

            case GERMAN:
                return R.string.lang_german;

            case FRENCH:
                return R.string.lang_french;

            case SPANISH:
                return R.string.lang_spanish;

            case ITALIAN:
                return R.string.lang_italian;

            case CHINESE:
                return R.string.lang_chinese;

            case KOREAN:
                return R.string.lang_korean;

            case JAPANESE:
                return R.string.lang_japanese;

            case PORTUGUESE:
                return R.string.lang_portuguese;

            case DUTCH:
                return R.string.lang_dutch;

            case THAI:
                return R.string.lang_thai;

            default:
                // After the report, an unknown id falls back to the English name resource.
                Log2.reportAssertion(getLanguageName(languageId));
                return R.string.lang_english;
        }
    }

    public static boolean supports(int type, @NonNull Locale locale) {
        return findLanguageId(type, locale) != null;
    }

    public static int countLanguages(int type) {
        // With the current table this is always 11, because every type resolves to LANGUAGES.
        return getLanguages(type).length;
    }

    public static @NonNull
    String getLanguageName(int languageId) {
        switch (languageId) {
            case GERMAN:
                return "GERMAN";
            case FRENCH:
                return "FRENCH";
            case SPANISH:
                return "SPANISH";
            case ENGLISH:
                // English is named "US", which matches the locale getLocale returns for it.
                return "US";
            case ITALIAN:
                return "ITALIAN";
            case CHINESE:
                return "CHINESE";
            case KOREAN:
                return "KOREAN";
            case JAPANESE:
                return "JAPANESE";

            case DUTCH:
                return "DUTCH";
            case PORTUGUESE:
                return "PORTUGUESE";
            case THAI:
                return "THAI";

            default:
                Log2.reportAssertion(languageId);
                // For example, id 42 yields "UNKNOWN_42".
                return "UNKNOWN_" + languageId;
        }
    }

}
