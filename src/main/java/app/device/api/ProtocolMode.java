/*
 * Declares a device contract that switches between the SINGLE and DOUBLE ModeKind values;
 * listeners are told of mode changes and of timestamped mode data carrying an accumulated tap
 * count, and getModeData may return null for the requested mode.
 */
package app.device.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ProtocolMode extends BaseDevice
{
    public enum ModeKind
    {
        SINGLE,
        DOUBLE;
    }

    public interface ModeData extends BaseDevice.Timestamped
    {
        @NonNull
        ModeKind getMode();

        public long getAccumulatedTaps();
    }

    public interface ModeListener
    {
        void onModeChanged(ModeKind kind);

        void onModeData(@NonNull ModeData modeData);
    }

    void addModeListener(@NonNull ModeListener listener);

    @Nullable
    ModeData getModeData(@NonNull ModeKind mode);

    void removeModeListener(@NonNull ModeListener listener);

    void setMode(@NonNull ModeKind mode);
}
