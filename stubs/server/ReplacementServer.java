// Replacement server: answers on this machine for the vendor's cloud (REST, Parse, Faye), the share sites and the file servers.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * One HTTP server for every outside host the app calls. The app's server setting
 * (app.http.HttpConnections.SERVER_SETTING) sends https://host/path here as /host/path:
 * <ul>
 * <li>/&lt;cloud host&gt;/api/v1/...: the cloud's REST API ({@link CloudApi})</li>
 * <li>/&lt;host&gt;/parse/...: the Parse server behind the routes ({@link ParseApi})</li>
 * <li>/&lt;host&gt;/faye: the live-tracking Bayeux server ({@link FayeHub})</li>
 * <li>the share sites' OAuth, token and upload requests ({@link ShareSites})</li>
 * <li>any other GET: a file of the files folder, at &lt;folder&gt;/&lt;host&gt;/&lt;path&gt; (or the
 * "index" file of that folder); a PUT keeps its body as that index (firmware, map files, plans,
 * routes, segments)</li>
 * <li>/_server/uploads and /_server/faye?channel=...: what the share sites and the live-track
 * channels were given</li>
 * </ul>
 * Start: {@code java -cp <classes>:<org.json> server.ReplacementServer [--port 8080] [--files dir]}.
 */
public final class ReplacementServer {

    /**
     * A request, its host taken from the first path segment.
     */
    static final class Request {
        String method;
        String host;
        /** The path below the host; repeated slashes collapsed, no trailing slash. */
        String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];

        String header(String name) {
            return headers.get(name.toLowerCase());
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JSONObject json() {
            try {
                String text = bodyText().trim();
                return text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                return new JSONObject();
            }
        }
    }

    static final class Response {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Response json(int status, Object json) {
            return new Response(status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Response text(int status, String contentType, String text) {
            return new Response(status, contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        static Response redirect(String location) {
            Response response = new Response(302, "text/plain", new byte[0]);
            response.headers.put("Location", location);
            return response;
        }

        static Response error(int status, String message) {
            JSONObject json = new JSONObject();
            put(json, "error", message);
            return json(status, json);
        }
    }

    /** A file given by PUT, in the folder of its path. */
    private static final String INDEX = "index";

    private final HttpServer http;
    private final File files;
    final CloudApi cloud;
    final ParseApi parse;
    final FayeHub faye;
    final ShareSites share;

    private ReplacementServer(HttpServer http, File files) {
        this.http = http;
        this.files = files;
        this.cloud = new CloudApi(this);
        this.parse = new ParseApi(this);
        this.faye = new FayeHub();
        this.share = new ShareSites(this);
    }

    /**
     * Starts on the port (0 picks a free one), serving and keeping files under the folder.
     */
    public static ReplacementServer start(int port, File files) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final ReplacementServer server = new ReplacementServer(http, files);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        File files = new File("server-files");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            if (args[i].equals("--files")) files = new File(args[i + 1]);
        }
        ReplacementServer server = start(port, files);
        System.out.println("Replacement server at " + server.getUrl() + ", files in " + files.getAbsolutePath());
        System.out.println("Point the app at it with -Dapp.server=" + server.getUrl());
    }

    /**
     * The value for the app's server setting.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Share-site uploads received so far. */
    public JSONArray getUploads() {
        return share.uploads();
    }

    /** The user withdraws the app's access on a share site, as its settings page does. */
    public void revokeShareSite(String host) {
        share.revoke(host);
    }

    /** Adds an account on a share site that signs in by e-mail and password. */
    public void addShareSiteUser(String host, String email, String password) {
        share.addUser(host, email, password);
    }

    /** The user takes a share site's paid subscription. */
    public void subscribeShareSite(String host) {
        share.subscribe(host);
    }

    /** Messages published to a Faye channel so far. */
    public JSONArray getPublished(String channel) {
        return faye.published(channel);
    }

    /** Adds a cloud account, as a sign-up would. */
    public JSONObject addUser(String email, String password, String first, String last) {
        return cloud.addUser(email, password, first, last);
    }

    /** Another rider's app opens a live-track session for its user and publishes where the rider is. */
    public void startLiveTrack(int userId, double lat, double lon) {
        cloud.startLiveTrack(userId, lat, lon);
    }

    /** The live-track links that a user's app created. */
    public JSONArray getLiveTrackLinks(int userId) {
        return cloud.liveTrackLinks(userId);
    }

    /** The cloud's workouts of a user, as the app reads them. */
    public JSONArray getWorkouts(int userId) {
        return cloud.workoutsOf(userId);
    }

    /** The cloud's routes of a user. */
    // Dispatch

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        String rawPath = exchange.getRequestURI().getRawPath();
        String[] parts = rawPath.replaceAll("/+", "/").split("/", 3);
        request.host = parts.length > 1 ? parts[1] : "";
        String path = parts.length > 2 ? "/" + parts[2] : "/";
        path = URLDecoder.decode(path, "UTF-8");
        while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        request.path = path.trim();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) parseForm(query, request.query);
        for (Map.Entry<String, List<String>> entry : exchange.getRequestHeaders().entrySet()) {
            request.headers.put(entry.getKey().toLowerCase(), entry.getValue().get(0));
        }
        request.body = readAll(exchange.getRequestBody());

        Response response;
        try {
            response = dispatch(request);
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.error(500, String.valueOf(e));
        }
        for (Map.Entry<String, String> header : response.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        exchange.getResponseHeaders().add("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        if (response.body.length > 0) {
            OutputStream os = exchange.getResponseBody();
            os.write(response.body);
            os.close();
        }
        exchange.close();
    }

    private Response dispatch(Request request) throws IOException {
        if (request.host.equals("_server")) {
            if (request.path.equals("/uploads")) return Response.json(200, getUploads());
            if (request.path.equals("/faye")) return Response.json(200, getPublished(request.query.get("channel")));
            return Response.error(404, "no such page");
        }
        if (request.path.startsWith("/parse/")) {
            return parse.handle(request, request.path.substring("/parse".length()));
        }
        if (request.path.equals("/faye")) {
            return faye.handle(request);
        }
        if (request.host.endsWith("fitcloud.example") && request.path.startsWith("/api/v1/")) {
            return cloud.handle(request, request.path.substring("/api/v1".length()));
        }
        Response response = share.handle(request);
        return response != null ? response : serveFile(request);
    }

    /**
     * GET answers the file kept at the host and path, PUT keeps one there.
     */
    Response serveFile(Request request) throws IOException {
        File file = fileFor(request.host, request.path);
        switch (request.method) {
            case "GET":
                if (file.isDirectory()) file = new File(file, INDEX);
                if (!file.isFile()) return Response.error(404, "no file " + request.host + request.path);
                return new Response(200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
            case "PUT":
                // Kept as the folder's index, so that paths below it can be given too
                writeFile(new File(file, INDEX), request.body);
                return Response.json(200, new JSONObject());
            default:
                return Response.error(405, request.method + " not allowed on files");
        }
    }

    File fileFor(String host, String path) throws IOException {
        File file = new File(new File(files, host), path).getCanonicalFile();
        if (!file.getPath().startsWith(files.getCanonicalPath())) throw new IOException("outside the files folder");
        return file;
    }

    static void writeFile(File file, byte[] data) throws IOException {
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("mkdirs " + dir);
        Files.write(file.toPath(), data);
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".gpx") || name.endsWith(".xml")) return "application/xml";
        return "application/octet-stream";
    }

    // Helpers

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
        return out.toByteArray();
    }

    static void parseForm(String form, Map<String, String> into) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                into.put(key, value);
            } catch (IOException e) {
                // not form text
            }
        }
    }

    static JSONObject put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    /**
     * The parts of a multipart/form-data body: fields as text, files as bytes under their
     * field name (with "&lt;field&gt;.filename" giving the file's name).
     */
    static Map<String, Object> parseMultipart(Request request) {
        Map<String, Object> parts = new LinkedHashMap<>();
        String type = request.header("Content-Type");
        int at = type != null ? type.indexOf("boundary=") : -1;
        if (at < 0) return parts;
        byte[] delimiter = ("--" + type.substring(at + "boundary=".length()).trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = request.body;
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') break;
            partStart += 2; // CRLF
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
            int contentStart = headerEnd + 4;
            int contentEnd = next - 2; // CRLF before the delimiter
            byte[] content = new byte[Math.max(0, contentEnd - contentStart)];
            System.arraycopy(body, contentStart, content, 0, content.length);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (name != null) {
                if (fileName != null) {
                    parts.put(name, content);
                    parts.put(name + ".filename", fileName);
                } else {
                    parts.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            start = next;
        }
        return parts;
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        if (at < 0) at = headers.indexOf(";" + name + "=\"");
        if (at < 0) return null;
        int from = at + name.length() + 3;
        int to = headers.indexOf('"', from);
        return to < 0 ? null : headers.substring(from, to);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
