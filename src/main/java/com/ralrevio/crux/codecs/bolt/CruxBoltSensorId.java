/*
 * Identifies a sensor by a chain of int ids, where dropping the last id gives the parent's id and
 * a single id stands alone. Equality and hashing compare the arrays by content. The ids can be
 * stored in, and read back from, a Bundle or Intent under the given key plus the suffix
 * -CruxBoltSensorId.
 */
package com.ralrevio.crux.codecs.bolt;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.util2.SafeList;

import java.util.Arrays;
import java.util.List;

public class CruxBoltSensorId {
    @NonNull
    private static final String TAG = CruxBoltSensorId.class.getSimpleName();

    @Nullable
    public static CruxBoltSensorId fromBundle(@NonNull Bundle b, @NonNull String key) {
        // For key "paired" the extra is "paired-CruxBoltSensorId"; absence is logged and gives
        // null, whereas fromIntent returns null silently.
        String extraKey = key + "-CruxBoltSensorId";
        int[] serialised = b.getIntArray(extraKey);
        if (serialised != null) return new CruxBoltSensorId(serialised);
        Log2.error(TAG, "fromBundle not found in Bundle");
        return null;
    }

    @Nullable
    public static CruxBoltSensorId fromIntent(@NonNull Intent i, @NonNull String key) {
        String extraKey = key + "-CruxBoltSensorId";
        int[] serialised = i.getIntArrayExtra(extraKey);
        if (serialised == null) return null;
        return new CruxBoltSensorId(serialised);
    }

    @NonNull
    private int[] mSensorIds;

    /**
     * The array is kept by reference, so later writes to it by the caller change this id and its
     * hash.
     */
    public CruxBoltSensorId(@NonNull int[] sensorIds) {
        mSensorIds = sensorIds;
    }

    public CruxBoltSensorId(int sensorId) {
        mSensorIds = new int[1];
        mSensorIds[0] = sensorId;
    }

    /**
     * Each Integer is unboxed, so a null element throws NullPointerException.
     */
    public CruxBoltSensorId(@NonNull List<Integer> ids) {
        int count = ids.size();
        mSensorIds = new int[count];
        for (int i = 0; i < count; ++i) {
            mSensorIds[i] = ids.get(i);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Needs an exact class match, so a subclass instance never equals a CruxBoltSensorId.
        if (o == null || CruxBoltSensorId.class != o.getClass()) return false;

        CruxBoltSensorId that = (CruxBoltSensorId) o;
        return Arrays.equals(mSensorIds, that.mSensorIds);

    }

    /**
     * @return sensor id at index
     */
    public int get(int index) {
        return mSensorIds[index];
    }

    /**
     * Needs at least one id; an empty array throws ArrayIndexOutOfBoundsException.
     */
    public int getLastId() {
        return mSensorIds[mSensorIds.length - 1];
    }

    @Nullable
    public CruxBoltSensorId getParentSensorId() {
        // For [5, 9, 12] the parent is [5, 9]; a single id has no parent, and an empty array would
        // fail at new int[-1].
        if (mSensorIds.length == 1) return null;
        int[] parent_ids = new int[mSensorIds.length - 1];
        System.arraycopy(mSensorIds, 0, parent_ids, 0, mSensorIds.length - 1);
        return new CruxBoltSensorId(parent_ids);
    }

    @Nullable
    public Integer getRemoteOnlySensorId() {
        // Gives the sole id of a one-id chain and null for any longer chain.
        if (mSensorIds.length == 1) {
            return mSensorIds[0];
        }
        return null;
    }

    @NonNull
    public SafeList<Integer> getSensorIds() {
        SafeList<Integer> ids = new SafeList<>();
        for (int id : mSensorIds) {
            ids.add(id);
        }
        return ids;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mSensorIds);
    }

    /**
     * @return number of sensor ids of which this object is composed
     */
    public int length() {
        return mSensorIds.length;
    }

    public void populateBundle(@NonNull Bundle b, @NonNull String key) {
        String extraKey = key + "-CruxBoltSensorId";
        b.putIntArray(extraKey, mSensorIds);
    }

    public void populateIntent(@NonNull Intent i, @NonNull String key) {
        String extraKey = key + "-CruxBoltSensorId";
        // Stored as an int array extra, which is what fromIntent reads back with getIntArrayExtra.
        i.putExtra(extraKey, mSensorIds);
    }

    @Override
    public @NonNull String toString() {
        return "CruxBoltSensorId [" + Arrays.toString(mSensorIds) + "]";
    }
}
