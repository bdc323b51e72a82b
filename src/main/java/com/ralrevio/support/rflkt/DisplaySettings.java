package com.ralrevio.support.rflkt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.display2.DisplayConfig;

/**
 * The device settings held in a display configuration's custom properties, so they are saved and
 * sent with it: backlight always on, backlight seconds after a button press (0 = off), page
 * autoscroll delay in seconds (0 = off), and inverted colours. Reads and writes go straight to the
 * configuration.
 */
public class DisplaySettings {

    static final String KEY_BACKLIGHT_ON = "backlightOn";
    static final String KEY_BACKLIGHT_WHEN_PRESSED = "backlightWhenPressedSec";
    static final String KEY_AUTOSCROLL_DELAY = "autoscrollDelaySec";
    static final String KEY_INVERT_COLORS = "invertColors";

    @NonNull
    private final DisplayConfig config;

    public DisplaySettings(@NonNull DisplayConfig config) {
        this.config = config;
    }

    public boolean isBacklightOn() {
        return getBoolean(KEY_BACKLIGHT_ON);
    }

    public void setBacklightOn(boolean on) {
        config.setCustomProperty(KEY_BACKLIGHT_ON, Boolean.toString(on));
    }

    /** Seconds the backlight stays on after a button press; 0 when off. */
    public int getBacklightWhenPressed() {
        return getInt(KEY_BACKLIGHT_WHEN_PRESSED);
    }

    public void setBacklightWhenPressed(int seconds) {
        config.setCustomProperty(KEY_BACKLIGHT_WHEN_PRESSED, Integer.toString(Math.max(0, seconds)));
    }

    /** Seconds between automatic page turns; 0 when off. */
    public int getAutoscrollDelaySec() {
        return getInt(KEY_AUTOSCROLL_DELAY);
    }

    public void setAutoscrollDelaySec(int seconds) {
        config.setCustomProperty(KEY_AUTOSCROLL_DELAY, Integer.toString(Math.max(0, seconds)));
    }

    public boolean isInvertColors() {
        return getBoolean(KEY_INVERT_COLORS);
    }

    public void setInvertColors(boolean invert) {
        config.setCustomProperty(KEY_INVERT_COLORS, Boolean.toString(invert));
    }

    private boolean getBoolean(@NonNull String key) {
        return Boolean.parseBoolean(config.getCustomProperty(key));
    }

    /** A missing or unreadable value counts as 0. */
    private int getInt(@NonNull String key) {
        @Nullable String value = config.getCustomProperty(key);
        if (value == null) return 0;
        try {
            return Math.max(0, Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "DisplaySettings [backlightOn=" + isBacklightOn() + " backlightWhenPressed=" + getBacklightWhenPressed()
                + " autoscroll=" + getAutoscrollDelaySec() + " invert=" + isInvertColors() + "]";
    }
}
