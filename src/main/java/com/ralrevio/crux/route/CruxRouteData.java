/*
 * Holds one route record as plain mutable fields and moves it between forms: an independent copy,
 * an identity test, a binary encoding through CruxBytes, and a JSON object. Identity is the
 * provider type plus provider id. The other fields are summary values and the encoded polyline.
 * The binary and JSON readers each rebuild a record from what the matching writer produced, so the
 * writer and reader of each pair must stay in step.
 */
package com.ralrevio.crux.route;

import androidx.annotation.NonNull;

import com.ralrevio.crux.codecs.CruxBytes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The core's route record behind CruxRoute: identity (provider type and id), summary values and
 * the encoded polyline, as the device's route list holds them.
 */
public final class CruxRouteData {

    /** The peer that the handle names; a handle of another kind or a freed one is refused. */
    @NonNull
    public static CruxRouteData of(long handle) {
        // A missing peer throws IllegalStateException instead of returning null, so callers need
        // no null check.
        CruxRouteData peer = com.ralrevio.crux.CruxPeers.get(handle, CruxRouteData.class);
        if (peer == null) throw new IllegalStateException("no CruxRouteData for handle " + handle);
        return peer;
    }

    public int providerType;
    @NonNull public String providerId;
    /**
     * Name and polyline default to empty, so encode and toJson never meet a null string.
     */
    @NonNull public String name = "";
    @NonNull public String polyline = "";
    public double distanceM;
    public double ascentM;
    public double startLatDeg;
    public double startLonDeg;
    public long updateTimeMs;
    public long providerUpdateTimeMs;
    public int workoutType;
    public boolean hasElevations;
    public boolean deleted;
    public int starred;

    /**
     * Only the identity is required; every other field starts at zero, false or empty.
     */
    public CruxRouteData(int providerType, @NonNull String providerId) {
        this.providerType = providerType;
        this.providerId = providerId;
    }

    @NonNull
    public CruxRouteData copy() {
        // Any field added to the class must also be added here and in encode, decode, toJson and
        // fromJson, or it is silently lost.
        CruxRouteData c = new CruxRouteData(providerType, providerId);
        c.name = name;
        c.polyline = polyline;
        c.distanceM = distanceM;
        c.ascentM = ascentM;
        c.startLatDeg = startLatDeg;
        c.startLonDeg = startLonDeg;
        c.updateTimeMs = updateTimeMs;
        c.providerUpdateTimeMs = providerUpdateTimeMs;
        c.workoutType = workoutType;
        c.hasElevations = hasElevations;
        c.deleted = deleted;
        c.starred = starred;
        return c;
    }

    /**
     * Only identity is compared, so an older and a newer version of the same route match even when
     * their names, times or deleted flags differ.
     */
    public boolean sameId(@NonNull CruxRouteData o) {
        return providerType == o.providerType && providerId.equals(o.providerId);
    }

    public void encode(@NonNull CruxBytes.Writer w) {
        // This order is the wire format, and decode reads it back in the same order. The polyline
        // goes as raw UTF-8 bytes rather than through str. The provider and workout types are 16
        // bit, and starred is 8 bit.
        w.u16(providerType).str(providerId).str(name).bytes(polyline.getBytes(java.nio.charset.StandardCharsets.UTF_8))
                .f64(distanceM).f64(ascentM).f64(startLatDeg).f64(startLonDeg)
                .s64(updateTimeMs).s64(providerUpdateTimeMs).u16(workoutType)
                .bool(hasElevations).bool(deleted).u8(starred);
    }

    @NonNull
    public static CruxRouteData decode(@NonNull CruxBytes.Reader r) {
        // Java evaluates arguments left to right, so the type is read before the id, as encode
        // wrote them.
        CruxRouteData d = new CruxRouteData(r.u16(), r.str());
        d.name = r.str();
        d.polyline = new String(r.bytes(), java.nio.charset.StandardCharsets.UTF_8);
        d.distanceM = r.f64();
        d.ascentM = r.f64();
        d.startLatDeg = r.f64();
        d.startLonDeg = r.f64();
        d.updateTimeMs = r.s64();
        d.providerUpdateTimeMs = r.s64();
        d.workoutType = r.u16();
        d.hasElevations = r.bool();
        d.deleted = r.bool();
        d.starred = r.u8();
        return d;
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        // The keys must match the names that fromJson reads.
        return new JSONObject().put("providerType", providerType).put("providerId", providerId)
                .put("name", name).put("polyline", polyline).put("distanceM", distanceM)
                .put("ascentM", ascentM).put("startLatDeg", startLatDeg).put("startLonDeg", startLonDeg)
                .put("updateTimeMs", updateTimeMs).put("providerUpdateTimeMs", providerUpdateTimeMs)
                .put("workoutType", workoutType).put("hasElevations", hasElevations)
                .put("deleted", deleted).put("starred", starred);
    }

    @NonNull
    public static CruxRouteData fromJson(@NonNull JSONObject o) throws JSONException {
        // Only these two keys are required; getInt and getString throw JSONException when either
        // is absent. Every other key falls back to its default, so an object without "starred"
        // gives 0.
        CruxRouteData d = new CruxRouteData(o.getInt("providerType"), o.getString("providerId"));
        d.name = o.optString("name", "");
        d.polyline = o.optString("polyline", "");
        d.distanceM = o.optDouble("distanceM", 0);
        d.ascentM = o.optDouble("ascentM", 0);
        d.startLatDeg = o.optDouble("startLatDeg", 0);
        d.startLonDeg = o.optDouble("startLonDeg", 0);
        d.updateTimeMs = o.optLong("updateTimeMs", 0);
        d.providerUpdateTimeMs = o.optLong("providerUpdateTimeMs", 0);
        d.workoutType = o.optInt("workoutType", 0);
        d.hasElevations = o.optBoolean("hasElevations", false);
        d.deleted = o.optBoolean("deleted", false);
        d.starred = o.optInt("starred", 0);
        return d;
    }
}
