package com.ralrevio.crux.track;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxPeers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The core's side of a track config (the handle CruxTrackCfg.getCObj names). The core asks it for
 * the app's settings by group (profile or sensor id) and id; it asks the app once through its
 * source and keeps the answer until the app clears it.
 */
public final class CruxTrackCfgPeer {

    /** The app's side: CruxTrackCfg's ...FromCrux callbacks. */
    public interface Source {
        float getNum(int group, int id);

        long getPtr(int group, int id);

        @Nullable
        String getStr(int group, int id);

        void setNum(int group, int id, float value);

        void setStr(int group, int id, @NonNull String value);
    }

    /** Ids whose values belong to a sensor rather than to the app profile. */
    private static final int[] SENSOR_IDS = {12, 13, 38, 40, 41, 42, 48, 49, 54};

    public static final int FTP = 0;
    public static final int PWR_ZONE_1_CEIL = 2;
    public static final int PWR_ZONE_COUNT = 9;
    public static final int HR_MAX = 11;
    /** A sensor's wheel circumference in metres (group: the sensor id). */
    public static final int WHEEL_CIRC_M = 12;
    public static final int HR_ZONE_1_CEIL = 14;
    public static final int POOL_LENGTH_M = 24;
    public static final int INCLUDE_ZERO_CADENCE = 25;
    public static final int INCLUDE_ZERO_POWER = 26;
    public static final int APP_TOKEN = 28;
    public static final int FIT_FOLDER_PATH = 35;

    @NonNull
    private final Source source;

    @NonNull
    private final Map<Long, Object> cache = new HashMap<>();

    public CruxTrackCfgPeer(@NonNull Source source) {
        this.source = source;
    }

    @Nullable
    public static CruxTrackCfgPeer get(long handle) {
        return CruxPeers.get(handle, CruxTrackCfgPeer.class);
    }

    private static long key(int group, int id) {
        return ((long) group << 32) | (id & 0xFFFFFFFFL);
    }

    public synchronized float getValueNum(int group, int id) {
        Object v = cache.get(key(group, id));
        if (!(v instanceof Float)) {
            v = source.getNum(group, id);
            cache.put(key(group, id), v);
        }
        return (Float) v;
    }

    public synchronized long getValuePtr(int group, int id) {
        Object v = cache.get(key(group, id));
        if (!(v instanceof Long)) {
            v = source.getPtr(group, id);
            cache.put(key(group, id), v);
        }
        return (Long) v;
    }

    @Nullable
    public synchronized String getValueStr(int group, int id) {
        Object v = cache.get(key(group, id));
        if (!(v instanceof String)) {
            v = source.getStr(group, id);
            if (v == null) {
                return null;
            }
            cache.put(key(group, id), v);
        }
        return (String) v;
    }

    public synchronized void setValueNum(int group, int id, float value) {
        cache.put(key(group, id), value);
        source.setNum(group, id, value);
    }

    public synchronized void setValueStr(int group, int id, @NonNull String value) {
        cache.put(key(group, id), value);
        source.setStr(group, id, value);
    }

    public synchronized void clearCachedValue(int group, int id) {
        cache.remove(key(group, id));
    }

    /** Forgets every cached value that is not a sensor's. */
    public synchronized void clearCachedAppProfileValues() {
        Iterator<Long> it = cache.keySet().iterator();
        while (it.hasNext()) {
            int id = (int) (it.next() & 0xFFFFFFFFL);
            boolean sensor = false;
            for (int s : SENSOR_IDS) {
                sensor |= (s == id);
            }
            if (!sensor) {
                it.remove();
            }
        }
    }

    /** A numeric setting of the current profile (group 0), or null when the app has none. */
    @Nullable
    public Float num(int id) {
        float v = getValueNum(0, id);
        return (v == Float.MAX_VALUE || Float.isNaN(v)) ? null : v;
    }

    @Nullable
    public String str(int id) {
        String v = getValueStr(0, id);
        return (v == null || v.isEmpty()) ? null : v;
    }
}
