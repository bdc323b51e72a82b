package com.ralrevio.crux.codecs.bolt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.util2.SafeList;

import com.ralrevio.crux.CruxObject;

import java.util.List;

/**
 * Java wrapper over a native PMS config of the type passed to the constructor. It holds an ordered
 * list of profile ids, workout types and two transition flags.
 */
public class CruxBoltPmsCfg extends CruxObject {
    @NonNull
    private static final String TAG = CruxBoltPmsCfg.class.getSimpleName();

    /**
     * Profile id 0xFFFE (65534) marks a transition entry. getProfileIds drops it unless
     * incTransition is true.
     */
    public static final int TRANSITION_PROFILE_ID = 0xFFFE;

    public CruxBoltPmsCfg(int cruxBoltPmsCfgTypeEnum) {
        initCppObj(create_cpp_obj(cruxBoltPmsCfgTypeEnum));
    }

    public int addProfileId(int index, int profileId) {
        return add_profile_id(mCppObj, index, profileId);
    }

    public boolean decode(@NonNull byte[] bytes) {
        return decode(mCppObj, bytes, bytes.length);
    }

    @Nullable
    public byte[] encode() {
        // Encoded bytes are taken from response slot 0 under the empty name. The method logs and
        // returns null when either is absent.
        encode(mCppObj);
        CruxResponse cruxResponse = getCruxResponse(0);
        if (cruxResponse == null) {
            Log2.error(TAG, "encode no CruxResponse");
            return null;
        }
        CruxResponseArray cruxResponseArray = cruxResponse.getArray("");
        if (cruxResponseArray == null) {
            Log2.error(TAG, "encode no CruxResponseArray");
            return null;
        }
        return cruxResponseArray.asByteArray();
    }

    public long getCObj() {
        return get_c_obj(mCppObj);
    }

    public int getPmsCfgType() {
        return get_pms_cfg_type(mCppObj);
    }

    /**
     * Index range is governed by getProfileIdsCount(); transition entries are returned here too.
     */
    public int getProfileId(int index) {
        return get_profile_id(mCppObj, index);
    }

    /**
     * @return List of profile IDs
     */
    public @NonNull List<Integer> getProfileIds(boolean incTransition) {
        SafeList<Integer> ids = new SafeList<>();
        // The count is fetched from native code on every pass. For example, ids [3, 0xFFFE, 7]
        // give [3, 7] when incTransition is false and all three when it is true.
        for (int i = 0; i < getProfileIdsCount(); ++i) {
            int profileId = getProfileId(i);
            if (profileId == TRANSITION_PROFILE_ID && !incTransition) continue;
            ids.add(profileId);
        }
        return ids;
    }

    public int getProfileIdsCount() {
        return get_profile_ids_count(mCppObj);
    }

    public int getWorkoutType(int index) {
        return get_workout_type(mCppObj, index);
    }

    public int getWorkoutTypesCount() {
        return get_workout_types_count(mCppObj);
    }

    public boolean isAutoTransitionsEnabled() {
        return is_auto_transitions_enabled(mCppObj);
    }

    public boolean isTransitionSessionsEnabled() {
        return is_transition_sessions_enabled(mCppObj);
    }

    public boolean moveProfile(int index, int up) {
        return move_profile(mCppObj, index, up);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    public int removeProfileAt(int index) {
        return remove_profile_at(mCppObj, index);
    }

    public void setAutoTransitionsEnabled(boolean autoTransitionsEnabled) {
        set_auto_transitions_enabled(mCppObj, autoTransitionsEnabled);
    }

    public void setTransitionSessionsEnabled(boolean transitionSessionsEnabled) {
        set_transition_sessions_enabled(mCppObj, transitionSessionsEnabled);
    }

    @Override
    protected @NonNull String TAG() {
        return TAG;
    }

    private native int add_profile_id(long c_obj, int index, int profile_id);

    private native long create_cpp_obj(int type);

    private native boolean decode(long c_obj, byte[] bytes, int bytes_len);

    private native void destroy_cpp_obj(long c_obj);

    private native void encode(long c_obj);

    private native long get_c_obj(long c_obj);

    private native int get_pms_cfg_type(long c_obj);

    private native int get_profile_id(long c_obj, int index);

    private native int get_profile_ids_count(long c_obj);

    private native int get_workout_type(long c_obj, int index);

    private native int get_workout_types_count(long c_obj);

    private native boolean is_auto_transitions_enabled(long c_obj);

    private native boolean is_transition_sessions_enabled(long c_obj);

    private native boolean move_profile(long c_obj, int index, int up);

    private native int remove_profile_at(long c_obj, int index);

    private native void set_auto_transitions_enabled(long c_obj, boolean auto_transitions_enabled);

    private native void set_transition_sessions_enabled(long c_obj,
                                                        boolean transition_sessions_enabled);
}
