/*
 * Holds the last known state of one ANGI sensor (id, display name, RSSI, battery level and
 * connection state) and converts it to and from JSON. Only the id and the name go through JSON. An
 * object rebuilt by deserialize or fromJson therefore starts with zero RSSI, zero battery and
 * DISCONNECTED until the setters update it. getSignalLevel turns the RSSI of any SensorDetails
 * into a level from 0 to 4.
 */
package ble.discovery;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.Log2;
import app.bolt.transfer.BoltSensorManager.SensorDetails;
import hardware.connector.DeviceStatus.ConnectionState;

public class AngiStatus implements SensorDetails {

    private static final String TAG = "BAngiStatusImplem";

    /**
     * Exclusive upper bounds for levels 1 to 4; the last bound lets any reading below
     * Integer.MAX_VALUE reach level 4.
     */
    @NonNull
    private static final int[] RSSI_THRESHOLDS = {-90, -70, -50, Integer.MAX_VALUE};

    private final int sensorId;
    @NonNull
    private final String displayName;
    /**
     * Zero means no reading, and getSignalLevel returns 0 for it.
     */
    private int rssi;
    private int batteryPercent;
    @NonNull
    private ConnectionState state;

    public AngiStatus(int sensorId, @NonNull String displayName, int rssi, int batteryPercent, @NonNull ConnectionState state) {
        this.sensorId = sensorId;
        this.displayName = displayName;
        this.rssi = rssi;
        this.batteryPercent = batteryPercent;
        this.state = state;
    }

    /**
     * Parses the text and hands the object to fromJson; malformed JSON is logged and yields null.
     */
    public static @Nullable AngiStatus deserialize(@NonNull String data) {
        try {
            JSONObject json = new JSONObject(data);
            return fromJson(json);
        } catch (JSONException e) {
            Log2.error(TAG, "deserialize (string) " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A missing or mistyped mSensorId or mDisplayName throws JSONException, which is printed and
     * yields null without logging.
     */
    public static @Nullable AngiStatus fromJson(@NonNull JSONObject json) {
        try {
            int sensorId = json.getInt("mSensorId");

            String displayName = json.getString("mDisplayName");
            if (displayName != null) {
                // RSSI, battery and state are not stored in the JSON, so they start at 0, 0 and
                // DISCONNECTED.
                return new AngiStatus(sensorId, displayName, 0, 0, ConnectionState.DISCONNECTED);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps the value of getRssi, in dBm, to a level: -95 gives 1, -75 gives 2, -60
     * gives 3, -40 gives 4. Zero means no reading and gives 0.
     */
    public static int getSignalLevel(@NonNull SensorDetails sensor) {
        int rssi = sensor.getRssi();
        if (rssi == 0) {
            return 0;
        }

        // The first threshold above the reading decides the level: -80 is not below -90 but is
        // below -70, so i is 1 and the level is 2.
        for (int i = 0; i < RSSI_THRESHOLDS.length; i++) {
            if (rssi < RSSI_THRESHOLDS[i]) {
                int result = i + 1;

                // Connected sensors are capped at level 3, so -40 gives 3 rather than 4 while
                // connected.
                if (sensor.getDeviceStatus().isConnected()) {
                    result = Math.min(result, 3);
                }

                return result;
            }
        }

        // Reached only when rssi equals Integer.MAX_VALUE, since every other nonzero value is
        // below the last threshold.
        Log2.reportAssertion("strange mRssi " + rssi);
        return 0;
    }

    /**
     * Returns null only if toJson throws.
     */
    public static @Nullable String serialize(@NonNull SensorDetails sensor) {
        try {
            return toJson(sensor).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Keys must match those read by fromJson.
     */
    public static @NonNull JSONObject toJson(@NonNull SensorDetails sensor) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("mSensorId", sensor.getSensorId());
        json.put("mDisplayName", sensor.getDisplayName());
        return json;
    }

    @Override
    public @NonNull ConnectionState getDeviceStatus() {
        return state;
    }

    @Override
    public int getBatteryPercent() {
        return batteryPercent;
    }

    @Override
    public int getRssi() {
        return rssi;
    }

    @Override
    public int getSensorId() {
        return sensorId;
    }

    @Override
    public @NonNull String getDisplayName() {
        return displayName;
    }

    /**
     * Each setter stores the value and returns true only when it differs from the current one, so
     * a caller can tell a real change from a repeat.
     */
    public boolean setBatteryPercent(int batteryPercent) {
        if (this.batteryPercent != batteryPercent) {
            this.batteryPercent = batteryPercent;
            return true;
        }
        return false;
    }

    public boolean setState(@NonNull ConnectionState state) {
        if (this.state != state) {
            this.state = state;
            return true;
        }
        return false;
    }

    public boolean setRssi(int rssi) {
        if (this.rssi != rssi) {
            this.rssi = rssi;
            return true;
        }
        return false;
    }

    @Override
    public @NonNull String toString() {
        return "BAngiStatusImplem [" + sensorId + " " + displayName + " " + rssi + "dBm " + state + " batt " + batteryPercent + "%]";
    }
}
