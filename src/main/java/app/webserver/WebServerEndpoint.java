/*
 * Abstract base that binds a display name to a URL path always starting with "/". Subclasses
 * implement serve for requests routed to them. The helpers build child paths and strip this
 * endpoint's prefix from a request path.
 */
package app.webserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.iki.elonen.NanoHTTPD;

/**
 * A GET/POST endpoint associated with a path
 */
public abstract class WebServerEndpoint {

    @NonNull private final String name;
    @NonNull private final String path;

    /**
     * Adds the leading slash when it is missing, so "cfg" and "/cfg" both become "/cfg", and ""
     * becomes "/".
     */
    public WebServerEndpoint(@NonNull String name, @NonNull String path) {
        this.name = name;
        if (path.startsWith("/")) {
            this.path = path;
        } else {
            this.path = "/" + path;
        }
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public String getPath() {
        return path;
    }

    @NonNull
    public String childPath(@NonNull String subPath) {
        return path + "/" + subPath;
    }

    @NonNull
    public String stripPath(@NonNull String path) {
        // Removes this endpoint's prefix, e.g. "/cfg/a" on path "/cfg" gives "/a"; a path without
        // the prefix is returned unchanged.
        return path.startsWith(getPath()) ? path.substring(getPath().length()) : path;
    }

    /**
     * Called when the web server processes a request to the endpoint
     *
     * @param method GET, POST etc
     */
    @Nullable
    public abstract NanoHTTPD.Response serve(@NonNull NanoHTTPD.Method method, @NonNull String path, @NonNull NanoHTTPD.IHTTPSession session);

    @Override
    @NonNull
    public String toString() {
        return "StdWebServerEndpoint [" + name + " " + path + "]";
    }
}
