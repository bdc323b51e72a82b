/*
 * Uploads one FIT file as a user daily file with a single blocking POST and returns the raw
 * network result. The file is read fully into memory, base64-encoded into a data URI and sent
 * together with its file name and day code.
 */
package app.cloud;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import app.env.ThreadChecker;
import app.http.NetResult;
import app.json.FileUtils;
import app.json.JsonObjectWrapper;

import java.io.File;

public class CloudFitFile extends CloudJsonObject {

    @NonNull
    private static final String TAG = "Cloud" + "247Fit";

    protected CloudFitFile(@NonNull CloudId owner) {
        super(owner);
    }

    /** 
     * This is a blocking call - do not run in main thread.
     */
    @WorkerThread
    @NonNull public static NetResult uploadFitFile(@NonNull CloudId cloudId, @NonNull File file, int dayCode) {
        // Fails fast when called on the main thread, because the file read and executeSync below
        // both block.
        ThreadChecker.assertNotOnMainThread();
        String filename = file.getName();
        byte[] data = FileUtils.readBytes(file);
        // NO_WRAP keeps the base64 text on one line, so the whole file becomes one string value of
        // the form "data:application/vnd.fit;base64,AAAA...".
        String base64Data = "data:application/vnd.fit;base64," + Base64.encodeToString(data, Base64.NO_WRAP);

        JsonObjectWrapper params0 = new JsonObjectWrapper();
        params0.putValue("file", base64Data);
        params0.putValue("filename", filename);
        params0.putValue("day_code", dayCode);

        // The fields are nested under "user_daily_file", giving {"user_daily_file": {"file": ...,
        // "filename": ..., "day_code": ...}}.
        JsonObjectWrapper params = new JsonObjectWrapper();
        params.putValue("user_daily_file", params0.getJsonObject());

        CloudUrl cloudUrl = Endpoints.userDailyFiles(cloudId.getType());
        CloudRequest cloudRequest = new CloudRequest(cloudUrl, 1, cloudId.getToken(), TAG);
        cloudRequest.setParams(params.getJsonObject());
        // Runs on the calling thread; failures come back inside the NetResult rather than as
        // exceptions thrown from here.
        return cloudRequest.executeSync();
    }

}
