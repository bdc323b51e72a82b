// Replacement server: the share sites' sign-in (OAuth 2, OAuth 1.0a) and upload requests.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import server.ReplacementServer.Request;
import server.ReplacementServer.Response;

import static server.ReplacementServer.put;

/**
 * What every share site does the same way, whatever its host:
 * <ul>
 * <li>GET .../authorize with redirect_uri: the user approves at once, and the answer redirects to
 * redirect_uri with a one-time code (OAuth 2; an access token for response_type=token); with
 * oauth_token it redirects to the callback with a verifier (OAuth 1.0a)</li>
 * <li>POST of grant_type authorization_code or refresh_token: access and refresh tokens for that
 * host, with the username of the site's account that they open (a refresh while the access token
 * is still valid answers that token); an unknown code or refresh token is refused</li>
 * <li>POST .../oauth/request_token and .../oauth/access_token: the OAuth 1.0a tokens</li>
 * <li>POST /users/current.json with an e-mail and password: the user and a token</li>
 * <li>a POST of a form with a username and password: a token and a secret; GET /user/lookup?email=:
 * the user of that e-mail</li>
 * <li>POST /trips (or /trips.json) with that e-mail and password, or that token, in its form (or
 * a POST whose form holds such a token): kept as an upload</li>
 * <li>a request with a bearer token: refused unless the token was given out for the host; a POST
 * or PUT of a file (multipart or raw) is kept as an upload and answered with its id; a GET of
 * .../athlete is answered with the site's account (its id, and whether it is a paid one, which
 * only {@link #subscribe} makes it); a GET of .../segments/&lt;id&gt;/live or of
 * .../workouts/wod/&lt;day&gt;, and a POST of .../activities/search/..., is made from what the
 * site keeps ({@link #liveSegment}, {@link #plannedWorkouts}, {@link #searchActivities}); another
 * GET is answered from the files folder</li>
 * </ul>
 */
final class ShareSites {

    private final ReplacementServer server;
    private final Object lock = new Object();
    private int nextId = 1;
    private final Map<String, String> codes = new HashMap<>();
    /** Access token to host. */
    private final Map<String, String> accessTokens = new HashMap<>();
    /** Refresh token to host. */
    private final Map<String, String> refreshTokens = new HashMap<>();
    /** Refresh token to the access token last given with it. */
    private final Map<String, String> lastAccess = new HashMap<>();
    /** Refresh token to the username of the account it opens. */
    private final Map<String, String> usernames = new HashMap<>();
    /** OAuth 1.0a request token to its callback. */
    private final Map<String, String> requestTokens = new HashMap<>();
    private final Map<String, String> verifiers = new HashMap<>();
    private final JSONArray uploads = new JSONArray();
    /** Accounts signed in to by e-mail and password: host and e-mail to the user. */
    private final Map<String, JSONObject> accounts = new HashMap<>();
    /** Site domain to the id of the user's account there, and the domains where it is paid. */
    private final Map<String, Integer> athletes = new HashMap<>();
    private final java.util.Set<String> subscribed = new java.util.HashSet<>();

    ShareSites(ReplacementServer server) {
        this.server = server;
    }

    /**
     * The user withdraws the app's access on the site: the tokens given for its hosts are refused.
     */
    void revoke(String host) {
        synchronized (lock) {
            accessTokens.values().removeIf(h -> sameSite(host, h));
            refreshTokens.values().removeIf(h -> sameSite(host, h));
        }
    }

    void addUser(String host, String email, String password) {
        synchronized (lock) {
            JSONObject user = put(new JSONObject(), "id", nextId++);
            put(user, "email", email);
            put(user, "password", password);
            accounts.put(host + " " + email, user);
        }
    }

    /** The user takes the site's paid subscription. */
    void subscribe(String host) {
        synchronized (lock) {
            subscribed.add(domain(host));
        }
    }

    JSONArray uploads() {
        synchronized (lock) {
            return new JSONArray(copy(uploads));
        }
    }

    private static java.util.List<Object> copy(JSONArray array) {
        java.util.List<Object> list = new java.util.ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.opt(i));
        return list;
    }

    /**
     * @return null if the request is not one of these, so the files answer it
     */
    Response handle(Request request) throws IOException {
        synchronized (lock) {
            String path = request.path;
            // .../authorize, .../OAuth/Authorize, .../authorize/<client id>, .../auth
            if (request.method.equals("GET") && path.toLowerCase().matches(".*/auth(orize)?(/[^/]*)?")) {
                if (request.query.containsKey("oauth_token")) return approveOAuth1(request);
                if (request.query.containsKey("redirect_uri")) return approve(request);
            }
            if (request.method.equals("GET") && path.equals("/user/lookup")) return lookUp(request);
            if (request.method.equals("POST") && path.equals("/users/current.json")) return logIn(request);
            if (request.method.equals("POST") && path.endsWith("/oauth/request_token")) return requestToken(request);
            if (request.method.equals("POST") && path.endsWith("/oauth/access_token")
                    && String.valueOf(request.header("Authorization")).startsWith("OAuth ")) {
                return accessToken(request);
            }
            if (request.method.equals("POST") && String.valueOf(request.header("Content-Type")).contains("form-urlencoded")) {
                Map<String, String> form = new LinkedHashMap<>();
                ReplacementServer.parseForm(request.bodyText(), form);
                if (form.containsKey("grant_type")) return token(request.host, form);
            }
            String authorization = request.header("Authorization");
            if (request.method.equals("POST") && (authorization == null || !authorization.startsWith("Bearer "))) {
                Map<String, String> form = form(request);
                if (form.containsKey("username") && form.containsKey("password")) return logInByForm(request.host, form);
                if (path.startsWith("/trips") || form.containsKey("token")) {
                    return signedIn(request.host, form) ? upload(request) : Response.error(401, "invalid email, password or token");
                }
            }
            if (authorization != null && authorization.startsWith("Bearer ")) {
                String host = accessTokens.get(authorization.substring("Bearer ".length()).trim());
                if (!request.host.equals(host) && !sameSite(request.host, host)) {
                    return Response.error(401, "invalid access token");
                }
                if (path.endsWith("/get_metadata")) return metadata(request);
                if (request.method.equals("GET") && path.endsWith("/athlete")) return account(request.host);
                if (request.method.equals("GET") && path.matches(".*/segments/\\d+/live")) return liveSegment(request);
                if (request.method.equals("GET") && path.matches("/v1/workouts/wod/\\d{4}-\\d\\d-\\d\\d")) return plannedWorkouts(request);
                if (request.method.equals("POST") && path.matches(".*/activities/search/\\d+/\\d+")) return searchActivities(request);
                if (request.method.equals("POST") || request.method.equals("PUT")) return upload(request);
            }
            return null;
        }
    }

    /**
     * A site's API may live on another host of the same domain (api.site.com and www.site.com).
     */
    private static boolean sameSite(String a, String b) {
        return b != null && domain(a).equals(domain(b));
    }

    private static String domain(String host) {
        String[] labels = host.split("\\.");
        int n = labels.length;
        return n >= 2 ? labels[n - 2] : host;
    }

    private Response approve(Request request) {
        String code = UUID.randomUUID().toString();
        StringBuilder location = new StringBuilder(request.query.get("redirect_uri"));
        location.append(location.indexOf("?") < 0 ? '?' : '&');
        if ("token".equals(request.query.get("response_type"))) {
            // The implicit grant: the access token itself
            accessTokens.put(code, request.host);
            location.append("access_token=").append(code);
        } else {
            codes.put(code, request.host);
            location.append("code=").append(code);
        }
        String state = request.query.get("state");
        if (state != null) location.append("&state=").append(state);
        return Response.redirect(location.toString());
    }

    private Response token(String host, Map<String, String> form) {
        String grant = form.get("grant_type");
        String siteHost;
        if (grant.equals("authorization_code")) {
            siteHost = codes.remove(String.valueOf(form.get("code")));
        } else if (grant.equals("refresh_token")) {
            siteHost = refreshTokens.get(String.valueOf(form.get("refresh_token")));
        } else {
            siteHost = null;
        }
        if (siteHost == null) return Response.error(400, "invalid_grant");
        String refresh = grant.equals("refresh_token") ? form.get("refresh_token") : UUID.randomUUID().toString();
        // A refresh while the access token is still valid answers that token
        String access = accessTokens.containsKey(lastAccess.get(refresh)) ? lastAccess.get(refresh) : UUID.randomUUID().toString();
        accessTokens.put(access, host);
        lastAccess.put(refresh, access);
        refreshTokens.put(refresh, host);
        if (!usernames.containsKey(refresh)) usernames.put(refresh, "user" + nextId++);
        JSONObject answer = put(new JSONObject(), "access_token", access);
        put(answer, "username", usernames.get(refresh));
        put(answer, "refresh_token", refresh);
        put(answer, "token_type", "bearer");
        put(answer, "expires_in", 21600);
        return Response.json(200, answer);
    }

    /**
     * An e-mail and password log-in: the user, with a token for the site's later requests.
     */
    private Response logIn(Request request) {
        JSONObject body = request.json();
        JSONObject account = accounts.get(request.host + " " + body.optString("email"));
        if (account == null || !account.optString("password").equals(body.optString("password"))) {
            return Response.error(401, "invalid email or password");
        }
        String token = UUID.randomUUID().toString();
        accessTokens.put(token, request.host);
        JSONObject user = put(new JSONObject(), "id", account.optInt("id"));
        put(user, "email", account.optString("email"));
        put(user, "auth_token", token);
        return Response.json(200, put(new JSONObject(), "user", user));
    }

    /**
     * A log-in by a form's username and password: a token and its secret for the site's later
     * requests.
     */
    private Response logInByForm(String host, Map<String, String> form) {
        JSONObject account = accounts.get(host + " " + form.get("username"));
        if (account == null || !account.optString("password").equals(form.get("password"))) {
            return Response.error(401, "invalid username or password");
        }
        String token = UUID.randomUUID().toString();
        accessTokens.put(token, host);
        JSONObject answer = put(new JSONObject(), "token", token);
        return Response.json(200, put(answer, "secret", UUID.randomUUID().toString()));
    }

    /**
     * The user of an account's e-mail (GET user/lookup?email=), 404 if the site has none.
     */
    private Response lookUp(Request request) {
        JSONObject account = accounts.get(request.host + " " + request.query.get("email"));
        if (account == null) return Response.error(404, "no such user");
        JSONObject user = put(new JSONObject(), "id", account.optInt("id"));
        return Response.json(200, put(user, "email", account.optString("email")));
    }

    private static Map<String, String> form(Request request) {
        Map<String, String> form = new LinkedHashMap<>();
        if (String.valueOf(request.header("Content-Type")).startsWith("multipart/form-data")) {
            ReplacementServer.parseMultipart(request).forEach((k, v) -> form.put(k, String.valueOf(v)));
        } else {
            ReplacementServer.parseForm(request.bodyText(), form);
        }
        return form;
    }

    /**
     * Whether the form holds an account's e-mail and password, or a token given for the host.
     */
    private boolean signedIn(String host, Map<String, String> form) {
        JSONObject account = accounts.get(host + " " + form.get("email"));
        return host.equals(accessTokens.get(form.get("auth_token"))) || host.equals(accessTokens.get(form.get("token")))
                || account != null && account.optString("password").equals(form.get("password"));
    }

    private Response account(String host) {
        String site = domain(host);
        if (!athletes.containsKey(site)) athletes.put(site, nextId++);
        JSONObject answer = put(new JSONObject(), "id", athletes.get(site));
        put(answer, "premium", subscribed.contains(site));
        return Response.json(200, answer);
    }

    /** The JSON kept at the host's path (a file there, or the one a PUT gave), or null. */
    private Object kept(String host, String path) throws IOException {
        java.io.File file = server.fileFor(host, path);
        if (file.isDirectory()) file = new java.io.File(file, "index");
        if (!file.isFile()) return null;
        try {
            return new org.json.JSONTokener(new String(java.nio.file.Files.readAllBytes(file.toPath()),
                    java.nio.charset.StandardCharsets.UTF_8)).nextValue();
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    /**
     * A starred segment's live file (GET .../segments/&lt;id&gt;/live), made from the segment as the
     * site keeps it in the starred list: its start and end points, each with the athlete's best
     * effort (a KOM if it is one) timed to it, and that effort.
     */
    private Response liveSegment(Request request) throws IOException {
        String path = request.path;
        String base = path.substring(0, path.lastIndexOf("/segments/") + "/segments/".length());
        String id = path.substring(base.length(), path.length() - "/live".length());
        Object starred = kept(request.host, base + "starred");
        JSONObject segment = null;
        for (int i = 0; starred instanceof JSONArray && i < ((JSONArray) starred).length(); i++) {
            JSONObject candidate = ((JSONArray) starred).optJSONObject(i);
            if (candidate != null && id.equals(candidate.optString("id"))) segment = candidate;
        }
        if (segment == null || segment.optJSONArray("start_latlng") == null || segment.optJSONArray("end_latlng") == null) {
            return Response.error(404, "no starred segment " + id);
        }
        JSONObject best = segment.optJSONObject("athlete_pr_effort");
        int type = best != null && best.optBoolean("is_kom") ? 5 : 7;
        JSONArray points = new JSONArray();
        for (String end : new String[]{"start_latlng", "end_latlng"}) {
            JSONObject point = put(new JSONObject(), "lat", segment.optJSONArray(end).optDouble(0));
            put(point, "lon", segment.optJSONArray(end).optDouble(1));
            if (best != null) {
                JSONObject effort = put(new JSONObject(), "type", type);
                put(effort, "time", points.length() == 0 ? 0 : best.optInt("elapsed_time"));
                put(point, "efforts", new JSONArray().put(effort));
            }
            points.put(point);
        }
        JSONArray efforts = new JSONArray();
        if (best != null) efforts.put(put(put(new JSONObject(), "type", type), "time", best.optInt("elapsed_time")));
        return Response.json(200, put(put(new JSONObject(), "points", points), "efforts", efforts));
    }

    /**
     * The planned workouts of the days asked (GET .../wod/&lt;first day&gt;?numberOfDays=), from
     * those the coach put at .../wod: those whose WorkoutDay falls on one of those days.
     */
    private Response plannedWorkouts(Request request) throws IOException {
        String path = request.path;
        String first = path.substring(path.lastIndexOf('/') + 1);
        String end = java.time.LocalDate.parse(first)
                .plusDays(Integer.parseInt(request.query.getOrDefault("numberOfDays", "1"))).toString();
        Object planned = kept(request.host, path.substring(0, path.lastIndexOf('/')));
        JSONArray answer = new JSONArray();
        for (int i = 0; planned instanceof JSONArray && i < ((JSONArray) planned).length(); i++) {
            JSONObject workout = ((JSONArray) planned).optJSONObject(i);
            String day = workout != null ? workout.optString("WorkoutDay") : "";
            if (day.compareTo(first) >= 0 && day.compareTo(end) < 0) answer.put(workout);
        }
        return Response.json(200, answer);
    }

    /**
     * A search of the planned activities (POST .../activities/search/&lt;offset&gt;/&lt;count&gt; with
     * its criteria), from those the coach put at .../activities: the page of those whose "ts" falls
     * from fromTs to toTs and whose "workout" is not excluded, as {"result": {"results": [...]}}.
     */
    private Response searchActivities(Request request) throws IOException {
        String path = request.path;
        String[] page = path.substring(path.indexOf("/search/") + "/search/".length()).split("/");
        int offset = Integer.parseInt(page[0]);
        JSONObject criteria = request.json().optJSONObject("criteria");
        if (criteria == null) criteria = new JSONObject();
        JSONArray excluded = criteria.optJSONArray("excludeWorkouts");
        Object planned = kept(request.host, path.substring(0, path.indexOf("/search/")));
        JSONArray results = new JSONArray();
        int matched = 0;
        for (int i = 0; planned instanceof JSONArray && i < ((JSONArray) planned).length(); i++) {
            JSONObject activity = ((JSONArray) planned).optJSONObject(i);
            long ts = activity != null ? activity.optLong("ts") : Long.MIN_VALUE;
            if (ts < criteria.optLong("fromTs", Long.MIN_VALUE + 1) || ts > criteria.optLong("toTs", Long.MAX_VALUE)
                    || excluded != null && excluded.toString().contains("\"" + activity.optString("workout") + "\"")) {
                continue;
            }
            if (matched++ >= offset && results.length() < Integer.parseInt(page[1])) results.put(activity);
        }
        return Response.json(200, put(new JSONObject(), "result", put(new JSONObject(), "results", results)));
    }

    // OAuth 1.0a

    private static Map<String, String> oauthHeader(Request request) {
        Map<String, String> params = new HashMap<>();
        String header = String.valueOf(request.header("Authorization"));
        if (!header.startsWith("OAuth ")) return params;
        for (String pair : header.substring(6).split(",")) {
            String[] kv = pair.trim().split("=", 2);
            if (kv.length == 2) {
                Map<String, String> one = new HashMap<>();
                ReplacementServer.parseForm(kv[0] + "=" + kv[1].replace("\"", ""), one);
                params.putAll(one);
            }
        }
        return params;
    }

    private Response requestToken(Request request) {
        Map<String, String> params = oauthHeader(request);
        if (!params.containsKey("oauth_signature") || !params.containsKey("oauth_consumer_key")) {
            return Response.error(401, "unsigned request");
        }
        String token = UUID.randomUUID().toString();
        requestTokens.put(token, String.valueOf(params.get("oauth_callback")));
        return Response.text(200, "application/x-www-form-urlencoded",
                "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true");
    }

    private Response approveOAuth1(Request request) {
        String token = request.query.get("oauth_token");
        String callback = requestTokens.get(token);
        if (callback == null) return Response.error(400, "unknown request token");
        String verifier = UUID.randomUUID().toString();
        verifiers.put(token, verifier);
        return Response.redirect(callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token
                + "&oauth_verifier=" + verifier);
    }

    private Response accessToken(Request request) {
        Map<String, String> params = oauthHeader(request);
        String token = params.get("oauth_token");
        String verifier = token != null ? verifiers.remove(token) : null;
        if (verifier == null || !verifier.equals(params.get("oauth_verifier")) || !params.containsKey("oauth_signature")) {
            return Response.error(401, "request token not approved");
        }
        requestTokens.remove(token);
        return Response.text(200, "application/x-www-form-urlencoded",
                "oauth_token=" + UUID.randomUUID() + "&oauth_token_secret=" + UUID.randomUUID());
    }

    // Uploads

    private Response upload(Request request) throws IOException {
        byte[] data;
        String name;
        JSONObject fields = new JSONObject();
        String type = String.valueOf(request.header("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            Map<String, Object> parts = ReplacementServer.parseMultipart(request);
            data = null;
            name = null;
            for (Map.Entry<String, Object> part : parts.entrySet()) {
                if (part.getValue() instanceof byte[]) {
                    data = (byte[]) part.getValue();
                    name = String.valueOf(parts.get(part.getKey() + ".filename"));
                } else if (!part.getKey().endsWith(".filename")) {
                    put(fields, part.getKey(), part.getValue());
                }
            }
        } else {
            data = request.body;
            name = "upload";
            String arg = request.header("Dropbox-API-Arg");
            if (arg != null) {
                Request argument = new Request();
                argument.body = arg.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                name = argument.json().optString("path", name).replaceFirst("^/", "");
            }
        }
        if (data == null || data.length == 0) return Response.error(400, "no file in the upload");
        int id = nextId++;
        ReplacementServer.writeFile(server.fileFor(request.host, "/uploads/" + id + "/" + name), data);
        JSONObject record = put(new JSONObject(), "id", id);
        put(record, "host", request.host);
        put(record, "path", request.path);
        put(record, "file", name);
        put(record, "size", data.length);
        put(record, "fields", fields);
        uploads.put(record);
        JSONObject answer = put(new JSONObject(), "id", id);
        put(answer, "status", "Your activity is ready.");
        put(answer, "success", 1);
        return Response.json(200, answer);
    }

    /**
     * 200 if a file of that name was uploaded to the host, 409 otherwise.
     */
    private Response metadata(Request request) {
        String name = request.json().optString("path", "").replaceFirst("^/", "");
        for (int i = 0; i < uploads.length(); i++) {
            JSONObject upload = uploads.optJSONObject(i);
            if (sameSite(request.host, upload.optString("host")) && upload.optString("file").equals(name)) {
                return Response.json(200, put(new JSONObject(), "name", name));
            }
        }
        return Response.error(409, "path/not_found/");
    }
}
