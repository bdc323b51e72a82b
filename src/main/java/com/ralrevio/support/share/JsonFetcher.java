/*
 * Opens an HTTP connection to the stored URL, reads a JSON document from a 200 response and
 * reports the outcome through overridable hooks. fetch runs the inner task's doInBackground on the
 * calling thread and then deliverResult, which calls onSuccess when JSON was parsed and onFailure
 * otherwise. onPostExecute routes an asynchronous run's result to the same dispatcher. Subclasses
 * adjust the request in prepareConnection, which runs after the Accept header is set and before
 * the timeouts and connect. The returned pair holds the connection, already disconnected, and the
 * JSON or null.
 */
package com.ralrevio.support.share;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.http.HttpConnections;
import app.json.JsonHelper;
import app.json.JsonObjectOrArray;
import app.log.PrefixLogger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches JSON from a URL and passes it to a callback.
 */
public class JsonFetcher {

    private static final PrefixLogger LOG = new PrefixLogger("GetJSONTask");

    /**
     * One task per fetcher; fetch reaches its doInBackground through executeSync rather than
     * AsyncTask.execute, so repeated fetch calls reuse this same task.
     */
    private final JsonFetchTask task = new JsonFetchTask();

    @NonNull
    private final String url;

    public JsonFetcher(@NonNull String url) {
        this.url = url;
    }

    /**
     * @param connection is not yet connected
     */
    protected void prepareConnection(@NonNull HttpURLConnection connection) {
    }

    /**
     * @param connection is disconnected
     */
    protected void onSuccess(@NonNull HttpURLConnection connection, @NonNull JsonObjectOrArray json) {
    }

    /**
     * @param connection may be null.
     */
    protected void onFailure(@Nullable HttpURLConnection connection) {
    }

    /**
     * Non-static inner class so doInBackground can read the outer url and call the overridable
     * prepareConnection; the lint warning about holding the outer instance is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private class JsonFetchTask
            extends AsyncTask<Void, Void, Pair<HttpURLConnection, JsonObjectOrArray>> {

        @Override
        @NonNull
        protected Pair<HttpURLConnection, JsonObjectOrArray> doInBackground(Void... voids) {
            // Declared outside the try so the finally block can disconnect it and the result can
            // carry it; it stays null if parsing the URL or opening the connection throws.
            HttpURLConnection urlConnection = null;
            JsonObjectOrArray json = null;

            try {
                URL url = new URL(JsonFetcher.this.url);
                urlConnection = HttpConnections.openConnection(url);
                urlConnection.setRequestProperty("Accept", "application/json");
                prepareConnection(urlConnection);
                // These run after prepareConnection, so they replace any timeouts a subclass set
                // there: 20 s to connect and 60 s per read.
                urlConnection.setConnectTimeout(20000);
                urlConnection.setReadTimeout(60000);
                urlConnection.connect();

                int rspCode = urlConnection.getResponseCode();

                // Any status other than 200, including other 2xx codes, leaves json null and so
                // ends in onFailure.
                if (rspCode != HttpURLConnection.HTTP_OK) {
                    String message = urlConnection.getResponseMessage();
                    LOG.error("doInBackground rspCode", rspCode, "FAILED", message);
                } else {
                    LOG.verbose("doInBackground rspCode", rspCode, "OK");
                    try {
                        InputStream in = urlConnection.getInputStream();
                        BufferedInputStream bin = new BufferedInputStream(in);
                        json = JsonHelper.readDocument(bin);
                    } catch (ClassCastException e) {
                        LOG.error("doInBackground ClassCastException", e);
                    }
                }
            } catch (IOException e) {
                LOG.error("doInBackground IOException", e);
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return new Pair<>(urlConnection, json);
        }

        @NonNull
        @WorkerThread
        public final Pair<HttpURLConnection, JsonObjectOrArray> executeSync() {
            Pair<HttpURLConnection, JsonObjectOrArray> pair = doInBackground();
            deliverResult(pair);
            return pair;
        }

        @Override
        protected final void onPostExecute(
                @NonNull Pair<HttpURLConnection, JsonObjectOrArray> pair) {
            deliverResult(pair);
        }
    }

    //
    // Helpers
    //

    private void deliverResult(@NonNull Pair<HttpURLConnection, JsonObjectOrArray> pair) {
        // Success is decided by json alone; when json is set the connection is non-null, because
        // the document is read only after the connection opened.
        if (pair.second != null) {
            onSuccess(pair.first, pair.second);
        } else {
            onFailure(pair.first);
        }
    }

    @NonNull
    @WorkerThread
    public final Pair<HttpURLConnection, JsonObjectOrArray> fetch() {
        return task.executeSync();
    }

}
