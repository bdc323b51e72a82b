/*
 * Records the result of a trainer spindown and uploads it. Two constructors fill the same fields
 * from a plain trainer snapshot or an ERG trainer snapshot and differ only in brake_on_percent,
 * fixed at 0 for the plain one; a third wraps existing JSON. createRequest nests the JSON under
 * "spindown_result" and sends it synchronously to the spindown results URL for the owner's
 * environment, returning the NetResult. toJsonString gives the serialized JSON, including any
 * later setBrakeStrength change.
 */
package app.cloud;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import org.json.JSONObject;

import app.config2.StdDeviceIdManager;
import app.device.api.ErgTrainer;
import app.device.api.Trainer;
import app.http.NetResult;
import app.json.JsonObjectWrapper;
import app.units.TimeInstant;

public class CloudSpindownResult extends CloudJsonObject {
    @NonNull
    private final static String TAG = "CloudSpindownResult";

    public CloudSpindownResult(@NonNull CloudId owner, @NonNull JSONObject json) {
        super(owner, json);
    }

    public CloudSpindownResult(
            @NonNull CloudId owner,
            @NonNull Trainer.TrainerSnapshot snapshot,
            @NonNull String hardwareVersion,
            @NonNull Integer productType,
            @Nullable Double brakeStrength,
            @NonNull TimeInstant timestamp) {
        super(owner);

        put("hardware_version", hardwareVersion);
        put("spindown_time", snapshot.getSpindownTime());
        // The app code name comes from the shared StdDeviceIdManager instance, not from the
        // snapshot.
        put("app_name", StdDeviceIdManager.getInstance().getAppCodeName());
        put("product_id", productType);
        put("offset", snapshot.getOffset());
        put("temperature", snapshot.getTemperature());
        // A missing brake strength is stored as 0.0 so the key is present in each result;
        // setBrakeStrength applies the same rule later.
        put("brake_strength", brakeStrength != null ? brakeStrength : 0.0);
        // A plain trainer supplies no brake-on percent, so 0 is written.
        put("brake_on_percent", 0);
        put("timestamp", timestamp);

        String firmwareVersion = snapshot.getFirmwareVersion();
        // Firmware version and serial number are optional; when the snapshot has none the key is
        // left out rather than written as null.
        if (firmwareVersion != null) {
            put("firmware_version", firmwareVersion);
        }

        String serialNumber = snapshot.getSerialNumber();
        if (serialNumber != null) {
            put("serial_number", serialNumber);
        }
    }

    public void setBrakeStrength(@Nullable Double brakeStrength) {
        put("brake_strength", brakeStrength != null ? brakeStrength : 0.0);
    }

    public CloudSpindownResult(
            @NonNull CloudId owner,
            @NonNull ErgTrainer.ErgTrainerSnapshot snapshot,
            @NonNull String hardwareVersion,
            @NonNull Integer productType,
            @Nullable Double brakeStrength,
            double brakePercent,
            @NonNull TimeInstant timestamp) {
        super(owner);

        put("hardware_version", hardwareVersion);
        put("spindown_time", snapshot.getSpindownTime());
        put("app_name", StdDeviceIdManager.getInstance().getAppCodeName());
        put("product_id", productType);
        put("offset", snapshot.getOffset());
        put("temperature", snapshot.getTemperature());
        put("brake_strength", brakeStrength != null ? brakeStrength : 0.0);
        // The ERG variant stores the brake percent it is given; all other fields follow the
        // plain-trainer constructor.
        put("brake_on_percent", brakePercent);
        put("timestamp", timestamp);

        String firmwareVersion = snapshot.getFirmwareVersion();
        if (firmwareVersion != null) {
            put("firmware_version", firmwareVersion);
        }

        String serialNumber = snapshot.getSerialNumber();
        if (serialNumber != null) {
            put("serial_number", serialNumber);
        }
    }

    @NonNull
    public String toJsonString() {
        return getJsonObject().toString();
    }

    @NonNull
    @WorkerThread
    public NetResult createRequest() {
        CloudId owner = getOwner();
        CloudUrl url = Endpoints.spindownResults(owner.getType());
        CloudRequest request = new CloudRequest(url, 1, owner.getToken(), TAG);
        JsonObjectWrapper params = new JsonObjectWrapper();
        params.putValue("spindown_result", this.getJson());
        request.setParams(params.getJsonObject());
        return request.executeSync();
    }
}
