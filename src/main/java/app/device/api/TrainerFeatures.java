/*
 * Trainer features related to ERG mode can each be switched on or off and queried, alongside a
 * double value, a start and end range, and a Sample source. Listeners receive feature, error,
 * source and readiness callbacks, each with a changed flag. ErgFeature maps the codes 1 to 6 to
 * features through a map that is filled, and checked for duplicate codes, when the enum loads.
 */
package app.device.api;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface TrainerFeatures {

    public enum ErgFeature {
        CONSUME_ANT_CADENCE(1),
        REGULATE_POWER_FROM_ANT(2),
        ERG_MODE_SPEED_SIMULATION(3),
        SIMULATE_SPEED_FROM_DOWNHILL(4),
        POWER_FROM_STRAIN_GAUGE(5),
        ERG_MODE_POWER_SMOOTHING(6);

        @NonNull
        public static final ErgFeature[] VALUES = values();

        @NonNull
        private static SparseArray<ErgFeature> CODE_MAP = new SparseArray<>();
        static {
            // A repeated code throws while the enum is initializing, so each code is guaranteed to
            // resolve to a single feature.
            for (ErgFeature e : VALUES) {
                if (CODE_MAP.indexOfKey(e.code) >= 0)
                    throw new AssertionError("Non unique code " + e.code);
                CODE_MAP.put(e.code, e);
            }
        }

        @Nullable
        public static ErgFeature fromCode(int code) {
            // Codes outside 1 to 6, such as 0 or 7, return null.
            return CODE_MAP.get(code);
        }

        private final int code;

        ErgFeature(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    static interface TrainerFeatureListener {
        void onFeature(boolean changed, @NonNull ErgFeature feature, boolean v);
        void onError(boolean changed, @NonNull ErgFeature feature, boolean enabled);
        void onSource(boolean changed, @Nullable Sample source);
        void onReady(boolean changed);
    }

    void addListener(@NonNull TrainerFeatureListener listener);
    void removeListener(@NonNull TrainerFeatureListener listener);

    boolean isReady();
    boolean isActive();

    boolean setFeatureEnabled(@NonNull ErgFeature feature, boolean v);
    boolean setDoubleValue(double v);
    boolean setRange(long start, long end);
    void reset();

    boolean isFeatureEnabled(@NonNull ErgFeature feature);
    @Nullable Boolean getFeatureValue(@NonNull ErgFeature feature);
    Double getDoubleValue();
    Sample getSource();
}
