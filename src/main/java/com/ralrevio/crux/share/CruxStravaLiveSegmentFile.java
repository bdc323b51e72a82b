/*
 * Reads the whole file in one go, parses it, then walks its arrays in file order and pushes each
 * selected record into out as a run of typed values closed by a return marker. The what mask
 * chooses which of the three record kinds are emitted. Each point's own record is followed by its
 * nested efforts, and the top-level efforts come after all points. A read or parse error, or an
 * array element that is not an object, makes read return false; values already put stay in out.
 */
package com.ralrevio.crux.share;

import androidx.annotation.NonNull;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.share.CruxStravaLiveSegment.CruxStravaLiveSegmentResponseType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The core's reader of a live segment file behind CruxStravaLiveSegment: a JSON object with
 * "points" ({"lat", "lon", optional "elev" and "efforts": [{"type", "time"}]}) and "efforts"
 * ({"name", "type", "time"}). Each record goes to the wrapper value by value and is then returned
 * (the CruxStravaLiveSegmentResponseType protocol).
 */
final class CruxStravaLiveSegmentFile {

    /**
     * Bit flags for what, combined with |. For example, 5 (POINTS | EFFORTS) emits point records
     * and top-level efforts but skips the efforts nested in points.
     */
    static final int POINTS = 1;
    static final int POINT_EFFORTS = 2;
    static final int EFFORTS = 4;

    private CruxStravaLiveSegmentFile() {}

    static boolean read(@NonNull CruxObject out, @NonNull String path, int what) {
        JSONObject file;
        try {
            file = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return false;
        }
        JSONArray points = file.optJSONArray("points");
        // Points are walked even when POINTS is off, because their nested efforts may still be
        // wanted. A missing "points" array yields no points.
        for (int i = 0; points != null && i < points.length(); i++) {
            JSONObject p = points.optJSONObject(i);
            if (p == null) return false;
            if ((what & POINTS) != 0) {
                out.putCruxResponseInteger(CruxStravaLiveSegmentResponseType.POINT_INDEX, "index", i);
                // optDouble gives NaN when lat or lon is missing. elev, by contrast, is put only
                // when the key is present.
                out.putCruxResponseDouble(CruxStravaLiveSegmentResponseType.POINT_LAT, "lat", p.optDouble("lat"));
                out.putCruxResponseDouble(CruxStravaLiveSegmentResponseType.POINT_LON, "lon", p.optDouble("lon"));
                if (p.has("elev")) {
                    out.putCruxResponseDouble(CruxStravaLiveSegmentResponseType.POINT_ELEV, "elev", p.optDouble("elev"));
                }
                out.putCruxResponseVoid(CruxStravaLiveSegmentResponseType.POINT_RETURN, "point");
            }
            JSONArray efforts = p.optJSONArray("efforts");
            for (int k = 0; (what & POINT_EFFORTS) != 0 && efforts != null && k < efforts.length(); k++) {
                JSONObject e = efforts.optJSONObject(k);
                if (e == null) return false;
                // A nested effort is sent with the point's index i, not its own k, which ties the
                // effort to its point.
                out.putCruxResponseInteger(CruxStravaLiveSegmentResponseType.EFFORT_INDEX, "index", i);
                out.putCruxResponseInteger(CruxStravaLiveSegmentResponseType.EFFORT_TYPE, "type", e.optInt("type"));
                out.putCruxResponseInteger(CruxStravaLiveSegmentResponseType.EFFORT_TIME, "time", e.optInt("time"));
                out.putCruxResponseVoid(CruxStravaLiveSegmentResponseType.POINT_EFFORT_RETURN, "point_effort");
            }
        }
        JSONArray efforts = file.optJSONArray("efforts");
        for (int i = 0; (what & EFFORTS) != 0 && efforts != null && i < efforts.length(); i++) {
            JSONObject e = efforts.optJSONObject(i);
            if (e == null) return false;
            out.putCruxResponseString(CruxStravaLiveSegmentResponseType.EFFORT_NAME, "name", e.optString("name", ""));
            out.putCruxResponseInteger(CruxStravaLiveSegmentResponseType.EFFORT_TYPE, "type", e.optInt("type"));
            out.putCruxResponseInteger(CruxStravaLiveSegmentResponseType.EFFORT_TIME, "time", e.optInt("time"));
            out.putCruxResponseVoid(CruxStravaLiveSegmentResponseType.EFFORT_RETURN, "effort");
        }
        return true;
    }
}
