/*
 * Builds the JSON record that registers this app installation with the cloud and posts it. create
 * fills device, token, app id and version fields from the platform and StdDeviceIdManager. save
 * nests that JSON under an "app" key and sends it asynchronously to the apps URL for the owner's
 * environment, building a new CloudApp from the response payload through fromJson. getCurrent
 * returns whatever instance CloudAppSyncManager holds, and the two getters read settings fields
 * with defaults.
 */
package app.cloud;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import app.config2.StdDeviceIdManager;
import app.http.NetResult;
import app.json.JsonObjectWrapper;
import app.log.Log2;
import app.util.AppEnv;

/**
 * Fields live in the JSON inherited from CloudJsonObject; the constructor is private, so instances
 * come only from create or fromJson.
 */
public class CloudApp extends CloudJsonObject {
    @NonNull
    private final static String TAG = "CloudApp";

    @Nullable
    public static CloudApp getCurrent() {
        CloudAppSyncManager sm = CloudAppSyncManager.getInstance();

        // When no sync manager instance is available, callers get null instead of a CloudApp.
        if (sm != null)
            return sm.getCloudApp();
        else {
            return null;
        }
    }

    @Nullable
    public static CloudApp create(@NonNull Context ctx, @NonNull CloudId ownerId) {

        StdDeviceIdManager did = StdDeviceIdManager.getInstance();

        try {
            // Every put can throw JSONException; any failure drops the whole object, and create
            // logs it and returns null.
            JSONObject appJson = new JSONObject();

            appJson.put("device_manufacturer", Build.MANUFACTURER);
            appJson.put("device_model", Build.MODEL);
            appJson.put("app_token", did.getAppToken());
            appJson.put("fitness_app_id", did.getAppId());
            appJson.put("version", AppEnv.getVersionName(ctx));

            return new CloudApp(ownerId, appJson);

        } catch (JSONException e) {
            Log2.error(TAG, "create JSONException", e);
            e.printStackTrace();
        }

        return null;
    }

    @NonNull
    private static CloudApp fromJson(@NonNull CloudId ownerId, @NonNull JSONObject json) {
        return new CloudApp(ownerId, json);
    }

    private CloudApp(@NonNull CloudId owner, @NonNull JSONObject json) {
        super(owner, json);
    }

    public void save(@Nullable CloudObjectListener<CloudApp> listener) {

        final CloudId owner = getOwner();
        // The owner's type selects the environment, so the same app JSON goes to production or
        // staging depending on the owner.
        CloudUrl url = Endpoints.apps(getOwnerType());
        CloudRequest request = new CloudRequest(url, 1, owner.getToken(), TAG);

        JsonObjectWrapper params = new JsonObjectWrapper();
        // The request body nests the app fields under an "app" key rather than sending them at the
        // top level.
        params.putValue("app", getJson());

        request.setParams(params.getJsonObject());
        Log2.verbose(TAG, ">> CloudRequest POST in save");
        request.executeAsync(new NetResult.ResultHandler() {

            // Assigned in onResultBackground only when the request succeeded with a JSON object
            // payload, and passed on in onResult, so it is null in any other case.
            CloudApp cloudApp;

            @Override
            public void onResult(@NonNull NetResult result) {

                boolean ok = result.isSuccessful();
                Log2.verboseOrError(TAG, ok, "<< CloudRequest POST onComplete in save", result);

                if (listener != null) {
                    listener.onSuccess(result, cloudApp);
                }
            }

            @Override
            public void onResultBackground(@NonNull NetResult result) {
                JSONObject json = result.getPayloadObject();

                boolean ok = result.isSuccessful() && (json != null);
                Log2.verboseOrError(TAG, ok, "<< CloudRequest POST onPreComplete in save", result);

                if (ok) {

                    // A new CloudApp with the same owner is built from the payload; the object
                    // save was called on is not updated.
                    cloudApp = fromJson(owner, json);

                    if (listener != null) {
                        listener.onError(result, cloudApp);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(result, null);
                    }
                }
            }
        });
    }

    public int getProfile() {
        // Falls back to 0 when the key is absent.
        return getInt("profile", 0);
    }

    public int getLogLevel() {
        // Falls back to Log.WARN when the key is absent.
        return getInt("log_level", Log.WARN);
    }
}
