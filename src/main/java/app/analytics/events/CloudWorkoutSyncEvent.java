/*
 * Collects the outcome of one cloud workout sync into a single event. Callers bump the three
 * sync-action counters, then record each stage's ok flag and result code through the set methods,
 * which turn codes into names via the nested constant classes. The counts are read only when
 * setSummariesResult runs, so every increment must come before that call. Each set method writes
 * fixed keys, so calling one again replaces its earlier values.
 */
package app.analytics.events;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CloudWorkoutSyncEvent extends StdAnalyticsEvent {

    /**
     * Result codes for the participants stage; toName turns one into the string stored in the
     * event.
     */
    public static class ParticipantsResult {
        public static final int SUCCESS = 0;
        public static final int PUSH_FAIL = 1;
        public static final int PUSH_FAIL_IGNORE = 2;
        public static final int NETWORK_LOST = 3;

        /**
         * Any code outside the four constants, such as -1, gives "UNKNOWN". The default branch is
         * needed because the annotation is only checked at source level, and the method accepts
         * any int.
         */
        @NonNull
        public static String toName(@ParticipantsAnnotation int participantsResult) {
            switch (participantsResult) {
                case SUCCESS:
                    return "SUCCESS";
                case PUSH_FAIL:
                    return "PUSH_FAIL";
                case PUSH_FAIL_IGNORE:
                    return "PUSH_FAIL_IGNORE";
                case NETWORK_LOST:
                    return "NETWORK_LOST";
                default:
                    return "UNKNOWN";
            }
        }

        /**
         * Source-retained marker that lets lint flag ints outside these constants when they are
         * passed to annotated parameters; it has no effect at run time.
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({SUCCESS,
                PUSH_FAIL,
                PUSH_FAIL_IGNORE,
                NETWORK_LOST,
        })
        public @interface ParticipantsAnnotation {}
    }

    /**
     * Result codes for the summaries push. Every failure code except NETWORK_LOST has an _IGNORE
     * partner, and the annotation named ResultAnnotation belongs to this class.
     */
    public static class SummaryPushResult {
        public static final int SUCCESS = 0;
        public static final int FAIL = 1;
        public static final int FAIL_IGNORE = 2;
        public static final int DELETE_FAIL = 3;
        public static final int DELETE_FAIL_IGNORE = 4;
        public static final int FIT_MISSING = 5;
        public static final int FIT_MISSING_IGNORE = 6;
        public static final int FIT_FAIL = 7;
        public static final int FIT_FAIL_IGNORE = 8;
        public static final int NETWORK_LOST = 9;

        /**
         * Like the other toName methods, this maps unlisted codes to "UNKNOWN" instead of failing.
         */
        public static String toName(@ResultAnnotation int result) {
            switch (result) {
                case SUCCESS:
                    return "SUCCESS";
                case FAIL:
                    return "FAIL";
                case FAIL_IGNORE:
                    return "FAIL_IGNORE";
                case DELETE_FAIL:
                    return "DELETE_FAIL";
                case DELETE_FAIL_IGNORE:
                    return "DELETE_FAIL_IGNORE";
                case FIT_MISSING:
                    return "FIT_MISSING";
                case FIT_MISSING_IGNORE:
                    return "FIT_MISSING_IGNORE";
                case FIT_FAIL:
                    return "FIT_FAIL";
                case FIT_FAIL_IGNORE:
                    return "FIT_FAIL_IGNORE";
                case NETWORK_LOST:
                    return "NETWORK_LOST";
                default:
                    return "UNKNOWN";

            }
        }

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({SUCCESS,
                FAIL,
                FAIL_IGNORE,
                DELETE_FAIL,
                DELETE_FAIL_IGNORE,
                FIT_MISSING,
                FIT_MISSING_IGNORE,
                FIT_FAIL,
                FIT_FAIL_IGNORE,
                NETWORK_LOST,
        })
        public @interface ResultAnnotation {}
    }

    /**
     * Result codes for the summaries pull, passed as the second argument of setSummariesResult.
     */
    public static class SummaryPullResult {
        public static final int SUCCESS = 0;
        public static final int STD_WORKOUT_ID_MISSING = 1;
        public static final int LOCAL_PARTICIPANT_MISSING = 2;
        public static final int FIT_DOWNLOAD_FAILED = 3;
        public static final int FIT_DECODE_FAILED = 4;
        public static final int FIT_MISSING = 5;
        public static final int ERROR_IGNORED = 6;
        public static final int NETWORK_LOST = 7;

        public static String toName(@SummaryPullAnnotation int result) {
            switch (result) {
                case SUCCESS:
                    return "SUCCESS";
                case STD_WORKOUT_ID_MISSING:
                    return "STD_WORKOUT_ID_MISSING";
                case LOCAL_PARTICIPANT_MISSING:
                    return "LOCAL_PARTICIPANT_MISSING";
                case FIT_DOWNLOAD_FAILED:
                    return "FIT_DOWNLOAD_FAILED";
                case FIT_DECODE_FAILED:
                    return "FIT_DECODE_FAILED";
                case FIT_MISSING:
                    return "FIT_MISSING";
                case ERROR_IGNORED:
                    return "ERROR_IGNORED";
                case NETWORK_LOST:
                    return "NETWORK_LOST";
                default:
                    return "UNKNOWN";
            }
        }

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({SUCCESS,
                STD_WORKOUT_ID_MISSING,
                LOCAL_PARTICIPANT_MISSING,
                FIT_DOWNLOAD_FAILED,
                FIT_DECODE_FAILED,
                FIT_MISSING,
                ERROR_IGNORED,
                NETWORK_LOST,
        })
        public @interface SummaryPullAnnotation {}
    }

    /**
     * A further set of result codes with its own name mapping and annotation, built the same way
     * as the classes above.
     */
    public static class SummaryProcessResult {
        public static final int SUCCESS = 0;
        public static final int SUMMARY_ID_MISSING = 1;
        public static final int PUSH_FAIL = 2;
        public static final int PUSH_FAIL_IGNORE = 3;
        public static final int NETWORK_LOST = 4;

        public static String toName(@SummaryProcessAnnotation int result) {
            switch (result) {
                case SUCCESS:
                    return "SUCCESS";
                case SUMMARY_ID_MISSING:
                    return "SUMMARY_ID_MISSING";
                case PUSH_FAIL:
                    return "PUSH_FAIL";
                case PUSH_FAIL_IGNORE:
                    return "PUSH_FAIL_IGNORE";
                case NETWORK_LOST:
                    return "NETWORK_LOST";
                default:
                    return "UNKNOWN";
            }
        }

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({SUCCESS,
                SUMMARY_ID_MISSING,
                PUSH_FAIL,
                PUSH_FAIL_IGNORE,
                NETWORK_LOST,
        })
        public @interface SummaryProcessAnnotation {}
    }

    /**
     * Shared by setUploadsResult and setWorkoutsResult, so both stages report names drawn from the
     * same four codes.
     */
    public static class UploadResult {
        public static final int SUCCESS = 0;
        public static final int PUSH_FAIL = 1;
        public static final int PUSH_FAIL_IGNORE = 2;
        public static final int NETWORK_LOST = 3;

        public static String toName(@UploadResultAnnotation int result) {
            switch (result) {
                case SUCCESS:
                    return "SUCCESS";
                case PUSH_FAIL:
                    return "PUSH_FAIL";
                case PUSH_FAIL_IGNORE:
                    return "PUSH_FAIL_IGNORE";
                case NETWORK_LOST:
                    return "NETWORK_LOST";
                default:
                    return "UNKNOWN";
            }
        }

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({SUCCESS,
                PUSH_FAIL,
                PUSH_FAIL_IGNORE,
                NETWORK_LOST,
        })
        public @interface UploadResultAnnotation {}
    }

    /**
     * Counters reported under the summariesSyncAction keys. They are plain ints with no
     * synchronization, and only setSummariesResult reads them.
     */
    private int syncNoneCount;
    private int syncPullCount;
    private int syncPushCount;

    public CloudWorkoutSyncEvent() {
        super(Codes.CODE_ONE, "CloudWorkoutSync");
    }

    public void incrementSyncNone() {
        syncNoneCount++;
    }

    public void incrementSyncPull() {
        syncPullCount++;
    }

    public void incrementSyncPush() {
        syncPushCount++;
    }

    /**
     * Writes six properties in one go: the ok flag, the pull and push result names, and the three
     * counters as range labels.
     */
    public void setSummariesResult(boolean ok,
                                   @SummaryPullResult.SummaryPullAnnotation int summariesPullResult,
                                   @SummaryPushResult.ResultAnnotation int summariesPushResult) {
        putProperty("summariesOk", ok);
        putProperty("summariesPullResult", SummaryPullResult.toName(summariesPullResult));
        putProperty("summariesPushResult", SummaryPushResult.toName(summariesPushResult));
        // The counters are copied as they stand now. Increments made after this call stay out of
        // the event unless setSummariesResult is called again.
        putProperty("summariesSyncActionNone", formatCount(syncNoneCount));
        putProperty("summariesSyncActionPull", formatCount(syncPullCount));
        putProperty("summariesSyncActionPush", formatCount(syncPushCount));
    }

    /**
     * Writes only the participants keys, leaving the other stages' properties untouched.
     */
    public void setParticipantsResult(boolean ok, @ParticipantsResult.ParticipantsAnnotation int participantsResult) {
        putProperty("participantsOk", ok);
        putProperty("participantsResult", ParticipantsResult.toName(participantsResult));
    }

    public void setUploadsResult(boolean ok, @UploadResult.UploadResultAnnotation int uploadsResult) {
        putProperty("uploadsOk", ok);
        putProperty("uploadsResult", UploadResult.toName(uploadsResult));
    }

    /**
     * Reuses the UploadResult codes and names but writes them under the workouts keys, so the two
     * stages stay separate in the event.
     */
    public void setWorkoutsResult(boolean ok, @UploadResult.UploadResultAnnotation int workoutsResult) {
        putProperty("workoutsOk", ok);
        putProperty("workoutsResult", UploadResult.toName(workoutsResult));
    }

    /**
     * Stored under its own key, separate from the per-stage ok flags; nothing here derives it from
     * them.
     */
    public void setAllOk(boolean ok) {
        putProperty("allOk", ok);
    }

    /**
     * Buckets a counter by returning the first range whose upper bound is not exceeded. The values
     * 0, 1 and 2 are reported exactly, then ranges run from "3-5" up to "251-500". For example, 7
     * gives "6-10" and 501 gives "500+".
     */
    @NonNull
    private static String formatCount(int count) {
        if (count == 0) {
            return "0";
        } else if (count <= 1) {
            return "1";
        } else if (count <= 2) {
            return "2";
        } else if (count <= 5) {
            return "3-5";
        } else if (count <= 10) {
            return "6-10";
        } else if (count <= 25) {
            return "11-25";
        } else if (count <= 50) {
            return "26-50";
        } else if (count <= 100) {
            return "51-100";
        } else if (count <= 250) {
            return "101-250";
        } else if (count <= 500) {
            return "251-500";
        } else {
            return "500+";
        }
    }
}
