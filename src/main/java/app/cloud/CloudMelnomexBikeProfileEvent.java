/*
 * Records one change to a bike profile as a JSON event that can be stored in a file and posted to
 * the cloud. The first constructor flattens the profile config into flat keys: names, front and
 * rear gear cogs, shifting and brake settings, frame dimensions and fit errors. It also derives
 * the event's file from the change time and profile token. The second constructor rebuilds an
 * event from stored JSON and its file. Fit inputs are added afterwards through the setters.
 * Equality and hashing both use the serialized JSON text, and createRequest posts that JSON to the
 * cloud.
 */
package app.cloud;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.ralrevio.crux.data_types.CruxElvaRexCfg;
import com.ralrevio.crux.product_specific.melnomex_bike.CruxMelnomexBikeDimensions;
import com.ralrevio.crux.product_specific.melnomex_bike.CruxMelnomexBikeProfileCfg;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config2.FileManager;
import app.http.NetResult;
import app.json.JsonObjectWrapper;
import app.units.TimeInstant;

public class CloudMelnomexBikeProfileEvent extends CloudJsonObject {

    @NonNull
    private static final String TYPE_NAME = "CloudMelnomexBikeProfileEvent";

    @NonNull
    private final File file;

    /**
     * Keys are written in a fixed order. The token must be stored before the file name is built at
     * the end, because getProfileToken reads it back from the JSON.
     */
    public CloudMelnomexBikeProfileEvent(@NonNull CloudId cloudId, @NonNull File baseDir, int changeType, @NonNull String profileToken,
                                      @NonNull TimeInstant changeTime, @NonNull CruxMelnomexBikeProfileCfg bikeProfileCfg) {
        super(cloudId);

        putValue("change_type", changeType);

        putValue("melnomex_bike_profile_token", profileToken);

        CruxMelnomexBikeDimensions dimensions = bikeProfileCfg.getDimensions();

        String profileNameLong = bikeProfileCfg.getName(true);
        String profileNameShort = bikeProfileCfg.getName(false);

        // Missing names are stored as empty strings so both name keys are present on every event
        // built here.
        if (profileNameLong == null) {
            profileNameLong = "";
        }

        if (profileNameShort == null) {
            profileNameShort = "";
        }

        putValue("profile_name_long", profileNameLong);
        putValue("profile_name_short", profileNameShort);

        {
            // getGearCfg(true) supplies the front set and getGearCfg(false) the rear set, matching
            // the names written below.
            CruxElvaRexCfg frontGearCfg = bikeProfileCfg.getGearCfg(true);
            int cogs = frontGearCfg.getCogCount();

            putValue("profile_gear_cfg_front_name", "front");
            putValue("profile_gear_cfg_front_cog_count", cogs);

            JSONArray mProfileGearCfgFrontCogToothCountsJA = new JSONArray();

            // One entry per cog in index order, so the array length equals the stored cog count; a
            // count of 0 gives an empty array.
            for (int cog = 0; cog < cogs; cog++) {
                mProfileGearCfgFrontCogToothCountsJA.put(frontGearCfg.getCogToothCount(cog));
            }

            putValue("profile_gear_cfg_front_cog_tooth_counts", mProfileGearCfgFrontCogToothCountsJA);
        }

        {
            // Mirrors the front block with the rear gear set and its own keys.
            CruxElvaRexCfg rearGearCfg = bikeProfileCfg.getGearCfg(false);
            int cogs = rearGearCfg.getCogCount();

            putValue("profile_gear_cfg_rear_name", "rear");
            putValue("profile_gear_cfg_rear_cog_count", cogs);

            JSONArray mProfileGearCfgRearCogToothCountsJA = new JSONArray();

            for (int cog = 0; cog < cogs; cog++) {
                mProfileGearCfgRearCogToothCountsJA.put(rearGearCfg.getCogToothCount(cog));
            }

            putValue("profile_gear_cfg_rear_cog_tooth_counts", mProfileGearCfgRearCogToothCountsJA);
        }

        putValue("profile_shifting_cfg_type", bikeProfileCfg.getShiftingCfgType());
        putValue("profile_brake_location_type", bikeProfileCfg.getBrakeLocation());

        putValue("profile_dimensions_frame", dimensions.getFrame());
        putValue("profile_dimensions_seat_post_mm", dimensions.getSeatPostMm());
        putValue("profile_dimensions_setback_mm", dimensions.getSetbackMm());
        putValue("profile_dimensions_reach_mm", dimensions.getReachMm());
        putValue("profile_dimensions_stack_mm", dimensions.getStackMm());
        putValue("profile_dimensions_crank_length_mm", dimensions.getCrankLengthMm());
        putValue("profile_dimensions_top_tube_offset_deg", dimensions.getTopTubeOffsetDeg());
        putValue("profile_dimensions_top_tube_offset_delta_deg", dimensions.getTopTubeOffsetDeltaDeg());

        // The fit error values come from the same dimensions object as the profile dimensions
        // above.
        putValue("out_fit_reach_error_mm", dimensions.getReachErrorMm());
        putValue("out_fit_seat_post_error_mm", dimensions.getSeatPostErrorMm());
        putValue("out_fit_setback_error_mm", dimensions.getSetbackErrorMm());
        putValue("out_fit_stack_error_mm", dimensions.getStackErrorMm());

        // Saddle height and stem length use the adjusted seat post and stem values, stored under
        // separate keys from the raw dimensions above.
        putValue("profile_dimensions_saddle_height_mm", dimensions.getAdjustedSeatPostMm());
        putValue("profile_dimensions_stem_length_mm", dimensions.getAdjustedStemMm());

        setDate("change_time", changeTime);

        // formatTimestampedName combines the change time with the token plus a .json suffix.
        // Setters called later change the JSON but not this file.
        String name = FileManager.formatTimestampedName(changeTime, getProfileToken() + ".json");
        file = new File(baseDir, name);
    }

    /**
     * Used when reloading an event: the file is taken as given, and no keys are checked or filled
     * in.
     */
    public CloudMelnomexBikeProfileEvent(@NonNull CloudId cloudId, @NonNull File file,
                                      @NonNull JSONObject json) {
        super(cloudId, json);
        this.file = file;
    }

    /**
     * The in-fit setters extend the JSON after construction. This changes what equals, hashCode
     * and getJsonString produce for the event.
     */
    public void setHandlebarXMm(double handlebarX) {
        putValue("in_fit_bike_handlebar_x_mm", handlebarX);
    }

    public void setHandlebarYMm(double handlebarY) {
        putValue("in_fit_bike_handlebar_y_mm", handlebarY);
    }

    public void setSeatXMm(double seatX) {
        putValue("in_fit_bike_seat_x_mm", seatX);
    }

    public void setSeatYMm(double seatY) {
        putValue("in_fit_bike_seat_y_mm", seatY);
    }

    public void setUserHeightCm(double userHeight) {
        putValue("in_fit_user_height_cm", userHeight);
    }

    public void setUserInseamLengthCm(double inSeamLength) {
        putValue("in_fit_user_inseam_length_cm", inSeamLength);
    }

    public void setUserPosition(double userPosition) {
        putValue("in_fit_user_position", userPosition);
    }

    public void setFitResultCode(int fitResultCode) {
        putValue("out_fit_result_code", fitResultCode);
    }

    @NonNull
    public TimeInstant getChangeTime() {
        // Falls back to the current time when getDate3 yields null, so repeated calls on such an
        // event can return different instants.
        TimeInstant changeTime = getDate3("change_time");
        return (changeTime != null) ? changeTime : TimeInstant.now();
    }

    public int getChangeType() {
        // Defaults to 5 when change_type is missing.
        return getIntOr("change_type", 5);
    }

    @NonNull
    public String getProfileToken() {
        return optStringOr("melnomex_bike_profile_token", "");
    }

    @Override
    public int hashCode() {
        // Agrees with equals because both use the same serialized string. Mutating the event
        // changes its hash, so it should not be changed while held in a hash set or map.
        return getJsonObject().toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || !CloudMelnomexBikeProfileEvent.class.equals(obj.getClass())) {
            return false;
        }

        CloudMelnomexBikeProfileEvent event = (CloudMelnomexBikeProfileEvent) obj;

        // Equal only when both events serialize to identical text, so two events holding the same
        // values but serialized with a different key order compare unequal.
        String jsonStr1 = getJsonObject().toString();
        String jsonStr2 = event.getJsonObject().toString();

        if (!jsonStr1.equals(jsonStr2)) {
            return false;
        }
        return true;
    }

    @NonNull
    @Override
    public String toString() {
        return TYPE_NAME + " [" + getChangeType() + " " + getProfileToken() + " " + getChangeTime() + "]";
    }

    /**
     * Posts the event wrapped under the key "melnomex_bike_profile_event". executeSync blocks until
     * the result arrives, so it must not be called on the main thread.
     */
    @NonNull
    @WorkerThread
    public NetResult createRequest() {
        // Only the owner's environment type selects this URL; unlike the heart-rate endpoint, the
        // server id is not part of it. Any setter changes made before this call are included in
        // the posted JSON.
        CloudId cloudId = getOwner();
        CloudUrl cloudUrl = Endpoints.melnomexBikeProfileEvents(cloudId.getType());
        CloudRequest cloudRequest = new CloudRequest(cloudUrl, 1, cloudId.getToken(), TYPE_NAME);

        JsonObjectWrapper json = new JsonObjectWrapper();
        json.putValue("melnomex_bike_profile_event", getJson());

        cloudRequest.setParams(json.getJsonObject());

        return cloudRequest.executeSync();
    }

    @NonNull
    public File getFile() {
        return file;
    }

    @NonNull
    public String getJsonString() {
        // The same text that equals and hashCode work from.
        return getJsonObject().toString();
    }
}
