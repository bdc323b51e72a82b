/*
 * Reads JSON files bundled as app assets, either parsed fully into a JSONObject or opened as a
 * streaming JsonReader. Both methods return null and print the stack trace on failure instead of
 * throwing.
 */
package app.summary;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.JsonReader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetJsonLoader {
    @Nullable
    public static JSONObject readJsonAsset(@NonNull Activity activity, @NonNull String asset) {
        String json;

        try {
            InputStream input = activity.getAssets().open(asset);
            // The buffer is sized from available() and filled by a single read call; the bytes are
            // then decoded as UTF-8.
            int size = input.available();
            byte[] buffer = new byte[size];
            input.read(buffer);
            input.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }

        try {
            // Malformed text, or text whose top level is not an object, gives null here.
            return new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The returned reader keeps the asset stream open, so the caller owns it and must close it.
     * Null is returned when the asset manager is missing or the asset cannot be opened.
     */
    @Nullable
    public static JsonReader openJsonReader(@NonNull Activity activity, @NonNull String asset) {
        try {
            AssetManager assetManager = activity.getAssets();

            if (assetManager == null) {
                return null;
            }

            InputStream inputStream = assetManager.open(asset);
            InputStreamReader iReader = new InputStreamReader(inputStream, "UTF-8");
            return new JsonReader(iReader);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
