// Replacement server: the vendor cloud's REST API (accounts, workouts, routes, live tracking, settings).
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import server.ReplacementServer.Request;
import server.ReplacementServer.Response;

import static server.ReplacementServer.put;

/**
 * Keeps accounts and what the users' apps send, and answers with it. A user signs up (POST users)
 * or logs in (POST sessions) and then sends the token in WF-USER-TOKEN. Workouts carry their
 * participants, each participant its workout summary, each summary its FIT file and uploads; GET
 * users/{id}/workouts gives them back nested, 50 a page, filtered by updated_after. Routes, the
 * live-track session, its links and every other collection are kept per user as given, each
 * object with an id and created_at/updated_at.
 */
final class CloudApi {

    private static final int PER_PAGE = 50;

    private final ReplacementServer server;
    private final Object lock = new Object();
    private int nextId = 1;

    private final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    private final Map<Integer, String> passwords = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, JSONObject> workouts = new LinkedHashMap<>();
    /** Other collections, by user id and collection path ("routes", "livetrack_links", ...). */
    private final Map<String, List<JSONObject>> collections = new HashMap<>();

    private final DailyFiles daily;

    CloudApi(ReplacementServer server) {
        this.server = server;
        this.daily = new DailyFiles(server);
    }

    // Accounts

    JSONObject addUser(String email, String password, String first, String last) {
        synchronized (lock) {
            int id = nextId++;
            JSONObject user = stamp(new JSONObject(), id);
            put(user, "email", email);
            put(user, "first", first);
            put(user, "last", last);
            put(user, "token", UUID.randomUUID().toString());
            put(user, "livetrack_token", UUID.randomUUID().toString());
            users.put(id, user);
            passwords.put(id, password);
            tokens.put(user.optString("token"), id);
            return user;
        }
    }

    private JSONObject userByEmail(String email) {
        for (JSONObject user : users.values()) {
            if (user.optString("email").equalsIgnoreCase(email)) return user;
        }
        return null;
    }

    // Dispatch

    Response handle(Request request, String path) throws IOException {
        synchronized (lock) {
            String[] p = path.substring(1).split("/");
            String method = request.method;
            JSONObject body = request.json();

            if (p[0].equals("users") && p.length == 1 && method.equals("POST")) return signUp(body);
            if (p[0].equals("sessions") && method.equals("POST")) return logIn(body);
            if (p[0].equals("password_resets") && method.equals("POST")) {
                return userByEmail(body.optString("email")) != null ? Response.json(200, new JSONObject())
                        : Response.error(404, "no such email");
            }

            Integer userId = tokens.get(String.valueOf(request.header("WF-USER-TOKEN")));
            if (userId == null) return Response.error(401, "not logged in");

            if (p[0].equals("users") && p.length == 2) return user(request, userId, p[1], body);
            if (p[0].equals("users") && p.length == 3 && p[2].equals("workouts")) {
                if (!p[1].equals(String.valueOf(userId))) return Response.error(403, "not your workouts");
                if (method.equals("GET")) return workoutsPage(userId, request);
                if (method.equals("POST")) return Response.json(200, createWorkout(userId, unwrap(body, "workout")));
            }
            if (p[0].equals("users") && p.length == 4 && p[2].equals("workout_summaries") && method.equals("DELETE")) {
                JSONObject summary = findSummary(num(p[3]));
                if (summary == null) return Response.error(404, "no such summary");
                put(summary, "deleted", true);
                touch(summary);
                return Response.json(200, summary);
            }
            if (p[0].equals("workouts") && p.length >= 2) return workout(request, userId, p, body);
            if (p[0].equals("workout_summaries") && p.length == 3) return summaryChild(userId, p, body, method);
            if (p[0].equals("workout_upload_locks") && p.length == 2 && method.equals("DELETE")) {
                return Response.json(200, new JSONObject());
            }
            if (p[0].equals("livetrack") && p.length == 1 && (method.equals("POST") || method.equals("PUT"))) {
                return Response.json(200, liveTrackSession(userId, body));
            }
            if (p[0].equals("livetrack_searches") && method.equals("POST")) return liveTrackSearch(userId);
            if (p[0].equals("devices") && p.length == 1 && method.equals("PUT")) return registerDevices(userId, body);
            if (p[0].equals("gps_pa_files") && method.equals("GET")) return gpsPaFiles();
            if (p[0].equals("user_daily_files") && method.equals("POST")) {
                return daily.upload(userId, nextId++, unwrap(body, "user_daily_file"));
            }
            if (p[0].equals("user_daily_summaries") && method.equals("GET")) return daily.summaries(userId, request);
            return collection(userId, p, method, body, request);
        }
    }

    private Response signUp(JSONObject body) {
        JSONObject fields = unwrap(body, "user");
        String email = fields.optString("email", "");
        String password = fields.optString("password", "");
        if (email.isEmpty() || password.isEmpty()) return Response.error(422, "email and password are needed");
        if (userByEmail(email) != null) return Response.error(422, "email is taken");
        JSONObject user = addUser(email, password, fields.optString("first", ""), fields.optString("last", ""));
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("password")) put(user, key, fields.opt(key));
        }
        return Response.json(200, user);
    }

    private Response logIn(JSONObject body) {
        JSONObject user = userByEmail(body.optString("email"));
        if (user == null || !passwords.get(user.optInt("id")).equals(body.optString("password"))) {
            return Response.error(401, "wrong email or password");
        }
        return Response.json(200, user);
    }

    private Response user(Request request, int userId, String id, JSONObject body) {
        if (!id.equals(String.valueOf(userId))) return Response.error(403, "not your account");
        JSONObject user = users.get(userId);
        if (request.method.equals("PUT")) {
            merge(user, unwrap(body, "user"));
            touch(user);
        }
        return Response.json(200, user);
    }

    // Workouts

    JSONArray workoutsOf(int userId) {
        synchronized (lock) {
            JSONArray list = new JSONArray();
            for (JSONObject workout : workouts.values()) {
                if (workout.optInt("user_id") == userId || participantOf(workout, userId) != null) list.put(workout);
            }
            return list;
        }
    }

    private Response workoutsPage(int userId, Request request) {
        long after = parseTime(request.query.get("updated_after"));
        int page = Math.max(1, (int) num(request.query.getOrDefault("page", "1")));
        int perPage = (int) num(request.query.getOrDefault("per_page", String.valueOf(PER_PAGE)));
        List<JSONObject> matching = new ArrayList<>();
        JSONArray all = workoutsOf(userId);
        for (int i = 0; i < all.length(); i++) {
            JSONObject workout = all.optJSONObject(i);
            if (parseTime(workout.optString("updated_at")) > after) matching.add(workout);
        }
        JSONArray pageList = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(matching.size(), page * perPage); i++) pageList.put(matching.get(i));
        return Response.json(200, put(new JSONObject(), "workouts", pageList));
    }

    private JSONObject createWorkout(int userId, JSONObject fields) {
        int id = nextId++;
        JSONObject workout = merge(stamp(new JSONObject(), id), fields);
        put(workout, "user_id", userId);
        put(workout, "participants", new JSONArray());
        workouts.put(id, workout);
        return workout;
    }

    private Response workout(Request request, int userId, String[] p, JSONObject body) throws IOException {
        JSONObject workout = workouts.get((int) num(p[1]));
        if (workout == null) return Response.error(404, "no such workout");
        String method = request.method;
        if (p.length == 2) {
            if (method.equals("PUT")) merge(workout, unwrap(body, "workout"));
            if (method.equals("DELETE")) put(workout, "deleted", true);
            if (!method.equals("GET")) touch(workout);
            return Response.json(200, workout);
        }
        JSONArray participants = workout.optJSONArray("participants");
        switch (p[2]) {
            case "participants": {
                if (p.length == 3 && method.equals("POST")) {
                    JSONObject fields = unwrap(body, "participant");
                    JSONObject participant = participantOf(workout, fields.optInt("user_id", userId));
                    if (participant == null) {
                        participant = stamp(new JSONObject(), nextId++);
                        put(participant, "workout_id", workout.optInt("id"));
                        put(participant, "user_id", userId);
                        put(participant, "workout_summary", JSONObject.NULL);
                        participants.put(participant);
                    }
                    merge(participant, fields);
                    touch(workout);
                    return Response.json(200, participant);
                }
                JSONObject participant = p.length == 4 ? byId(participants, num(p[3])) : null;
                if (participant == null) return Response.error(404, "no such participant");
                if (method.equals("PUT")) {
                    merge(participant, unwrap(body, "participant"));
                    touch(workout);
                }
                return Response.json(200, participant);
            }
            case "workout_summaries": {
                JSONObject fields = unwrap(body, "workout_summary");
                if (p.length == 3 && method.equals("POST")) {
                    JSONObject participant = fields.has("participant_id")
                            ? byId(participants, fields.optInt("participant_id")) : participantOf(workout, userId);
                    if (participant == null) {
                        participant = stamp(new JSONObject(), nextId++);
                        put(participant, "workout_id", workout.optInt("id"));
                        put(participant, "user_id", userId);
                        participants.put(participant);
                    }
                    JSONObject summary = merge(stamp(new JSONObject(), nextId++), fields);
                    put(summary, "workout_id", workout.optInt("id"));
                    put(summary, "participant_id", participant.optInt("id"));
                    put(summary, "workout_uploads", new JSONArray());
                    put(participant, "workout_summary", summary);
                    touch(workout);
                    return Response.json(200, summary);
                }
                JSONObject summary = p.length == 4 ? findSummary(num(p[3])) : null;
                if (summary == null) return Response.error(404, "no such summary");
                if (method.equals("PUT")) {
                    merge(summary, fields);
                    touch(summary);
                }
                return Response.json(200, summary);
            }
            case "workout_files": {
                if (!method.equals("POST")) break;
                Map<String, Object> parts = ReplacementServer.parseMultipart(request);
                if (!(parts.get("file") instanceof byte[])) return Response.error(422, "no file");
                JSONObject participant = parts.containsKey("participant_id")
                        ? byId(participants, num(String.valueOf(parts.get("participant_id")))) : participantOf(workout, userId);
                JSONObject summary = participant != null ? participant.optJSONObject("workout_summary") : null;
                if (summary == null) return Response.error(422, "no workout summary for the file");
                int fileId = nextId++;
                String name = "workout_files/" + fileId + "/" + parts.get("file.filename");
                ReplacementServer.writeFile(server.fileFor("files.fitcloud.example", "/" + name), (byte[]) parts.get("file"));
                JSONObject file = put(new JSONObject(), "url", "https://files.fitcloud.example/" + name);
                JSONObject workoutFile = put(stamp(new JSONObject(), fileId), "file", file);
                put(summary, "workout_file", workoutFile);
                touch(workout);
                return Response.json(200, workoutFile);
            }
            default:
                break;
        }
        return Response.error(404, "no such workout resource " + p[2]);
    }

    private Response summaryChild(int userId, String[] p, JSONObject body, String method) {
        JSONObject summary = findSummary(num(p[1]));
        if (summary == null) return Response.error(404, "no such summary");
        if (p[2].equals("workout_uploads") && method.equals("POST")) {
            JSONObject upload = merge(stamp(new JSONObject(), nextId++), unwrap(body, "workout_upload"));
            put(upload, "workout_summary_id", summary.optInt("id"));
            put(upload, "user_id", userId);
            summary.optJSONArray("workout_uploads").put(upload);
            touch(summary);
            return Response.json(200, upload);
        }
        if (p[2].equals("workout_upload_locks") && method.equals("POST")) {
            // The first asker gets the lock; later ones see the upload it made, if any.
            JSONObject lockJson = merge(stamp(new JSONObject(), nextId++), unwrap(body, "workout_upload_lock"));
            boolean granted = !summary.has("upload_lock");
            put(lockJson, "lock_granted", granted);
            if (granted) {
                put(summary, "upload_lock", lockJson.optInt("id"));
            } else {
                JSONArray uploads = summary.optJSONArray("workout_uploads");
                for (int i = 0; i < uploads.length(); i++) {
                    JSONObject upload = uploads.optJSONObject(i);
                    if (upload.optInt("share_site_id") == lockJson.optInt("share_site_id")) put(lockJson, "workout_upload", upload);
                }
            }
            return Response.json(200, lockJson);
        }
        return Response.error(404, "no such summary resource " + p[2]);
    }

    private JSONObject findSummary(long summaryId) {
        for (JSONObject workout : workouts.values()) {
            JSONArray participants = workout.optJSONArray("participants");
            for (int i = 0; i < participants.length(); i++) {
                JSONObject summary = participants.optJSONObject(i).optJSONObject("workout_summary");
                if (summary != null && summary.optInt("id") == summaryId) return summary;
            }
        }
        return null;
    }

    private static JSONObject participantOf(JSONObject workout, int userId) {
        JSONArray participants = workout.optJSONArray("participants");
        for (int i = 0; participants != null && i < participants.length(); i++) {
            JSONObject participant = participants.optJSONObject(i);
            if (participant.optInt("user_id") == userId) return participant;
        }
        return null;
    }

    /**
     * A change to anything within a workout makes the whole workout new to the next pull.
     */
    private void touch(JSONObject object) {
        String now = formatTime(System.currentTimeMillis());
        put(object, "updated_at", now);
        int workoutId = object.optInt("workout_id", -1);
        JSONObject workout = workouts.get(workoutId);
        if (workout != null) put(workout, "updated_at", now);
    }

    // Live tracking

    private JSONObject liveTrackSession(int userId, JSONObject body) {
        List<JSONObject> sessions = list(userId, "livetrack");
        JSONObject session = sessions.isEmpty() ? null : sessions.get(0);
        if (session == null) {
            session = stamp(new JSONObject(), nextId++);
            put(session, "user_id", userId);
            put(session, "faye", users.get(userId).optString("livetrack_token"));
            sessions.add(session);
        }
        merge(session, body);
        put(session, "updated_at", formatTime(System.currentTimeMillis()));
        return session;
    }

    /**
     * The user's own app opens a live-track session, as it does when a ride starts, and publishes
     * where the rider is.
     */
    void startLiveTrack(int userId, double lat, double lon) {
        String channel;
        synchronized (lock) {
            channel = "/livetrack/" + liveTrackSession(userId, new JSONObject()).optString("faye");
        }
        JSONObject point = put(new JSONObject(), "user_id", userId);
        put(point, "lat", lat);
        put(point, "lon", lon);
        server.faye.publish(channel, point);
    }

    /** The user's live-track links. */
    JSONArray liveTrackLinks(int userId) {
        synchronized (lock) {
            return new JSONArray(list(userId, "livetrack_links"));
        }
    }

    /**
     * The other users that are tracking live, with where they were last (the last point that their
     * app published on their live-track channel).
     */
    private Response liveTrackSearch(int userId) {
        JSONArray riders = new JSONArray();
        for (JSONObject user : users.values()) {
            int id = user.optInt("id");
            if (id != userId && !list(id, "livetrack").isEmpty()) {
                JSONObject rider = put(new JSONObject(), "user_id", id);
                put(rider, "first", user.optString("first"));
                put(rider, "last", user.optString("last"));
                JSONArray points = server.faye.published("/livetrack/" + user.optString("livetrack_token"));
                for (int i = 0; i < points.length(); i++) {
                    JSONObject data = points.optJSONObject(i).optJSONObject("data");
                    if (data != null && data.has("lat") && data.has("lon")) {
                        JSONObject location = put(new JSONObject(), "lat", data.optDouble("lat"));
                        put(rider, "location", put(location, "lon", data.optDouble("lon")));
                    }
                }
                riders.put(rider);
            }
        }
        return Response.json(200, riders);
    }

    /**
     * The user's devices, given as {"devices": [...]}: each is kept under its serial number and
     * the answer lists them with their ids.
     */
    private Response registerDevices(int userId, JSONObject body) {
        List<JSONObject> list = list(userId, "devices");
        JSONArray given = body.optJSONArray("devices");
        JSONArray answer = new JSONArray();
        for (int i = 0; given != null && i < given.length(); i++) {
            JSONObject fields = given.optJSONObject(i);
            JSONObject device = null;
            for (JSONObject candidate : list) {
                if (candidate.optString("serial_number").equals(fields.optString("serial_number"))) device = candidate;
            }
            if (device == null) {
                device = put(stamp(new JSONObject(), nextId++), "user_id", userId);
                list.add(device);
            }
            merge(device, fields);
            put(device, "updated_at", formatTime(System.currentTimeMillis()));
            answer.put(device);
        }
        return Response.json(200, answer);
    }

    /**
     * The position-assistance files for the devices: those of the files folder's
     * files.fitcloud.example/gps_pa_files, each named by its file name without the extension.
     */
    private Response gpsPaFiles() throws IOException {
        JSONArray answer = new JSONArray();
        File[] found = server.fileFor("files.fitcloud.example", "/gps_pa_files").listFiles(File::isFile);
        for (int i = 0; found != null && i < found.length; i++) {
            String name = found[i].getName();
            JSONObject file = put(new JSONObject(), "id", i + 1);
            put(file, "name", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
            put(file, "file", put(new JSONObject(), "url", "https://files.fitcloud.example/gps_pa_files/" + name));
            answer.put(file);
        }
        return Response.json(200, answer);
    }

    // Routes and every other collection

    private Response collection(int userId, String[] p, String method, JSONObject body, Request request) throws IOException {
        // "routes/7" is object 7 of "routes"; "users/3/power_zones" is a collection
        boolean hasId = p.length > 1 && p[p.length - 1].matches("\\d+") && !(p[0].equals("users") && p.length == 2);
        String name = join(p, hasId ? p.length - 1 : p.length);
        List<JSONObject> list = list(userId, name);
        String singular = p[hasId ? p.length - 2 : p.length - 1].replaceAll("s$", "");
        if (!hasId) {
            switch (method) {
                case "GET":
                    long after = parseTime(request.query.get("updated_after"));
                    JSONArray answer = new JSONArray();
                    for (JSONObject object : list) {
                        if (parseTime(object.optString("updated_at")) > after) answer.put(object);
                    }
                    // A collection that holds one object per user answers with that object
                    return Response.json(200, p.length == 3 && answer.length() == 1 ? answer.optJSONObject(0) : answer);
                case "POST":
                case "PUT":
                    JSONObject fields = fieldsOf(request, body, singular);
                    JSONObject object = (method.equals("PUT") && !list.isEmpty()) ? list.get(0) : null;
                    if (object == null) {
                        object = stamp(new JSONObject(), nextId++);
                        put(object, "user_id", userId);
                        if (name.equals("livetrack_links")) {
                            String token = UUID.randomUUID().toString();
                            put(object, "token", token);
                            put(object, "url", "https://www.fitcloud.example/livetrack/" + token);
                        }
                        list.add(object);
                    }
                    merge(object, fields);
                    put(object, "updated_at", formatTime(System.currentTimeMillis()));
                    return Response.json(200, object);
                default:
                    return Response.error(405, method + " not allowed on " + name);
            }
        }
        JSONObject object = null;
        for (JSONObject candidate : list) {
            if (candidate.optInt("id") == num(p[p.length - 1])) object = candidate;
        }
        if (object == null) return Response.error(404, "no such " + singular);
        switch (method) {
            case "PUT":
                merge(object, fieldsOf(request, body, singular));
                put(object, "updated_at", formatTime(System.currentTimeMillis()));
                break;
            case "DELETE":
                put(object, "deleted", true);
                put(object, "updated_at", formatTime(System.currentTimeMillis()));
                break;
            default:
                break;
        }
        return Response.json(200, object);
    }

    /**
     * The fields of a JSON body, or of a multipart one ("route[name]" is "name"); a file in it is
     * kept in the files folder and given as {"file": {"url": ...}}.
     */
    private JSONObject fieldsOf(Request request, JSONObject body, String singular) throws IOException {
        if (!String.valueOf(request.header("Content-Type")).startsWith("multipart/form-data")) {
            return unwrap(body, singular);
        }
        JSONObject fields = new JSONObject();
        Map<String, Object> parts = ReplacementServer.parseMultipart(request);
        for (Map.Entry<String, Object> part : parts.entrySet()) {
            String key = part.getKey().replaceFirst("^" + singular + "\\[(.*)\\]$", "$1");
            if (part.getValue() instanceof byte[]) {
                String name = singular + "s/" + (nextId++) + "/" + parts.get(part.getKey() + ".filename");
                ReplacementServer.writeFile(server.fileFor("files.fitcloud.example", "/" + name), (byte[]) part.getValue());
                put(fields, key, put(new JSONObject(), "url", "https://files.fitcloud.example/" + name));
            } else if (!part.getKey().endsWith(".filename")) {
                put(fields, key, part.getValue());
            }
        }
        return fields;
    }

    private List<JSONObject> list(int userId, String name) {
        String key = userId + ":" + name;
        List<JSONObject> list = collections.get(key);
        if (list == null) {
            list = new ArrayList<>();
            collections.put(key, list);
        }
        return list;
    }

    // Helpers

    private JSONObject stamp(JSONObject object, int id) {
        String now = formatTime(System.currentTimeMillis());
        put(object, "id", id);
        put(object, "created_at", now);
        put(object, "updated_at", now);
        return object;
    }

    /**
     * The fields of a body that wraps them in one object, as {"route": {...}}, or the body.
     */
    private static JSONObject unwrap(JSONObject body, String name) {
        JSONObject inner = body.optJSONObject(name);
        return inner != null ? inner : body;
    }

    private static JSONObject merge(JSONObject into, JSONObject fields) {
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("id") && !key.equals("user_id")) put(into, key, fields.opt(key));
        }
        return into;
    }

    private static JSONObject byId(JSONArray array, long id) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optJSONObject(i).optInt("id") == id) return array.optJSONObject(i);
        }
        return null;
    }

    private static long num(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String join(String[] parts, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) sb.append('/');
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    private static SimpleDateFormat timeFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    static String formatTime(long millis) {
        return timeFormat().format(new Date(millis));
    }

    static long parseTime(String text) {
        if (text == null || text.isEmpty()) return Long.MIN_VALUE;
        try {
            return timeFormat().parse(text).getTime();
        } catch (ParseException e) {
            return Long.MIN_VALUE;
        }
    }
}
