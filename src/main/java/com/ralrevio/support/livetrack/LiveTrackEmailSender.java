/*
 * Sends a LiveTrack invitation email through the cloud emails endpoint for the current cloud
 * login. sendEmail checks for recipients and a login on the calling thread. A background task then
 * builds a JSON payload from the stored message, a localized subject and the configured user's
 * name, and posts it with the login's token. The response is only logged and reported as an
 * analytics event; nothing is returned to the caller.
 */
package com.ralrevio.support.livetrack;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.TimedAsyncTask;
import app.http.NetResult;
import app.log.Log2;
import com.ralrevio.boltcompanion.R;
import app.analytics.events.LiveTrackEvent;
import app.analytics.events.StdAnalyticsManager;
import app.cloud.CloudId;
import app.cloud.CloudRequest;
import app.cloud.CloudUrl;
import app.cloud.Endpoints;
import app.config2.StdCfgManager;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses a web call to sends the LiveTrack email.
 */
class LiveTrackEmailSender {

    @NonNull
    private static final String TAG = "StdLiveTrackSendEmailTask";

    @NonNull
    private final Context context;

    @NonNull
    private final Set<String> emails;

    /**
     * The message body, sent unchanged as the "message" field of the payload.
     */
    @NonNull
    private String message;

    LiveTrackEmailSender(@NonNull Context context, @NonNull Set<String> emails, @NonNull String message) {
        this.context = context;
        this.emails = emails;
        this.message = message;
    }

    @SuppressLint("StaticFieldLeak")
    public void sendEmail() {
        // With no recipients there is nothing to send, so no task is started and no analytics
        // event is recorded.
        if (emails.isEmpty()) {
            Log2.info(TAG, "execute no emails");
            return;
        }

        // The login is read once here and captured by the task, whose code uses its type to pick
        // the endpoint and its token to authorize the request.
        CloudId cloudId = CloudId.getCurrent();
        if (cloudId == null) {
            Log2.info(TAG, "execute no cloud login");
            return;
        }

        new TimedAsyncTask<Void, Void, Void>(TAG, "execute") {

            @Override
            protected @Nullable
            Void onBackground(@NonNull Void[] params) {
                try {
                    StdCfgManager cfgManager = StdCfgManager.getInstance();
                    // Joins first and last name with a space and trims, so a first name "Ann" with
                    // an empty last name gives "Ann" rather than "Ann ".
                    String fromName = String.format("%s %s", cfgManager.getFirstName(), cfgManager.getLastName()).trim();

                    CloudUrl cloudUrl = Endpoints.emails(cloudId.getType());

                    JSONObject obj = new JSONObject();
                    obj.put("email_token", "YOUR_EMAIL_TOKEN");
                    obj.put("message", message);
                    obj.put("subject", context.getString(R.string.live_track_social_subject));
                    obj.put("from_email", "support@sender.example");
                    obj.put("from_name", fromName);

                    // Each recipient becomes its own {"email": address} object in the "to" array,
                    // in the set's iteration order.
                    JSONArray toarray = new JSONArray();
                    for (String toemail : emails) {
                        JSONObject temp = new JSONObject();
                        temp.put("email", toemail);
                        toarray.put(temp);
                    }
                    obj.put("to", toarray);

                    // The whole email object is nested under a top-level "email" key.
                    JSONObject payload = new JSONObject();
                    payload.put("email", obj);

                    // Request code passed to the request and repeated in the log lines around it,
                    // so a request and its response can be matched.
                    final int code = 1;
                    CloudRequest request = new CloudRequest(cloudUrl, code, cloudId.getToken(), TAG);
                    request.setParams(payload);

                    Log2.verbose(TAG, ">> CloudRequest", code, "in StdLiveTrackSendEmailTask");
                    // The request runs asynchronously, so the background task returns before the
                    // response arrives; the handler logs at error level on failure and reports the
                    // status description in either case.
                    request.executeAsync(new NetResult.ResultHandler() {
                        @Override
                        public void onResult(@NonNull NetResult result) {
                            Log2.verboseOrError(TAG, result.isSuccessful(), "<< CloudRequest", code, "onComplete in StdLiveTrackSendEmailTask", result);

                            LiveTrackEvent trackEvent = new LiveTrackEvent(null, NetResult.NetStatus.describe(result.getCode()));
                            StdAnalyticsManager.trackEvent(trackEvent);
                        }
                    });

                } catch (Exception ex) {
                    // A failure while building the payload is logged, and no request is sent.
                    Log2.error(TAG, "execute Exception", ex);
                    ex.printStackTrace();
                }

                return null;
            }
        }.start();
    }
}
