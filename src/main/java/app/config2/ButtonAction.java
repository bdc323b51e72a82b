/*
 * Maps each button action to a fixed integer code and to a localized label. The codes are what
 * gets stored, so `fromCode` turns them back into constants, and `fromCodeOrDefault` replaces an
 * unknown code with the caller's choice.
 */
package app.config2;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import app.log.Log2;

import com.ralrevio.boltcompanion.R;

public enum ButtonAction {
    START_STOP_WORKOUT(1),
    LAP(2),
    START_STOP_MUSIC(3),
    SKIP_MUSIC(4),
    NONE(0);

    @NonNull
    public static final ButtonAction[] VALUES = values();

    private final int code;

    ButtonAction(int code) {
        this.code = code;
    }

    @Nullable
    public static ButtonAction fromCode(int code) {
        // A linear scan over five constants. The codes are distinct, so at most one constant
        // matches. An unknown code such as 7 falls through to null.
        for (ButtonAction value : VALUES) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }

    @NonNull
    public static ButtonAction fromCodeOrDefault(int code, @NonNull ButtonAction defaultValue) {
        ButtonAction value = fromCode(code);
        return value != null ? value : defaultValue;
    }

    public int getCode() {
        return code;
    }

    @NonNull
    public String getLabel(@NonNull Context context) {
        return context.getString(getLabelResId());
    }

    @StringRes
    public int getLabelResId() {
        switch (this) {
            case LAP:
                return R.string.Start_and_Lap_Workout;
            case NONE:
                return R.string.Do_Nothing;
            case SKIP_MUSIC:
                return R.string.Start_and_Skip_Music;
            case START_STOP_MUSIC:
                return R.string.Start_and_Pause_Music;
            case START_STOP_WORKOUT:
                return R.string.Start_and_Pause_Workout;
        }
        // Reached only if a constant has no case above. The problem is reported, and 0 is
        // returned, which is not a real string resource.
        Log2.reportAssertion(this);
        return 0;
    }
}
