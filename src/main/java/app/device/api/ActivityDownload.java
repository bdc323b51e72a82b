/*
 * Defines the contract for downloading recorded activities from a device: callers pass a
 * collection of Activity2 entries to startDownload, and registered DownloadListener objects
 * receive start, per-batch sample, progress, range, summary, error and completion callbacks. The
 * nested SaveStatus and DownloadReason enums turn numeric codes into values, each with a lookup
 * that returns null for an unknown code and a variant that falls back to a default the caller
 * supplies. DownloadResult values come back from startDownload, cancelDownload and getActivity,
 * with SUCCESS as the only success value.
 */
package app.device.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.List;

import app.units.Rate;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.util2.Pair;

public interface ActivityDownload extends BaseDevice
{
    public enum SaveStatus
    {
        /**
         * fromCode scans VALUES in declaration order, so if two constants shared a code the
         * earlier one would be returned.
         */
        DISCARDED_LENGTH(0x01),
        SAVED(0x00);

        @NonNull
        public static final SaveStatus[] VALUES = SaveStatus.values();
        private final int code;

        SaveStatus(int code)
        {
            this.code = code;
        }

        @Nullable
        public static SaveStatus fromCode(int code)
        {
            for (SaveStatus status : VALUES)
            {
                if (status.code == code)
                {
                    return status;
                }
            }
            return null;
        }

        @NonNull
        public static SaveStatus fromCodeOrDefault(int code, @NonNull SaveStatus defaultValue)
        {
            SaveStatus status = fromCode(code);
            return status != null ? status : defaultValue;
        }

        public int getCode()
        {
            return code;
        }
    }


    public enum DownloadResult
    {
        ACTIVITY_DOWNLOAD_IN_PROGRESS,
        BUSY,
        CONNECTION_ERROR,
        DECODING_ERROR,
        DEVICE_ERROR,
        OUT_OF_SEQUENCE_ERROR,
        SUCCESS,
        SUMMARY_DOWNLOAD_IN_PROGRESS,
        TIMEOUT,
        UNEXPECTED_ACTIVITY,
        UNRECOGNIZED_FORMAT,
        USER_CANCELLED,
        ERROR;

        /**
         * SUCCESS is the only constant that counts as success; every other value, including BUSY
         * and the in-progress states, returns false.
         */
        public boolean isSuccess()
        {
            return this == SUCCESS;
        }
    }


    public enum DownloadReason
    {
        FORCED(0x02),
        MODIFIED(0x03),
        NATURAL(0x01),
        SHUTDOWN(0x04),
        UNKNOWN(0x00);

        @NonNull
        public static final DownloadReason[] VALUES = DownloadReason.values();
        private final int code;

        DownloadReason(int code)
        {
            this.code = code;
        }

        @Nullable
        public static DownloadReason fromCode(int code)
        {
            for (DownloadReason reason : VALUES)
            {
                if (reason.code == code)
                {
                    return reason;
                }
            }
            return null;
        }

        @NonNull
        public static DownloadReason fromCodeOrDefault(int code, @NonNull DownloadReason defaultValue)
        {
            DownloadReason reason = fromCode(code);
            return reason != null ? reason : defaultValue;
        }

        public int getCode()
        {
            return code;
        }
    }


    interface ActivitySample
    {
        int getCadenceRpm();

        long getTimeMs();

        int getFlags();

        boolean isValid();
    }


    interface Activity2
    {
        @NonNull
        SportMode getSummary();

        @NonNull
        TimePeriod getDuration();

        @Nullable
        Rate getStart();

        @NonNull
        TimeInstant getEnd();

        int getId();
    }

    interface ActivityBatch
    {
        @NonNull
        Activity2 getActivity();

        @NonNull
        List<ActivitySample> getSamples();
    }

    interface DownloadListener
    {
        void onStarted(boolean replaced, @Nullable Activity2 activity);

        void onActivity(Activity2 timeRange, ActivityBatch batch);

        void onPaused(boolean paused);

        void onActivities(Collection<Activity2> activities);

        void onActivityDone(Activity2 activity);

        void onSummary(TimeInstant duration, DownloadReason reason, SaveStatus status);

        void onProgress(int action);

        void onStopped(boolean stopped);

        void onError(@NonNull Activity2 activityId, @NonNull DownloadResult result);

        void onRange(Activity2 timeRange, int complete, int send);

        void onResumed(boolean full, @Nullable Activity2 requestedActivity);

        void onDownloadDone(DownloadResult result);
    }

    void addDownloadListener(DownloadListener listener);

    /**
     * Returns a DownloadResult rather than void, so the cancel request itself reports an outcome.
     */
    @NonNull
    DownloadResult cancelDownload();

    DownloadResult getActivity(Activity2 activity);

    int getActivityCount();

    @Nullable
    Activity2 getLatestActivity();

    @Nullable
    Pair<Integer, Integer> getProgressRange();

    boolean hasActivities();

    boolean isComplete();

    boolean isDownloading();

    boolean isPaused();

    boolean isPending();

    boolean isStopped();

    boolean isSummaryReady();

    @NonNull
    DownloadResult startDownload(Collection<Activity2> activities);

    void removeDownloadListener(DownloadListener listener);
}
