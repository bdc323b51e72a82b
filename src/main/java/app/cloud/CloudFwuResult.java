/*
 * Reports the outcome of a sensor firmware update to the cloud. sendFirmwareUpdateResult checks
 * the network, the current CloudId and CloudApp, and the serial number. It maps the serial number
 * to a cloud device id through StdCfgManager, builds a JSON body and hands the request to a
 * TimedAsyncTask. A failed check only logs and returns, and the caller never learns whether the
 * request succeeded.
 */
package app.cloud;

import android.content.Context;
import android.os.Build;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.codecs.bolt.CruxBoltSensorId;

import app.config2.StdCfgManager;
import app.http.NetResult;
import app.http.NetworkUtils;
import app.json.JsonObjectWrapper;
import app.log.Log2;
import app.util.AppEnv;
import app.util.TimedAsyncTask;

public class CloudFwuResult extends JsonObjectWrapper {
    @NonNull private static final String TAG = "CloudFwuResult";

    /**
     * Fire and forget
     */
    @AnyThread
    public static void sendFirmwareUpdateResult(@NonNull Context context,
                                                @Nullable Object serialNumber,
                                                int firmwareUpdateResultType) {

        // The checks run in this order. Each one logs and returns, so nothing is queued for later
        // when the device is offline or no cloud id or app is set.
        if (!NetworkUtils.isOnlineWithFilter(context, false)) {
            Log2.verbose(TAG, "send no network");
            return;
        }

        CloudId cloudId = CloudId.getCurrent();
        if (cloudId == null) {
            Log2.verbose(TAG, "send no cloudId");
            return;
        }

        CloudJsonObject currentCloudApp = CloudApp.getCurrent();
        if (currentCloudApp == null) {
            Log2.verbose(TAG, "send no cloudApp");
            return;
        }

        if (serialNumber == null) {
            Log2.error(TAG, "send no sensor id");
            return;
        }

        StdCfgManager cfgManager = StdCfgManager.getInstance();

        int deviceCloudId;

        // serialNumber must be a CruxBoltSensorId or an Integer, because any other type fails the
        // Integer cast. The config manager answers -1 when it holds no cloud device id for the
        // sensor.
        if (serialNumber instanceof CruxBoltSensorId) {
            deviceCloudId = cfgManager.getCloudDeviceIdForSensor(null, (CruxBoltSensorId)serialNumber);
        } else {
            deviceCloudId = cfgManager.getCloudDeviceId(null, (Integer)serialNumber);
        }


        if (deviceCloudId == -1) {
            Log2.warn(TAG, "send no deviceCloudId");
            return;
        }

        JsonObjectWrapper firmwareUpdateObj = new JsonObjectWrapper();

        // os_version is the SDK level as text, for example "33", while device_id and the result
        // type stay numbers.
        firmwareUpdateObj.putValue("app_version",                       AppEnv.getVersionName(context));
        firmwareUpdateObj.putValue("os_version",                        String.valueOf(Build.VERSION.SDK_INT));
        firmwareUpdateObj.putValue("device_id",                         deviceCloudId);
        firmwareUpdateObj.putValue("firmware_update_result_type",       firmwareUpdateResultType);

        JsonObjectWrapper paramsJsonObject = new JsonObjectWrapper();

        // The fields are nested under firmware_update_result, so the body reads
        // {"firmware_update_result": {...}}.
        paramsJsonObject.putValue("firmware_update_result",             firmwareUpdateObj.getJsonObject());

        CloudUrl url = Endpoints.firmwareUpdateResults(currentCloudApp.getId(), cloudId.getType());

        CloudRequest req = new CloudRequest(url, 1, cloudId.getToken(), TAG);

        req.setParams(paramsJsonObject.getJsonObject());

        // The request runs off the calling thread, so the method returns before the request
        // finishes. onComplete only logs, and it treats a null result as a failure.
        new TimedAsyncTask<CloudRequest, Void, NetResult>(TAG, "send") {

            @NonNull
            @Override
            protected NetResult onBackground(@NonNull CloudRequest[] cloudRequests) {
                CloudRequest req = cloudRequests[0];
                return req.executeSync();
            }

            @Override
            protected void onComplete(@Nullable NetResult netResult, boolean taskTookTooLong) {
                boolean succ = netResult != null && netResult.isSuccessful();
                Log2.verboseOrError(TAG, succ,"send complete netResult=" + netResult);
            }

        }.start(new CloudRequest[]{req});

    }
}
