/*
 * Value type naming an ANT sensor by its type code and device number, with equality and hashing on
 * both, so it can serve as a map key or set member.
 */
package ble.discovery;

import androidx.annotation.NonNull;

import ant.devices.AntSensorType;
import app.bolt.transfer.BoltSensorManager.AntSensor;

import java.util.Objects;

/**
 * An ANT sensor identified by type and device number.
 */
public class AntSensorId implements AntSensor {

    private final int antSensorType;

    private final int deviceNumber;

    public AntSensorId(int antSensorType, int deviceNumber) {
        this.antSensorType = antSensorType;
        this.deviceNumber = deviceNumber;
    }

    /**
     * Equal only when the other object is exactly this class, not a subclass, and both fields
     * match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj != null && AntSensorId.class.equals(obj.getClass())) {
            AntSensorId other = (AntSensorId) obj;
            return this.antSensorType == other.antSensorType &&
                    this.deviceNumber == other.deviceNumber;
        } else {
            return false;
        }
    }

    @Override
    public int getAntSensorType() {
        return antSensorType;
    }

    @Override
    public int getDeviceNumber() {
        return deviceNumber;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, which keeps hashing consistent with
        // equality.
        return Objects.hash(antSensorType, deviceNumber);
    }

    @Override
    public @NonNull String toString() {
        // The type code is shown through AntSensorType.getDisplayName rather than as a number.
        return "BANTSensorIdImplem [" + AntSensorType.getDisplayName(antSensorType) + ":" + deviceNumber + "]";
    }
}
