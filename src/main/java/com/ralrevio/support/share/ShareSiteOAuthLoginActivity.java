/*
 * Runs an OAuth login for one share site and reports the outcome to the caller with setResult
 * before finishing. When started from this app with a shareSiteType extra, handleIntent creates
 * that site's client, clears cookies, and either opens the auth URL in an external browser or
 * loads it in a WebView whose every navigation goes to onUrl. When the browser later returns an
 * ACTION_VIEW intent, the site is recovered by matching the URI against each client's redirect
 * prefix, and the same onUrl handles it. onUrl ends in onAuthenticationSuccess or
 * onAuthenticationFailed. Both of these put the shareSiteType extra into the result.
 */
package com.ralrevio.support.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.util2.LocaleUtils;
import app.log.Log2;
import app.util.AppEnv;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.managers.BaseActivity;
import com.ralrevio.support.view.StdActionBarUtils;

public class ShareSiteOAuthLoginActivity extends BaseActivity {

    @NonNull
    private static final String TAG = "ShareSiteOAuthLoginActivity";
    
    /**
     * Returned to the caller for a failed or cancelled login, next to RESULT_OK for success.
     */
    public static final int RESULT_AUTH_FAILED = RESULT_FIRST_USER;
    /**
     * Only a launch carrying this request code gets the custom Up handling in
     * onOptionsItemSelected.
     */
    public static final int LEGACY_REQUEST_CODE = 6666;

    /**
     * Set only on the in-app launch path of handleIntent; getShareSiteType substitutes WAHOOCLOUD
     * while it is null.
     */
    private ShareSite shareSiteType;
    
    @Nullable
    private ShareSiteClient shareSite = null;

    /**
     * Replaced by the launch intent's requestCode extra when one is present; stays 1234 otherwise.
     */
    private int requestCode = 1234;
    
    // ==============================================================================================
    // Utility
    
    @Nullable
    private ShareSite getShareSiteTypeFromUri(@NonNull Uri uri) {
        // Only the incoming URI is lowercased; the redirect prefixes are compared exactly as
        // buildRedirectUri returns them, and the first matching site wins, in the order RELIVE,
        // STRAVA, KOMOOT.
        String uriString = uri.toString().toLowerCase(LocaleUtils.FALLBACK_LOCALE);
        
        Context ctx = this.getApplicationContext();
        
        if (uriString.startsWith(ReliveClient.buildRedirectUri(ctx))) {
            return ShareSite.RELIVE;
        } else if (uriString.startsWith(StravaClient.buildRedirectUri(ctx))) {
            return ShareSite.STRAVA;
        } else if (uriString.startsWith(KomootClient.buildRedirectUri(ctx))) {
            return ShareSite.KOMOOT;
        } else {
            return null;
        }
    }
    
    @NonNull
    private static ShareSite getShareSiteTypeFromIntent(@NonNull Intent intent) {
        // A launch without extras, or without the shareSiteType extra, is logged and treated as
        // WAHOOCLOUD rather than failing.
        Bundle bundle = intent.getExtras();
        
        if (bundle == null) {
            Log2.e(TAG, "getShareSiteTypeFromIntent no bundle");
            return ShareSite.WAHOOCLOUD;
        }
        
        // Reads back the value stored by start; a value of another type under this key would throw
        // ClassCastException.
        ShareSite shareSite = (ShareSite) bundle.get("shareSiteType");
        
        if (shareSite == null) {
            Log2.e(TAG, "getShareSiteTypeFromIntent no shareSiteType");
            return ShareSite.WAHOOCLOUD;
        }
        
        return shareSite;
    }
    
    // ==============================================================================================
    // Launch
    
    @androidx.annotation.AnyThread
    public static void start(@NonNull Activity activity, @NonNull ShareSite shareSiteType, int requestCode) {
        Intent me = new Intent(activity, ShareSiteOAuthLoginActivity.class);
        
        // Also stores requestCode so handleIntent can recognise LEGACY_REQUEST_CODE.
        me.putExtra("shareSiteType", shareSiteType);
        me.putExtra("requestCode", requestCode);
        
        activity.startActivityForResult(me, requestCode);
    }

    @androidx.annotation.AnyThread
    public static void start(@NonNull Fragment fragment, @NonNull ShareSite shareSiteType, int requestCode) {
        Intent me = new Intent(fragment.getActivity(), ShareSiteOAuthLoginActivity.class);

        // Unlike the Activity variant, this one puts no requestCode extra, so the field keeps its
        // default of 1234.
        me.putExtra("shareSiteType", shareSiteType);

        fragment.startActivityForResult(me, requestCode);
    }

    // ==============================================================================================
    // ShareSite

    @NonNull
    protected ShareSiteClient getShareSite() {
        ShareSiteClient shareSite = this.shareSite;
        // The client created on this fallback path is not stored in the field, so every such call
        // builds a new one.
        if (shareSite == null) {
            Log2.e(TAG, "getShareSite no mShareSite");
            shareSite = this.getShareSiteType().createShareTarget(this);
        }
        
        return shareSite;
    }
    
    @NonNull
    protected ShareSite getShareSiteType() {
        ShareSite shareSiteType = this.shareSiteType;
        if (shareSiteType == null) {
            Log2.e(TAG, "getShareSiteType no mShareSite");
            shareSiteType = ShareSite.WAHOOCLOUD;
        }
        
        return shareSiteType;
    }
   
    // ==============================================================================================
    // WebView
    
    private WebViewClient webViewClient = new WebViewClient() {
        
        @Override
        public void onPageFinished(WebView view, String url) {
            setProgressBarIndeterminateVisibility(false);
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            setProgressBarIndeterminateVisibility(true);
        }
        
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(@NonNull WebView view, @NonNull String urlString) {
            Uri uri = Uri.parse(urlString);
            ShareSiteOAuthLoginActivity.this.onUrl(view, uri);
            // Returning true stops the WebView from loading the URL itself; onUrl either finishes
            // the login or loads the URL explicitly.
            return true;
        }
        
    };
    
    // ==============================================================================================
    // Life cycle
    
    @SuppressLint("SetJavaScriptEnabled")
    protected void handleIntent(@NonNull Intent intent) {
        Log2.d(TAG, "handleIntent bundle", intent, intent.getExtras());
        
        // We might be contained in 2 scenarios, intent from this app or another app
        String action = intent.getAction();
        // ACTION_VIEW marks the browser's redirect back after an external login; anything else is
        // a launch from start.
        if (action != null && action.equals(Intent.ACTION_VIEW)) {
            
            Log2.v(TAG, "handleIntent intent from another app");

            Uri uri = intent.getData();

            if (uri != null) {
                ShareSite shareSiteFromRedirectUri = getShareSiteTypeFromUri(uri);
                
                if (shareSiteFromRedirectUri != null) {
                    Log2.v(TAG, "handleIntent shareSiteFromRedirectUri=" + shareSiteFromRedirectUri);
                    // Only the client is set here; shareSiteType keeps any value from an earlier
                    // handleIntent on this instance, otherwise the title and result extra fall
                    // back to WAHOOCLOUD.
                    shareSite = shareSiteFromRedirectUri.createShareTarget(this);
                    Log2.v(TAG, "handleIntent mShareSite=" + shareSite);
                    // There is no WebView on this path, so onUrl fails the login for any URI that
                    // is not the redirect.
                    onUrl(null, uri);
                } else {
                    Log2.e(TAG, "handleIntent no shareSiteFromRedirectUri");
                    onAuthenticationFailed(true);
                }
            } else {
                // The missing URI is only logged; the activity neither finishes nor sets a result.
                Log2.e(TAG, "handleIntent no uri");
            }
        } else {
            Log2.v(TAG, "handleIntent intent from this app");
            shareSiteType = getShareSiteTypeFromIntent(intent);
            Log2.v(TAG, "handleIntent mShareSiteType=" + shareSiteType);
            shareSite = shareSiteType.createShareTarget(this);
            
            Intent launchIntent = getLaunchIntent();
            // -1 is the marker for "no extra", keeping the 1234 default.
            int requestCode = launchIntent.getIntExtra("requestCode", -1);
            if (requestCode != -1)
                this.requestCode = requestCode;
            
            // Must be requested before setContentView below, which is why it precedes the WebView
            // setup.
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

            WebView webView = new WebView(this);
            
            if (AppEnv.isDebuggable(this)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }

            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(this.webViewClient);

            this.setContentView(webView);

            // Drops stored cookies so the login page does not reuse an earlier session.
            CookieManager.getInstance().removeAllCookie();

            // When true, the browser handles the login and its redirect arrives later through
            // onNewIntent or a new ACTION_VIEW launch.
            boolean useExternalLoginActivity = shareSite.requiresLogin();
            Log2.v(TAG, "handleIntent useExternalLoginActivity=" + useExternalLoginActivity);
            if (useExternalLoginActivity) {
                // Login happens in the browser, which redirects back to this activity
                Uri oauthUri = Uri.parse(getShareSite().getAuthUrl());
                startActivity(new Intent(Intent.ACTION_VIEW, oauthUri));
            } else {
                initWebViewUrl(webView);
            }
        }

        // Runs on both paths, so even the ACTION_VIEW path shows a title, using getShareSiteType's
        // fallback if needed.
        StdActionBarUtils.setTitle(this, getShareSiteType().getLabelRes());
    }

    /**
     * Initializes the webview with the OAuth URL
     */
    protected void initWebViewUrl(@NonNull WebView webView) {
        String authorizeUrl = getShareSite().getAuthUrl();

        Log2.i(TAG, "initWebViewUrl authorizeUrl=", authorizeUrl);
        webView.loadUrl(authorizeUrl);
    }


    /**
     * Reports a failed or cancelled login to the caller and finishes.
     */
    protected void onAuthenticationFailed(boolean showError) {
        Log2.e(TAG, "onAuthenticationFailed");
        
        if (showError)
            Toast.makeText(this, R.string.share_username_password_incorrect, Toast.LENGTH_LONG).show();
        
        Intent intent = new Intent();
        // Lets the caller tell which site the result belongs to.
        intent.putExtra("shareSiteType", getShareSiteType());
        this.setResult(RESULT_AUTH_FAILED, intent);
        this.finish();
        return;
    }

    protected void onAuthenticationSuccess() {
        Log2.i(TAG, "onAuthenticationSuccess");
        Intent intent = new Intent();
        intent.putExtra("shareSiteType", getShareSiteType());
        this.setResult(RESULT_OK, intent);
        this.finish();
        return;
    }

    /**
     * A URI starting with the expected redirect completes the login: an access_token is stored
     * directly, and a code is exchanged through authorize; a state that the site did not send fails
     * it. Any other URL is loaded in the WebView, or fails the login when there is no WebView.
     */
    protected void onUrl(@Nullable WebView webView, @NonNull Uri uri) {
        // The raw string is compared against the lowercased expected redirect, so the URI's own
        // prefix must already be lower case to match.
        String actualString = uri.toString();

        ShareSiteClient shareSite = getShareSite();
        String expectedRedirect = shareSite.getRedirectUri().toLowerCase(LocaleUtils.FALLBACK_LOCALE);
        Log2.i(TAG, "======");
        Log2.i(TAG, "onUrl expected redirect:", expectedRedirect);
        // The query may carry tokens, so it is left out of the log
        Log2.i(TAG, "onUrl actual redirect:", uri.buildUpon().clearQuery().build().toString());
        Log2.i(TAG, "======");
        if (actualString.startsWith(expectedRedirect)) {

            Log2.i(TAG, "onUrl redirect match");
            String accessToken = uri.getQueryParameter("access_token");
            // The state check comes first, so a rejected state fails the login even when a token
            // is present.
            if (!shareSite.isValidState(uri.getQueryParameter("state"))) {
                Log2.e(TAG, "onUrl state does not match the request");
                onAuthenticationFailed(true);
            } else if (accessToken != null) {
                Log2.i(TAG, "onUrl accessToken found");
                // The implicit-flow token is stored straight away with no further request.
                shareSite.setUserId(accessToken);
                onAuthenticationSuccess();
            } else {
                String requestToken = uri.getQueryParameter("code");

                if (requestToken != null) {
                    Log2.i(TAG, "onUrl requestToken found, requesting accessToken");
                    // The code is exchanged asynchronously; the activity finishes only when the
                    // callback reports the outcome.
                    shareSite.authorize(new ShareSiteClient.BooleanCallback() {
                        @Override
                        public void onResult(boolean accept) {
                            if (accept) {
                                onAuthenticationSuccess();
                            } else {
                                onAuthenticationFailed(true);
                            }
                        }
                    }, requestToken);
                } else {
                    Log2.e(TAG, "onUrl accessToken/requestToken not found");
                    onAuthenticationFailed(true);
                }
            }
        } else {
            // URLs outside the redirect are navigations inside the login flow and are loaded in
            // the same WebView.
            if (webView != null) {
                webView.loadUrl(actualString);
            } else {
                Log2.e(TAG, "onUrl unexpected case");
                onAuthenticationFailed(true);
            }
        }
    }

    // ==============================================================================================
    // Activity life cycle
    
    @Override
    public void onBackPressed() {
        // Back counts as a cancellation, so it reports RESULT_AUTH_FAILED without the error toast.
        this.onAuthenticationFailed(false);
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log2.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Reads the activity's launch intent, as the in-app path's requestCode lookup also does.
        handleIntent(getLaunchIntent());
    }
    
    @Override
    protected void onDestroy() {
        Log2.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Delivers the browser redirect to an instance that is still running, through the same
        // path as a fresh launch.
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (requestCode == LEGACY_REQUEST_CODE) {
            // Launches with the legacy request code handle a missing menu item and Up themselves

            if (menuItem == null)
                return true;

            // Other menu items keep the default handling; only Home is turned into a cancellation.
            if (menuItem.getItemId() != android.R.id.home)
                return super.onOptionsItemSelected(menuItem);

            // Respond to the action bar's Up/Home button
            onAuthenticationFailed(false);
            return true;
        }
        
        return super.onOptionsItemSelected(menuItem);
    }

    // ==============================================================================================
    // Logging
    
    @Override
    @NonNull protected String getLogTag() {
        // The tag BaseActivity uses for its own log lines about this activity.
        return TAG;
    }
}
