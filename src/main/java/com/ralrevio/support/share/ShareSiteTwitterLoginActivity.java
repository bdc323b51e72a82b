/*
 * Runs a Twitter login on top of the OAuth login activity: the site type is fixed to TWITTER, and
 * the WebView's start URL comes asynchronously from TwitterShare instead of getAuthUrl. Any
 * navigation carrying oauth_verifier is taken as the callback. The verifier is checked and then
 * exchanged through the client's authorize, and the base class's success and failure methods set
 * the result and finish. The start intents carry no extras, so the fixed override of
 * getShareSiteType is what gives the title and result extras their site.
 */
package com.ralrevio.support.share;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.log.Log2;
import app.log.LogFormat;
import app.log.PrefixLogger;

public class ShareSiteTwitterLoginActivity extends ShareSiteOAuthLoginActivity {

    @NonNull
    private static final String TAG = "ShareSiteTwitterLoginActivity";
    @NonNull
    private final static PrefixLogger L = new PrefixLogger(TAG);

    public static void start(@NonNull Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ShareSiteTwitterLoginActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void start(@NonNull Fragment fragment, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), ShareSiteTwitterLoginActivity.class);
        fragment.startActivityForResult(intent, requestCode);
    }
    
    private void onOauthVerifierUrl(@NonNull String verifierUrl) {
        // Accepts only URLs under the expected https prefix; an empty URL or another origin fails
        // the login with the error toast.
        if (TextUtils.isEmpty(verifierUrl) || !verifierUrl.startsWith("https://www.vendor.example")) {
            L.e("onOauthVerifierUrl bad verifierUrl", verifierUrl);
            onAuthenticationFailed(true);
            return;
        }

        Uri uri = Uri.parse(verifierUrl);

        // A URL matching the prefix but with an empty or absent verifier also fails.
        String verifier = uri.getQueryParameter("oauth_verifier");

        if (TextUtils.isEmpty(verifier)) {
            L.e("onOauthVerifierUrl bad verifier", verifier);
            onAuthenticationFailed(true);
            return;
        }
        
        L.i("onOauthVerifierUrl");
        
        ShareSiteClient shareSite = getShareSite();

        L.i(">> TwitterClient authorize in onOauthVerifierUrl");
        // The verifier is passed to authorize on the client from getShareSite; the callback alone
        // decides success or failure.
        shareSite.authorize(new ShareSiteClient.BooleanCallback() {
            @Override
            public void onResult(boolean accept) {
                L.infoOrError(accept, "<< TwitterClient onAuthorize in onOauthVerifierUrl", LogFormat.okOrFailed(accept));
                
                if (accept) {
                    onAuthenticationSuccess(); 
                } else {
                    onAuthenticationFailed(true); 
                }
            }
        }, verifier);
    }
    
    @Override @NonNull
    protected ShareSite getShareSiteType() {
        // Fixed, so the base fallback for a missing shareSiteType never applies here.
        return ShareSite.TWITTER;
        
    }

    @Override
    protected void initWebViewUrl(@NonNull final WebView webView) {
        L.i(">> TwitterClient getTwitterAuthenticationUrl in initWebViewUrl");

        TwitterShare twitterClient = new TwitterShare(getActivity2());

        // The WebView stays empty until the URL arrives; a null URL fails the login.
        twitterClient.requestAuthenticationUrl(new TwitterShare.AuthenticationUrlCallback() {
            @Override
            public void onComplete(@Nullable String url) {
                boolean success = (url != null);
                L.infoOrError(success, "<< TwitterClient getTwitterAuthenticationUrl onComplete in initWebViewUrl", LogFormat.okOrFailed(success), url);
                
                // The request can complete after the user has left, so a finishing activity
                // ignores the result instead of loading or setting one.
                if (isFinishing()) {
                    L.e("onComplete no activity");
                    return;
                }
                
                if (url != null) {
                    webView.loadUrl(url);
                } else {
                    onAuthenticationFailed(true);
                }
            }
        });
    }

    @Override
    protected void onUrl(@Nullable WebView webView, @NonNull Uri uri) {
        String uriString = uri.toString();

        // The check looks for the parameter anywhere in the string, so any URL containing it is
        // taken as the callback whatever its host, and the prefix check happens next.
        if (uriString.contains("oauth_verifier=")) {
            onOauthVerifierUrl(uriString);
        } else {
            if (webView != null) {
                webView.loadUrl(uriString);
            } else {
                // Unlike the base class, this case only logs and leaves the activity open without
                // setting a result.
                Log2.e(TAG, "onUrl no view");
            }
        }
    }
}
