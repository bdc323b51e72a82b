/*
 * Gives int codes to five kinds of resource and readable names for them; ResourceTypeDef limits
 * parameters to these codes at compile time.
 */
package app.display2;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.log.PrefixLogger;

class ResourceType {
    public static final int PAGES = 0;
    public static final int SOUNDS = 1;
    public static final int STRINGS = 2;
    public static final int BUTTONS = 3;
    public static final int BITMAPS = 4;

    @NonNull
    public static String typeName(@ResourceTypeDef int type) {
        switch (type) {
            case PAGES:
                return "PAGES";
            case SOUNDS:
                return "SOUNDS";
            case STRINGS:
                return "STRINGS";
            case BUTTONS:
                return "BUTTONS";
            case BITMAPS:
                return "BITMAPS";
        }
        PrefixLogger.errorUnknown(type);
        // Unknown codes are logged and named from their number, e.g. 7 gives "UNKNOWN_7".
        return "UNKNOWN_" + type;
    }

    /**
     * Package-private, since only the static members are used.
     */
    ResourceType() {} // do not construct

    @IntDef({PAGES, SOUNDS, STRINGS, BUTTONS, BITMAPS})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ResourceTypeDef {};
}
