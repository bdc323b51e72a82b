/*
 * Base for sensor-specific helpers: it keeps the CruxSensor passed at construction, exposes it
 * through getSensor, and supplies an empty event hook.
 */
package app.crux.helpers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.helper.CharacteristicHelper;

import com.ralrevio.crux.sensor.CruxSensor;

public abstract class CruxHelperBase extends CharacteristicHelper {

    @NonNull
    private final CruxSensor sensor;

    protected CruxHelperBase(@NonNull CruxSensor cruxSensor, @NonNull Host host) {
        super(host);
        this.sensor = cruxSensor;
    }

    @NonNull
    public CruxSensor getSensor() {
        return sensor;
    }

    /**
     * The default ignores every event; subclasses override it and filter by eventGroup.
     */
    public void onCruxEvent(int eventGroup, int eventCode, @Nullable Object obj) {

    }

}
