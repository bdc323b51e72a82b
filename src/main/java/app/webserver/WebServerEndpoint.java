package app.webserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import d.a.a.a_2;

/**
 * A GET/POST endpoint associated with a path
 */
public abstract class WebServerEndpoint {

    @NonNull private final String name;
    @NonNull private final String path;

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
        return path.replaceAll(getPath(), "");
    }

    /**
     * Called when the web server processes a request to the endpoint
     *
     * @param method GET, POST etc
     */
    @Nullable
    public abstract a_2.o serve(@NonNull a_2.n_2 method, @NonNull String path, @NonNull a_2.m_2 session);

    @Override
    @NonNull
    public String toString() {
        return "StdWebServerEndpoint [" + name + " " + path + "]";
    }
}
