/*
 * Runs the three-legged OAuth 1.0a sign-in in two background TimedAsyncTask steps that share state
 * through preferences. First, requestAuthenticationUrl gets a request token, stores the token and
 * its secret, and hands the approval URL to the callback. Then authorize reads the stored pair
 * back, exchanges it together with the verifier for the access token and secret, saves them with
 * setAccessToken, and clears the stored pair. So authorize is only useful after a successful
 * requestAuthenticationUrl. Each network call goes through post, which adds the protocol fields,
 * signs them with sign, and sends them in the Authorization header.
 */
package com.ralrevio.support.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.download.UrlBuilder;
import app.fit.session.Workout;
import app.http.HttpConnections;
import app.log.Log2;
import app.util.TimedAsyncTask;

/**
 * Twitter sign-in over OAuth 1.0a: a request token, the user's approval in the web view, then the
 * access token and its secret. Twitter takes no workout uploads.
 */
public class TwitterShare extends ShareSiteClient {

    @NonNull
    private static final String TAG = "TwitterShare";

    @NonNull
    private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";

    @NonNull
    private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

    @NonNull
    private static final String REQUEST_TOKEN_URL = "https://api.twitter.com/oauth/request_token";

    @NonNull
    private static final String AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";

    @NonNull
    private static final String ACCESS_TOKEN_URL = "https://api.twitter.com/oauth/access_token";

    @NonNull
    private static final String CALLBACK_URL = "https://www.vendor.example/twitter/";

    /**
     * Preference keys that carry the request token and its secret from requestAuthenticationUrl to
     * authorize.
     */
    @NonNull
    private static final String REQUEST_TOKEN_KEY = "requestToken";

    @NonNull
    private static final String REQUEST_SECRET_KEY = "requestTokenSecret";

    public interface AuthenticationUrlCallback {
        void onComplete(@Nullable String url);
    }

    public TwitterShare(@NonNull Context context) {
        super(context);
    }

    @NonNull
    @Override
    public ShareSite getAccount() {
        return ShareSite.TWITTER;
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    @NonNull
    @Override
    public String getRedirectUri() {
        return CALLBACK_URL;
    }

    /**
     * Gets a request token and hands on the URL where the user approves it, null on failure.
     */
    @SuppressLint("StaticFieldLeak")
    public void requestAuthenticationUrl(@NonNull final AuthenticationUrlCallback callback) {
        new TimedAsyncTask<Void, Void, String>(TAG, "requestAuthenticationUrl") {
            @Nullable
            @Override
            protected String onBackground(@NonNull Void[] params) {
                Map<String, String> oauthParams = new TreeMap<>();
                // The callback URL is among the signed parameters of the request-token call.
                // getRedirectUri returns the same value.
                oauthParams.put("oauth_callback", CALLBACK_URL);
                // An empty token secret is passed because no token exists yet at this step.
                Uri answer = post(REQUEST_TOKEN_URL, oauthParams, "");
                String token = answer != null ? answer.getQueryParameter("oauth_token") : null;
                String secret = answer != null ? answer.getQueryParameter("oauth_token_secret") : null;
                // If either value is missing, whether from a failed request or from an answer
                // without that field, the flow ends with null.
                if (token == null || secret == null) {
                    Log2.error(TAG, "requestAuthenticationUrl no request token");
                    return null;
                }
                // Both halves are stored because authorize runs later in a separate task. It needs
                // the token to name the request and the secret to sign the exchange.
                setPreference(REQUEST_TOKEN_KEY, token);
                setPreference(REQUEST_SECRET_KEY, secret);
                // Only the token goes into the approval URL; the secret stays in preferences.
                return new UrlBuilder().setUrl(AUTHORIZE_URL).putParam("oauth_token", token).build();
            }

            @Override
            protected void onComplete(@Nullable String url, boolean isCancelled) {
                callback.onComplete(url);
            }
        }.start();
    }

    /**
     * Exchanges the approved request token, with the verifier, for the access token.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public void authorize(@NonNull final BooleanCallback callback, @NonNull final String verifier) {
        new TimedAsyncTask<Void, Void, Boolean>(TAG, "authorize") {
            @NonNull
            @Override
            protected Boolean onBackground(@NonNull Void[] params) {
                String requestToken = getPreference(REQUEST_TOKEN_KEY);
                // There is nothing to exchange if requestAuthenticationUrl failed or never ran, or
                // if an earlier authorize already cleared the token.
                if (requestToken == null) {
                    Log2.error(TAG, "authorize no request token");
                    return false;
                }
                Map<String, String> oauthParams = new TreeMap<>();
                oauthParams.put("oauth_token", requestToken);
                oauthParams.put("oauth_verifier", verifier);
                // The request-token secret signs this exchange. If none is stored, sign builds its
                // key with nothing after the ampersand.
                Uri answer = post(ACCESS_TOKEN_URL, oauthParams, getPreference(REQUEST_SECRET_KEY));
                String token = answer != null ? answer.getQueryParameter("oauth_token") : null;
                String secret = answer != null ? answer.getQueryParameter("oauth_token_secret") : null;
                // Both entries are cleared whether or not the exchange succeeded, so a retry must
                // start again from requestAuthenticationUrl.
                setPreference(REQUEST_TOKEN_KEY, null);
                setPreference(REQUEST_SECRET_KEY, null);
                if (token == null || secret == null) {
                    Log2.error(TAG, "authorize no access token");
                    return false;
                }
                setAccessToken(token, secret);
                return true;
            }

            @Override
            protected void onComplete(@Nullable Boolean ok, boolean isCancelled) {
                // A null result is reported to the callback as false.
                callback.onResult(ok != null && ok);
            }
        }.start();
    }

    @Override
    public void upload(@NonNull Workout workout, @NonNull File shareFile, @Nullable UploadListener listener) {
        // Logs an assertion, then gives the listener, if one is passed, UPLOADS_NOT_SUPPORTED for
        // this workout's id.
        Log2.reportAssertion("Site does not support uploads");
        if (listener != null) {
            listener.onError(workout.getStdWorkoutId(), getAccount(), ShareSiteUploadError.UPLOADS_NOT_SUPPORTED);
        }
    }

    /**
     * POSTs a signed request; the form-encoded answer comes back as the query of a Uri.
     */
    @Nullable
    @WorkerThread
    private static Uri post(@NonNull String url, @NonNull Map<String, String> oauthParams, @Nullable String tokenSecret) {
        // Each request gets a fresh 16-byte random nonce. It is encoded as URL-safe Base64 with no
        // padding or line breaks.
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        // These entries are added to the caller's own map. The signature therefore covers the
        // caller's fields, such as oauth_token or oauth_callback, together with the protocol
        // fields.
        oauthParams.put("oauth_consumer_key", CONSUMER_KEY);
        oauthParams.put("oauth_nonce", Base64.encodeToString(nonce, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
        oauthParams.put("oauth_signature_method", "HMAC-SHA1");
        // The timestamp is whole seconds since the epoch.
        oauthParams.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
        oauthParams.put("oauth_version", "1.0");
        // The signature is added after signing, so it is not part of its own base string.
        oauthParams.put("oauth_signature", sign("POST", url, oauthParams, tokenSecret));

        // Callers pass a TreeMap, so the header lists the fields sorted by key. Checking the
        // length against 6, the length of "OAuth ", puts a separator before each entry except the
        // first.
        StringBuilder header = new StringBuilder("OAuth ");
        for (Map.Entry<String, String> entry : oauthParams.entrySet()) {
            if (header.length() > 6) header.append(", ");
            header.append(percentEncode(entry.getKey())).append("=\"").append(percentEncode(entry.getValue())).append('"');
        }

        HttpURLConnection conn = null;
        try {
            conn = HttpConnections.openConnectionWithMethod(new URL(url), "POST");
            conn.setRequestProperty("Authorization", header.toString());
            conn.setDoOutput(true);
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            // Opening and closing the stream sends an empty body. Every parameter travels in the
            // header.
            OutputStream os = conn.getOutputStream();
            os.close();
            int rspCode = conn.getResponseCode();
            // Any status other than 200 yields null, and the error body is not read.
            if (rspCode != HttpURLConnection.HTTP_OK) {
                Log2.error(TAG, "post rspCode", rspCode, url);
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = conn.getInputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                body.write(buffer, 0, count);
            }
            in.close();
            // The "?" prefix makes a form-encoded body such as oauth_token=a&oauth_token_secret=b
            // parse as a Uri query, so callers can read fields with getQueryParameter.
            return Uri.parse("?" + new String(body.toByteArray(), StandardCharsets.UTF_8).trim());
        } catch (IOException e) {
            Log2.error(TAG, "post IOException", e);
            return null;
        } finally {
            // Runs on every path, including the null returns and the IOException case.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * The HMAC-SHA1 signature of RFC 5849 over the method, the URL and the sorted parameters.
     */
    @NonNull
    static String sign(@NonNull String method, @NonNull String url, @NonNull Map<String, String> params,
                       @Nullable String tokenSecret) {
        StringBuilder paramString = new StringBuilder();
        // Copies into a new TreeMap so the parameters are sorted by key whatever map type was
        // passed. Each key and value is encoded before joining.
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (paramString.length() > 0) paramString.append('&');
            paramString.append(percentEncode(entry.getKey())).append('=').append(percentEncode(entry.getValue()));
        }
        // The base string is the method, the encoded URL and the encoded parameter string, joined
        // by ampersands. The parameter string is therefore encoded twice: its own & and = become
        // %26 and %3D.
        String base = method + "&" + percentEncode(url) + "&" + percentEncode(paramString.toString());
        // The key is the encoded consumer secret, an ampersand, then the encoded token secret.
        // With a null token secret, nothing follows the ampersand.
        String key = percentEncode(CONSUMER_SECRET) + "&" + (tokenSecret != null ? percentEncode(tokenSecret) : "");
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            // Errors from getInstance or init are rethrown unchecked, so neither post nor other
            // callers handle checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    @NonNull
    private static String percentEncode(@NonNull String value) {
        // Changes the form encoding of UrlBuilder.encode into the percent-encoding that OAuth
        // signing uses. A space written as + becomes %20, * becomes %2A, and an escaped tilde
        // becomes a literal ~, so a+b turns into a%20b.
        return UrlBuilder.encode(value).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
