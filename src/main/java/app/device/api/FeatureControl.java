/*
 * A feature holding a Distance value. Listeners are told when a value is set, when it changes and
 * when the feature is enabled, each time with a currentOnly flag, and setValue reports acceptance
 * as a boolean.
 */
package app.device.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.Distance;

public interface FeatureControl extends BaseDevice {

    interface FeatureListener {
        void onValueSet(boolean currentOnly, @Nullable Distance value);
        void onValueChanged(boolean currentOnly, @Nullable Distance value);
        void onEnabled(boolean currentOnly);
    }

    void addListener(@NonNull FeatureListener listener);
    void removeListener(@NonNull FeatureListener listener);

    @Nullable Distance getCurrentValue();
    @Nullable Boolean getValue();
    boolean isEnabled();

    boolean setValue(@NonNull Distance newValue);
}
