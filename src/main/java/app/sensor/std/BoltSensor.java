/*
 * A standard sensor whose names come from the connection params' display name: the raw name is
 * kept, a shortened name is produced by BCSensorUtils.normalizeName, and a prefixed full name is
 * used in logging output. For example, the display name "Sensor 1A2B3C" gives the short name
 * "Sensor 1A2B" and the full name "StdBoltSensor-Sensor 1A2B".
 */
package app.sensor.std;

import androidx.annotation.NonNull;

import app.sensor.model.ConnectionParamsSet;

public class BoltSensor extends StdSensor {

    @NonNull
    private final String shortName;

    /**
     * Protected so that subclasses can read it; it is fixed when the object is built.
     */
    @NonNull
    protected final String fullName;

    @NonNull
    private final String rawName;

    private final int type;

    public BoltSensor(int antId, @NonNull ConnectionParamsSet connectionParamsSet, int boltType, @NonNull SensorHost sensorHost) {
        super(antId, connectionParamsSet, sensorHost);
        rawName = connectionParamsSet.getDisplayName();
        shortName = BCSensorUtils.normalizeName(rawName);
        type = boltType;
        fullName = "StdBoltSensor-" + shortName;
    }

    @NonNull
    public String getShortName() {
        return shortName;
    }

    public int getType() {
        return type;
    }

    @NonNull
    public String getRawName() {
        return rawName;
    }

    @NonNull
    public String getFullName() {
        return fullName;
    }

    @NonNull
    @Override
    public String toString() {
        return getFullName() + " [" + getSensorId() + " " + getDeviceParams() + "]";
    }

    @NonNull
    @Override
    public String getSubtitle() {
        // The subtitle is the normalized name, not the raw display name.
        return shortName;
    }
}
