/*
 * Collects battery usage figures for one workout on a device and uploads them. The long
 * constructor fills each field through the public setters. setStartBatteryPercent and
 * setEndBatteryPercent keep delta_battery_percent in step whichever runs last. createRequest nests
 * the JSON under "battery_stat", sends it synchronously to the battery stats URL for the given
 * device and the owner's environment, and returns the NetResult. Numeric backlight, LED and
 * workout modes are stored as strings.
 */
package app.cloud;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.bolt.transfer.BoltDeviceApi;
import app.fit.session.WorkoutId;
import app.http.NetResult;
import app.json.JsonObjectWrapper;
import app.log.Log2;

public class CloudBatteryStats extends CloudJsonObject {
    @NonNull
    private final static String TAG = "CloudBatteryStats";

    public CloudBatteryStats(@NonNull CloudId owner) {
        super(owner);
    }

    @Nullable
    public Integer getWorkoutId() {
        // Returns null while setDeviceAndWorkout hasn't been called, since that is the only place
        // workoutId is written.
        return getInteger("workoutId");
    }

    @NonNull
    @WorkerThread
    public NetResult createRequest(int deviceId) {
        CloudId owner = getOwner();
        // The deviceId argument only picks the URL path; it is separate from the deviceId field
        // that setDeviceAndWorkout takes from the workout id.
        CloudUrl url = Endpoints.deviceBatteryStats(owner.getType(), deviceId);
        CloudRequest request = new CloudRequest(url, 1, owner.getToken(), TAG);
        JsonObjectWrapper params = new JsonObjectWrapper();
        params.putValue("battery_stat", this.getJson());
        request.setParams(params.getJsonObject());
        return request.executeSync();
    }

    public CloudBatteryStats(
            @NonNull CloudId owner,
            @NonNull WorkoutId workoutId,
            int bikeBacklight,
            int ledMode,
            boolean outdoor,
            int startBatteryPercent,
            @NonNull String deviceFirmwareVersion
    ) {
        // this(owner) starts from an empty JSON object; the setters below then add the keys one by
        // one.
        this(owner);
        setDeviceAndWorkout(workoutId);
        setBacklight(bikeBacklight);
        setLedMode(ledMode);
        setWorkoutMode(outdoor);
        // No end percent exists yet at construction, so no delta is written here; it appears once
        // setEndBatteryPercent is called.
        setStartBatteryPercent(startBatteryPercent);
        setDeviceFirmwareVersion(deviceFirmwareVersion);
    }

    public void setDeviceAndWorkout(@NonNull WorkoutId workoutId){
        // Both keys come from the same WorkoutId: its app token is stored as deviceId and its
        // workout number as workoutId.
        put("deviceId", workoutId.getAppToken());
        put("workoutId", workoutId.getWorkoutNum());
    }

    public void setStartBatteryPercent(int startBatteryPercent) {
        put("start_battery_percent", startBatteryPercent);
        // The delta is start minus end and is written only when both are present, so either setter
        // order works; e.g. start 80 then end 65 stores 15.
        Integer endBatteryPercent = getInteger("end_battery_percent");
        if (endBatteryPercent != null) {
            put("delta_battery_percent", startBatteryPercent - endBatteryPercent);
        }
    }

    public void setEndBatteryPercent(int endBatteryPercent) {
        put("end_battery_percent", endBatteryPercent);
        Integer startBatteryPercent = getInteger("start_battery_percent");
        if (startBatteryPercent != null) {
            put("delta_battery_percent", startBatteryPercent - endBatteryPercent);
        }
    }

    public void setDuration(long duration) {
        put("duration", duration);
    }

    public void setBacklight(int backlight) {
        // The backlight mode is stored as the name BoltDeviceApi.BacklightMode gives it, not as
        // the number.
        put("backlight", BoltDeviceApi.BacklightMode.modeToString(backlight));
    }

    public void setDeviceFirmwareVersion(@NonNull String deviceFirmwareVersion) {
        put("device_firmware_version", deviceFirmwareVersion);
    }

    public void setLedMode(int ledMode) {
        String ledModeString;
        // Maps modes 0 to 6 to names; any other value is reported through Log2.reportAssertion and
        // stored as an empty string, so the led_mode key is still written.
        switch (ledMode) {
            case 0:
                ledModeString = "OFF";
                break;
            case 1:
                ledModeString = "SPD_COMPARE";
                break;
            case 2:
                ledModeString = "PWR_COMPARE";
                break;
            case 3:
                ledModeString = "HR_COMPARE";
                break;
            case 4:
                ledModeString = "SPD_ZONE";
                break;
            case 5:
                ledModeString = "PWR_ZONE";
                break;
            case 6:
                ledModeString = "HR_ZONE";
                break;
            default:
                ledModeString = "";
                Log2.reportAssertion(ledMode);
        }
        put("led_mode", ledModeString);
    }

    public void setWorkoutMode(boolean outdoor) {
        put("workout_mode", workoutModeName(outdoor));
    }

    @NonNull
    private static String workoutModeName(boolean outdoor) {
        return outdoor ? "OUTDOOR" : "INDOOR";
    }
}
