/*
 * Defines a radar device. Listeners get argument-free main-thread notifications and then read
 * mode, status, threshold and targets through getters annotated for use from any thread. Wake
 * locks are held and released by string id, and shutdown is requested separately.
 */
package app.device.api;

import com.ralrevio.crux.data_types.CruxBikeRadarTarget;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import androidx.annotation.NonNull;

import app.util2.SafeList;

public interface RadarSensor extends BaseDevice {

    /**
     * Mode, state and event values are int constants marked with a source-only Def annotation
     * rather than enums, so any int can still be passed at runtime.
     */
    class RadarMode {

        @Retention(RetentionPolicy.SOURCE)
        public @interface Def {
        }

        public static final int VALUE_0 = 0x00;
        public static final int VALUE_1 = 0x01;
        public static final int VALUE_255 = 0xFF;
    }

    class RadarState {

        @Retention(RetentionPolicy.SOURCE)
        public @interface Def {
        }

        public static final int VALUE_0 = 0x00;
        public static final int VALUE_1 = 0x01;
        public static final int VALUE_2 = 0x02;
        public static final int VALUE_255 = 0xFF;
    }

    class RadarEvent {

        @Retention(RetentionPolicy.SOURCE)
        public @interface Def {
        }

        public static final int VALUE_0 = 0x00;
        public static final int VALUE_1 = 0x01;
        public static final int VALUE_2 = 0x02;
        public static final int VALUE_255 = 0xFF;
    }

    /**
     * The callbacks carry no data, so a listener has to read the new values back through the
     * getters after each notification.
     */
    public interface RadarListener {
        @androidx.annotation.MainThread
        void onErrorStateChanged();

        @androidx.annotation.MainThread
        void onDeviceStateChanged();

        @androidx.annotation.MainThread
        void onTargetStateChanged();
    }

    /**
     * Listener registration is annotated for any thread, while the callbacks themselves are
     * annotated for the main thread.
     */
    @androidx.annotation.AnyThread
    void addListener(@NonNull RadarListener l);

    @androidx.annotation.AnyThread
    void removeListener(@NonNull RadarListener l);

    /**
     * Wake lock ids must be non-null strings.
     */
    @androidx.annotation.AnyThread
    void registerWakeLock(@NonNull String wakeId);

    /**
     * Takes the same string id that was passed to registerWakeLock.
     */
    @androidx.annotation.AnyThread
    void deregisterWakeLock(@NonNull String wakeId);

    @androidx.annotation.AnyThread
    @RadarMode.Def
    int getMode();

    @androidx.annotation.AnyThread
    @RadarState.Def
    int getStatus();

    @androidx.annotation.AnyThread
    int getThreshold();

    /**
     * Never returns null; a list is returned even when it holds no targets.
     */
    @androidx.annotation.AnyThread
    @NonNull
    SafeList<CruxBikeRadarTarget> getTargets();

    /**
     * Unlike the other methods, this one carries no thread annotation.
     */
    void requestShutdown();
}
