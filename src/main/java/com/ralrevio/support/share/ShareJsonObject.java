/*
 * Wraps a share site's JSON answer, adding key-path lookups and dates over JsonObjectWrapper. Its
 * static helpers GET a document with a bearer token through JsonFetcher. They return only the
 * parsed body and drop the connection, and they block, so they must run on a worker thread.
 */
package com.ralrevio.support.share;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.net.HttpURLConnection;

import org.json.JSONObject;

import app.json.JsonHelper;
import app.json.JsonObjectOrArray;
import app.json.JsonObjectWrapper;
import app.units.TimeInstant;

/**
 * A JSON object answered by a share site's API.
 */
public class ShareJsonObject extends JsonObjectWrapper {

    public ShareJsonObject(@NonNull JSONObject json) {
        super(json);
    }

    /**
     * @return the value at the key path (levels separated by ':'), or null
     */
    @Nullable
    public Object getValue(@NonNull String key) {
        // A key "a:b" reads field b inside object a. A missing level gives null.
        return JsonHelper.getValue(getJson(), key);
    }

    @Nullable
    public TimeInstant getDate(@NonNull String key) {
        // Same as getTimeInstant, under the name used by share-site code.
        return getTimeInstant(key);
    }

    /**
     * GETs the JSON document at url with the given bearer token.
     */
    @Nullable
    @WorkerThread
    static JsonObjectOrArray fetchDocument(@NonNull String url, @NonNull final String accessToken) {
        // prepareConnection adds the bearer header before the request is sent.
        Pair<HttpURLConnection, JsonObjectOrArray> pair = new JsonFetcher(url) {
            @Override
            protected void prepareConnection(@NonNull HttpURLConnection connection) {
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            }
        }.fetch();
        // Only the parsed document is returned. The connection in pair.first is not used, and a
        // failed fetch yields whatever null the fetcher put here.
        return pair.second;
    }

    @Nullable
    @WorkerThread
    public static JSONObject fetchJson(@NonNull String url, @NonNull String accessToken) {
        JsonObjectOrArray document = fetchDocument(url, accessToken);
        // A null document gives null rather than throwing.
        return document != null ? document.getJsonObject() : null;
    }

    @Nullable
    @WorkerThread
    public static JSONObject fetchJsonObject(@NonNull String url, @NonNull String accessToken) {
        // Same result as fetchJson.
        return fetchJson(url, accessToken);
    }
}
