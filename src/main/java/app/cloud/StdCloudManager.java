/*
 * Tracks the app's current CloudId and announces changes to it. The id is read from
 * ShareSiteDataStore at construction and re-read whenever a vendor-cloud share site changes. When
 * the new value differs, a CLOUD_ID_CHANGED broadcast saying whether an id is now present goes out
 * through CloudIdChangedReceiver. A second receiver turns log-in and log-out intents into
 * WahooCloudClient calls. Both receivers are attached in onStart3 and detached in onStop, and
 * getCloudId reads the held id under the same lock the update uses.
 */
package app.cloud;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.AnyThread;
import androidx.annotation.CallSuper;

import broadcast.BroadcastSender;
import app.log.Log2;
import app.log.LogFormat;
import app.receiver.SimpleReceiver;

import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.share.ShareSiteClient;
import com.ralrevio.support.share.ShareSite;
import com.ralrevio.support.share.ShareSiteDataStore;
import com.ralrevio.support.share.WahooCloudClient;

import java.util.Objects;

/**
 * Manages CloudId.
 */
@SuppressWarnings("WeakerAccess")
public class StdCloudManager extends StdManager {

    @NonNull
    private static final String TAG = "StdCloudManager";

    /**
     * Lock and storage for the id; after construction, reads and updates synchronize on this
     * holder.
     */
    @NonNull
    private final CloudIdHolder cloudIdHolder = new CloudIdHolder();

    public StdCloudManager(@NonNull Context context) {
        super(context);
        ParseUtils.initialize(context);
        // Initial value read directly; later values arrive only through shareReceiver.
        this.cloudIdHolder.cloudId = new ShareSiteDataStore(context).getCloudId();
    }

    @NonNull
    private final ShareSiteDataStore.SiteChangeReceiver shareReceiver = new ShareSiteDataStore.SiteChangeReceiver() {

        @Override
        protected void onSiteChanged(@NonNull ShareSite siteState) {
            // Changes to other share sites don't affect the cloud id and are ignored.
            if (!siteState.isVendorCloud()) {
                return;
            }

            Log2.infoValue(TAG, "<< ShareSiteDataStore onAuthChanged", siteState);

            synchronized (cloudIdHolder) {
                final Context context = StdCloudManager.this.getAppContext();
                final CloudId newId = new ShareSiteDataStore(context).getCloudId();
                // Objects.equals treats two nulls as equal, so a repeated logged-out notification
                // sends no broadcast; isLoggedOn is true when the new id is non-null.
                final boolean changed = !Objects.equals(cloudIdHolder.cloudId, newId);
                cloudIdHolder.cloudId = newId;

                if (changed) {
                    CloudIdChangedReceiver.broadcastCloudIdChanged(context, (newId != null));
                }
            }
        }

    };

    @SuppressWarnings("unused")
    @SuppressLint("StaticFieldLeak")
    @Nullable
    private static StdCloudManager instance;

    @SuppressWarnings("unused")
    @Nullable
    static synchronized StdCloudManager getInstance() {
        if (instance == null) {
            instance = StdApp.getManagerOrNull(StdCloudManager.class);
        }
        return instance;
    }

    @CallSuper
    @Override
    protected void onStart3() {
        Log2.info(TAG, "onStart");

        final Context context = getAppContext();
        shareReceiver.attach(context);
        loginReceiver.attach(context);
    }

    @CallSuper
    @Override
    protected void onStop() {
        Log2.info(TAG, "onStop");

        shareReceiver.detach();
        loginReceiver.detach();
    }

    // 
    // StdCloudManager API
    //

    @SuppressWarnings("unused")
    @AnyThread
    @Nullable
    CloudId getCloudId() {
        synchronized (cloudIdHolder) {
            return cloudIdHolder.cloudId;
        }
    }

    // 
    // Broadcast receiver for logging in and out
    //

    @SuppressWarnings("WeakerAccess")
    protected class LoginReceiver extends SimpleReceiver {

        /**
         * All three actions share this prefix and are registered in configureFilter.
         */
        static final String PREFIX = "com.ralrevio.support.cloud.StdCloudIdManager.";

        static final String ACTION_LOG_IN_PRODUCTION = PREFIX + "LOG_IN_PRODUCTION";
        static final String ACTION_LOG_IN_STAGING = PREFIX + "LOG_IN_STAGING";
        static final String ACTION_LOG_OUT = PREFIX + "LOG_OUT";

        @Override
        protected void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_LOG_IN_PRODUCTION);
            filter.addAction(ACTION_LOG_IN_STAGING);
            filter.addAction(ACTION_LOG_OUT);
        }

        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            Log2.warnValue(TAG, "onReceive", action);
            String email;
            String pw;

            switch (action) {
                case ACTION_LOG_IN_PRODUCTION:
                case ACTION_LOG_IN_STAGING:
                    email = intent.getStringExtra("email");
                    pw = intent.getStringExtra("pw");
                    // Both the email and pw extras are required; if either is missing the intent
                    // is logged as failed and no authorization is attempted.
                    if ((email == null) || (pw == null)) {
                        Log2.warn(TAG, "onReceive bad args");
                        Log2.errorDetails(TAG, "onReceive action", action, "FAILED");
                    } else {
                        Log2.verbose(TAG, ">> WahooCloudClient authorize in onReceive");
                        // The production action maps to environment 0 and the staging action to 1.
                        int environment = action.equals(ACTION_LOG_IN_PRODUCTION) ? 0 : 1;
                        WahooCloudClient cloudClient = new WahooCloudClient(StdCloudManager.this.getAppContext());
                        // Authorization runs asynchronously; the callback only logs whether it
                        // succeeded.
                        cloudClient.authorizeForEnvironment(email, pw, environment, new ShareSiteClient.BooleanCallback() {
                            @Override
                            public void onResult(boolean ok) {
                                Log2.verboseOrError(TAG, ok, "<< WahooCloudClient authorize in onReceive", LogFormat.okOrFailed(ok));
                            }
                        });
                    }
                    break;

                case ACTION_LOG_OUT:
                    WahooCloudClient cloudClient = new WahooCloudClient(StdCloudManager.this.getAppContext());
                    // Log-out needs no extras.
                    cloudClient.deauthorize();
                    break;

                default:
                    Log2.errorDetails(TAG, "onReceive action", action, "FAILED");
                    break;
            }
        }

    }

    @SuppressWarnings("FieldCanBeLocal")
    @NonNull
    protected final LoginReceiver loginReceiver = new LoginReceiver();

    // 
    // Log
    //

    @Override
    protected @NonNull String getLogTag() {
        return TAG;
    }

    private static class CloudIdHolder {

        @Nullable
        CloudId cloudId;

    }

    /**
     * Broadcast receiver for CloudId changes.
     */
    public static class CloudIdChangedReceiver extends BroadcastSender {

        /**
         * Meant to be overridden; isLoggedOn is false when the broadcast lacks the extra.
         */
        @SuppressWarnings("WeakerAccess")
        protected void onCloudIdChanged(boolean isLoggedOn) {
            // override me
        }

        private static final String ACTION_PREFIX = TAG + ".";

        private static final String ACTION_CLOUD_ID_CHANGED = ACTION_PREFIX + "CLOUD_ID_CHANGED";

        /**
         * Private, so within this code only StdCloudManager's change check sends this broadcast.
         */
        private static void broadcastCloudIdChanged(@NonNull Context context, boolean isLoggedOn) {
            final Intent intent = new Intent(ACTION_CLOUD_ID_CHANGED);
            intent.putExtra("isLoggedOn", isLoggedOn);
            BroadcastSender.sendIntent(context, intent);
        }

        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            // Only CLOUD_ID_CHANGED is registered, so any other action would fall through the
            // switch with no effect.
            switch (action) {
                case ACTION_CLOUD_ID_CHANGED:
                    onCloudIdChanged(intent.getBooleanExtra("isLoggedOn", false));
                    break;
            }
        }

        @Override
        protected final void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_CLOUD_ID_CHANGED);
        }
    }

}
