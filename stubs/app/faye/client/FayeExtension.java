// Faye client stand-in: the ext object sent with every Faye message.
package app.faye.client;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "ext" object that goes with every message a {@link FayeConnection} sends, such as an auth
 * token.
 */
public class FayeExtension {

    @Nullable
    private String json = null;

    public void setJson(@Nullable String json) {
        this.json = json;
    }

    /**
     * @return the extension as a JSON object, null if none is set or it does not parse
     */
    @Nullable
    JSONObject toJson() {
        return parse(json);
    }

    @Nullable
    static JSONObject parse(@Nullable String json) {
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }
}
