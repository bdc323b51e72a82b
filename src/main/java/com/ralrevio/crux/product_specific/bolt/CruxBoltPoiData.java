package com.ralrevio.crux.product_specific.bolt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.codecs.CruxBytes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The core's point of interest behind CruxBoltPoi: a saved location or previous search, keyed by
 * its token. Latitude and longitude are kept as floats, as the device stores them.
 */
public final class CruxBoltPoiData {

    /** The peer that the handle names; a handle of another kind or a freed one is refused. */
    @NonNull
    public static CruxBoltPoiData of(long handle) {
        CruxBoltPoiData peer = com.ralrevio.crux.CruxPeers.get(handle, CruxBoltPoiData.class);
        if (peer == null) throw new IllegalStateException("no CruxBoltPoiData for handle " + handle);
        return peer;
    }

    public int poiType;
    public long updateTimeMs;
    @NonNull public String token;
    @NonNull public String name;
    @Nullable public String address;
    public float latDeg;
    public float lonDeg;
    public boolean deleted;

    public CruxBoltPoiData(int poiType, long updateTimeMs, @NonNull String token, @NonNull String name,
                           @Nullable String address, float latDeg, float lonDeg, boolean deleted) {
        this.poiType = poiType;
        this.updateTimeMs = updateTimeMs;
        this.token = token;
        this.name = name;
        this.address = address;
        this.latDeg = latDeg;
        this.lonDeg = lonDeg;
        this.deleted = deleted;
    }

    @NonNull
    public CruxBoltPoiData copy() {
        return new CruxBoltPoiData(poiType, updateTimeMs, token, name, address, latDeg, lonDeg, deleted);
    }

    /** The address is written after a presence flag, so a missing one stays missing. */
    public void encode(@NonNull CruxBytes.Writer w) {
        w.u8(poiType).s64(updateTimeMs).str(token).str(name).bool(address != null).str(address)
                .f32(latDeg).f32(lonDeg).bool(deleted);
    }

    @NonNull
    public static CruxBoltPoiData decode(@NonNull CruxBytes.Reader r) {
        int poiType = r.u8();
        long updateTimeMs = r.s64();
        String token = r.str();
        String name = r.str();
        boolean hasAddress = r.bool();
        String address = r.str();
        return new CruxBoltPoiData(poiType, updateTimeMs, token, name, hasAddress ? address : null,
                r.f32(), r.f32(), r.bool());
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject().put("poiType", poiType).put("updateTimeMs", updateTimeMs)
                .put("token", token).put("name", name).put("latDeg", (double) latDeg)
                .put("lonDeg", (double) lonDeg).put("deleted", deleted);
        if (address != null) o.put("address", address);
        return o;
    }

    @NonNull
    public static CruxBoltPoiData fromJson(@NonNull JSONObject o) throws JSONException {
        return new CruxBoltPoiData(o.getInt("poiType"), o.getLong("updateTimeMs"), o.getString("token"),
                o.getString("name"), o.has("address") ? o.getString("address") : null,
                (float) o.getDouble("latDeg"), (float) o.getDouble("lonDeg"), o.optBoolean("deleted", false));
    }
}
