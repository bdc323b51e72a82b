/*
 * Builds a URL string with URL-encoded query parameters, either from scheme, host, port and path
 * or from a whole base URL given to setUrl. Setting any component clears the base URL so the
 * components are used again, while setUrl leaves the components untouched. The parameter map is
 * shared by both forms and by buildQuery.
 */
package app.download;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class UrlBuilder {
    @NonNull
    private String scheme = "http";
    @Nullable
    private String host;
    private int port = 80;
    @Nullable
    private String path;
    @NonNull
    private final Map<String, String> params = new HashMap<>();
    @Nullable
    private String url;

    @NonNull
    public static String encode(@NonNull String value) {
        try {
            // Uses form encoding in UTF-8, so a space becomes '+' and an '&' or '=' inside a name
            // or value is escaped and cannot split a pair.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    @NonNull
    public UrlBuilder putParam(@NonNull String name, @NonNull String value) {
        params.put(name, value);
        return this;
    }

    @NonNull
    public String buildQuery() {
        final StringBuilder sb = new StringBuilder();
        if (!params.isEmpty()) {
            sb.append("?");
            for (Map.Entry<String, String> entry : params.entrySet()) {
                sb.append(encode(entry.getKey()));
                sb.append("=");
                sb.append(encode(entry.getValue()));
                sb.append("&");
            }
        }
        // Each pair is followed by '&', and the regex strips only the final one; with no
        // parameters nothing at all is returned, not even '?'.
        return sb.toString().replaceAll("&$", "");
    }

    @NonNull
    public String build() {
        final StringBuilder sb = new StringBuilder();
        final String uri = this.url;
        if (uri != null) {
            sb.append(uri);
        } else {
            sb.append(scheme);
            sb.append("://");
            sb.append(host);
            // Port 80 is omitted whatever the scheme. With host "h", port 8080, path "p" and
            // parameter q set to "x y", the result after the scheme is "://h:8080/p?q=x+y".
            if (port != 80) {
                sb.append(":");
                sb.append(port);
            }
            sb.append("/");
            if (path != null) {
                sb.append(path);
            }
        }
        if (!params.isEmpty()) {
            // A base URL that already contains '?' gets the parameters joined with '&' instead of
            // a second '?'.
            sb.append(uri != null && uri.indexOf('?') >= 0 ? "&" : "?");
            for (Map.Entry<String, String> entry : params.entrySet()) {
                sb.append(encode(entry.getKey()));
                sb.append("=");
                sb.append(encode(entry.getValue()));
                sb.append("&");
            }
        }
        return sb.toString().replaceAll("&$", "");
    }

    @NonNull
    public UrlBuilder removeParam(@NonNull String name) {
        params.remove(name);
        return this;
    }

    @NonNull
    public UrlBuilder clearParams() {
        params.clear();
        return this;
    }

    @NonNull
    public UrlBuilder setHost(@Nullable String host) {
        this.host = host;
        this.url = null;
        return this;
    }

    @NonNull
    public UrlBuilder setPath(@Nullable String path) {
        this.path = path;
        this.url = null;
        return this;
    }

    @NonNull
    public UrlBuilder setPort(int port) {
        this.port = port;
        this.url = null;
        return this;
    }

    @NonNull
    public UrlBuilder setScheme(@NonNull String scheme) {
        this.scheme = scheme;
        this.url = null;
        return this;
    }

    @NonNull
    public UrlBuilder setUrl(@NonNull String url) {
        // The components are not cleared, so a later setter call discards this URL and falls back
        // to them.
        this.url = url;
        return this;
    }
}
