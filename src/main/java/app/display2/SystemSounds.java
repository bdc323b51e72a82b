/*
 * Numbers the built-in system sounds and maps between those ids and their names in both
 * directions; SystemSoundDef limits int parameters to these ids.
 */
package app.display2;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

import app.log.PrefixLogger;

class SystemSounds {
    final static int SYSTEM_SOUND_POWER_ON = 1;
    final static int SYSTEM_SOUND_POWER_OFF = 2;
    final static int SYSTEM_SOUND_BUTTON = 3;
    final static int SYSTEM_SOUND_NOT_APPLICABLE = 4;
    final static int SYSTEM_SOUND_ALERT_DEFAULT = 5;
    final static int UNKNOWN = 0;

    /**
     * UNKNOWN is listed last, so a key of "unknown" and a key matching nothing both give 0.
     */
    public final static int[] ALL_SOUNDS = { SYSTEM_SOUND_POWER_ON, SYSTEM_SOUND_POWER_OFF,
            SYSTEM_SOUND_BUTTON, SYSTEM_SOUND_NOT_APPLICABLE, SYSTEM_SOUND_ALERT_DEFAULT, UNKNOWN };

    /**
     * Matches ignoring case under Locale.US and surrounding spaces, and returns the first match in
     * ALL_SOUNDS order. Example: " SystemSoundButton " gives 3. The key must not be null.
     */
    public static int idFromName(String key) {
        for (@SystemSoundDef int index : ALL_SOUNDS) {
            if (nameFromId(index).toLowerCase(Locale.US).trim()
                    .equals(key.toLowerCase(Locale.US).trim())) {
                return index;
            }
        }
        return UNKNOWN;
    }

    public static String nameFromId(@SystemSoundDef int id) {
        switch (id) {
            case UNKNOWN:
                return "UNKNOWN";
            case SYSTEM_SOUND_POWER_ON:
                return "systemSoundPowerOn";
            case SYSTEM_SOUND_POWER_OFF:
                return "systemSoundPowerOff";
            case SYSTEM_SOUND_BUTTON:
                return "systemSoundButton";
            case SYSTEM_SOUND_NOT_APPLICABLE:
                return "systemSoundNotApplicable";
            case SYSTEM_SOUND_ALERT_DEFAULT:
                return "systemSoundAlertDefault";
        }
        // Any other id is logged and gets the empty name, which no input to idFromName can match
        // after trimming except an empty or all-space key.
        PrefixLogger.errorUnknown(id);
        return "";
    }

    @IntDef({ UNKNOWN, SYSTEM_SOUND_ALERT_DEFAULT, SYSTEM_SOUND_NOT_APPLICABLE,
            SYSTEM_SOUND_BUTTON, SYSTEM_SOUND_POWER_OFF, SYSTEM_SOUND_POWER_ON })
    @Retention(RetentionPolicy.SOURCE)
    public @interface SystemSoundDef {
    }
}
