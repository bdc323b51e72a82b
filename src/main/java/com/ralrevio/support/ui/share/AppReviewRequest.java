/*
 * Decides whether to ask the user to rate the app, based on how many workouts have been recorded
 * since a stored baseline. checkShow stops at once if the completion flag is set in the shared
 * preferences. Otherwise it starts a task that looks up the latest workout number in onBackground.
 * onComplete then subtracts the stored baseline and compares the gap with a threshold. When the
 * gap is large enough, a three-button dialog appears. Choosing Rate or No sets the completion flag
 * for good, and Later moves the baseline up to the current number so the count starts again.
 */
package com.ralrevio.support.ui.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.AnyThread;
import androidx.annotation.UiThread;

import app.log.Log2;
import app.util.SharedPrefs;
import app.util.TimedAsyncTask;
import com.ralrevio.boltcompanion.R;
import app.analytics.events.RateAppPopUpEvent;
import app.analytics.events.StdAnalyticsManager;
import app.fit.session.StdPeriodDao;
import app.config2.StdDeviceIdManager;

import com.ralrevio.support.view.Dialogs;

/**
 * Call checkShow() to determine if an app review should be requested;
 * if so it is shown, otherwise nothing happens.
 */
public class AppReviewRequest {

    /**
     * Entry point from an Activity; appName fills the placeholder in the dialog title.
     */
    @UiThread
    public static void checkShow(@NonNull Activity activity,
                                 @NonNull String appName) {

        // This same preferences object is passed to the task, so the flag, baseline and threshold
        // are all read and written under this TAG's store.
        SharedPrefs prefs = new SharedPrefs(activity, TAG);
        if (prefs.getBoolean(KEY_REVIEW_COMPLETE, false)) {
            // Already done.
            Log2.verboseArgs(TAG, "checkShow already done", KEY_REVIEW_COMPLETE);
            return;
        }

        // The database lookup is done in the task's onBackground, and the decision and any dialog
        // follow in onComplete.
        new AppReviewAsyncTask(TAG, activity, appName, prefs).start();
    }

    /**
     * Produces the latest workout number, or null when the lookup fails; onComplete turns that
     * number into a prompt decision.
     */
    private static class AppReviewAsyncTask extends TimedAsyncTask<Void, Void, Integer> {

        private static final String TAG = "UIAppReviewRequestAsyncTask";

        /**
         * This is the Activity given to checkShow. It is used to build both dialogs and to start
         * the store and help-page intents.
         */
        @SuppressLint("StaticFieldLeak")
        @NonNull
        private final Context context;
        @NonNull
        private final SharedPrefs prefs;
        @NonNull
        private final String appName;

        AppReviewAsyncTask(@NonNull String parentTag,
                           @NonNull Context context,
                           @NonNull String appName,
                           @NonNull SharedPrefs prefs) {
            super(parentTag, TAG);
            this.context = context;
            this.appName = appName;
            this.prefs = prefs;
        }

        @Override
        @Nullable
        protected Integer onBackground(@NonNull Void[] params) {

            @Nullable
            Integer currentWorkoutNum = StdPeriodDao.queryLastWorkoutNum(
                    StdDeviceIdManager.getInstance().getAppToken(), false);

            if (currentWorkoutNum == null) {
                Log2.error(TAG, "onBackground queryLastWorkoutNum FAILED");
                // A failed query yields null, so onComplete neither stores nor compares a
                // baseline.
                return null;
            }

            // The full workout number is kept, so compared numbers keep rising with the count.
            return currentWorkoutNum;
        }

        @Override
        protected void onComplete(@Nullable Integer result, boolean cancelled) {
            // After a cancelled task or a failed lookup, no prompt is shown and the baseline is
            // left unchanged.
            if (cancelled || (result == null))
                return;

            final int currentWorkoutNum = result;
            // On the very first check no baseline exists yet, so the current number is saved and
            // the gap is 0. With the default threshold of 3, a baseline of 10 gives no prompt at
            // 12 (gap 2) and a prompt at 13 (gap 3).
            final int storedWorkoutNum = getStoredWorkoutNum(prefs, currentWorkoutNum);
            // The threshold can be overridden through preferences; without a stored value it is 3.
            final int workoutNumThreshold = prefs.getInt(KEY_WORKOUT_NUM_THRESHOLD, DEFAULT_WORKOUT_NUM_THRESHOLD);

            if ((currentWorkoutNum - storedWorkoutNum) < workoutNumThreshold) {
                Log2.verbose(TAG, "onBackground not enough workouts yet");
                return;
            }

            // About to show UserRequestDialog, don't show if context is a finishing activity...
            if (context instanceof Activity) {
                final Activity activity = (Activity) this.context;
                // A finishing Activity can no longer host a dialog, so the prompt is skipped here
                // and is tried again on a later check.
                if (activity.isFinishing())
                    return;
            }

            final String title = context.getString(R.string.app_rating_title, appName);
            final String message = context.getString(R.string.app_rating_description);
            final int yesLabel = R.string.app_rating_rate;
            final int laterLabel = R.string.app_rating_maybe_later;
            final int noLabel = R.string.No;

            Log2.verbose(TAG, ">> UserRequest confirm in checkShow");

            // The positive button is Rate, the neutral button is Maybe later and the negative
            // button is No, matching the callbacks below.
            Dialogs.showDialogWithNeutral(context, 0, title, message, yesLabel, laterLabel, noLabel, new Dialogs.ButtonCallback() {

                // Once this flag is true, checkShow returns before starting the task, so the user
                // is never asked again.
                private void markReviewComplete() {
                    prefs.putBoolean2(KEY_REVIEW_COMPLETE, true);
                }

                @Override
                protected void onPositive() {
                    StdAnalyticsManager.trackEvent(new RateAppPopUpEvent("Rate"));

                    Log2.verbose(TAG, "<< UserRequest onConfirmation in checkShow");
                    markReviewComplete();

                    final String packageName = context.getPackageName();
                    // The market: URI is tried first, and the web store page is the fallback only
                    // when no activity handles it.
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + packageName)));
                    } catch (ActivityNotFoundException e) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                    }
                }

                @Override
                protected void onNegative() {
                    StdAnalyticsManager.trackEvent(new RateAppPopUpEvent("Cancel"));
                    markReviewComplete();
                    // After a refusal, a second dialog offers a link to the support pages.
                    showSupportDialog();
                }

                @Override
                protected void onNeutral() {
                    StdAnalyticsManager.trackEvent(new RateAppPopUpEvent("Later"));
                    // Later only moves the baseline up, so choosing Later at workout 13 means the
                    // next prompt comes at 16 with the default threshold.
                    storeWorkoutNum(prefs, currentWorkoutNum);
                }
            });
        }

        /**
         * Only onPositive is overridden, so only the email-support button opens the help page.
         */
        private void showSupportDialog() {
            final String title = context.getString(R.string.app_rating_support_title);
            final String message = context.getString(R.string.app_rating_support_description);
            final int emailSupportLabel = R.string.action_email_support;
            final int okLabel = R.string.display_cfg_cancel;

            Dialogs.showDialogWithNeutral(context, 0, title, message, emailSupportLabel, 0, okLabel, new Dialogs.ButtonCallback() {
                @Override
                protected void onPositive() {
                    final Uri uri = Uri.parse("http://help.vendor.example/hc/en-us");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                }
            });
        }
    }

    private static final String TAG = "UIAppReviewUserRequest";
    /**
     * Preference keys inside the store named by TAG.
     */
    private static final String KEY_REVIEW_COMPLETE = "appReviewComplete";
    private static final String KEY_WORKOUT_NUM_THRESHOLD = "workoutNumThreshold";
    /**
     * Holds the baseline workout number that the gap is measured from.
     */
    private static final String KEY_CURRENT_WORKOUT_NUM = "currentWorkoutNum";

    private static final int DEFAULT_WORKOUT_NUM_THRESHOLD = 3;

    @AnyThread
    private static int getStoredWorkoutNum(@NonNull SharedPrefs prefs, int currentWorkoutNum) {
        final int storedWorkoutNum = prefs.getInt(KEY_CURRENT_WORKOUT_NUM, -1);
        if (storedWorkoutNum == -1) {
            storeWorkoutNum(prefs, currentWorkoutNum);
            return currentWorkoutNum;
        }
        return storedWorkoutNum;
    }

    @AnyThread
    private static void storeWorkoutNum(@NonNull SharedPrefs prefs, int workoutNum) {
        prefs.putInt2(KEY_CURRENT_WORKOUT_NUM, workoutNum);
    }

}
