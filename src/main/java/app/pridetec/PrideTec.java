/*
 * Loads a versioned tree of tile packs from JSON and answers lookups over it. The JSON is read
 * either from a downloaded file for a given version or from a bundled asset. loadAsync runs
 * loadSync on a background task. loadSync opens the stream, parses it and hands the object to
 * fromJson, which builds the instance. The constructor flattens the pack tree into an id map, so
 * getPack and getAllPacks reach nested packs, while getPacksCovering walks down from the root
 * packs.
 */
package app.pridetec;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.config2.FileManager;
import app.env.ThreadChecker;
import app.json.JsonHelper;
import app.log.Log2;
import app.units.TimePeriod;
import app.util.TimedAsyncTask;
import app.util2.ListWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrideTec {
    private static final String TAG = "BPrideTec";

    /**
     * Receives the loaded instance, or null when opening, parsing or building failed.
     */
    public interface LoadCallback {
        void onLoaded(@Nullable PrideTec prideTec);
    }

    /**
     * Taken from the JSON "version" field. It is 1 when that field is absent or unreadable, and 50
     * when a config flag forces it.
     */
    private final int version;

    @NonNull
    private final ListWrapper<TilePack> rootPacks;

    /**
     * Holds every pack of the tree, nested ones included, keyed by id; it is filled once in the
     * constructor and only read afterwards.
     */
    @SuppressLint("UseSparseArrays")
    @NonNull
    private final Map<Long, TilePack> packsById = new HashMap<>();

    private PrideTec(int version, @NonNull List<TilePack> packs) {
        this.version = version;
        this.rootPacks = new ListWrapper<>(packs);

        indexPacks(this.rootPacks, this.packsById);
    }

    // Must be called on worker thread !
    @NonNull
    @WorkerThread
    public static PrideTec fromJson(@NonNull JSONObject json, @Nullable SparseIntArray versions) throws JSONException {
        ThreadChecker.assertNotOnMainThread();

        // Default when the field is absent. A present but non-integer value makes getInt throw,
        // and the empty catch keeps this 1.
        int version = 1;
        try {
            if (json.has("version")) {
                version = json.getInt("version");
            }
        } catch (JSONException ignored) {
        }

        // A set flag overrides whatever the JSON said; for example, version 3 in the file still
        // yields 50.
        if (FileManager.isFlagEnabled("cfg_BPrideTec_Version50")) {
            Log2.warn(TAG, "fromJson cfg_BPrideTec_Version50");
            version = 50;
        }

        // A missing "tile_packs" key makes getJSONArray throw JSONException, which propagates to
        // the caller.
        final JSONArray tilePacksArray = json.getJSONArray("tile_packs");
        if (tilePacksArray == null)
            throw new JSONException("tile_packs not found");

        final List<TilePack> tilePacks = TilePack.parseSubPacks(tilePacksArray, versions);

        return new PrideTec(version, tilePacks);
    }

    @Nullable
    private static InputStream openDataStream(@NonNull Context context, @Nullable Integer fileVersion) {
        if (fileVersion != null) {
            final File mapFile = FileManager.getInstance().getPrideTecFile(fileVersion);
            if (mapFile == null || !mapFile.exists()) {
                return null;
            }

            try {
                Log2.info(TAG, "getPrideTecDataFileStream using external file", mapFile);
                return new FileInputStream(mapFile);
            } catch (FileNotFoundException e) {
                Log2.error(TAG, "getPrideTecDataFileStream FileNotFoundException", e);
                e.printStackTrace();
            }
        } else {
            if (context.getAssets() != null) {
                try {
                    final String assetFileName = "maps/" + FileManager.getInstance().getPrideTecFileName();
                    Log2.info(TAG, "getPrideTecDataFileStream using asset file", assetFileName);
                    return context.getAssets().open(assetFileName);
                } catch (IOException e) {
                    Log2.error(TAG, "getPrideTecDataFileStream IOException", e);
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    @NonNull
    public static TileCoordinate tileForLocation(@NonNull final Location location) {
        // Example: latitude 0 and longitude 0 give x = 180 / 360 * 256 = 128 and y = (1 - ln(tan 0
        // + 1 / cos 0) / pi) / 2 * 256 = (1 - 0) / 2 * 256 = 128, so tile (128, 128).
        final double mapSize = 256;
        int tileX = (int) Math.floor((location.getLongitude() + 180) / 360 * mapSize);
        int tileY = (int) Math.floor((1 - Math.log(Math.tan(location.getLatitude() * Math.PI / 180) +
                1 / Math.cos(location.getLatitude() * Math.PI / 180)) / Math.PI) / 2 * mapSize);

        return new TileCoordinate(tileX, tileY);
    }

    /**
     * Depth-first: each pack is put before its sub-packs. A repeated id overwrites the earlier
     * entry, so the map keeps the last pack visited with that id.
     */
    private static void indexPacks(@NonNull ListWrapper<TilePack> packs, @NonNull Map<Long, TilePack> map) {
        final int len = packs.size();
        for (int i = 0; i < len; i++) {
            TilePack curPack = packs.getNonNullAt(i);
            map.put(curPack.getId(), curPack);
            indexPacks(curPack.getSubPacks(), map);
        }
    }

    @SuppressLint("StaticFieldLeak")
    public static void loadAsync(@NonNull Context context, @Nullable SparseIntArray versions, @Nullable Integer versionToLoad, @NonNull LoadCallback callback) {
        // The task calls loadSync in the background. onComplete forwards its result, null
        // included, to the callback whatever the finished flag says.
        new TimedAsyncTask<Void, Void, PrideTec>(TAG, "loadPrideTecAsync") {
            @Nullable
            @Override
            protected PrideTec onBackground(@NonNull Void[] voids) {
                return loadSync(context, versions, versionToLoad);
            }

            @Override
            protected void onComplete(@Nullable PrideTec prideTec, boolean finished) {
                callback.onLoaded(prideTec);
            }
        }.start();
    }

    @Nullable
    @WorkerThread
    public static PrideTec loadSync(@NonNull Context context, @Nullable SparseIntArray currentVersions, @Nullable Integer versionToLoad) {
        ThreadChecker.assertNotOnMainThread();

        final long startTime = TimePeriod.upTimeMs();

        final InputStream stream = openDataStream(context, versionToLoad);
        if (stream == null) {
            Log2.error(TAG, "loadPrideTecSync getPrideTecDataFileStream FAILED");
            return null;
        }

        final JSONObject json = JsonHelper.objectFromStream(stream);
        if (json == null) {
            Log2.error(TAG, "loadPrideTecSync JsonHelper.fromStream FAILED");
            return null;
        }

        try {
            final PrideTec prideTec = fromJson(json, currentVersions);
            Log2.verbose(TAG, "loadPrideTecSync took", TimePeriod.msSince(startTime), "ms");
            return prideTec;
        } catch (JSONException e) {
            Log2.error(TAG, "loadPrideTecSync JSONException", e);
            e.printStackTrace();
        }

        return null;
    }

    @NonNull
    public ListWrapper<TilePack> getAllPacks() {
        // Built from the id map, so it holds nested packs too, one per distinct id, in no set
        // order.
        return new ListWrapper<>(packsById.values());
    }

    @androidx.annotation.AnyThread
    @Nullable
    public TilePack getPack(long packId) {
        return packsById.get(packId);
    }

    @NonNull
    public ListWrapper<TilePack> getRootPacks() {
        return rootPacks;
    }

    @NonNull
    public List<TilePack> getPacksCovering(int tileX, int tileY) {
        // Concatenates, in root order, the packs that each root's findPacksAt reports for the
        // tile; the list is empty when no root matches.
        final List<TilePack> result = new ArrayList<>();
        final int rootLen = rootPacks.size();
        for (int i = 0; i < rootLen; i++) {
            result.addAll(rootPacks.getNonNullAt(i).findPacksAt(tileX, tileY));
        }
        return result;
    }

    public int getVersion() {
        return version;
    }

    @NonNull
    @Override
    public String toString() {
        return "BPrideTec [version=" + version + " packs=" + packsById.size() + ']';
    }
}
