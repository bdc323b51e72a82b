package com.ralrevio.crux.track;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.CruxPeers;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Java side of a native track config. Reads and writes go through the native object made in the
 * constructor. Subclasses supply values through the on* callbacks. Per-object overrides in the two
 * maps take precedence over onGetValueNum and onGetValueStr.
 */
public abstract class CruxTrackCfg extends CruxObject {

    @NonNull
    private static final String TAG = "CruxTrackCfg";
    @NonNull
    private final Map<Integer, String> mStrOverrides = new HashMap<>();
    @NonNull
    private final Map<Integer, Float> mNumOverrides = new HashMap<>();

    /**
     * The native object is only created when Crux loads. Without it every accessor here falls
     * back: getValueNum gives Float.MAX_VALUE, getValuePtr and getCObj give 0, getValueStr gives
     * null, and the setters do nothing.
     */
    public CruxTrackCfg() {
        if (checkLoadCrux()) {
            long cppObj = create_cpp_obj();
            initCppObj(cppObj);
        }
    }

    @Override
    protected @NonNull
    String TAG() {
        return "CruxTrackCfg";
    }

    public void clearAllAppProfileValues() {
        if (checkLoadCrux())
            clear_cached_app_profile_values(mCppObj);
    }

    public void clearCachedValue(int trackCfgGroup, int trackCfgId) {
        if (checkLoadCrux())
            clear_cached_value(mCppObj, trackCfgGroup, trackCfgId);
    }

    public abstract
    float onGetValueNum(int trackCfgGroup, int trackCfgId);

    /**
     * CruxTrack:getter - supply a floating point config option
     *
     * @param group      config group
     * @param id         config id
     *
     * @return the float override for this group/id if one is set, otherwise the value from onGetValueNum.
     */
    private
    float onGetValueNumFromCrux(int group, int id) {
        // The override lookup wins over the subclass. Nothing in this class removes an entry once
        // it is set.
        int k = getOverrideKey(group, id);
        Float v = mNumOverrides.get(k);
        return (v != null) ? v : onGetValueNum(group, id);
    }

    protected abstract
    long onGetValuePtr(int trackCfgGrp, int trackCfgId);

    private
    long onGetValuePtrFromCrux(int group, int id) {
        return onGetValuePtr(group, id);
    }

    protected abstract
    @Nullable
    String onGetValueStr(int trackCfgGrp, int trackCfgId);

    private
    @Nullable
    String onGetValueStrFromCrux(int group, int id) {
        int k = getOverrideKey(group, id);
        String v = mStrOverrides.get(k);
        return (v != null) ? v : onGetValueStr(group, id);
    }

    protected abstract
    void onSetValueNum(int group, int id, float value);

    private
    void onSetValueNumFromCrux(int group, int id, float value) {
        onSetValueNum(group, id, value);
    }

    protected abstract
    boolean onSetValuePtr(int group, int id, long cObj);

    @SuppressLint("SwitchIntDef")
    private
    boolean onSetValuePtrFromCrux(int group, int id, long cObj) {
        // A 0 handle is refused with false, so onSetValuePtr only ever receives a non-zero cObj.
        if (cObj == 0) {
            Log2.error(TAG, "onSetValuePtrFromCrux clonedCObj is 0");
            return false;
        } else {
            return onSetValuePtr(group, id, cObj);
        }
    }

    protected abstract
    void onSetValueStr(int group, int id, @NonNull String value);

    private
    void onSetValueStrFromCrux(int group, int id, String value) {
        // Null is logged and dropped, which keeps the @NonNull contract of onSetValueStr.
        if (value == null) {
            Log2.error(TAG, "onSetValueStrFromCrux no value", id);
        } else {
        	onSetValueStr(group, id, value);
        }
    }

    public
    long getCObj() {
        if (checkLoadCrux()) return get_c_obj(mCppObj);
        return 0;
    }


    /**
     * CruxTrack:getter - get the value of a floating point config option
     *
     * @param group      config group
     * @param id         config id
     *
     * @return Float.MAX_VALUE if Crux is not loaded. Otherwise the native value.
     */
    float getValueNum(int group, int id) {
        if (checkLoadCrux()) return get_value_num(mCppObj, group, id);
        return Float.MAX_VALUE;
    }

    /**
     * CruxTrack:getter - get the value of a pointer type config option
     *
     * @param group      config group
     * @param id         config id
     *
     * @return 0 if Crux is not loaded. Otherwise the native pointer value.
     */
    long getValuePtr(int group, int id) {
        if (checkLoadCrux()) return get_value_ptr(mCppObj, group, id);
        return 0;
    }

    /**
     * CruxTrack:getter - get the value of a string type config option
     *
     * @param group      config group
     * @param id         config id
     *
     * @return null if Crux is not loaded or the value is empty. Otherwise the value.
     */
    @Nullable
    String getValueStr(int group, int id) {
        if (checkLoadCrux()) {
            // Empty native strings are mapped to null, so callers cannot tell an empty value from
            // an unloaded Crux.
            String v = get_value_str(mCppObj, group, id);
            return (TextUtils.isEmpty(v)) ? null : v;
        }
        return null;
    }

    @Override
    protected
    void onDestroyCppObj(long cppObj) {
        // Destroys the handle passed in, not mCppObj.
        if (checkLoadCrux()) destroy_cpp_obj(cppObj);
    }

    /**
     * Set a <b>float</b> override value for a trackCfgGroup/trackCfgId.
     * While set, it is returned to Crux instead of the value from
     * CruxTrackCfg::onGetValueNum.
     * The override value will be limited to this CruxTrackCfg object.
     * @param group - trackCfgGroup
     * @param id - trackCfgId
     * @param value - the overridden value.
     */
    public void setOverride(int group, int id, float value) {
        // Float and String overrides live in separate maps, so the same group and id can hold one
        // of each.
        int k = getOverrideKey(group, id);
        mNumOverrides.put(k, value);
    }

    /**
     * CruxTrack:setter - set the value of a floating point config option.
     *
     * @param group      config group
     * @param id         config id
     * @param value      the float value to set
     */
    void setValueNum(int group, int id, float value) {
        if (checkLoadCrux()) set_value_num(mCppObj, group, id, value);
    }

    /**
     * Set a <b>String</b> override value for a trackCfgGroup/trackCfgId.
     * While set, it is returned to Crux instead of the value from
     * CruxTrackCfg::onGetValueStr.
     * The override value will be limited to only this CruxTrackCfg object.
     * @param group - trackCfgGroup
     * @param id - trackCfgId
     * @param value - the overridden value.
     */
    public void setOverride(int group, int id, @NonNull String value) {
        int k = getOverrideKey(group, id);
        mStrOverrides.put(k, value);
    }

    void setValueStr(int group, int id, @NonNull String value) {
        if (checkLoadCrux()) set_value_str(mCppObj, group, id, value);
    }

    /**
     * Packs group and id into one map key, e.g. group 3 and id 42 give 300042. Keys are distinct
     * only while id stays in 0..99999. A group of 21475 or more overflows int.
     */
    private static int getOverrideKey(int trackCfgGroup, int trackCfgId) {
        return trackCfgGroup * 100000 + trackCfgId;
    }

    private long create_cpp_obj() {
        // The peer reaches the app's values through the callbacks below; it holds this config weakly so
        // that the config can still be finalised.
        final WeakReference<CruxTrackCfg> self = new WeakReference<>(this);
        return CruxPeers.put(new CruxTrackCfgPeer(new CruxTrackCfgPeer.Source() {
            @Override
            public float getNum(int group, int id) {
                CruxTrackCfg cfg = self.get();
                return (cfg != null) ? cfg.onGetValueNumFromCrux(group, id) : Float.MAX_VALUE;
            }

            @Override
            public long getPtr(int group, int id) {
                CruxTrackCfg cfg = self.get();
                return (cfg != null) ? cfg.onGetValuePtrFromCrux(group, id) : 0;
            }

            @Nullable
            @Override
            public String getStr(int group, int id) {
                CruxTrackCfg cfg = self.get();
                return (cfg != null) ? cfg.onGetValueStrFromCrux(group, id) : null;
            }

            @Override
            public void setNum(int group, int id, float value) {
                CruxTrackCfg cfg = self.get();
                if (cfg != null) {
                    cfg.onSetValueNumFromCrux(group, id, value);
                }
            }

            @Override
            public void setStr(int group, int id, @NonNull String value) {
                CruxTrackCfg cfg = self.get();
                if (cfg != null) {
                    cfg.onSetValueStrFromCrux(group, id, value);
                }
            }
        }));
    }

    private void destroy_cpp_obj(long cppObj) {
        CruxPeers.free(cppObj);
    }

    private long get_c_obj(long cppObj) {
        return cppObj;
    }

    private void clear_cached_value(long cppObj, int group, int id) {
        CruxTrackCfgPeer peer = CruxTrackCfgPeer.get(cppObj);
        if (peer != null) {
            peer.clearCachedValue(group, id);
        }
    }

    private void clear_cached_app_profile_values(long cppObj) {
        CruxTrackCfgPeer peer = CruxTrackCfgPeer.get(cppObj);
        if (peer != null) {
            peer.clearCachedAppProfileValues();
        }
    }

    private float get_value_num(long cppObj, int group, int id) {
        CruxTrackCfgPeer peer = CruxTrackCfgPeer.get(cppObj);
        return (peer != null) ? peer.getValueNum(group, id) : Float.MAX_VALUE;
    }

    private long get_value_ptr(long cppObj, int group, int id) {
        CruxTrackCfgPeer peer = CruxTrackCfgPeer.get(cppObj);
        return (peer != null) ? peer.getValuePtr(group, id) : 0;
    }

    private @NonNull String get_value_str(long cppObj, int group, int id) {
        CruxTrackCfgPeer peer = CruxTrackCfgPeer.get(cppObj);
        String value = (peer != null) ? peer.getValueStr(group, id) : null;
        return (value != null) ? value : "";
    }

    private void set_value_num(long cppObj, int group, int id, float value) {
        CruxTrackCfgPeer peer = CruxTrackCfgPeer.get(cppObj);
        if (peer != null) {
            peer.setValueNum(group, id, value);
        }
    }

    private void set_value_str(long cppObj, int group, int id, String value) {
        CruxTrackCfgPeer peer = CruxTrackCfgPeer.get(cppObj);
        if (peer != null && value != null) {
            peer.setValueStr(group, id, value);
        }
    }

}
