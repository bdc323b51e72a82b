/*
 * Enumerates the remote buttons, each with a parent button that is the button itself unless one is
 * given. Both page buttons have TOGGLE_BACKLIGHT as parent, and PLAY_PAUSE_SONG has SKIP_SONG.
 */
package com.ralrevio.support.rflkt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum RemoteButton {

    TOGGLE_BACKLIGHT,
    PAGE_LEFT(TOGGLE_BACKLIGHT),
    PAGE_RIGHT(TOGGLE_BACKLIGHT),

    LAP,
    START_STOP_WORKOUT,

    SKIP_SONG,
    PLAY_PAUSE_SONG(SKIP_SONG),

    hardwarePageRight,
    hardwarePageLeft;

    @Nullable
    public static RemoteButton fromName(@NonNull String name) {
        try {
            return Enum.valueOf(RemoteButton.class, name);
        } catch (Exception e) {
            return null;
        }
    }

    private final RemoteButton parent;

    RemoteButton() {
        parent = this;
    }

    RemoteButton(RemoteButton parent) {
        this.parent = parent;
    }

    public RemoteButton getParentButton() {
        return parent;
    }

    /**
     * Only hardwarePageRight and hardwarePageLeft count as hardware buttons.
     */
    public boolean isHardwareButton() {
        return this == RemoteButton.hardwarePageRight || this == RemoteButton.hardwarePageLeft;
    }
}
