/*
 * Declares the contract for a device that records a session and reports on it to registered
 * listeners. A caller starts recording with an optional weight, age, sex and id. It can then
 * pause, resume or stop the recording, hand over a session payload, or poll the status and the
 * last error. Progress, samples, data payloads and a closing summary arrive through the
 * RecordingListener callbacks. Each nested constant class groups plain int codes with a
 * source-retained IntDef, so lint can check annotated ints against the group but nothing is
 * enforced at run time.
 */
package app.device.machine;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.Weight;
import app.device.api.BaseDevice;
import user.profile.UserProfile;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collection;
import java.util.List;

/**
 * Recording control interface.
 */
public interface RecordingControl extends BaseDevice {

    /**
     * Kind, record id, flags, data code and category are always present as plain ints. The value
     * and length limits may be null.
     */
    interface RecordingSample {

        int getKind();

        int getRecordId();

        int getFlags();

        /**
         * These getters return a nullable Integer, unlike the plain int getters. Unboxing a null
         * here into an int throws NullPointerException, so check it before any arithmetic or
         * comparison, and do the same for the other nullable limit getters.
         */
        @Nullable
        Integer getMinValue();

        @Nullable
        Integer getMaxLen();

        int getDataCode();

        int getCategory();

        @Nullable
        Integer getMinLen();

        @Nullable
        Integer getMaxValue();
    }

    /**
     * A block of raw bytes with a flag byte, a sequence number and a separately declared length.
     * The same type is passed into startSession and delivered through onDataUpdate.
     */
    interface RecordingPayload {

        byte getFlag();

        int getSequence();

        /**
         * The length is reported apart from the byte array, so nothing in this interface ties it
         * to getPayload().length.
         */
        int getLength();

        @NonNull
        byte[] getPayload();
    }

    interface RecordingListener {

        void onStarted();

        void onProgressChanged(int progressPercent);

        void onStatusChanged(int state);

        void onSamplesUpdate(int payloadType, @NonNull Collection<RecordingSample> samples);

        void onIntervalChanged(int timestamp);

        void onDataUpdate(int type, @NonNull RecordingPayload record);

        /**
         * Both metadataType and dataTypes may be null, so a summary can carry a status alone.
         */
        void onSummary(int status, @Nullable Integer metadataType, @Nullable List<Integer> dataTypes);
    }

    /**
     * Every argument is nullable, so a recording can be started with none of the user details
     * supplied; what the returned int means is up to the implementation.
     */
    int startRecording(@Nullable Weight wr,
            @Nullable Integer age,
            @Nullable UserProfile.Gender sex,
            @Nullable String id);

    int getRecordingStatus();

    int startSession(@NonNull RecordingPayload session);

    int getLastError();

    void stopRecording();

    void pauseRecording();

    void resumeRecording();

    void addListener(@NonNull RecordingListener listener);

    void removeListener(@NonNull RecordingListener listener);

    class RecordingErrors {

        /**
         * The constants are named by decimal value but written in hex: 0x0101 is 1 * 256 + 1 =
         * 257, and 0x0102 is 258.
         */
        public static final int VALUE_0 = 0x0000;
        public static final int VALUE_1 = 0x0001;
        public static final int VALUE_257 = 0x0101;
        public static final int VALUE_258 = 0x0102;

        /**
         * SOURCE retention drops the annotation from the compiled class, so it only guides lint
         * and static checks on ints annotated with it.
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({
                        VALUE_0,
                        VALUE_1,
                        VALUE_257,
                        VALUE_258,
                })
        public @interface RecordingErrorsDef {}
    }

    class RecordingFlags {

        public static final int VALUE_0 = 0;
        public static final int VALUE_1 = 1;

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({
                        VALUE_0,
                        VALUE_1,
                })
        public @interface RecordingFlagsDef {}
    }

    class RecordingSources {

        public static final int VALUE_0 = 0;
        public static final int VALUE_1 = 1;
        public static final int VALUE_2 = 2;
        public static final int VALUE_3 = 3;
        public static final int VALUE_4 = 4;
        public static final int VALUE_5 = 5;

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({
                        VALUE_0,
                        VALUE_1,
                        VALUE_2,
                        VALUE_3,
                        VALUE_4,
                        VALUE_5,
                })
        public @interface RecordingSourcesDef {}
    }

    class RecordingStates {

        public static final int VALUE_0 = 0;
        public static final int VALUE_1 = 1;

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({
                        VALUE_0,
                        VALUE_1,
                })
        public @interface RecordingStatesDef {}
    }

    class RecordingFields {

        public static final int VALUE_0 = 0;
        public static final int VALUE_1 = 1;
        public static final int VALUE_2 = 2;
        public static final int VALUE_11 = 11;
        public static final int VALUE_12 = 12;
        public static final int VALUE_13 = 13;
        public static final int VALUE_21 = 21;
        public static final int VALUE_22 = 22;
        public static final int VALUE_23 = 23;
        public static final int VALUE_24 = 24;
        public static final int VALUE_31 = 31;
        public static final int VALUE_32 = 32;
        public static final int VALUE_33 = 33;
        public static final int VALUE_34 = 34;
        public static final int VALUE_35 = 35;
        public static final int VALUE_36 = 36;
        public static final int VALUE_37 = 37;
        public static final int VALUE_38 = 38;
        public static final int VALUE_39 = 39;
        public static final int VALUE_40 = 40;
        public static final int VALUE_51 = 51;
        public static final int VALUE_52 = 52;
        public static final int VALUE_53 = 53;

        /**
         * Lint accepts exactly these 23 listed values on an annotated int, so a literal that falls
         * in a gap between the groups, such as 14, would be flagged.
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({
                        VALUE_0,
                        VALUE_1,
                        VALUE_2,
                        VALUE_11,
                        VALUE_12,
                        VALUE_13,
                        VALUE_21,
                        VALUE_22,
                        VALUE_23,
                        VALUE_24,
                        VALUE_31,
                        VALUE_32,
                        VALUE_33,
                        VALUE_34,
                        VALUE_35,
                        VALUE_36,
                        VALUE_37,
                        VALUE_38,
                        VALUE_39,
                        VALUE_40,
                        VALUE_51,
                        VALUE_52,
                        VALUE_53,
                })
        public @interface RecordingFieldsDef {}
    }

    class RecordingResults {

        public static final int VALUE_0 = 0;
        public static final int VALUE_1 = 1;
        public static final int VALUE_2 = 2;
        public static final int VALUE_3 = 3;
        public static final int VALUE_4 = 4;
        public static final int VALUE_5 = 5;
        public static final int VALUE_6 = 6;
        public static final int VALUE_7 = 7;

        /**
         * Only code 0 counts as success. Any other int, whether 1 through 7 or an unlisted value
         * such as -1, returns false, because the parameter carries no IntDef restriction.
         */
        public static boolean isSuccess(int type) {
            return type == VALUE_0;
        }

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({
                        VALUE_0,
                        VALUE_1,
                        VALUE_2,
                        VALUE_3,
                        VALUE_4,
                        VALUE_5,
                        VALUE_6,
                        VALUE_7,
                })
        public @interface RecordingResultsDef {}
    }
}
