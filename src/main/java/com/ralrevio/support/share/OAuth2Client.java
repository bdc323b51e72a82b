/*
 * Runs an OAuth2 authorization-code flow for a subclass that stores the tokens.
 * getAuthorizationUrl builds the browser URL and, with PKCE, creates a verifier that a later
 * requestAccessToken sends, so the two must be called in that order. Token exchange and refresh
 * POST to the token endpoint on background tasks or synchronously, and a successful reply goes to
 * onTokensReceived. Bearer JSON requests refresh once on a 401 and retry. responseState holds the
 * last token-endpoint status code under a lock, since tasks run on other threads.
 */
package com.ralrevio.support.share;

import android.annotation.SuppressLint;
import android.util.Base64;
import android.util.JsonReader;
import android.util.Pair;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.json.JSONObject;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import app.download.UrlBuilder;
import app.http.HttpConnections;
import app.json.JsonHelper;
import app.json.JsonObjectOrArray;
import app.log.Log2;
import app.util.TimedAsyncTask;

/**
 * Encapsulates the OAuth2 authorization flow.
 */
public abstract class OAuth2Client {

    /**
     * Reads getAccessToken each time a connection is prepared, so a request built after a refresh
     * carries the new token; the subclass hook runs last and can add or replace headers.
     */
    private final class BearerApiRequest extends JsonFetcher {

        BearerApiRequest(@NonNull String url) {
            super(url);
        }

        @Override
        protected void prepareConnection(@NonNull HttpURLConnection conn) {
            super.prepareConnection(conn);
            conn.setRequestProperty("Authorization", "Bearer " + getAccessToken());
            OAuth2Client.this.prepareConnection(conn);
        }
    }

    /**
     * Serves as both lock and mutable box for the last token-endpoint status; -1 means no status
     * recorded since the latest token task was constructed.
     */
    private static class ResponseStateHolder {

        int responseCode = -1;
    }

    /**
     * Pairs the HTTP status with the parsed body; result is null when the request produced no
     * JSON, for example a 404 with an empty body.
     */
    public static class ApiResponse {

        private final int statusCode;
        @Nullable
        private final JsonObjectOrArray result;

        public ApiResponse(int code, @Nullable JsonObjectOrArray r) {
            statusCode = code;
            result = r;
        }

        public int getStatusCode() {
            return statusCode;
        }

        @Nullable
        public JSONObject getJson() {
            return result != null ? result.getJsonObject() : null;
        }

        @Nullable
        public JsonObjectOrArray getResult() {
            return result;
        }
    }

    /**
     * Shared POST logic for token requests: subclasses supply only the form body, and
     * handleResponse turns the reply into onTokensReceived plus a listener call, either from
     * onComplete after start or directly from executeSync.
     */
    @SuppressLint("StaticFieldLeak")
    private abstract class TokenRequestTask extends TimedAsyncTask<Void, Integer, JSONObject> {

        @Nullable
        final AuthCallback listener;

        TokenRequestTask(@NonNull String taskName, @Nullable AuthCallback listener) {
            super(logTag, taskName);
            this.listener = listener;

            // Resets at construction, not at execution, so getLastResponseCode reads -1 from here
            // until this request gets a status.
            synchronized (responseState) {
                OAuth2Client.this.responseState.responseCode = -1;
            }
        }

        @NonNull
        protected abstract String buildRequestBody();

        @Override
        @Nullable
        protected final JSONObject onBackground(@NonNull Void[] url) {
            HttpURLConnection conn = null;

            JSONObject json = null;

            try {
                URL uri = new URL(tokenUrl);
                conn = HttpConnections.openConnectionWithMethod(uri, "POST");

                String body = buildRequestBody();

                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // writeBytes below writes one byte per char, so this length matches the bytes sent
                // only while the body is ASCII.
                conn.setRequestProperty("Content-Length", "" + body.getBytes().length);
                conn.setRequestProperty("Content-Language", "en-US");
                // When publicClient is true the credentials go in a Basic header; both body
                // builders add them only when it is false, so they are sent exactly once.
                if (publicClient) {
                    String clientCredentials = clientId + ":" + clientSecret;
                    conn.setRequestProperty("Authorization", "Basic " +
                            Base64.encodeToString(clientCredentials.getBytes(), Base64.NO_WRAP));
                }

                conn.setConnectTimeout(20000);
                conn.setUseCaches(false);

                // We will write the URL encoded parameters onto the open connection
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The body must be written and closed before getResponseCode, which completes the
                // request and reads the status line.
                DataOutputStream netOs = new DataOutputStream(conn.getOutputStream());
                netOs.writeBytes(body);
                netOs.flush();
                netOs.close();

                // Check the response code
                int responseCode = conn.getResponseCode();
                // Stored for every status, failures included; if an IOException is thrown earlier
                // the value stays -1.
                synchronized (responseState) {
                    responseState.responseCode = responseCode;
                }
                // Only 200 is parsed; any other code leaves json null, which handleResponse
                // reports as failure.
                if (responseCode == 200) {
                    Log2.info(TAG(), "onBackground ok rspCode", responseCode);
                    json = JsonHelper.objectFromStream(conn.getInputStream());
                } else {
                    Log2.errorDetail(TAG(), "onBackground failure rspCode", responseCode);
                }

            } catch (MalformedURLException e) {
                Log2.errorDetail(TAG(), "onBackground MalformedURLException", e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                Log2.errorDetail(TAG(), "onBackground IOException", e.getMessage());
                e.printStackTrace();
            } finally {
                // Runs after objectFromStream has consumed the stream, so the parse is done before
                // the connection is dropped.
                if (conn != null) conn.disconnect();
            }

            return json;
        }

        @Override
        protected void onComplete(@Nullable JSONObject result, boolean isCancelled) {
            // The boolean result is unused here; on the async path the listener alone carries the
            // outcome.
            handleResponse(result);
        }

        @WorkerThread
        public boolean executeSync() {
            // Calls doInBackground on the caller's thread instead of start, then handles the
            // result immediately, so the listener fires before this returns.
            return handleResponse(doInBackground(new Void[0]));
        }

        /**
         * The listener is called with true after onTokensReceived. The null-json and
         * missing-access-token paths call it with false and return false.
         */
        protected boolean handleResponse(@Nullable JSONObject json) {
            if (json == null) {
                Log2.error(TAG(), "handleResponse invalid json response");
                if (listener != null) {
                    listener.onResult(false);
                }
                return false;
            }

            String accessToken = (String) JsonHelper.getValue(json, "access_token");
            String refreshToken = (String) JsonHelper.getValue(json, "refresh_token");

            if ((accessToken == null) || accessToken.isEmpty()) {
                Log2.error(TAG(), "handleResponse no access tokens returned");
                if (listener != null) {
                    listener.onResult(false);
                }
                return false;
            }

            // A missing refresh token is not a failure: a reply containing only access_token still
            // returns true, and onTokensReceived gets the refresh token as null or empty.
            if ((refreshToken == null) || refreshToken.isEmpty()) {
                Log2.warn(TAG(), "handleResponse no refresh tokens returned");
            }

            // Tokens are handed over before the listener runs, so a listener that calls
            // getAccessToken sees the new value.
            onTokensReceived(accessToken, refreshToken, json);
            if (listener != null) {
                listener.onResult(true);
            }

            return true;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class RequestAccessTokenTask extends TokenRequestTask {

        @NonNull
        final String authCode;

        RequestAccessTokenTask(@NonNull String authCode, @NonNull AuthCallback listener) {
            super("RequestAccessTokenTask", listener);
            this.authCode = authCode;
        }

        @NonNull
        @Override
        protected String buildRequestBody() {
            UrlBuilder uriBuilder = new UrlBuilder();

            if (!publicClient) {
                uriBuilder.putParam("client_id", clientId);
                uriBuilder.putParam("client_secret", clientSecret);
            }
            uriBuilder.putParam("redirect_uri", redirectUri);
            uriBuilder.putParam("code", authCode);
            uriBuilder.putParam("grant_type", "authorization_code");

            // Sends the verifier from the most recent getAuthorizationUrl call; calling that again
            // before this exchange replaces the verifier, so it no longer matches the first URL's
            // challenge.
            if (usesPkce()) {
                uriBuilder.putParam("code_verifier", codeVerifier);
            }

            String body  = uriBuilder.buildQuery();
            // buildQuery may start with '?', which a form body must not have; for example
            // "?code=x&grant_type=authorization_code" becomes
            // "code=x&grant_type=authorization_code".
            if (body.startsWith("?")) body = body.substring(1);
            return body;
        }
    }

    /**
     * Uses the refresh_token grant and sends no code_verifier, even when usesPkce is true.
     */
    @SuppressLint("StaticFieldLeak")
    private class RefreshAccessTokenTask extends TokenRequestTask {

        @NonNull
        final String refreshToken;

        RefreshAccessTokenTask(@NonNull String refreshToken, @Nullable AuthCallback listener) {
            super("RefreshAccessTokenTask", listener);
            this.refreshToken = refreshToken;
        }

        @NonNull
        @Override
        protected String buildRequestBody() {
            UrlBuilder uriBuilder = new UrlBuilder();

            if (!publicClient) {
                uriBuilder.putParam("client_id", clientId);
                uriBuilder.putParam("client_secret", clientSecret);
            }
            uriBuilder.putParam("grant_type", "refresh_token");
            uriBuilder.putParam("redirect_uri", redirectUri);
            uriBuilder.putParam("refresh_token", refreshToken);

            String body  = uriBuilder.buildQuery();
            if (body.startsWith("?")) body = body.substring(1);
            return body;
        }
    }

    /**
     * Sends the access token to the revoke URL; no callback receives the boolean it computes.
     */
    @SuppressLint("StaticFieldLeak")
    private class DeauthorizeTask extends TimedAsyncTask<Void, Void, Boolean> {

        @NonNull
        final String accessToken;

        public DeauthorizeTask(@NonNull String accessToken) {
            super(logTag, "DeauthorizeTask");
            this.accessToken = accessToken;
        }

        @Nullable
        @Override
        protected Boolean onBackground(@NonNull Void[] url) {
            // Null when no revokeUrl was passed to the constructor; the request is then skipped
            // and reported as failed.
            String baseUri = getRevokeUrl();
            if (baseUri == null) {
                Log2.error(TAG(), "onBackground mBaseDeauthorizeUrl is null");
                return false;
            }

            boolean success = false;
            HttpURLConnection connection = null;

            try {
                URL uri = new URL(baseUri);
                connection = HttpConnections.openConnection(uri);
                // Uses the "access_token" scheme here, unlike the "Bearer" scheme used for API
                // requests.
                connection.setRequestProperty("Authorization", "access_token " + accessToken);
                connection.setDoOutput(true);
                // HttpURLConnection throws IOException from getInputStream for error statuses such
                // as 401, so those end in the catch below rather than in the else branch.
                InputStream response = connection.getInputStream();

                // Check the response code
                int responseCode = connection.getResponseCode();

                if (responseCode == 200) {
                    Log2.infoDetail(TAG(), "onBackground rspCode", responseCode, "OK");

                    // Look for the access token in the response
                    JsonReader jReader = new JsonReader(new InputStreamReader(response));
                    jReader.beginObject();

                    // Success requires an access_token key with a non-empty value; other keys are
                    // skipped, and if the key repeats the last value decides, e.g.
                    // {"access_token":""} gives false.
                    while (jReader.hasNext()) {
                        String key = jReader.nextName();
                        if (key.equals("access_token")) {
                            String accessToken = jReader.nextString();
                            if ((accessToken == null) || accessToken.isEmpty()) {
                                Log2.errorDetail(TAG(), "onBackground FAILED", accessToken);
                                success = false;
                                continue;
                            }
                            success = true;
                        } else {
                            jReader.skipValue();
                        }
                    }

                    jReader.endObject();
                    jReader.close();
                } else {
                    Log2.errorDetail(TAG(), "onBackground FAILED rspCode", responseCode);
                }

            } catch (MalformedURLException e) {
                Log2.errorDetail(TAG(), "onBackground MalformedURLException", e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                Log2.errorDetail(TAG(), "onBackground IOException", e.getMessage());
                e.printStackTrace();
            } finally {
                if (connection != null) connection.disconnect();
            }

            return success;
        }
    }

    @NonNull private final String logTag;
    @NonNull private final String tokenUrl;
    @NonNull private final String clientSecret;
    @NonNull private final String clientId;
    @NonNull private final String authorizeUrl;
    @NonNull private final String redirectUri;
    @Nullable private final String revokeUrl;
    /**
     * Chooses where client credentials travel: a Basic header when true, form parameters when
     * false.
     */
    private final boolean publicClient;
    private final ResponseStateHolder responseState = new ResponseStateHolder();

    /**
     * Replaced together with codeVerifier by generateCodeChallenge; if that fails the previous
     * pair stays, so the two still match each other.
     */
    @NonNull private String codeChallenge = "5RUrH3zYJd6JCCQprU21zqJoPWoZMGUGkD8mCJUdk1Y"; // matches code_challenge param
    @NonNull private String codeVerifier = "bbdab2eec9706c7ebbeefd14635c43fcf2be78c24a1e3e0761bd33bbb04318ea"; // matches code_verifier param

    /**
     * Only API requests through BearerApiRequest call this hook; token and revoke requests do not.
     */
    protected void prepareConnection(@NonNull HttpURLConnection conn) {
        //NOOP
    }

    /**
     * A null return leaves the parameter out of the URL; getState and getApprovalPrompt below
     * follow the same rule.
     */
    protected String getScope() {
        return null;
    }

    protected String getState() {
        return null;
    }

    protected String getApprovalPrompt() {
        return null;
    }

    /**
     * When true, getAuthorizationUrl adds a challenge and the authorization-code exchange adds the
     * matching verifier.
     */
    protected boolean usesPkce() {
        return false;
    }

    @Nullable
    protected abstract String getRefreshToken();

    @Nullable
    protected abstract String getAccessToken();

    /**
     * Called on whichever thread handles the reply: onComplete for tasks started with start, the
     * caller's thread for refreshSynchronously.
     */
    protected abstract void onTokensReceived(@NonNull String accessToken,
                                             @Nullable String refreshToken,
                                             @NonNull JSONObject json);

    /**
     * callbackHandler is used as redirect_uri in all requests, and accessTokenUrl is the endpoint
     * for both token grants.
     */
    public OAuth2Client(@NonNull String clientId,
                        @NonNull String clientSecret,
                        @NonNull String authorizeUrl,
                        @Nullable String revokeUrl,
                        @NonNull String callbackHandler,
                        @NonNull String accessTokenUrl,
                        boolean usePublicClient,
                        @NonNull String logTag) {
        this.tokenUrl = accessTokenUrl;
        this.clientSecret = clientSecret;
        this.clientId = clientId;
        this.redirectUri = callbackHandler;
        this.authorizeUrl = authorizeUrl;
        this.revokeUrl = revokeUrl;
        this.publicClient = usePublicClient;
        this.logTag = "OAuth2Client-" + logTag;
    }

    /**
     * Makes a PKCE S256 pair: 32 random bytes give a 43-character unpadded base64url verifier (44
     * with the one '=' removed), and the SHA-256 digest of that verifier, again 32 bytes, gives a
     * 43-character challenge.
     */
    private void generateCodeChallenge() {
        SecureRandom sr = new SecureRandom();
        byte[] code = new byte[32];
        sr.nextBytes(code);
        String encoded = Base64.encodeToString(code, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            Log2.errorDetail(logTag, "generateCodeChallenge NoSuchAlgorithmException", e.getMessage());
            e.printStackTrace();
            // Leaves codeVerifier and codeChallenge unchanged, so the URL carries the previous
            // challenge.
            return;
        }

        // Both fields are assigned only after the challenge is computed, so they are never left
        // half updated.
        if (encoded != null && messageDigest != null) {
            messageDigest.update(encoded.getBytes());
            byte[] challenge = messageDigest.digest();
            String encodedChallenge = Base64.encodeToString(challenge, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            if (encodedChallenge != null) {
                codeVerifier = encoded;
                codeChallenge = encodedChallenge;
            }
        }
    }

    /**
     * Builds the authorization URL with the OAuth2 query parameters.
     */
    @NonNull
    public String getAuthorizationUrl() {
        // main url
        UrlBuilder uriBuilder = new UrlBuilder().setUrl(authorizeUrl);

        uriBuilder.putParam("client_id", clientId);
        uriBuilder.putParam("redirect_uri", redirectUri);

        uriBuilder.putParam("response_type", "code");

        String scope = getScope();
        if (scope != null) uriBuilder.putParam("scope", scope);

        String state = getState();
        if (state != null) uriBuilder.putParam("state", state);

        // Tells the remote server how to prompt the user; omitted when null
        String approvalPrompt = getApprovalPrompt();
        if (approvalPrompt != null) uriBuilder.putParam("approval_prompt", approvalPrompt);

        // PKCE: send the challenge derived from a freshly generated verifier
        if (usesPkce()) {
            // Regenerated on every call, so only the latest authorization URL matches the verifier
            // the code exchange will send.
            generateCodeChallenge();
            uriBuilder.putParam("code_challenge", codeChallenge);
            uriBuilder.putParam("code_challenge_method", "S256");
        }
        return uriBuilder.build();
    }

    /**
     * Runs in the background; the listener gets true only after onTokensReceived has stored the
     * tokens.
     */
    public final void requestAccessToken(@NonNull String authCode, @NonNull AuthCallback listener) {
        RequestAccessTokenTask task = new RequestAccessTokenTask(authCode, listener);
        task.start(new Void[0]);
    }

    @Nullable
    public final String getRevokeUrl() {
        // Adds the same client_id, redirect_uri, response_type and scope parameters as the
        // authorization URL.
        if (revokeUrl == null) return null;

        UrlBuilder uriBuilder = new UrlBuilder().setUrl(revokeUrl);

        uriBuilder.putParam("client_id", clientId);
        uriBuilder.putParam("redirect_uri", redirectUri);
        uriBuilder.putParam("response_type", "code");

        String scope = getScope();
        if (scope != null) uriBuilder.putParam("scope", scope);

        return uriBuilder.build();
    }

    @MainThread
    public final void deauthorize(@NonNull String accessToken) {
        DeauthorizeTask deAuthorizeTask = new DeauthorizeTask(accessToken);
        deAuthorizeTask.start(new Void[0]);
    }

    /**
     * Returns null when no body was parsed, including after a failed refresh, as well as whatever
     * getJsonObject gives for the parsed result.
     */
    @Nullable
    protected final JSONObject requestJson(@NonNull String url) {
        JsonObjectOrArray json = fetchJson(url, true);
        return json != null ? json.getJsonObject() : null;
    }

    @Nullable
    protected final ApiResponse requestResult(@NonNull String url) {
        return fetchResult(url, true);
    }

    /**
     * Reads under the same lock the token tasks write with, so a worker thread's latest value is
     * visible here.
     */
    public int getLastResponseCode() {
        synchronized (responseState) {
            return responseState.responseCode;
        }
    }

    public interface AuthCallback {
        void onResult(boolean isOk);
    }

    /**
     * With no stored refresh token the callback gets false at once on the calling thread, and no
     * task starts.
     */
    public final void refreshAccessToken(@NonNull AuthCallback authCallback) {
        String refreshToken = getRefreshToken();
        if (refreshToken != null) {
            RefreshAccessTokenTask refreshAccessTokenTask = new RefreshAccessTokenTask(refreshToken, authCallback);
            refreshAccessTokenTask.start(new Void[0]);
        } else {
            authCallback.onResult(false);
        }
    }

    // =======================================================  Synchronous Methods  =================================================

    private @Nullable JsonObjectOrArray fetchJson(@NonNull String url, boolean tryRefresh) {
        // A failed request (null ApiResponse) and a response without a body both come back as null
        // here.
        ApiResponse res = fetchResult(url, tryRefresh);
        if (res == null) {
            Log2.error(logTag, "fetchJSON fetchJSONResult FAILED");
            return null;
        }
        return res.getResult();
    }

    private @Nullable ApiResponse fetchResult(@NonNull String url, boolean tryRefresh) {

        BearerApiRequest bar = new BearerApiRequest(url);

        Pair<HttpURLConnection, JsonObjectOrArray> pair = bar.fetch();

        try {
            HttpURLConnection conn = pair.first;

            // A null connection means the fetch never got a connection, so no status can be read.
            if (conn == null) {
                Log2.error(logTag, "fetchJSONResult no HttpURLConnection");
                return null;
            }

            // Check the response code
            int responseCode = conn.getResponseCode();

            // A parsed body is returned with its status whatever that status is, so callers must
            // check getStatusCode.
            if (pair.second != null) {
                return new ApiResponse(responseCode, pair.second);
            } else if (tryRefresh && (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)) {
                if (!refreshSynchronously()) {
                    Log2.error(logTag, "fetchJSONResult refreshSynchronously FAILED");
                    return null;
                }
                return fetchResult(url, false);
            } else {
                // Non-401 failures, and a 401 on the retry, keep the status with a null result.
                return new ApiResponse(responseCode, null);
            }
        } catch (IOException e) {
            Log2.errorDetail(logTag, "fetchJSONResult IOException", e);
            e.printStackTrace();
            return null;
        }
    }

    @WorkerThread
    public final boolean refreshSynchronously() {
        return refreshSynchronously(null);
    }

    @WorkerThread
    public final boolean refreshSynchronously(@Nullable String refreshToken) {
        // An explicit token takes precedence over the stored one.
        refreshToken = refreshToken != null ? refreshToken : getRefreshToken();

        if (refreshToken == null) {
            Log2.error(logTag, "refreshSynchronously no refreshToken");
            return false;
        }

        RefreshAccessTokenTask refreshAccessTokenTask = new RefreshAccessTokenTask(refreshToken, null);
        // Blocks the calling thread on the network request, hence the worker-thread requirement.
        return refreshAccessTokenTask.executeSync();
    }
}
