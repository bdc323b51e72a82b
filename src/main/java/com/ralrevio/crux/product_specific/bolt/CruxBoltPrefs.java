/*
 * Holds a device's preference set as a CruxBoltPrefsData in the CruxPeers table and exposes it to
 * Java. Bytes come in through decode and go out through encode, which posts a response and reads
 * it back; JSON text or files go through load and save. POIs and routes are handed out as copies
 * under new handles. User, sensor and app preference stores are handed out as CruxPrefs wrappers
 * over new handles to the stored objects. The register methods go through the data's register
 * helpers, and the get methods return null when no store exists.
 */
package com.ralrevio.crux.product_specific.bolt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.route.CruxRoute;
import com.ralrevio.crux.utility.CruxPrefs;

import java.util.ArrayList;
import java.util.List;

public class CruxBoltPrefs extends CruxObject {

    @NonNull
    private static final String TAG = "CruxBoltPrefs";

    public CruxBoltPrefs() {
        initCppObj(create_cpp_obj());
    }

    public boolean decode(@NonNull byte[] bytes) {
        // The whole array length is passed as the byte count, so the full buffer is decoded.
        return decode(mCppObj, bytes, bytes.length);
    }

    @Nullable
    public byte[] encode() {
        // The order matters: the private encode must post response 1 before getCruxResponse reads
        // it back, and each element of the "encode" array holds one byte value.
        encode(mCppObj);
        CruxResponse cruxResponse = getCruxResponse(1);
        if (cruxResponse == null) {
            Log2.error(TAG, "encode no cruxResponse 0");
            return null;
        }
        CruxResponseArray cruxResponseArray = cruxResponse.getArray("encode");
        if (cruxResponseArray == null) {
            Log2.error(TAG, "encode no array");
            return null;
        }
        // Each Integer is cut to its low byte, so 200 becomes -56 as a Java byte; a null element
        // leaves that byte at 0.
        byte[] ret = new byte[cruxResponseArray.size()];
        for (int i = 0; i < ret.length; ++i) {
            @Nullable Integer ii = cruxResponseArray.getInteger(i);
            if (ii != null) {
                ret[i] = ii.byteValue();
            }
        }
        return ret;
    }

    @NonNull
    public int [] getProfileIds() {
        // Profile ids come from the apps collection, the same one registerAppPrefs and getAppPrefs
        // use.
        int [] ret = get_profile_ids(mCppObj);
        // A null array becomes an empty one, so callers can iterate without checking.
        return (ret != null) ? ret : new int[0];
    }

    @NonNull
    public int [] getSensorIds() {
        int [] ret = get_sensor_ids(mCppObj);
        return (ret != null) ? ret : new int[0];
    }

    @NonNull
    public List<CruxBoltPoi> getCruxBoltPois() {
        List<CruxBoltPoi> ret = new ArrayList<>();

        long [] cPois = get_crux_bolt_pois(mCppObj);
        if (cPois == null) {
            Log2.error(TAG, "getCruxBoltPois no cPois");
            return ret;
        }

        for (long cPoi : cPois) {
            // Handles of 0 or less are logged and skipped; each valid one is adopted by a new
            // CruxBoltPoi, which frees it when destroyed.
            if (cPoi <= 0) {
                Log2.error(TAG, "getCruxBoltPois no cPoi");
            } else {
                ret.add(new CruxBoltPoi(cPoi));
            }
        }

        return ret;
    }

    @NonNull
    public List<CruxRoute> getCruxRoutes() {
        List<CruxRoute> ret = new ArrayList<>();

        long [] cRoutes = get_crux_routes(mCppObj);
        if (cRoutes == null) {
            Log2.error(TAG, "getCruxRoutes no cRoutes");
            return ret;
        }

        for (long cRoute : cRoutes) {
            if (cRoute <= 0) {
                Log2.error(TAG, "getCruxRoutes no cRoute");
            } else {
                // As with POIs, each valid handle becomes a new wrapper, and an empty table gives
                // an empty list.
                ret.add(new CruxRoute(cRoute));
            }
        }

        return ret;
    }

    @Nullable
    public CruxPrefs registerUserPrefs() {
        long cObj = register_user_prefs(mCppObj);
        return (cObj == 0) ? null : new CruxPrefs(cObj);
    }

    @Nullable
    public CruxPrefs getUserPrefs() {
        // A handle of 0 means no store exists, so this returns null until registerUserPrefs has
        // run.
        long cObj = get_user_prefs(mCppObj);
        return (cObj == 0) ? null : new CruxPrefs(cObj);
    }

    @Nullable
    public CruxPrefs registerSensorPrefs(int sensorId) {
        long cObj = register_sensor_prefs(mCppObj, sensorId);
        return (cObj == 0) ? null : new CruxPrefs(cObj);
    }

    @Nullable
    public CruxPrefs getSensorPrefs(int sensorId) {
        long cObj = get_sensor_prefs(mCppObj, sensorId);
        return (cObj == 0) ? null : new CruxPrefs(cObj);
    }

    @Nullable
    public CruxPrefs registerAppPrefs(int appId) {
        long cObj = register_app_prefs(mCppObj, appId);
        return (cObj == 0) ? null : new CruxPrefs(cObj);
    }

    @Nullable
    public CruxPrefs getAppPrefs(int appId) {
        long cObj = get_app_prefs(mCppObj, appId);
        return (cObj == 0) ? null : new CruxPrefs(cObj);
    }

    public void registerPoi(@NonNull CruxBoltPoi poi) {
        // Passes the POI's own handle, which register_poi resolves back to its data.
        long cObj = poi.getCObj();
        register_poi(mCppObj, cObj);
    }

    public void registerRoute(@NonNull CruxRoute route) {
        long cObj = route.getCObj();
        register_poi(mCppObj, cObj);
    }

    /**
     * Accepts either JSON text or a file path; any read, parse or runtime failure is logged and
     * returns false.
     */
    public boolean load(@NonNull String json) {
        return load(mCppObj, json);
    }


    /**
     * The argument is used as a file path, and the file is overwritten with the JSON indented by
     * two spaces.
     */
    public boolean save(@NonNull String json) {
        return save(mCppObj, json);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

    @Override
    @NonNull
    public String toString() {
        return "CruxBoltPrefs []";
    }

    private long create_cpp_obj() {
        return com.ralrevio.crux.CruxPeers.put(new CruxBoltPrefsData());
    }
    private void destroy_cpp_obj(long cppObj) {
        com.ralrevio.crux.CruxPeers.free(cppObj);
    }

    private boolean decode(long cppObj, @NonNull byte[] data, int numBytes) {
        return CruxBoltPrefsData.of(cppObj).decode(data, numBytes);
    }
    private boolean encode(long cppObj) {
        // encode() reads the bytes back from response 1 under "encode".
        com.ralrevio.crux.codecs.CruxBytes.respond(this, 1, "encode", CruxBoltPrefsData.of(cppObj).encode());
        return true;
    }

    @Nullable private int [] get_profile_ids(long cppObj) {
        return CruxBoltPrefsData.ids(CruxBoltPrefsData.of(cppObj).apps);
    }
    @Nullable private int [] get_sensor_ids(long cppObj) {
        return CruxBoltPrefsData.ids(CruxBoltPrefsData.of(cppObj).sensors);
    }
    @Nullable private long [] get_crux_bolt_pois(long cppObj) {
        CruxBoltPrefsData prefs = CruxBoltPrefsData.of(cppObj);
        // Holding the lock on the prefs object keeps the list size and element reads consistent
        // with other code that locks it. Each entry is copied before it gets a handle, so the
        // wrappers hold copies, not the stored entries.
        synchronized (prefs) {
            long[] handles = new long[prefs.pois.size()];
            for (int i = 0; i < handles.length; i++) handles[i] = com.ralrevio.crux.CruxPeers.put(prefs.pois.get(i).copy());
            return handles;
        }
    }
    @Nullable private long [] get_crux_routes(long cppObj) {
        CruxBoltPrefsData prefs = CruxBoltPrefsData.of(cppObj);
        synchronized (prefs) {
            long[] handles = new long[prefs.routes.size()];
            for (int i = 0; i < handles.length; i++) handles[i] = com.ralrevio.crux.CruxPeers.put(prefs.routes.get(i).copy());
            return handles;
        }
    }

    private long register_user_prefs(long cppObj) {
        return com.ralrevio.crux.CruxPeers.put(CruxBoltPrefsData.of(cppObj).registerUser());
    }
    private long get_user_prefs(long cppObj) {
        com.ralrevio.crux.utility.CruxPrefsStore user = CruxBoltPrefsData.of(cppObj).user;
        // Each call registers a new handle to the same store; with no user store it gives 0, which
        // getUserPrefs turns into null.
        return user != null ? com.ralrevio.crux.CruxPeers.put(user) : 0;
    }
    private long register_sensor_prefs(long cppObj, int sensorId) {
        CruxBoltPrefsData prefs = CruxBoltPrefsData.of(cppObj);
        // Shares the register helper with register_app_prefs; only the collection passed in
        // differs.
        return com.ralrevio.crux.CruxPeers.put(prefs.register(prefs.sensors, sensorId));
    }
    private long get_sensor_prefs(long cppObj, int sensorId) {
        // An id that is not present gives 0; no store is created here.
        com.ralrevio.crux.utility.CruxPrefsStore store = CruxBoltPrefsData.of(cppObj).sensors.get(sensorId);
        return store != null ? com.ralrevio.crux.CruxPeers.put(store) : 0;
    }
    private long register_app_prefs(long cppObj, int app_id) {
        CruxBoltPrefsData prefs = CruxBoltPrefsData.of(cppObj);
        return com.ralrevio.crux.CruxPeers.put(prefs.register(prefs.apps, app_id));
    }
    private long get_app_prefs(long cppObj, int appId) {
        com.ralrevio.crux.utility.CruxPrefsStore store = CruxBoltPrefsData.of(cppObj).apps.get(appId);
        return store != null ? com.ralrevio.crux.CruxPeers.put(store) : 0;
    }

    private void register_poi(long cppObj, long cPoi) {
        // registerRoute hands in a route the same way, so the handle's kind decides.
        CruxBoltPoiData poi = com.ralrevio.crux.CruxPeers.get(cPoi, CruxBoltPoiData.class);
        if (poi != null) {
            CruxBoltPrefsData.of(cppObj).registerPoi(poi);
        } else {
            // Any handle that is not POI data is taken as a route, and CruxRouteData.of decides
            // what happens when it is neither.
            CruxBoltPrefsData.of(cppObj).registerRoute(com.ralrevio.crux.route.CruxRouteData.of(cPoi));
        }
    }

    private boolean load(long cppObj, @NonNull String json) {
        // Takes the JSON text itself, or the path of a file that holds it.
        try {
            // Trimmed input that starts with '{' is parsed as it is; anything else is read as a
            // UTF-8 file, so ' {"a":1}' is treated as text and 'prefs.json' as a path.
            String text = json.trim().startsWith("{") ? json
                    : new String(java.nio.file.Files.readAllBytes(new java.io.File(json).toPath()), java.nio.charset.StandardCharsets.UTF_8);
            CruxBoltPrefsData.of(cppObj).fromJson(new org.json.JSONObject(text));
            return true;
        } catch (java.io.IOException | org.json.JSONException | RuntimeException e) {
            Log2.error(TAG, "load FAILED", e);
            return false;
        }
    }
    private boolean save(long cppObj, @NonNull String json) {
        // Writes the JSON form to the file at the given path.
        try {
            java.nio.file.Files.write(new java.io.File(json).toPath(),
                    CruxBoltPrefsData.of(cppObj).toJson().toString(2).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return true;
        } catch (java.io.IOException | org.json.JSONException | RuntimeException e) {
            Log2.error(TAG, "save FAILED", e);
            return false;
        }
    }
}
