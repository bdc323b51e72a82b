/*
 * Exposes a vendor segment leaderboard entry held in a native message handle. Numeric getters read
 * field index 0 through CruxFitMesgs with the matching invalid marker as the default, then pass
 * the result through CruxFitValid, which can yield null. String getters read their field directly.
 * The handle is taken as given in the constructor and released with crux_free when the object is
 * destroyed.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;

/**
 * Wahoo specific segment leaderboard entry mesg.
 */
public class CruxFitWahooSegmentLeaderboardEntryMesg extends CruxObject implements ICruxFitWahooSegmentLeaderboardEntryMesg {

    @NonNull
    private static final String TAG = "CruxFitWahooSegmentLeaderboardEntryMesg";

    /**
     * Wraps an existing handle; this object takes it over and frees it in onDestroyCppObj.
     */
    public CruxFitWahooSegmentLeaderboardEntryMesg(long cObj) {
        initCppObj(cObj);
    }

    @Override
    public int getSegmentLeaderboardType() {
        // Fixed at 255 for every instance; no field of the message is read.
        return 255;
    }

    @Nullable
    @Override
    public Long getActivityId() {
        return CruxFitValid.uint32(get_activity_id(mCppObj));
    }

    @Nullable
    @Override
    public String getActivityIdString() {
        return get_activity_id_string(mCppObj);
    }

    @Nullable
    @Override
    public Long getGroupPrimaryKey() {
        return CruxFitValid.uint32(get_group_primary_key(mCppObj));
    }

    @Nullable
    @Override
    public Integer getMessageIndex() {
        return CruxFitValid.uint16(get_message_index(mCppObj));
    }

    @Nullable
    @Override
    public String getName() {
        return get_name(mCppObj);
    }

    @Nullable
    @Override
    public Float getSegmentTime() {
        long segmentTime = get_segment_time(mCppObj);
        // The raw unsigned value is checked first and only then widened to float, so a valid raw
        // 95 becomes 95.0f while an invalid one yields null.
        return (CruxFitValid.uint32(segmentTime) == null) ? null : (float) segmentTime;
    }

    @Nullable
    @Override
    public String getSegmentUuid() {
        return get_segment_uuid(mCppObj);
    }

    // ICruxObject

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

    // CruxObject

    @Override
    protected void onDestroyCppObj(long cObj) {
        CruxObject.crux_free(mCppObj);
    }

    // Natives

    private static long get_activity_id(long cObj) {
        return CruxFitMesgs.unsignedByNum(cObj, CruxFitCustomMesg.LEADERBOARD_ACTIVITY_ID, 0, CruxFitValid.INVALID_UINT32);
    }

    private static String get_activity_id_string(long cObj) {
        return CruxFitMesgs.string(cObj, CruxFitCustomMesg.LEADERBOARD_ACTIVITY_ID_STRING);
    }

    private static long get_group_primary_key(long cObj) {
        return CruxFitMesgs.unsignedByNum(cObj, CruxFitCustomMesg.LEADERBOARD_GROUP_PRIMARY_KEY, 0, CruxFitValid.INVALID_UINT32);
    }

    private static int get_message_index(long cObj) {
        // Message index uses the general FIT field number from CruxFitFileData rather than a
        // vendor field constant.
        return (int) CruxFitMesgs.unsignedByNum(cObj, CruxFitFileData.FIELD_MESSAGE_INDEX, 0, CruxFitValid.INVALID_UINT16);
    }

    private static String get_name(long cObj) {
        return CruxFitMesgs.string(cObj, CruxFitCustomMesg.LEADERBOARD_NAME);
    }

    private static long get_segment_time(long cObj) {
        return CruxFitMesgs.unsignedByNum(cObj, CruxFitCustomMesg.LEADERBOARD_SEGMENT_TIME, 0, CruxFitValid.INVALID_UINT32);
    }

    private static String get_segment_uuid(long cObj) {
        return CruxFitMesgs.string(cObj, CruxFitCustomMesg.LEADERBOARD_SEGMENT_UUID);
    }

}
