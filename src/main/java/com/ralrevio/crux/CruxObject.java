/*
 * Base for objects that own a long peer handle and gather typed results keyed by request id. A
 * subclass constructor obtains the handle and stores it with initCppObj; finalize later passes it
 * to the subclass's onDestroyCppObj and decrements the allocation counter the constructor
 * incremented. Results arrive through the public add and put methods: add appends to a per-key
 * CruxResponseArray, put replaces the key's value, and both create the request's CruxResponse on
 * first use. The subclass then takes the finished response once with getCruxResponse and reads it
 * with the typed getters.
 */
package com.ralrevio.crux;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.AnyThread;

import app.log.Log2;
import app.log.LogCounter;
import app.util2.SafeList;
import app.util2.Pair;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("UnusedReturnValue")
public abstract class CruxObject {

    @NonNull
    private static final String TAG = "CruxObject";

    static {
        // Static initializers run in textual order, so this block runs before the sCruxOk
        // initializer further down, which sets the cache back to null; the next call sets it and
        // logs again.
        checkLoadCrux();
    }

    // CHECKSTYLE IGNORE THIS LINE: VisibilityModifier
    protected long mCppObj;

    protected CruxObject() {
        sAllocCounter.increment();
    }

    /**
     * null means the core has not been checked yet. After the first check, the result is cached.
     */
    private static Boolean sCruxOk = null;

    /**
     * Returns the cached answer when set; otherwise it records true, logs and returns it. Subclass
     * methods call it before touching their peer and return empty, zero or null results when it is
     * false.
     */
    public static boolean checkLoadCrux() {
        if (sCruxOk != null) {
            //noinspection ConstantConditions
            return sCruxOk;
        }

        // The core is written in Java (the natives' bodies and their peers), so there is no
        // library to load and it is always available.
        sCruxOk = true;
        Log2.d(TAG, "checkLoadCrux OK");

        return sCruxOk;
    }

    //***********************************************************************************************
    // CruxResponse holds the response to a request; the get methods retrieve typed values
    // from it
    //***********************************************************************************************

    public static class CruxResponse extends HashMap<String, Object> {
        protected CruxResponse() {}

        @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.SOURCE)
        public @interface CruxResponseEnum {}

        /**
         * Returns null both for a missing key and for a value of another type.
         */
        @Nullable
        public String getString(@NonNull String key) {
            Object o = this.get(key);
            return (o instanceof String) ? (String) o : null;
        }

        @Nullable
        public Integer getInteger(@NonNull String key) {
            Object o = this.get(key);
            return (o instanceof Integer) ? (Integer) o : null;
        }

        /**
         * Unboxes the stored Integer; a missing key, or a Long stored by putCruxResponseLong,
         * yields dflt.
         */
        public int getInteger(@NonNull String key, int dflt) {
            Object o = this.get(key);
            return (o instanceof Integer) ? (int) o : dflt;
        }

        @Nullable
        public Double getDouble(@NonNull String key) {
            Object o = this.get(key);
            return (o instanceof Double) ? (Double) o : null;
        }

        @Nullable
        public Boolean getBoolean(@NonNull String key) {
            Object o = this.get(key);
            return (o instanceof Boolean) ? (Boolean) o : null;
        }

        /**
         * Keys filled by the add methods always hold a CruxResponseArray, so their values are read
         * here; keys filled by put hold the bare value.
         */
        @Nullable
        public CruxResponseArray getArray(@NonNull String key) {
            Object o = this.get(key);
            return (o instanceof CruxResponseArray) ? (CruxResponseArray) o : null;
        }
    }

    protected static class CruxResponseMap extends SparseArray<CruxResponse> {
        protected CruxResponseMap() {}
    }

    public static class CruxResponseArray extends SafeList<Object> {
        protected CruxResponseArray() {}

        /**
         * Builds one byte per element; an element that is not an Integer becomes 0, and each
         * Integer keeps only its low 8 bits, so 200 becomes the byte -56.
         */
        @NonNull
        public byte[] asByteArray() {
            byte[] bytes = new byte[size()];

            for (int i = 0; i < bytes.length; i++) {
                Integer byteInt = getInteger(i);
                bytes[i] = (byte) (byteInt != null ? byteInt : 0);
            }

            return bytes;
        }

        @Nullable
        public Integer getInteger(int idx) {
            Object o = get(idx);
            return (o instanceof Integer) ? (Integer) o : null;
        }

        @Nullable
        public Double getDouble(int idx) {
            Object o = get(idx);
            return (o instanceof Double) ? (Double) o : null;
        }

        public double getDouble(int idx, double dflt) {
            Double dbl = getDouble(idx);
            return (dbl != null) ? dbl : dflt;
        }

        @Nullable
        public Boolean getBoolean(int idx) {
            Object o = get(idx);
            return (o instanceof Boolean) ? (Boolean) o : null;
        }

        @Nullable
        public String getString(int idx) {
            Object o = get(idx);
            return (o instanceof String) ? (String) o : null;
        }
    }


    /**
     * Incremented by the constructor and decremented by finalize; log_heap prints it.
     */
    @NonNull
    private static LogCounter sAllocCounter = new LogCounter(TAG, 2000);

    /**
     * Logs used heap as total minus free memory in whole kilobytes by integer division, so 1536000
     * bytes used shows as 1500 KB, then returns true.
     */
    public static boolean log_heap() {
        Runtime runtime = Runtime.getRuntime();
        Log2.d(TAG, "log_heap " + (runtime.totalMemory() - runtime.freeMemory()) / 1024 + " KB used, " + sAllocCounter);
        return true;
    }

    @NonNull
    public static LogCounter getAllocCounter() {
        return sAllocCounter;
    }

    /**
     * Read with incrementAndGet, so the first id handed out is 2, and counting reaches id 0 only
     * after wrapping past Integer.MAX_VALUE.
     */
    @NonNull
    private final AtomicInteger mNextRequestId = new AtomicInteger(1);

    /**
     * Holds responses that have been added to but not yet taken; an id whose response is never
     * taken stays here for the object's lifetime.
     */
    @NonNull
    private final CruxResponseMap mCruxResponseMap = new CruxResponseMap();

    /**
     * Releases the peer through the subclass with the handle stored by initCppObj, which is still
     * 0 if no handle was set.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        onDestroyCppObj(mCppObj);
        CruxObject.sAllocCounter.decrement();
    }

    /**
     * Take-once: the response is removed as it is returned, so a second call for the same id logs
     * a warning and returns null, and later add or put calls for that id start a fresh response.
     */
    @AnyThread
    @Nullable
    protected CruxResponse getCruxResponse(int requestId) {
        CruxResponse cruxResponse = mCruxResponseMap.get(requestId);
        if (cruxResponse == null) {
            Log2.w(TAG(), "getCruxResponseValue no CruxResponse for requestId", requestId);
            return null;
        }

        mCruxResponseMap.remove(requestId);
        return cruxResponse;
    }

    /**
     * A null key is stored as "", and each value is appended, e.g. two calls with id 0, key null
     * and values 7 and 9 leave response 0 with "" mapped to [7, 9].
     */
    protected int addCruxResponseValue(int requestId, @Nullable String key, @NonNull Object value) {
        if (key == null) {
            key = "";
        }

        CruxResponse cruxResponse = mCruxResponseMap.get(requestId);

        if (cruxResponse == null) {
            cruxResponse = new CruxResponse();
            mCruxResponseMap.put(requestId, cruxResponse);
        }

        Object obj = cruxResponse.get(key);

        if (obj == null) {
            obj = new CruxResponseArray();
            cruxResponse.put(key, obj);
            ((CruxResponseArray) obj).add(value);
        } else if (obj instanceof CruxResponseArray) {
            ((CruxResponseArray) obj).add(value);
        } else {

            // A value placed under this key by a put method is discarded and replaced by a new
            // one-element array.
            Log2.error(TAG(), "addCruxResponseValue key", key, "exists but is not an Array");
            obj = new CruxResponseArray();
            cruxResponse.put(key, obj);
            ((CruxResponseArray) obj).add(value);
        }

        return 0;
    }

    protected static void crux_free(long id) {
        CruxPeers.free(id);
    }

    //***********************************************************************************************
    //  the methods below are called by the core's natives, the way the C++ code called them
    //***********************************************************************************************

    // Store various types of response data in the CruxResponse,
    // These methods are called by the core with the resulting response value
    public int addCruxResponseInteger(int requestId, @Nullable String key, int value) {
        return addCruxResponseValue(requestId, key, value);
    }

    public int addCruxResponseDouble(int requestId, @Nullable String key, double value) {
        return addCruxResponseValue(requestId, key, value);
    }

    public int addCruxResponseString(int requestId, @Nullable String key, @NonNull String value) {
        return addCruxResponseValue(requestId, key, value);
    }

    public int addCruxResponseBoolean(int requestId, @Nullable String key, boolean value) {
        return addCruxResponseValue(requestId, key, value);
    }

    /**
     * Stores a Long, which no CruxResponseArray getter returns; asByteArray turns it into 0.
     */
    public int addCruxResponseLong(int requestId, @Nullable String key, long value) {
        return addCruxResponseValue(requestId, key, value);
    }

    //***********************************************************************************************
    //  End Crux Response
    //***********************************************************************************************

    protected void initCppObj(final long cppObj) {
        mCppObj = cppObj;
    }

    protected abstract void onDestroyCppObj(long cppObj);

    protected int nextRequestId() {
        return mNextRequestId.incrementAndGet();
    }

    @NonNull
    protected abstract String TAG();


    /**
     * Unlike addCruxResponseValue, the value replaces whatever the key held, so repeated puts keep
     * only the last one.
     */
    protected int putCruxResponseValue(int requestId, @Nullable String key,
                                       @NonNull Object value) {
        if (key == null) {
            key = "";
        }

        CruxResponse cruxResponse = mCruxResponseMap.get(requestId);

        if (cruxResponse == null) {
            cruxResponse = new CruxResponse();
            mCruxResponseMap.put(requestId, cruxResponse);
        }

        cruxResponse.put(key, value);

        return 0;
    }

    public int putCruxResponseVoid(int requestId, @Nullable String key) {
        // A fresh plain Object marks the key as present; every typed getter returns null for it,
        // so test it with containsKey or get.
        return putCruxResponseValue(requestId, key, new Object());
    }

    public int putCruxResponseInteger(int requestId, @Nullable String key, int value) {
        return putCruxResponseValue(requestId, key, value);
    }

    public int putCruxResponseDouble(int requestId, @Nullable String key, double value) {
        return putCruxResponseValue(requestId, key, value);
    }

    public int putCruxResponseDouble2(int requestId, @Nullable String key, double value1,
                                      double value2) {
        // Both doubles are stored together under one key. No CruxResponse getter returns a Pair,
        // so read it with get.
        Pair<Double, Double> value = new Pair<>(value1, value2);
        return putCruxResponseValue(requestId, key, value);
    }

    public int putCruxResponseDouble4(int requestId, double value1, double value2, double value3,
                                      double value4) {
        Log2.assertion("Forgot to implement putCruxResponseDouble4");
        return 0;
    }

    public int putCruxResponseString(int requestId, @Nullable String key, @NonNull String value) {
        return putCruxResponseValue(requestId, key, value);
    }

    /**
     * Final, so every subclass decodes the bytes as UTF-8 before they reach the overridable
     * putCruxResponseString.
     */
    public final int putCruxResponseStringUtf8(int requestId, @Nullable String key,
                                               @NonNull byte[] value_utf8) {
        String value = new String(value_utf8, StandardCharsets.UTF_8);
        return putCruxResponseString(requestId, key, value);
    }

    public int putCruxResponseBoolean(int requestId, @Nullable String key, boolean value) {
        return putCruxResponseValue(requestId, key, value);
    }

    public int putCruxResponseLong(int requestId, @Nullable String key, long value) {
        return putCruxResponseValue(requestId, key, value);
    }

    /**
     * The array reference itself is stored; no CruxResponse getter returns byte[], so read it with
     * get.
     */
    public int putCruxResponseBytes(int requestId, @Nullable String key, @NonNull byte[] value) {
        return putCruxResponseValue(requestId, key, value);
    }


    /**
     * Extract a double value from the java response; returns 0 here, derived classes that use
     * double values override it.
     *
     * @param javaResponseOffset 0 based offset into the response that is being extracted
     * @return double value at the offset
     */
    public double getJavaDouble(int javaResponseOffset) {
        return 0.0;
    }


}
