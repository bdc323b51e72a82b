/*
 * Reads a live segment file through CruxStravaLiveSegmentFile and hands its records to caller
 * callbacks: points (index, latitude, longitude, optional elevation), per-point efforts and named
 * efforts. Each loop method stores the callbacks, checks the file, then calls
 * CruxStravaLiveSegmentFile.read with flags for the record kinds wanted. Values reach processValue
 * through the putCruxResponse overrides, and processValue gathers them into the m* fields until a
 * POINT_RETURN, POINT_EFFORT_RETURN or EFFORT_RETURN code hands one record to its callback. The
 * gathered fields and callbacks are shared instance state, so one instance should run one loop at
 * a time.
 */
package com.ralrevio.crux.share;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.log.LogCounter;

import com.ralrevio.crux.CruxObject;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Each instance is counted in sAllocCounter from construction until finalization.
 */
public abstract class CruxStravaLiveSegment extends CruxObject
{

    @NonNull
    private static final String TAG = "CruxStravaLiveSegment";

    /**
     * {@link LogCounter LogCounter} that can be used to determine if there is
     * some kind of resource leak keeping this class from being GC'ed
     */
    @NonNull
    private static LogCounter sAllocCounter = new LogCounter(TAG, 1);

    /**
     * Fields of the record being gathered; null means the value has not arrived since the last
     * reset, and each *_RETURN case checks which of them it needs.
     */
    Integer mIndex = null;
    Double mLat = null;
    Double mLon = null;
    Double mElevM = null;
    Integer mEffortType = null;
    Integer mEffortIndex = null;
    Integer mEffortTimeS = null;
    /**
     * Starts as, and resets to, an empty string, so onEffort gets an empty name when no
     * EFFORT_NAME arrived.
     */
    String mEffortName = "";

    /**
     * Set by the loop methods and read in processValue; a null callback makes the matching
     * *_RETURN case log and drop the record.
     */
    @Nullable
    CruxStravaLiveSegmentLoopPointsCallback mPointsCallback;
    @Nullable
    CruxStravaLiveSegmentLoopPointEffortsCallback mPointEffortsCallback;
    @Nullable
    CruxStravaLiveSegmentLoopEffortsCallback mEffortsCallback;


    /**
     * Codes passed as the type argument of onPointEffort and onEffort; they are not contiguous
     * (there is no 10), so iterate VALUES rather than a numeric range.
     */
    public static class CruxStravaLiveSegmentEffortType
    {
        public static final int KOM = 5;
        public static final int QOM = 6;
        public static final int PR = 7;
        public static final int GOAL = 8;
        public static final int CARROT = 9;
        public static final int WOLF = 11;
        public static final int LAST = 12;
        public static final int RECENT_BEST = 13;
        public static final int CR = 14;

        @NonNull
        public static final int[] VALUES =
                {KOM, QOM, PR, GOAL, CARROT, WOLF, LAST, RECENT_BEST, CR};

        /**
         * SOURCE retention drops the annotation at compile time, so it only documents which int
         * parameters take these codes.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxStravaLiveSegmentEffortTypeEnum
        {
        }
    }

    /**
     * Field codes 0 to 3, also listed in VALUES.
     */
    public static class CruxStravaLiveSegmentFieldType
    {
        public static final int TIME = 0;
        public static final int LOCATIONS = 1;
        public static final int DISTANCE = 2;
        public static final int ELEVATION = 3;

        @NonNull
        public static final int[] VALUES =
                {TIME, LOCATIONS, DISTANCE, ELEVATION};

        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxStravaLiveSegmentFieldTypeEnum
        {
        }
    }

    /**
     * Codes 1 to 8 each carry one value into a gathered field; codes 9 to 11 carry none and end a
     * point, point-effort or effort record.
     */
    public static class CruxStravaLiveSegmentResponseType
    {
        public static final int POINT_LAT = 1;
        public static final int POINT_LON = 2;
        public static final int POINT_ELEV = 3;
        public static final int POINT_INDEX = 4;
        public static final int EFFORT_TYPE = 5;
        public static final int EFFORT_TIME = 6;
        public static final int EFFORT_INDEX = 7;
        public static final int EFFORT_NAME = 8;
        public static final int POINT_RETURN = 9;
        public static final int POINT_EFFORT_RETURN = 10;
        public static final int EFFORT_RETURN = 11;

        @NonNull
        public static final int[] VALUES =
                {POINT_LAT, POINT_LON, POINT_ELEV, POINT_INDEX, EFFORT_TYPE, EFFORT_TIME,
                        EFFORT_INDEX, EFFORT_NAME, POINT_RETURN, POINT_EFFORT_RETURN,
                        EFFORT_RETURN};

        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxStravaLiveSegmentResponseTypeEnum
        {
        }
    }

    /**
     * Gets a handle from create_cpp_obj and passes it to initCppObj, then counts the instance;
     * finalize decrements the same counter, so a count that keeps rising points to instances that
     * are never collected.
     */
    public CruxStravaLiveSegment() {
        super();
        initCppObj(create_cpp_obj());
        sAllocCounter.increment();
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        sAllocCounter.decrement();
    }

    /**
     * Reads all three record kinds in one pass: callback gets named efforts, callback2 per-point
     * efforts, callback3 points. The callbacks are stored before the checks, so they stay set even
     * when this returns false.
     */
    public boolean loop(@NonNull File file, @Nullable CruxStravaLiveSegmentLoopEffortsCallback callback, @Nullable CruxStravaLiveSegmentLoopPointEffortsCallback callback2,
                        @Nullable CruxStravaLiveSegmentLoopPointsCallback callback3)
    {
        mPointsCallback = callback3;
        mPointEffortsCallback = callback2;
        mEffortsCallback = callback;

        // A missing file returns false without reading anything.
        if (!file.exists())
        {
            Log2.e(TAG, "file is empty");
            return false;
        }


        String path = file.getAbsolutePath();
        if (path == null || path.isEmpty()) {
            Log2.e(TAG, "file path is null or empty");
            return false;
        }
        // Returns the reader's own success flag.
        return decode(mCppObj, path);
    }

    /**
     * Clears the other two callbacks, so any point or point-effort records are logged and dropped
     * instead of reaching a callback from an earlier call.
     */
    public boolean loopEfforts(@NonNull File file, @Nullable CruxStravaLiveSegmentLoopEffortsCallback callback)
    {
        mEffortsCallback = callback;
        mPointEffortsCallback = null;
        mPointsCallback = null;

        if (!file.exists())
        {
            Log2.e(TAG, "file is empty");
            return false;
        }

        String path = file.getAbsolutePath();
        if (path == null || path.isEmpty()) {
            Log2.e(TAG, "file path is null or empty");
            return false;
        }
        return decodeEfforts(mCppObj, path);
    }

    public boolean loopPointEfforts(@NonNull File file, @Nullable CruxStravaLiveSegmentLoopPointEffortsCallback callback)
    {
        mEffortsCallback = null;
        mPointEffortsCallback = callback;
        mPointsCallback = null;

        if (!file.exists())
        {
            Log2.e(TAG, "file is empty");
            return false;
        }

        String path = file.getAbsolutePath();
        if (path == null || path.isEmpty()) {
            Log2.e(TAG, "file path is null or empty");
            return false;
        }
        return decodePointEfforts(mCppObj, path);
    }

    /**
     * Only the points callback is replaced here; the other two keep whatever an earlier loop call
     * stored.
     */
    public boolean loopPoints(@NonNull File file, @Nullable CruxStravaLiveSegmentLoopPointsCallback callback)
    {
        mPointsCallback = callback;

        if (!file.exists())
        {
            Log2.e(TAG, "file is empty");
            return false;
        }

        String path = file.getAbsolutePath();
        if (path == null || path.isEmpty()) {
            Log2.e(TAG, "file path is null or empty");
            return false;
        }
        return decodePoints(mCppObj, path);
    }

    @Override
    protected void onDestroyCppObj(long handle)
    {
        destroy_cpp_obj(handle);
    }

    /**
     * Casts o by case: Double for POINT_LAT, POINT_LON and POINT_ELEV; Integer for POINT_INDEX and
     * the effort type, time and index; String for EFFORT_NAME. Any other boxed type throws
     * ClassCastException. A null o leaves the field unchanged, and codes outside the ResponseType
     * list match no case and are ignored. Example: putCruxResponseDouble(POINT_LAT, s, 45.2) sets
     * mLat to 45.2, and a later POINT_RETURN passes it to onPoint.
     */
    public void processValue(@CruxStravaLiveSegmentResponseType.CruxStravaLiveSegmentResponseTypeEnum int responseType, @Nullable Object o) {
        switch (responseType) {
            case CruxStravaLiveSegmentResponseType.POINT_LAT:
                if (o != null)
                    mLat = (double) o;
                break;
            case CruxStravaLiveSegmentResponseType.POINT_LON:
                if (o != null)
                    mLon = (double) o;
                break;
            case CruxStravaLiveSegmentResponseType.POINT_ELEV:
                if (o != null)
                    mElevM = (double) o;
                break;
            case CruxStravaLiveSegmentResponseType.POINT_INDEX:
                if (o != null)
                    mIndex = (int) o;
                break;
            case CruxStravaLiveSegmentResponseType.EFFORT_TYPE:
                if (o != null)
                    mEffortType = (int) o;
                break;
            case CruxStravaLiveSegmentResponseType.EFFORT_TIME:
                if (o != null)
                    mEffortTimeS = (int) o;
                break;
            case CruxStravaLiveSegmentResponseType.EFFORT_INDEX:
                if (o != null)
                    mEffortIndex = (int) o;
                break;
            case CruxStravaLiveSegmentResponseType.EFFORT_NAME:
                if (o != null)
                    mEffortName = (String) o;
                break;
            // The point fields are cleared after every POINT_RETURN, whether or not a callback
            // ran.
            case CruxStravaLiveSegmentResponseType.POINT_RETURN:
                if (mPointsCallback != null) {
                    // Elevation is optional, but index, lat and lon are required. On a missing
                    // value the gathered values are reset and the record is dropped.
                    if (mIndex == null || mLat == null || mLon == null) {
                        Log2.e(TAG, "processValue", responseType, " a needed point value is null" + mIndex + mLat + mLon);
                        resetPointValues();
                        return;
                    } else {
                        mPointsCallback.onPoint(mIndex, mLat, mLon, mElevM);
                    }
                } else {
                    Log2.e(TAG, "processValue mPointsCallback is null");
                }

                resetPointValues();
                break;
            // Needs effort index, type and time. When one is missing it logs and returns before
            // resetEffortValues, so the gathered effort fields carry over into the next record.
            case CruxStravaLiveSegmentResponseType.POINT_EFFORT_RETURN:
                if (mPointEffortsCallback != null) {
                    if (mEffortIndex == null || mEffortType == null || mEffortTimeS == null) {
                        Log2.e(TAG, "processValue", responseType, " a needed point effort value is null" + mEffortIndex + mEffortType + mEffortTimeS);
                        return;
                    } else {
                        mPointEffortsCallback.onPointEffort(mEffortIndex, mEffortType, mEffortTimeS);
                    }
                } else {
                    Log2.e(TAG, "processValue mPointEffortsCallback is null");
                }

                // resetEffortValues leaves mEffortIndex alone, so it keeps its last value until a
                // new EFFORT_INDEX arrives.
                resetEffortValues();
                break;
            // Needs only type and time, and the name may stay empty; missing values log and return
            // with the effort fields kept, as in POINT_EFFORT_RETURN.
            case CruxStravaLiveSegmentResponseType.EFFORT_RETURN:
                if (mEffortsCallback != null) {
                    if (mEffortType == null || mEffortTimeS == null) {
                        Log2.e(TAG, "processValue", responseType, " a needed effort value is null" + mEffortType + mEffortTimeS + mEffortName);
                        return;
                    } else {
                        mEffortsCallback.onEffort(mEffortName, mEffortType, mEffortTimeS);
                    }
                } else {
                    Log2.e(TAG, "processValue mEffortsCallback is null");
                }

                resetEffortValues();
                break;
        }
    }

    /**
     * Boxes v to Double for processValue and returns the response code unchanged.
     */
    @Override
    public int putCruxResponseDouble(@CruxObject.CruxResponse.CruxResponseEnum int responseType, @Nullable String s, double v)
    {
        processValue(responseType, v);

        return responseType;
    }

    @Override
    public int putCruxResponseInteger(@CruxObject.CruxResponse.CruxResponseEnum int responseType, @Nullable String s, int i)
    {
        processValue(responseType, i);

        return responseType;
    }

    @Override
    public int putCruxResponseString(@CruxObject.CruxResponse.CruxResponseEnum int responseType, @Nullable String s, @NonNull String s2)
    {
        processValue(responseType, s2);
        return responseType;
    }

    /**
     * Passes null, which only the three *_RETURN codes act on; for any value code it changes
     * nothing.
     */
    @Override
    public int putCruxResponseVoid(@CruxObject.CruxResponse.CruxResponseEnum int responseType, @Nullable String s)
    {
        processValue(responseType, null);
        return responseType;
    }

    public void resetEffortValues()
    {
        mEffortTimeS = null;
        mEffortType = null;
        mEffortName = "";
    }
    public void resetPointValues()
    {
        mIndex = null;
        mLat = null;
        mLon = null;
        mElevM = null;
    }

    /**
     * Returns the handle CruxPeers gives for a fresh Object; destroy_cpp_obj frees the same handle
     * when onDestroyCppObj runs.
     */
    private long create_cpp_obj() {
        // The reader keeps no state between files.
        return com.ralrevio.crux.CruxPeers.put(new Object());
    }
    /**
     * Combines the POINTS, POINT_EFFORTS and EFFORTS flags with bitwise OR so one read requests
     * every record kind; the other decode methods pass one flag each.
     */
    private boolean decode(long handle, String str) {
        return CruxStravaLiveSegmentFile.read(this, str, CruxStravaLiveSegmentFile.POINTS
                | CruxStravaLiveSegmentFile.POINT_EFFORTS | CruxStravaLiveSegmentFile.EFFORTS);
    }
    private boolean decodeEfforts(long handle, String str) {
        return CruxStravaLiveSegmentFile.read(this, str, CruxStravaLiveSegmentFile.EFFORTS);
    }
    private boolean decodePointEfforts(long handle, String str) {
        return CruxStravaLiveSegmentFile.read(this, str, CruxStravaLiveSegmentFile.POINT_EFFORTS);
    }
    private boolean decodePoints(long handle, String str) {
        return CruxStravaLiveSegmentFile.read(this, str, CruxStravaLiveSegmentFile.POINTS);
    }
    private void destroy_cpp_obj(long handle) {
        com.ralrevio.crux.CruxPeers.free(handle);
    }

    /**
     * Index, lat and lon are non-null here because POINT_RETURN checks them; elevM is null when no
     * POINT_ELEV arrived since the last point.
     */
    public interface CruxStravaLiveSegmentLoopPointsCallback
    {
        void onPoint(@NonNull Integer i, @NonNull Double lat, @NonNull Double lon, @Nullable Double elevM);
    }

    public interface CruxStravaLiveSegmentLoopPointEffortsCallback
    {
        void onPointEffort(@NonNull Integer i, @CruxStravaLiveSegmentEffortType.CruxStravaLiveSegmentEffortTypeEnum int type, @NonNull Integer timeS);
    }

    public interface CruxStravaLiveSegmentLoopEffortsCallback
    {
        void onEffort(@NonNull String effortName, @CruxStravaLiveSegmentEffortType.CruxStravaLiveSegmentEffortTypeEnum int type, @NonNull Integer timeS);
    }
}
