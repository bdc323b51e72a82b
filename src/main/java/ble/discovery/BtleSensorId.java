/*
 * Value type naming a BTLE sensor by address and advertising name; two ids are equal only when
 * both strings match.
 */
package ble.discovery;

import androidx.annotation.NonNull;

import app.bolt.transfer.BoltSensorManager.BtSensor;

/**
 * A BTLE sensor identified by its BTLE address and advertising name.
 */
public class BtleSensorId implements BtSensor {

    @NonNull
    private final String btAddress;

    @NonNull
    private final String advertisingName;

    public BtleSensorId(@NonNull String btAddress, @NonNull String advertisingName) {
        this.btAddress = btAddress;
        this.advertisingName = advertisingName;
    }

    /**
     * Requires the exact class, so an instance of a subclass never equals this one, and both
     * address and name must match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj != null && BtleSensorId.class.equals(obj.getClass())) {
            BtleSensorId other = (BtleSensorId) obj;
            if (!this.btAddress.equals(other.btAddress)) {
                return false;
            }
            if (!this.advertisingName.equals(other.advertisingName)) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public @NonNull String getAdvertisingName() {
        return advertisingName;
    }

    @Override
    public @NonNull String getBtAddress() {
        return btAddress;
    }

    @Override
    public int hashCode() {
        // Combines both fields that equals compares, so equal ids always hash alike.
        return this.btAddress.hashCode() * 31 + this.advertisingName.hashCode();
    }

    @Override
    public @NonNull String toString() {
        return "BBTLESensorIdImplem [" + btAddress + " " + advertisingName + "]";
    }
}
