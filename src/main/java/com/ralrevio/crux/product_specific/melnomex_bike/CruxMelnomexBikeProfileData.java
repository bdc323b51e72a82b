/*
 * Holds one bike profile and converts it to and from JSON for the profile store. copy and copyFrom
 * give callers a separate duplicate to edit. The id cannot change, dimension values are copied
 * element by element into the held array, and each gear is replaced by its own copy. The JSON
 * keeps every field. The short and long names are left out when null, and gears are stored as
 * plain teeth lists.
 */
package com.ralrevio.crux.product_specific.melnomex_bike;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.data_types.CruxElvaRexCfgData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The core's bike fitting profile of a smart bike behind CruxMelnomexBikeProfileCfg: id, short and
 * long name, shifting and brake setup, the bike's dimensions and its front and rear gears.
 */
public final class CruxMelnomexBikeProfileData {

    /** The peer that the handle names; a handle of another kind or a freed one is refused. */
    @NonNull
    public static CruxMelnomexBikeProfileData of(long handle) {
        CruxMelnomexBikeProfileData peer = com.ralrevio.crux.CruxPeers.get(handle, CruxMelnomexBikeProfileData.class);
        if (peer == null) throw new IllegalStateException("no CruxMelnomexBikeProfileData for handle " + handle);
        return peer;
    }

    /**
     * Looks up a Dimensions object registered under its own handle; if none is found it throws
     * rather than returning null.
     */
    @NonNull
    public static Dimensions dimensions(long handle) {
        Dimensions peer = com.ralrevio.crux.CruxPeers.get(handle, Dimensions.class);
        if (peer == null) throw new IllegalStateException("no dimensions for handle " + handle);
        return peer;
    }

    /** The dimension values by CruxMelnomexBikeDimensionsValueType, and the two custom part flags. */
    public static final class Dimensions {
        /**
         * The fixed number of dimension values; copyFrom and fromJson never touch more than this
         * many.
         */
        public static final int COUNT = 16;
        @NonNull public final double[] values = new double[COUNT];
        public boolean customSeatPost;
        public boolean customStem;

        /**
         * Copies into the existing array, so the final values reference held by others stays
         * valid.
         */
        void copyFrom(@NonNull Dimensions d) {
            System.arraycopy(d.values, 0, values, 0, COUNT);
            customSeatPost = d.customSeatPost;
            customStem = d.customStem;
        }

        @NonNull
        JSONObject toJson() throws JSONException {
            JSONArray arr = new JSONArray();
            // org.json's put(double) throws JSONException for a NaN or infinite value, which fails
            // the whole toJson.
            for (double v : values) arr.put(v);
            return new JSONObject().put("values", arr).put("customSeatPost", customSeatPost)
                    .put("customStem", customStem);
        }

        void fromJson(@NonNull JSONObject o) throws JSONException {
            JSONArray arr = o.getJSONArray("values");
            // A shorter array leaves the trailing values as they were (zero on a new profile);
            // extra entries are ignored.
            for (int i = 0; i < COUNT && i < arr.length(); i++) values[i] = arr.getDouble(i);
            // A missing flag reads as false.
            customSeatPost = o.optBoolean("customSeatPost");
            customStem = o.optBoolean("customStem");
        }
    }

    /**
     * The id is the identity the store searches by, and copyFrom never changes it.
     */
    @NonNull public final String id;
    @Nullable public String shortName;
    @Nullable public String longName;
    public int shiftingCfgType;
    /**
     * UNKNOWN is also the fallback fromJson uses when the key is missing.
     */
    public int brakeLocation = CruxMelnomexBikeBrakeLocation.UNKNOWN;
    @NonNull public final Dimensions dimensions = new Dimensions();
    /**
     * The true and false arguments separate the front gear from the rear one, just as gearFromJson
     * passes them.
     */
    @NonNull public CruxElvaRexCfgData gearFront = new CruxElvaRexCfgData(true, 0);
    @NonNull public CruxElvaRexCfgData gearRear = new CruxElvaRexCfgData(false, 0);

    public CruxMelnomexBikeProfileData(@NonNull String id) {
        this.id = id;
    }

    @NonNull
    public CruxMelnomexBikeProfileData copy() {
        CruxMelnomexBikeProfileData c = new CruxMelnomexBikeProfileData(id);
        c.copyFrom(this);
        return c;
    }

    public void copyFrom(@NonNull CruxMelnomexBikeProfileData o) {
        shortName = o.shortName;
        longName = o.longName;
        shiftingCfgType = o.shiftingCfgType;
        brakeLocation = o.brakeLocation;
        dimensions.copyFrom(o.dimensions);
        // The gears are replaced by fresh copies so that later edits on either profile do not
        // reach the other.
        gearFront = o.gearFront.copy();
        gearRear = o.gearRear.copy();
    }

    @NonNull
    JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject().put("id", id).put("shiftingCfgType", shiftingCfgType)
                .put("brakeLocation", brakeLocation).put("dimensions", dimensions.toJson())
                .put("gearFront", gearToJson(gearFront)).put("gearRear", gearToJson(gearRear));
        // Null names are left out, and fromJson maps a missing key back to null.
        if (shortName != null) o.put("shortName", shortName);
        if (longName != null) o.put("longName", longName);
        return o;
    }

    @NonNull
    static CruxMelnomexBikeProfileData fromJson(@NonNull JSONObject o) throws JSONException {
        // id, dimensions, gearFront and gearRear are required and throw JSONException when
        // missing; shiftingCfgType falls back to 0.
        CruxMelnomexBikeProfileData p = new CruxMelnomexBikeProfileData(o.getString("id"));
        p.shortName = o.has("shortName") ? o.getString("shortName") : null;
        p.longName = o.has("longName") ? o.getString("longName") : null;
        p.shiftingCfgType = o.optInt("shiftingCfgType");
        p.brakeLocation = o.optInt("brakeLocation", CruxMelnomexBikeBrakeLocation.UNKNOWN);
        p.dimensions.fromJson(o.getJSONObject("dimensions"));
        p.gearFront = gearFromJson(o.getJSONArray("gearFront"), true);
        p.gearRear = gearFromJson(o.getJSONArray("gearRear"), false);
        return p;
    }

    @NonNull
    private static JSONArray gearToJson(@NonNull CruxElvaRexCfgData gear) {
        JSONArray arr = new JSONArray();
        // Only the teeth list is written, and gearFromJson rebuilds each gear from the front flag,
        // 0 and these teeth.
        for (int t : gear.teeth) arr.put(t);
        return arr;
    }

    @NonNull
    private static CruxElvaRexCfgData gearFromJson(@NonNull JSONArray arr, boolean front) throws JSONException {
        CruxElvaRexCfgData gear = new CruxElvaRexCfgData(front, 0);
        for (int i = 0; i < arr.length(); i++) gear.teeth.add(arr.getInt(i));
        return gear;
    }
}
