/*
 * Wraps one file record returned by the cloud's GPS file list and fetches the whole list for a
 * user. fetchAll makes a blocking request on a worker thread and turns each array entry into an
 * instance bound to the same CloudId.
 */
package app.cloud;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.env.ThreadChecker;
import app.http.NetResult;
import app.log.Log2;
import app.units.TimePeriod;

public class CloudGpsPosAssFile extends CloudJsonObject {
    @NonNull private static final String TAG = "CloudGpsPosAssFile";

    protected CloudGpsPosAssFile(@NonNull CloudId cloudId, @NonNull JSONObject jsonObject) {
        super(cloudId, jsonObject);
    }

    /**
     * Returns the value stored under the "file:url" key, or null when the record has none.
     */
    @Nullable
    public String getFileUrl() {
        return getString("file:url");
    }

    @NonNull
    @Override
    public String toString() {
        return "CloudGpsPosAssFile[clId=" + getId() + "]";
    }

    @Nullable
    @WorkerThread
    public static List<CloudGpsPosAssFile> fetchAll(@NonNull CloudId cloudId) {
        ThreadChecker.assertNotOnMainThread();

        long startUpTime = TimePeriod.upTimeMs();
        CloudUrl cloudUrl = Endpoints.gpsPaFiles(cloudId.getType());
        CloudRequest cloudRequest = new CloudRequest(cloudUrl, 3, cloudId.getToken(), TAG);
        NetResult netResult = cloudRequest.executeSync();

        // A failed request, or a payload that is not an array, yields null. Callers can tell this
        // apart from the empty list returned for an empty array.
        JSONArray array = netResult.getPayloadArray();
        if (!netResult.isSuccessful() || array == null) {
            Log2.error(TAG, "fetchAll executeSync FAILED", netResult);
            return null;
        }

        List<CloudGpsPosAssFile> list = new ArrayList<>();
        int numReports = array.length();
        for (int i = 0; i < numReports; i++) {
            // An entry that cannot be read as an object is logged and skipped, so the list may be
            // shorter than the array.
            try {
                JSONObject json = array.getJSONObject(i);
                if (json != null) list.add(new CloudGpsPosAssFile(cloudId, json));
            } catch (JSONException e) {
                Log2.error(TAG, "create", e);
                e.printStackTrace();
            }
        }

        Log2.verbose(TAG, "fetch", netResult, list.size(), "took", TimePeriod.msSince(startUpTime) + " ms");
        return list;
    }
}
