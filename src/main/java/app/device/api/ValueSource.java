/*
 * A passive source of three-int ValueSnapshot readings, available by polling getSnapshot or
 * through listeners that also get a deviceSet flag; either path may give a null snapshot.
 */
package app.device.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Passively provides current values.
 */
public interface ValueSource extends BaseDevice {

    public interface ValueSnapshot {

        public int getValueA();
        public int getValueB();
        public int getValueC();
    }

    public interface ValueListener {
        void onSnapshot(boolean deviceSet, @Nullable ValueSnapshot snapshot);
    }

    void addListener(@NonNull ValueListener listener);

    void removeListener(@NonNull ValueListener listener);

    @Nullable
    ValueSnapshot getSnapshot();

    boolean isAvailable();
}
