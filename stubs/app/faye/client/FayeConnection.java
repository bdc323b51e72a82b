// Faye client stand-in: a working Bayeux client over long-polling HTTP (the Faye client library is not served).
package app.faye.client;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.http.HttpConnections;
import app.log.Log2;

/**
 * A Bayeux (Faye) client over the long-polling transport: a handshake gets the client id, then
 * /meta/connect requests are held open by the server and bring back the messages of the
 * subscribed channels. A socket URL (ws/wss) is reached over http/https at the same address.
 */
public class FayeConnection {

    @NonNull
    private static final String TAG = "FayeConnection";

    @NonNull
    private final String endpoint;

    @Nullable
    private final FayeExtension extension;

    @Nullable
    private volatile FayeConnectionListener listener = null;

    @NonNull
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    @NonNull
    private final AtomicInteger messageId = new AtomicInteger(0);

    /**
     * Set by the handshake; null while not connected.
     */
    @Nullable
    private volatile String clientId = null;

    private volatile boolean running = false;

    public FayeConnection(@NonNull String endpoint, @Nullable FayeExtension extension) {
        this.endpoint = endpoint.replaceFirst("^ws", "http");
        this.extension = extension;
    }

    public void setListener(@Nullable FayeConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * Handshakes and keeps connecting on a worker thread; the listener hears the outcome.
     */
    public void connectToServer() {
        running = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                connectLoop();
            }
        }, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Sends /meta/disconnect; the listener then hears onDisconnectedServer.
     */
    public void disconnectFromServer() {
        running = false;
        sender.execute(new Runnable() {
            @Override
            public void run() {
                String id = clientId;
                if (id != null) {
                    JSONObject message = newMessage("/meta/disconnect");
                    put(message, "clientId", id);
                    send(message);
                }
                closed();
            }
        });
    }

    /**
     * Sends data to a channel. ext, a JSON text, replaces the connection's extension for this
     * message.
     */
    public void publish(@NonNull final String channel, @NonNull final JSONObject data, @Nullable final String ext,
                        @Nullable final String id) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject message = newMessage(channel);
                put(message, "data", data);
                put(message, "clientId", clientId);
                if (id != null) {
                    put(message, "id", id);
                }
                JSONObject extJson = FayeExtension.parse(ext);
                if (extJson != null) {
                    put(message, "ext", extJson);
                }
                JSONArray answer = send(message);
                if (answer == null || !isSuccessful(answer, channel)) {
                    Log2.error(TAG, "publish FAILED", channel);
                }
            }
        });
    }

    @WorkerThread
    private void connectLoop() {
        JSONObject handshake = newMessage("/meta/handshake");
        put(handshake, "version", "1.0");
        put(handshake, "supportedConnectionTypes", new JSONArray().put("long-polling"));
        JSONArray answer = send(handshake);
        JSONObject reply = answer != null ? find(answer, "/meta/handshake") : null;
        if (reply == null || !reply.optBoolean("successful", false) || reply.optString("clientId", "").isEmpty()) {
            Log2.error(TAG, "connectToServer handshake FAILED");
            closed();
            return;
        }
        clientId = reply.optString("clientId");
        boolean announced = false;
        while (running) {
            JSONObject connect = newMessage("/meta/connect");
            put(connect, "clientId", clientId);
            put(connect, "connectionType", "long-polling");
            answer = send(connect);
            if (!running) {
                break;
            }
            if (answer == null || !isSuccessful(answer, "/meta/connect")) {
                Log2.error(TAG, "connect FAILED");
                running = false;
                closed();
                return;
            }
            if (!announced) {
                announced = true;
                FayeConnectionListener l = listener;
                if (l != null) l.onConnectedServer(this);
            }
            for (int i = 0; i < answer.length(); i++) {
                JSONObject message = answer.optJSONObject(i);
                if (message != null && !message.optString("channel").startsWith("/meta/")) {
                    FayeConnectionListener l = listener;
                    if (l != null) l.onReceivedMessage(this, message.toString());
                }
            }
        }
    }

    private synchronized void closed() {
        clientId = null;
        FayeConnectionListener l = listener;
        if (l != null) l.onDisconnectedServer(this);
    }

    @NonNull
    private JSONObject newMessage(@NonNull String channel) {
        JSONObject message = new JSONObject();
        put(message, "channel", channel);
        put(message, "id", Integer.toString(messageId.incrementAndGet()));
        JSONObject ext = extension != null ? extension.toJson() : null;
        if (ext != null) {
            put(message, "ext", ext);
        }
        return message;
    }

    private static void put(@NonNull JSONObject json, @NonNull String key, @Nullable Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Log2.error(TAG, "put JSONException", e);
        }
    }

    @Nullable
    private static JSONObject find(@NonNull JSONArray answer, @NonNull String channel) {
        for (int i = 0; i < answer.length(); i++) {
            JSONObject message = answer.optJSONObject(i);
            if (message != null && channel.equals(message.optString("channel"))) {
                return message;
            }
        }
        return null;
    }

    private static boolean isSuccessful(@NonNull JSONArray answer, @NonNull String channel) {
        JSONObject reply = find(answer, channel);
        return reply != null && reply.optBoolean("successful", false);
    }

    /**
     * POSTs one message; the server answers with an array of messages.
     */
    @Nullable
    @WorkerThread
    private JSONArray send(@NonNull JSONObject message) {
        HttpURLConnection conn = null;
        try {
            conn = HttpConnections.openConnectionWithMethod(new URL(endpoint), "POST");
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(60000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            byte[] body = new JSONArray().put(message).toString().getBytes(StandardCharsets.UTF_8);
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream os = conn.getOutputStream();
            os.write(body);
            os.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log2.error(TAG, "send rspCode", conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int count;
            while ((count = in.read(chunk)) > 0) {
                buffer.write(chunk, 0, count);
            }
            in.close();
            return new JSONArray(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Log2.error(TAG, "send", e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
