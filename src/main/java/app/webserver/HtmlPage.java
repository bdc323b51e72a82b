/*
 * Base class for endpoints that answer with HTML built in a StringBuilder held per thread. A
 * handler calls startPage first, which resets the buffer and writes the head, a navigation bar and
 * the page title. It then makes any builder calls and finally calls buildResponse, which closes
 * the document and wraps it in a 200 text/html response. The navigation bar comes from a static
 * list of name/path pairs shared by every page. Builder calls made before startPage on a thread
 * append to whatever that thread's buffer last held.
 */
package app.webserver;

import androidx.annotation.NonNull;

import app.log.Log2;
import app.util2.LocaleUtils;
import app.util2.Pair;

import fi.iki.elonen.NanoHTTPD;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * StdWebServer endpoint that supports html (getPath() is used as the action param in forms)
 */
public abstract class HtmlPage extends WebServerEndpoint {

    @NonNull private static final String tag = "StdWebServerHtmlPage";

    /**
     * Navigation links shared by all page instances; WebServerManager clears and refills them each
     * time it starts the server.
     */
    @NonNull
    private static final List<Pair<String, String>> links = new ArrayList<>();

    /**
     * One buffer per thread per page, so requests served on different threads do not mix output;
     * startPage replaces it on every request.
     */
    @NonNull
    private final ThreadLocal<StringBuilder> threadBuffer = new ThreadLocal<StringBuilder>() {
        @Override
        protected StringBuilder initialValue() {
            return new StringBuilder();
        }
    };

    public static void addLink(@NonNull String name, @NonNull String path) {
        links.add(new Pair<>(name, path));
    }

    public static void clearLinks() {
        links.clear();
    }

    public HtmlPage(@NonNull String name, @NonNull String path) {
        super(name, path);
    }

    /**
     * BUILDER
     */

    protected void startTable(@NonNull String... headings) {
        appendRaw("<table><tbody>");
        appendRaw("<tr>");
        for (String header : headings) {
            appendFormatted("<th>%s</th>", header);
        }
        appendRaw("</tr>");
    }

    /**
     * One-button form: formmethod="post" submits it as POST, while actionId and any args travel in
     * the action URL's query string.
     */
    public void addForm(@NonNull String name,
                        @NonNull String actionId, @NonNull String... args) {
        appendFormatted("<form action=\"%s\">", actionUrl(actionId, args));
        appendFormatted("<button type=\"submit\" formmethod=\"post\">%s</button>", name);
        appendRaw("</form>");
    }

    protected void addActionLink(@NonNull String name,
                                 @NonNull String actionId, @NonNull String... args) {
        appendFormatted("<a href=\"%s\">%s</a>", actionUrl(actionId, args), name);
    }

    /**
     * Takes name/actionId pairs, e.g. ("A","ShowA","B","ShowB") gives "| A | B |" with each name
     * linking to its action URL. An odd count logs an error and writes nothing.
     */
    protected void startLinkBar(@NonNull String... links) {
        if (links.length % 2 != 0) {
            Log2.error(tag, "startLinkBar invalid args");
            return;
        }
        for (int i = 0; i < links.length - 1; i += 2) {
            appendRaw("| ");
            addActionLink(links[i], links[i + 1]);
            appendRaw(" ");
        }
        appendRaw("|");
    }

    public void addHeading1(@NonNull String msg) {
        appendFormatted("<h1>%s</h1>", msg);
    }

    public void addHeading2(@NonNull String msg) {
        appendFormatted("<h2>%s</h2>", msg);
    }

    public void addHeading3(@NonNull String msg) {
        appendFormatted("<h3>%s</h3>", msg);
    }

    public void appendRaw(@NonNull String msg) {
        threadBuffer.get().append(msg);
    }

    /**
     * msg is a format pattern, so literal text in it must not hold stray '%' signs; values belong
     * in args. FALLBACK_LOCALE keeps the output independent of the device locale.
     */
    public void appendFormatted(@NonNull String msg, @NonNull Object... args) {
        String formatted = String.format(LocaleUtils.FALLBACK_LOCALE, msg, args);
        threadBuffer.get().append(formatted);
    }

    protected void addPageLink(@NonNull String name, @NonNull String path,
                               boolean addParagraphs) {
        if (addParagraphs) {
            appendFormatted("<p><a href=\"%s\">%s</a></p>", path, name);
        } else {
            appendFormatted("<a href=\"%s\">%s</a>", path, name);
        }
    }

    public void addBreak() {
        appendRaw("<br/>");
    }

    public void addBreaks(int numBreaks) {
        for (int i = 0; i < numBreaks; i++) {
            addBreak();
        }
    }

    /**
     * Each value's toString fills one cell, in argument order.
     */
    protected void addRow(@NonNull Object... vals) {
        appendRaw("<tr>");
        for (Object val : vals) {
            appendFormatted("<td>%s</td>", val.toString());
        }
        appendRaw("</tr>");
    }

    protected void endTable() {
        appendRaw("</tbody></table>");
    }

    /**
     * Reads the parameter that actionUrl puts into every form and action link; returns "" when it
     * is absent.
     */
    @NonNull
    protected String getActionId(@NonNull NanoHTTPD.IHTTPSession session) {
        return getParam(session, "actionId");
    }

    /**
     * Closes the body and html tags opened by startPage and returns the whole buffer, so call it
     * once per request after all sections.
     */
    @NonNull
    public NanoHTTPD.Response buildResponse() {
        appendRaw("</body>");
        appendRaw("</html>");
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html", threadBuffer.get().toString());
    }

    @NonNull
    protected String getParam(@NonNull NanoHTTPD.IHTTPSession session, @NonNull String name) {
        Map<String, List<String>> params = session.getParameters();
        if (params == null) {
            return "";
        }
        List<String> vals = params.get(name);
        if (vals == null) {
            return "";
        }
        String val = vals.get(0);
        if (val == null) {
            return "";
        }
        return val;
    }

    /**
     * Joins the endpoint path and path, then collapses doubled slashes, e.g. "/cfg" and "x" give
     * "//cfg/x", which becomes "/cfg/x".
     */
    @NonNull
    protected String absolutePath(@NonNull String path) {
        return ("/" + getPath() + "/" + path).replaceAll("//", "/");
    }

    @SuppressWarnings("StringBufferReplaceableByString")
    @NonNull
    private String actionUrl(@NonNull String actionId, @NonNull String... args) {
        String url = getPath() + "?actionId=" + actionId;

        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            String encoded = null;
            try {
                encoded = URLEncoder.encode(arg, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            url += "&arg" + i + "=" + encoded;
        }

        return url;
    }

    /**
     * Must be the first builder call of each request, because replacing the thread's buffer
     * discards output left from earlier requests.
     */
    protected void startPage() {
        threadBuffer.set(new StringBuilder());

        appendRaw("<html>");
        appendRaw("<head>");
        appendRaw("<style>");
        appendRaw("table, th, td { border: 1px solid black;" +
                "border-collapse: collapse; }");
        appendRaw("</style>");
        appendRaw("</head>");

        appendRaw("<body>");

        appendRaw("| ");
        addPageLink("Home", "/", false);
        appendRaw(" ");

        // Shared links follow Home, in list order.
        for (Pair<String, String> link : links) {
            appendRaw("| ");
            addPageLink(link.first, link.second, false);
            appendRaw(" ");
        }

        appendRaw("|");

        addHeading1(getName());
    }

}
