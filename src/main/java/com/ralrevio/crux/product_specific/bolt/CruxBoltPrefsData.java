/*
 * Holds a settings bundle of optional user prefs, keyed app and sensor prefs, POIs and routes, and
 * converts it to and from bytes and JSON. The register methods add entries or replace ones with
 * the same key. encode and toJson write everything in a fixed order. decode and fromJson first
 * build the whole bundle in locals and swap it into the fields only after all input has parsed, so
 * a failure part-way leaves the bundle as it was. The registering and converting instance methods
 * synchronize on the bundle, but its public fields can also be reached directly.
 */
package com.ralrevio.crux.product_specific.bolt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.codecs.CruxBytes;
import com.ralrevio.crux.route.CruxRouteData;
import com.ralrevio.crux.utility.CruxPrefsStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The core's settings bundle behind CruxBoltPrefs, what the app and the device send each other:
 * the user's prefs, the prefs of each app profile and each sensor, POIs and routes.
 * <p>
 * Binary form: format byte, user prefs (presence flag, store), app prefs (u16 count; u32 id,
 * store), sensor prefs (the same), POIs (u16 count) and routes (u16 count).
 */
public final class CruxBoltPrefsData {

    /** The peer that the handle names; a handle of another kind or a freed one is refused. */
    @NonNull
    public static CruxBoltPrefsData of(long handle) {
        // The lookup is by handle and class; a missing peer becomes an exception instead of null.
        CruxBoltPrefsData peer = com.ralrevio.crux.CruxPeers.get(handle, CruxBoltPrefsData.class);
        if (peer == null) throw new IllegalStateException("no CruxBoltPrefsData for handle " + handle);
        return peer;
    }

    /**
     * Written as the first byte and required by both decode and fromJson.
     */
    static final int FORMAT = 1;

    @Nullable
    public CruxPrefsStore user;

    /**
     * TreeMaps keep ids in ascending order, so encoded and JSON output do not depend on
     * registration order.
     */
    @NonNull
    public final Map<Integer, CruxPrefsStore> apps = new TreeMap<>();

    @NonNull
    public final Map<Integer, CruxPrefsStore> sensors = new TreeMap<>();

    @NonNull
    public final List<CruxBoltPoiData> pois = new ArrayList<>();

    @NonNull
    public final List<CruxRouteData> routes = new ArrayList<>();

    @NonNull
    public synchronized CruxPrefsStore registerUser() {
        // Created on first call; later calls return the same store, so settings accumulate.
        if (user == null) user = new CruxPrefsStore();
        return user;
    }

    @NonNull
    public synchronized CruxPrefsStore register(@NonNull Map<Integer, CruxPrefsStore> map, int id) {
        CruxPrefsStore store = map.get(id);
        if (store == null) {
            store = new CruxPrefsStore();
            map.put(id, store);
        }
        return store;
    }

    /** A POI with the token of one already held replaces it. */
    public synchronized void registerPoi(@NonNull CruxBoltPoiData poi) {
        for (int i = 0; i < pois.size(); i++) {
            if (pois.get(i).token.equals(poi.token)) {
                // The stored copy keeps later changes to the caller's object from reaching the
                // bundle.
                pois.set(i, poi.copy());
                return;
            }
        }
        pois.add(poi.copy());
    }

    /** A route with the id of one already held replaces it. */
    public synchronized void registerRoute(@NonNull CruxRouteData route) {
        for (int i = 0; i < routes.size(); i++) {
            // sameId alone decides whether a route is replaced or added.
            if (routes.get(i).sameId(route)) {
                routes.set(i, route.copy());
                return;
            }
        }
        routes.add(route.copy());
    }

    @NonNull
    static int[] ids(@NonNull Map<Integer, CruxPrefsStore> map) {
        int[] ids = new int[map.size()];
        int i = 0;
        // Ids come out ascending, following the TreeMap's key order.
        for (int id : map.keySet()) ids[i++] = id;
        return ids;
    }

    // ---------------------------------------------------------------------------------------------

    @NonNull
    public synchronized byte[] encode() {
        CruxBytes.Writer w = new CruxBytes.Writer().u8(FORMAT);
        // A presence flag comes first, so a null user decodes back to null, not an empty store.
        w.bool(user != null);
        if (user != null) user.encode(w);
        encodeStores(w, apps);
        encodeStores(w, sensors);
        w.u16(pois.size());
        for (CruxBoltPoiData poi : pois) poi.encode(w);
        w.u16(routes.size());
        for (CruxRouteData route : routes) route.encode(w);
        return w.toByteArray();
    }

    private static void encodeStores(@NonNull CruxBytes.Writer w, @NonNull Map<Integer, CruxPrefsStore> map) {
        // The count comes first, then each store's u32 id followed by its encoded prefs.
        w.u16(map.size());
        for (Map.Entry<Integer, CruxPrefsStore> e : map.entrySet()) {
            w.u32(e.getKey());
            e.getValue().encode(w);
        }
    }

    /** Replaces the whole bundle with the decoded one; false, unchanged, on bad bytes. */
    public synchronized boolean decode(@NonNull byte[] data, int length) {
        try {
            // Only the first length bytes of data are read.
            CruxBytes.Reader r = new CruxBytes.Reader(data, length);
            r.expect(FORMAT);
            CruxPrefsStore newUser = null;
            if (r.bool()) {
                newUser = new CruxPrefsStore();
                newUser.decode(r);
            }
            Map<Integer, CruxPrefsStore> newApps = decodeStores(r);
            Map<Integer, CruxPrefsStore> newSensors = decodeStores(r);
            List<CruxBoltPoiData> newPois = new ArrayList<>();
            for (int n = r.u16(); n > 0; n--) newPois.add(CruxBoltPoiData.decode(r));
            List<CruxRouteData> newRoutes = new ArrayList<>();
            for (int n = r.u16(); n > 0; n--) newRoutes.add(CruxRouteData.decode(r));
            // end() runs before any field changes, so anything it rejects also leaves the bundle
            // untouched.
            r.end();
            // Fields change only here, once every part has decoded.
            user = newUser;
            apps.clear();
            apps.putAll(newApps);
            sensors.clear();
            sensors.putAll(newSensors);
            pois.clear();
            pois.addAll(newPois);
            routes.clear();
            routes.addAll(newRoutes);
            return true;
        } catch (CruxBytes.DecodeException e) {
            return false;
        }
    }

    @NonNull
    private static Map<Integer, CruxPrefsStore> decodeStores(@NonNull CruxBytes.Reader r) {
        // A repeated id in the input keeps the last store read.
        Map<Integer, CruxPrefsStore> map = new TreeMap<>();
        for (int n = r.u16(); n > 0; n--) {
            int id = (int) r.u32();
            CruxPrefsStore store = new CruxPrefsStore();
            store.decode(r);
            map.put(id, store);
        }
        return map;
    }

    // ---------------------------------------------------------------------------------------------

    @NonNull
    public synchronized JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject().put("format", FORMAT);
        if (user != null) o.put("user", user.toJson());
        o.put("apps", storesToJson(apps)).put("sensors", storesToJson(sensors));
        JSONArray p = new JSONArray();
        for (CruxBoltPoiData poi : pois) p.put(poi.toJson());
        JSONArray r = new JSONArray();
        for (CruxRouteData route : routes) r.put(route.toJson());
        return o.put("pois", p).put("routes", r);
    }

    @NonNull
    private static JSONArray storesToJson(@NonNull Map<Integer, CruxPrefsStore> map) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Map.Entry<Integer, CruxPrefsStore> e : map.entrySet()) {
            arr.put(new JSONObject().put("id", e.getKey()).put("prefs", e.getValue().toJson()));
        }
        return arr;
    }

    public synchronized void fromJson(@NonNull JSONObject o) throws JSONException {
        // A missing format counts as the current one; any other value throws before anything
        // changes.
        if (o.optInt("format", FORMAT) != FORMAT) throw new JSONException("unknown prefs format");
        CruxPrefsStore newUser = null;
        if (o.has("user")) {
            newUser = new CruxPrefsStore();
            newUser.fromJson(o.getJSONObject("user"));
        }
        // Missing arrays give empty maps and lists, so a bare object clears the bundle.
        Map<Integer, CruxPrefsStore> newApps = storesFromJson(o.optJSONArray("apps"));
        Map<Integer, CruxPrefsStore> newSensors = storesFromJson(o.optJSONArray("sensors"));
        List<CruxBoltPoiData> newPois = new ArrayList<>();
        JSONArray p = o.optJSONArray("pois");
        for (int i = 0; p != null && i < p.length(); i++) newPois.add(CruxBoltPoiData.fromJson(p.getJSONObject(i)));
        List<CruxRouteData> newRoutes = new ArrayList<>();
        JSONArray r = o.optJSONArray("routes");
        for (int i = 0; r != null && i < r.length(); i++) newRoutes.add(CruxRouteData.fromJson(r.getJSONObject(i)));
        // As in decode, fields change only after every part has parsed, so a JSONException leaves
        // the bundle as it was.
        user = newUser;
        apps.clear();
        apps.putAll(newApps);
        sensors.clear();
        sensors.putAll(newSensors);
        pois.clear();
        pois.addAll(newPois);
        routes.clear();
        routes.addAll(newRoutes);
    }

    @NonNull
    private static Map<Integer, CruxPrefsStore> storesFromJson(@Nullable JSONArray arr) throws JSONException {
        Map<Integer, CruxPrefsStore> map = new TreeMap<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject e = arr.getJSONObject(i);
            CruxPrefsStore store = new CruxPrefsStore();
            // Each entry needs both prefs and id; org.json's getters throw when either is missing.
            store.fromJson(e.getJSONObject("prefs"));
            map.put(e.getInt("id"), store);
        }
        return map;
    }
}
