// Replacement server: the Parse server (REST) behind the routes and the Parse accounts.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import server.ReplacementServer.Request;
import server.ReplacementServer.Response;

import static server.ReplacementServer.put;

/**
 * Objects by class with create, update (plain values and the Delete and Increment operations),
 * delete, get and query (where with equality, $lt, $lte, $gt, $gte, $ne, $in, $exists and
 * $regex; order; limit; skip; count), batches, users (sign-up, login, users/me) and files. The
 * Parse SDK sends reads as POST with "_method": "GET"; those are answered as the GET they stand
 * for.
 */
final class ParseApi {

    private final ReplacementServer server;
    private final Object lock = new Object();
    private final Map<String, Map<String, JSONObject>> classes = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();

    ParseApi(ReplacementServer server) {
        this.server = server;
    }

    Response handle(Request request, String path) throws IOException {
        if (path.startsWith("/files/")) return file(request, path);
        JSONObject body = request.json();
        String method = body.has("_method") ? body.optString("_method") : request.method;
        body.remove("_method");
        if (method.equals("GET")) {
            // Parameters come in the body or the query
            for (Map.Entry<String, String> entry : request.query.entrySet()) put(body, entry.getKey(), entry.getValue());
        }
        synchronized (lock) {
            try {
                // The session token is used only by users/me and logout. No ACL or class-level
                // permission that Parse would enforce is checked for any object here.
                return command(method, path, body, request.header("X-Parse-Session-Token"));
            } catch (JSONException e) {
                return parseError(400, 107, "bad JSON: " + e.getMessage());
            }
        }
    }

    private Response command(String method, String path, JSONObject body, String session) throws JSONException {
        String[] p = path.substring(1).split("/");
        switch (p[0]) {
            case "classes":
                if (p.length == 2) {
                    if (method.equals("POST")) return Response.json(201, create(p[1], body));
                    return Response.json(200, query(p[1], body));
                }
                return object(method, p[1], p[2], body);
            case "users":
                if (p.length == 1 && method.equals("POST")) return signUp(body);
                if (p.length == 2 && p[1].equals("me")) {
                    String userId = session != null ? sessions.get(session) : null;
                    if (userId == null) return parseError(400, 209, "invalid session token");
                    return Response.json(200, table("_User").get(userId));
                }
                return p.length == 1 ? Response.json(200, query("_User", body)) : object(method, "_User", p[1], body);
            case "login":
                return logIn(body);
            case "logout":
                if (session != null) sessions.remove(session);
                return Response.json(200, new JSONObject());
            case "batch":
                return batch(body, session);
            case "config":
                // Always answers an empty parameter set, whereas Parse returns the values saved in
                // its config.
                return Response.json(200, put(new JSONObject(), "params", new JSONObject()));
            case "events":
                return Response.json(200, new JSONObject());
            default:
                return parseError(404, 119, "no such endpoint " + path);
        }
    }

    private Map<String, JSONObject> table(String className) {
        Map<String, JSONObject> table = classes.get(className);
        if (table == null) {
            table = new LinkedHashMap<>();
            classes.put(className, table);
        }
        return table;
    }

    private JSONObject create(String className, JSONObject fields) throws JSONException {
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        String now = CloudApi.formatTime(System.currentTimeMillis());
        JSONObject object = new JSONObject();
        put(object, "objectId", id);
        put(object, "createdAt", now);
        put(object, "updatedAt", now);
        apply(object, fields);
        table(className).put(id, object);
        JSONObject answer = put(new JSONObject(), "objectId", id);
        return put(answer, "createdAt", now);
    }

    private Response object(String method, String className, String id, JSONObject fields) throws JSONException {
        JSONObject object = table(className).get(id);
        if (object == null) return parseError(404, 101, "Object not found.");
        switch (method) {
            case "PUT": {
                apply(object, fields);
                String now = CloudApi.formatTime(System.currentTimeMillis());
                put(object, "updatedAt", now);
                return Response.json(200, put(new JSONObject(), "updatedAt", now));
            }
            case "DELETE":
                table(className).remove(id);
                return Response.json(200, new JSONObject());
            default:
                return Response.json(200, object);
        }
    }

    private static void apply(JSONObject object, JSONObject fields) throws JSONException {
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = fields.get(key);
            if (key.equals("objectId") || key.equals("createdAt") || key.equals("updatedAt")) continue;
            if (value instanceof JSONObject && ((JSONObject) value).has("__op")) {
                JSONObject op = (JSONObject) value;
                switch (op.optString("__op")) {
                    case "Delete":
                        object.remove(key);
                        break;
                    case "Increment":
                        // The stored value is read as 0 when absent or not a number and then
                        // overwritten, where Parse refuses to increment a field of another type.
                        object.put(key, object.optDouble(key, 0) + op.optDouble("amount", 1));
                        break;
                    default:
                        // Any other operation, such as Add, AddUnique or Remove, replaces the
                        // field with its objects list, or null without one, whereas Parse adds to
                        // or removes from the existing array.
                        object.put(key, op.opt("objects") != null ? op.opt("objects") : JSONObject.NULL);
                        break;
                }
            } else {
                object.put(key, value);
            }
        }
    }

    private JSONObject query(String className, JSONObject params) throws JSONException {
        Object whereValue = params.opt("where");
        JSONObject where = whereValue instanceof JSONObject ? (JSONObject) whereValue
                : whereValue instanceof String ? new JSONObject((String) whereValue) : new JSONObject();
        List<JSONObject> results = new ArrayList<>();
        for (JSONObject object : table(className).values()) {
            if (matches(object, where)) results.add(object);
        }
        String order = params.optString("order", "");
        if (!order.isEmpty()) {
            for (int i = order.split(",").length - 1; i >= 0; i--) {
                final String key = order.split(",")[i].trim();
                final boolean descending = key.startsWith("-");
                final String field = descending ? key.substring(1) : key;
                Comparator<JSONObject> comparator = new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        return compareValues(a.opt(field), b.opt(field));
                    }
                };
                Collections.sort(results, descending ? Collections.reverseOrder(comparator) : comparator);
            }
        }
        int total = results.size();
        int skip = Math.min(total, optInt(params, "skip", 0));
        int limit = optInt(params, "limit", 100);
        JSONArray page = new JSONArray();
        for (int i = skip; i < Math.min(total, skip + limit); i++) page.put(results.get(i));
        JSONObject answer = put(new JSONObject(), "results", page);
        if (params.has("count")) put(answer, "count", total);
        return answer;
    }

    private static int optInt(JSONObject params, String key, int def) {
        Object value = params.opt(key);
        try {
            return value == null ? def : Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static boolean matches(JSONObject object, JSONObject where) {
        for (Iterator<String> keys = where.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object condition = where.opt(key);
            Object value = object.opt(key);
            if (condition instanceof JSONObject && !((JSONObject) condition).has("__type")) {
                JSONObject ops = (JSONObject) condition;
                for (Iterator<String> names = ops.keys(); names.hasNext(); ) {
                    String op = names.next();
                    Object operand = ops.opt(op);
                    boolean ok;
                    switch (op) {
                        case "$lt": ok = value != null && compareValues(value, operand) < 0; break;
                        case "$lte": ok = value != null && compareValues(value, operand) <= 0; break;
                        case "$gt": ok = value != null && compareValues(value, operand) > 0; break;
                        case "$gte": ok = value != null && compareValues(value, operand) >= 0; break;
                        case "$ne": ok = value == null || compareValues(value, operand) != 0; break;
                        case "$exists": ok = (value != null) == Boolean.TRUE.equals(operand); break;
                        case "$regex": ok = value != null && java.util.regex.Pattern.compile(String.valueOf(operand)).matcher(value.toString()).find(); break;
                        case "$in": {
                            ok = false;
                            JSONArray options = (JSONArray) operand;
                            for (int i = 0; i < options.length(); i++) ok |= value != null && compareValues(value, options.opt(i)) == 0;
                            break;
                        }
                        // Operators not listed above, among them $nin, $all and $options, make the
                        // object fail to match rather than being applied as in Parse.
                        default: ok = false;
                    }
                    if (!ok) return false;
                }
            } else if (value == null || compareValues(value, condition) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Numbers by value, dates by their ISO text, anything else by its text.
     */
    private static int compareValues(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object plain(Object value) {
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            if ("Date".equals(json.optString("__type"))) return json.optString("iso");
            if ("Pointer".equals(json.optString("__type"))) return json.optString("objectId");
        }
        return value == JSONObject.NULL ? null : value;
    }

    // Users

    private Response signUp(JSONObject fields) throws JSONException {
        String username = fields.optString("username", "");
        String password = fields.optString("password", "");
        // A missing username and a missing password both give code 200 here, while Parse gives 200
        // for the username and 201 for the password.
        if (username.isEmpty() || password.isEmpty()) return parseError(400, 200, "username and password needed");
        for (JSONObject user : table("_User").values()) {
            if (user.optString("username").equals(username)) return parseError(400, 202, "Account already exists for this username.");
        }
        fields.remove("password");
        JSONObject answer = create("_User", fields);
        passwords.put(answer.optString("objectId"), password);
        String session = "r:" + UUID.randomUUID();
        sessions.put(session, answer.optString("objectId"));
        return Response.json(201, put(answer, "sessionToken", session));
    }

    private Response logIn(JSONObject params) throws JSONException {
        for (JSONObject user : table("_User").values()) {
            String id = user.optString("objectId");
            if (user.optString("username").equals(params.optString("username"))
                    && params.optString("password").equals(passwords.get(id))) {
                String session = "r:" + UUID.randomUUID();
                sessions.put(session, id);
                JSONObject answer = new JSONObject(user.toString());
                return Response.json(200, put(answer, "sessionToken", session));
            }
        }
        return parseError(404, 101, "Invalid username/password.");
    }

    private Response batch(JSONObject body, String session) throws JSONException {
        JSONArray requests = body.optJSONArray("requests");
        JSONArray answers = new JSONArray();
        for (int i = 0; requests != null && i < requests.length(); i++) {
            JSONObject one = requests.getJSONObject(i);
            String path = one.optString("path");
            int at = path.indexOf("/classes/");
            if (at < 0) at = path.indexOf("/users");
            Response response = command(one.optString("method"), path.substring(Math.max(0, at)),
                    one.optJSONObject("body") != null ? one.getJSONObject("body") : new JSONObject(), session);
            JSONObject result = new JSONObject(new String(response.body, java.nio.charset.StandardCharsets.UTF_8));
            answers.put(put(new JSONObject(), response.status < 400 ? "success" : "error", result));
        }
        return Response.json(200, answers);
    }

    // Files

    private Response file(Request request, String path) throws IOException {
        String name = path.substring("/files/".length());
        if (request.method.equals("POST")) {
            String stored = UUID.randomUUID().toString().replace("-", "") + "_" + name;
            ReplacementServer.writeFile(server.fileFor(request.host, "/parse/files/" + stored), request.body);
            JSONObject answer = put(new JSONObject(), "name", stored);
            put(answer, "url", server.getUrl() + "/" + request.host + "/parse/files/" + stored);
            return Response.json(201, answer);
        }
        File file = server.fileFor(request.host, "/parse/files/" + name);
        if (!file.isFile()) return parseError(404, 122, "no such file");
        // Every file is served as application/octet-stream, where Parse sets the content type from
        // the file name's extension.
        return new Response(200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private static Response parseError(int status, int code, String message) {
        JSONObject json = put(new JSONObject(), "code", code);
        return Response.json(status, put(json, "error", message));
    }
}
