/*
 * Keeps a device record as cloud JSON and fills its serial number and hardware, firmware and
 * software versions from sensor data. updateFrom reads a remote sensor, while updateFromDeviceInfo
 * reads device-information strings; for four listed sensor types it passes the software revision
 * to updateFromBoltAppData to be split. Each updater returns whether any stored value changed.
 * uploadDevices then sends a batch of these records in one blocking request off the main thread.
 */
package app.cloud;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import app.device.api.DeviceInformation;
import app.env.ThreadChecker;
import app.http.NetResult;
import app.json.JsonObjectWrapper;
import app.log.Log2;
import app.sensor.processor.RemoteSensor;
import app.sensor.std.StdSensor;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class CloudDevice extends CloudJsonObject {

    @NonNull
    private static final String TAG = "CloudDevice";

    // "W" + hardware char, firmware remainder, then "-" + software version
    @NonNull private static final Pattern BOLT_APP_DATA_PATTERN = Pattern.compile("W(.)(.*?)-(.*)");

    public CloudDevice(@NonNull CloudId cloudId, int productType) {
        super(cloudId);
        // product_type is written at construction, so every record carries it before any updater
        // runs.
        setValue("product_type", productType);
    }

    public boolean updateFrom(@NonNull RemoteSensor remoteSensor) {
        // changed gathers setValue results with |=, which does not short-circuit, so every later
        // setter still runs after one reports a change.
        boolean changed = false;

        final String serialNumber = remoteSensor.getSerialNumber();
        // Serial number and firmware version are both required; if either is empty the method
        // returns false before anything is written, so the record is never left half-updated from
        // this sensor.
        if (serialNumber.isEmpty()) {
            Log2.error(TAG, "updateFrom no serialNumber", remoteSensor);
            return changed;
        }

        final String firmwareVersion = remoteSensor.getFirmwareVersion();
        if (firmwareVersion.isEmpty()) {
            Log2.error(TAG, "updateFrom no firmwareVersion", remoteSensor);
            return changed;
        }
        changed |= setSerialNumber(serialNumber);

        final String hardwareVersion = remoteSensor.getHardwareVersion();
        // Hardware version is optional here: an empty one leaves any stored value untouched.
        if (!hardwareVersion.isEmpty()) {
            changed |= setValue("hardware_version", hardwareVersion);
        }

        changed |= setValue("firmware_version", firmwareVersion);

        return changed;
    }

    public boolean updateFromDeviceInfo(@NonNull StdSensor stdSensor) {
        boolean changed = false;

        final String serialNumber = stdSensor.getDeviceInfo(DeviceInformation.InfoType.SERIAL_NUMBER);
        // The serial number is stored on its own before the type check, so it is kept even when no
        // version strings are reported.
        if (serialNumber != null) {
            changed |= setSerialNumber(serialNumber);
        }

        switch (stdSensor.getSensorType()) {
            // For these types the software revision string packs hardware, firmware and software
            // versions together, so it is parsed rather than copied, and their separate hardware
            // and firmware revision fields are not read.
            case WAHOO_ELEMNT:
            case WAHOO_ELEMNT_BOLT:
            case WAHOO_ELEMNT_BOLT2:
            case WAHOO_ELEMNT_ROAM: {
                final String boltAppData = stdSensor.getDeviceInfo(DeviceInformation.InfoType.SOFTWARE_REVISION);
                if (boltAppData != null) {
                    changed |= updateFromBoltAppData(boltAppData);
                }
                break;
            }

            default: {
                // Other types copy each revision string as it is, skipping any the sensor did not
                // report (null).
                final String hardwareVersion = stdSensor.getDeviceInfo(DeviceInformation.InfoType.HARDWARE_REVISION);
                if (hardwareVersion != null) {
                    changed |= setValue("hardware_version", hardwareVersion);
                }

                final String firmwareVersion = stdSensor.getDeviceInfo(DeviceInformation.InfoType.FIRMWARE_REVISION);
                if (firmwareVersion != null) {
                    changed |= setValue("firmware_version", firmwareVersion);
                }

                final String softwareVersion = stdSensor.getDeviceInfo(DeviceInformation.InfoType.SOFTWARE_REVISION);
                if (softwareVersion != null) {
                    changed |= setValue("software_version", softwareVersion);
                }
                break;
            }
        }

        return changed;
    }

    @WorkerThread
    public static NetResult uploadDevices(@NonNull CloudId cloudId, @NonNull Collection<CloudDevice> devices) {
        // executeSync blocks until the server answers, so this must not run on the main thread.
        ThreadChecker.assertNotOnMainThread();

        final JSONArray payloadDevices = new JSONArray();

        // Each device contributes its whole JSON object, giving a body of {"devices":[...]}; an
        // empty collection still sends an empty array.
        for (CloudDevice d : devices) {
            payloadDevices.put(d.getJson());
        }

        final JsonObjectWrapper requestObject = new JsonObjectWrapper();

        requestObject.putValue("devices", payloadDevices);

        final CloudUrl url = Endpoints.devices(cloudId.getType());
        final CloudRequest request = new CloudRequest(url, 0, cloudId.getToken(), TAG);
        request.setParams(requestObject.getJsonObject());

        return request.executeSync();
    }

    public boolean setSerialNumber(@NonNull String serialNumber) {
        return setValue("serial_number", serialNumber);
    }

    public boolean updateFromBoltAppData(@NonNull String appData) {
        boolean changed = false;

        // find() lets the match start at the first W anywhere, and the lazy middle group stops at
        // the first hyphen: WA12-3.4 gives hardware WA, firmware WA12 (W and the hardware char are
        // put back in front) and software 3.4, while WA1-2-3 gives firmware WA1 and software 2-3.
        // A string with no match writes nothing and returns false.
        final Matcher boltAppDataMatcher = BOLT_APP_DATA_PATTERN.matcher(appData);
        if (boltAppDataMatcher != null && boltAppDataMatcher.find()) {
            final String hardwareVersion = boltAppDataMatcher.group(1);
            final String firmwareVersion = boltAppDataMatcher.group(2);
            final String softwareVersion = boltAppDataMatcher.group(3);
            if (hardwareVersion != null && firmwareVersion != null && softwareVersion != null) {
                changed |= setValue("hardware_version", "W" + hardwareVersion);
                changed |= setValue("firmware_version", "W" + hardwareVersion + firmwareVersion);
                changed |= setValue("software_version", softwareVersion);
            } else {
                Log2.error(TAG, "updateFromBoltAppData",
                        appData + " regex FAILED hardware_version=" + hardwareVersion,
                        "firmware_version=" + firmwareVersion,
                        "software_version=" + softwareVersion);
            }
        }

        return changed;
    }
}
