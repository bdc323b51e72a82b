/*
 * Builds a JSON description of the running device (manufacturer, model and SDK level) and sends it
 * to the model-search endpoint for the owner's cloud type in an asynchronous POST. create
 * assembles the JSON, and postAndroidModel wraps it under an "android_model" key and sends it with
 * the owner's token. The response is handled in two steps that share state: the background handler
 * builds a new instance from the response payload, and the later handler passes that instance on
 * to the listener.
 */
package app.cloud;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.http.NetResult;
import app.json.JsonObjectWrapper;
import app.log.Log2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the device's Android model to the cloud.
 */
public class AndroidModelSearchResult extends CloudJsonObject {

    @NonNull private static final String TAG = "CloudAndroidModelSearchResult";

    /**
     * Reads the device fields from android.os.Build when called. A JSONException while filling the
     * object is logged and yields null, so callers must check the result before posting.
     */
    public static @Nullable AndroidModelSearchResult create(@NonNull CloudId owner) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("manufacturer", Build.MANUFACTURER);
            jsonObject.put("model", Build.MODEL);
            jsonObject.put("android_sdk", Build.VERSION.SDK_INT);
            // The owner passed in becomes the owner of the new object, which later supplies the
            // cloud type and token for postAndroidModel.
            return new AndroidModelSearchResult(owner, jsonObject);
        } catch (JSONException e) {
            Log2.error(TAG, "create JSONException", e);
            e.printStackTrace();
        }
        return null;
    }

    protected AndroidModelSearchResult(@NonNull CloudId owner, @NonNull JSONObject jsonObject) {
        super(owner, jsonObject);
    }

    /**
     * The owner's CloudId is captured once, so both the request and any instance built from the
     * response use the same owner. The listener may be null, in which case the request is still
     * sent and only logged.
     */
    public void postAndroidModel(@Nullable final CloudObjectListener<AndroidModelSearchResult> callback) {
        final CloudId cloudId = getOwner();
        CloudUrl cloudUrl = Endpoints.androidModelSearches(cloudId.getType());
        CloudRequest cloudRequest = new CloudRequest(cloudUrl, 1, cloudId.getToken(), TAG);

        JsonObjectWrapper params = new JsonObjectWrapper();
        // The device JSON is nested rather than sent flat, so the request body looks like
        // {"android_model": {"manufacturer": ..., "model": ..., "android_sdk": ...}}.
        params.putValue("android_model", getJson());
        cloudRequest.setParams(params.getJsonObject());

        Log2.logMessage(TAG, ">> CloudRequest POST in generate");
        cloudRequest.executeAsync(new NetResult.ResultHandler() {
            // Filled by onResultBackground and read by onResult, which runs after it; it stays
            // null when the request failed or the payload was missing.
            @Nullable AndroidModelSearchResult result;

            @Override public void onResultBackground(@NonNull NetResult netResult) {
                JSONObject payloadJson = netResult.getPayloadObject();
                // Success needs both a successful network result and a JSON object payload, so a
                // successful response with no object body is handled as a failure.
                boolean success = netResult.isSuccessful() && payloadJson != null;
                Log2.logResult(TAG, success, "<< CloudRequest POST onPreComplete in get", netResult);

                if (success) {
                    result = new AndroidModelSearchResult(cloudId, payloadJson);
                    if (callback != null) {
                        callback.onError(netResult, result);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(netResult, null);
                    }
                }
            }

            @Override public void onResult(@NonNull NetResult netResult) {
                Log2.logResult(TAG, netResult.isSuccessful(), "<< CloudRequest POST onComplete in get", netResult);
                if (callback != null) {
                    callback.onSuccess(netResult, result);
                }
            }
        });
    }
}
