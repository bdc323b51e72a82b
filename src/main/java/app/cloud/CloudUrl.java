/*
 * Immutable pair of a URL string and an integer type tag passed to cloud requests; toString shows
 * only the URL.
 */
package app.cloud;

import androidx.annotation.NonNull;

public class CloudUrl {

    private final int type;
    @NonNull private final String url;

    public CloudUrl(int type, @NonNull String url) {
        this.type = type;
        this.url = url;
    }

    public int getType() {
        return type;
    }

    @NonNull
    public String getUrl() {
        return url;
    }

    @Override @NonNull
    public String toString() {
        return "CloudUrl [" + url + "]";
    }
}
