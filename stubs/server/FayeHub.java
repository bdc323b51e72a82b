// Replacement server: the cloud's Faye (Bayeux) server for live tracking, over long-polling.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import server.ReplacementServer.Request;
import server.ReplacementServer.Response;

import static server.ReplacementServer.put;

/**
 * Handshake, connect, subscribe, publish and disconnect of the Bayeux protocol. A /meta/connect
 * is held until a message arrives for one of the client's channels or 10 s pass. Every published
 * message is kept per channel, so a viewer (GET /faye?channel=...) or a test can read the track.
 */
final class FayeHub {

    private static final long CONNECT_HOLD_MS = 10000;

    private final Object lock = new Object();
    private final Map<String, Set<String>> subscriptions = new HashMap<>();
    private final Map<String, List<JSONObject>> pending = new HashMap<>();
    /**
     * Real Faye keeps no history of published messages. This per-channel store, read back by the
     * GET route through published(), exists only in this stub.
     */
    private final Map<String, JSONArray> published = new HashMap<>();

    Response handle(Request request) {
        if (request.method.equals("GET")) {
            return Response.json(200, published(request.query.get("channel")));
        }
        JSONArray messages;
        try {
            String text = request.bodyText().trim();
            messages = text.startsWith("[") ? new JSONArray(text) : new JSONArray().put(new JSONObject(text));
        } catch (JSONException e) {
            return Response.error(400, "not Bayeux messages");
        }
        JSONArray replies = new JSONArray();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message != null) handleMessage(message, replies);
        }
        return Response.json(200, replies);
    }

    JSONArray published(String channel) {
        synchronized (lock) {
            JSONArray messages = channel != null ? published.get(channel) : null;
            return messages != null ? messages : new JSONArray();
        }
    }

    private void handleMessage(JSONObject message, JSONArray replies) {
        String channel = message.optString("channel");
        String clientId = message.optString("clientId", null);
        JSONObject reply = put(new JSONObject(), "channel", channel);
        if (message.has("id")) put(reply, "id", message.optString("id"));
        synchronized (lock) {
            switch (channel) {
                case "/meta/handshake": {
                    String id = UUID.randomUUID().toString();
                    subscriptions.put(id, new HashSet<String>());
                    pending.put(id, new ArrayList<JSONObject>());
                    put(reply, "successful", true);
                    put(reply, "clientId", id);
                    put(reply, "version", "1.0");
                    // Only long-polling is offered. A real Faye server also lists websocket,
                    // callback-polling and other connection types in its handshake.
                    put(reply, "supportedConnectionTypes", new JSONArray().put("long-polling"));
                    replies.put(reply);
                    return;
                }
                case "/meta/connect": {
                    if (!known(clientId, reply, replies)) return;
                    long until = System.currentTimeMillis() + CONNECT_HOLD_MS;
                    List<JSONObject> queue = pending.get(clientId);
                    while (queue != null && queue.isEmpty() && pending.containsKey(clientId)
                            && System.currentTimeMillis() < until) {
                        try {
                            lock.wait(Math.max(1, until - System.currentTimeMillis()));
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    put(reply, "successful", pending.containsKey(clientId));
                    put(reply, "clientId", clientId);
                    replies.put(reply);
                    if (queue != null) {
                        for (JSONObject delivered : queue) replies.put(delivered);
                        queue.clear();
                    }
                    return;
                }
                case "/meta/subscribe":
                case "/meta/unsubscribe": {
                    if (!known(clientId, reply, replies)) return;
                    String subscription = message.optString("subscription");
                    if (channel.equals("/meta/subscribe")) {
                        subscriptions.get(clientId).add(subscription);
                    } else {
                        subscriptions.get(clientId).remove(subscription);
                    }
                    put(reply, "successful", true);
                    put(reply, "subscription", subscription);
                    replies.put(reply);
                    return;
                }
                case "/meta/disconnect": {
                    if (!known(clientId, reply, replies)) return;
                    subscriptions.remove(clientId);
                    pending.remove(clientId);
                    lock.notifyAll();
                    put(reply, "successful", true);
                    replies.put(reply);
                    return;
                }
                default: {
                    // A publish
                    if (!known(clientId, reply, replies)) return;
                    publish(channel, message.opt("data"));
                    put(reply, "successful", true);
                    replies.put(reply);
                }
            }
        }
    }

    /** Keeps the data published to the channel and hands it to the channel's subscribers. */
    void publish(String channel, Object data) {
        synchronized (lock) {
            JSONObject delivered = put(new JSONObject(), "channel", channel);
            put(delivered, "data", data);
            JSONArray kept = published.get(channel);
            if (kept == null) {
                kept = new JSONArray();
                published.put(channel, kept);
            }
            kept.put(delivered);
            for (Map.Entry<String, Set<String>> entry : subscriptions.entrySet()) {
                if (entry.getValue().contains(channel)) pending.get(entry.getKey()).add(delivered);
            }
            lock.notifyAll();
        }
    }

    private boolean known(String clientId, JSONObject reply, JSONArray replies) {
        if (clientId != null && subscriptions.containsKey(clientId)) return true;
        put(reply, "successful", false);
        put(reply, "error", "401::Unknown client");
        replies.put(reply);
        return false;
    }
}
