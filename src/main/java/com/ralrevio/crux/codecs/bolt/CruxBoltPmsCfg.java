/*
 * Keeps a configuration made of a type code, an ordered list of legs and two transition flags, in
 * a CruxBoltPmsCfgData held in the CruxPeers registry. Each leg is an int pair in legs; adding,
 * moving and removing work on that list, and workout types are read from the second slot of each
 * pair. Profile ids are read from the state's profileIds() and counted apart from legs. Index
 * readers return -1 out of range, and encode follows the respond-then-read path through response 0
 * under the empty key.
 */
package com.ralrevio.crux.codecs.bolt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.util2.SafeList;

import com.ralrevio.crux.CruxObject;

import java.util.List;

public class CruxBoltPmsCfg extends CruxObject {
    @NonNull
    private static final String TAG = CruxBoltPmsCfg.class.getSimpleName();

    /**
     * Marks a transition between legs, 65534; getProfileIds leaves it out unless asked to include
     * it.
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

    /**
     * Returns the registry handle itself, not a copy; it stays owned by this object and is freed
     * when its cpp object is destroyed.
     */
    public long getCObj() {
        return get_c_obj(mCppObj);
    }

    public int getPmsCfgType() {
        return get_pms_cfg_type(mCppObj);
    }

    public int getProfileId(int index) {
        return get_profile_id(mCppObj, index);
    }

    /**
     * @return List of profile IDs
     */
    public @NonNull List<Integer> getProfileIds(boolean incTransition) {
        SafeList<Integer> ids = new SafeList<>();
        // The count is read again on each pass, which rebuilds profileIds() every time; for ids
        // [3, 65534, 7] and incTransition false the result is [3, 7].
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

    /**
     * Both setters change only the in-memory state; the new value reaches bytes at the next
     * encode.
     */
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

    private int add_profile_id(long c_obj, int index, int profile_id) {
        // Callers hand in the leg's profile id and that profile's workout type; the new leg's index comes back.
        CruxBoltPmsCfgData cfg = CruxBoltPmsCfgData.of(c_obj);
        // The pair is stored as its two arguments in order, so slot 0 holds index and slot 1 holds
        // profile_id; get_workout_type reads slot 1 and remove_profile_at returns slot 0.
        cfg.legs.add(new int[]{index, profile_id});
        return cfg.legs.size() - 1;
    }

    private long create_cpp_obj(int type) {
        return com.ralrevio.crux.CruxPeers.put(new CruxBoltPmsCfgData(type));
    }

    private boolean decode(long c_obj, byte[] bytes, int bytes_len) {
        return CruxBoltPmsCfgData.of(c_obj).decode(bytes, bytes_len);
    }

    private void destroy_cpp_obj(long c_obj) {
        com.ralrevio.crux.CruxPeers.free(c_obj);
    }

    private void encode(long c_obj) {
        // encode() reads the bytes back from response 0 under "".
        com.ralrevio.crux.codecs.CruxBytes.respond(this, 0, "", CruxBoltPmsCfgData.of(c_obj).encode());
    }

    private long get_c_obj(long c_obj) {
        return c_obj;
    }

    private int get_pms_cfg_type(long c_obj) {
        return CruxBoltPmsCfgData.of(c_obj).type;
    }

    private int get_profile_id(long c_obj, int index) {
        java.util.List<Integer> ids = CruxBoltPmsCfgData.of(c_obj).profileIds();
        return (index >= 0 && index < ids.size()) ? ids.get(index) : -1;
    }

    private int get_profile_ids_count(long c_obj) {
        return CruxBoltPmsCfgData.of(c_obj).profileIds().size();
    }

    private int get_workout_type(long c_obj, int index) {
        java.util.List<int[]> legs = CruxBoltPmsCfgData.of(c_obj).legs;
        return (index >= 0 && index < legs.size()) ? legs.get(index)[1] : -1;
    }

    private int get_workout_types_count(long c_obj) {
        return CruxBoltPmsCfgData.of(c_obj).legs.size();
    }

    private boolean is_auto_transitions_enabled(long c_obj) {
        return CruxBoltPmsCfgData.of(c_obj).autoTransitions;
    }

    private boolean is_transition_sessions_enabled(long c_obj) {
        return CruxBoltPmsCfgData.of(c_obj).transitionSessions;
    }

    private boolean move_profile(long c_obj, int index, int up) {
        // Moves the leg at index to the leg position given second.
        java.util.List<int[]> legs = CruxBoltPmsCfgData.of(c_obj).legs;
        if (index < 0 || index >= legs.size() || up < 0 || up >= legs.size()) return false;
        // For legs [A, B, C], index 0 and up 2: removing A leaves [B, C], and inserting at 2 gives
        // [B, C, A]. Both positions are checked against the size before removal, so up may name
        // the last position.
        legs.add(up, legs.remove(index));
        return true;
    }

    private int remove_profile_at(long c_obj, int index) {
        // The removed leg's profile id comes back, -1 for an index out of range.
        java.util.List<int[]> legs = CruxBoltPmsCfgData.of(c_obj).legs;
        return (index >= 0 && index < legs.size()) ? legs.remove(index)[0] : -1;
    }

    private void set_auto_transitions_enabled(long c_obj, boolean auto_transitions_enabled) {
        CruxBoltPmsCfgData.of(c_obj).autoTransitions = auto_transitions_enabled;
    }

    private void set_transition_sessions_enabled(long c_obj,
                                                        boolean transition_sessions_enabled) {
        CruxBoltPmsCfgData.of(c_obj).transitionSessions = transition_sessions_enabled;
    }
}
