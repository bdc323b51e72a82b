/*
 * Shares a recorded workout's FIT file through a mail-type share chooser, with a plain-text
 * summary of the workout. shareWorkoutFile finds the FIT file in the data directory and copies it
 * into an outbox directory. startShareIntent then attaches that copy and sets the subject and a
 * body built by buildShareMessage. The date and duration helpers format the values shown in both
 * the subject and the body. If the file cannot be found or copied, the export-failed dialog is
 * shown instead.
 */
package com.ralrevio.support.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;

import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutTypeUtils;
import com.ralrevio.support.view.Dialogs;

import app.json.FileUtils;
import app.log.PrefixLogger;
import app.units.Distance;
import app.units.TimeInstant;
import com.ralrevio.boltcompanion.R;
import app.cloud.CloudId;
import app.fit.session.FitFile;
import app.fit.session.StdPeriodDao;
import app.fit.session.WorkoutId;

import java.io.File;
import java.util.Locale;

public class ShareMail {
    private static final PrefixLogger logger = new PrefixLogger("ShareMail");

    /**
     * Turns the skeleton into the best pattern for the default locale using the platform
     * DateFormat, then formats the instant with it. The requested fields stay the same, while
     * their order and separators follow the user's locale.
     */
    @NonNull
    private static String formatDate(@NonNull TimeInstant timeInstant, @NonNull String skeleton) {
        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
        return timeInstant.format2(pattern);
    }

    /**
     * Formats the workout's start time. The subject and the body both call this with the same
     * skeleton, so they show the same date.
     */
    @NonNull
    private static String formatWorkoutDate(@NonNull StdPeriodDao ored, @NonNull String skeleton) {
        TimeInstant startDate = ored.getStartTime();
        return formatDate(startDate, skeleton);
    }

    /**
     * Truncates to whole seconds, then splits into hours, minutes and seconds, dropping the hour
     * field when it is zero. E.g. 3,725,500 ms gives 3725 s, which is 1 h, 2 min, 5 s and prints
     * "1:02:05"; 125,000 ms prints "2:05". Locale.US keeps the digits ASCII.
     */
    @NonNull
    private static String formatDuration(double durationMs) {
        long totalSecs = (long) (durationMs / 1000.0);
        int hours = (int) (totalSecs / 3600);
        int minutes = (int) ((totalSecs % 3600) / 60);
        // Subtracting the whole hours and minutes leaves the same value as totalSecs % 60.
        int seconds = (int) (totalSecs - (hours * 3600) - minutes * 60);
        if (hours <= 0) {
            return String.format(Locale.US, "%d:%02d", minutes, seconds);
        } else {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
    }

    /**
     * Looks up the FIT file by the workout's app token and workout number, copies it into outbox
     * under its own file name, then opens the share chooser on that copy. A missing file or a
     * failed copy shows the export-failed dialog, and nothing is shared.
     */
    public static void shareWorkoutFile(@NonNull Context context,
                                        @NonNull StdPeriodDao ored,
                                        @NonNull File outbox,
                                        @NonNull File datadir,
                                        boolean useMetric
    ) {
        WorkoutId workoutId = ored.getWorkoutId();
        String appToken = workoutId.getAppToken();
        int workoutNum = workoutId.getWorkoutNum();

        FitFile fitFile = FitFile.queryFirstMatching(datadir, appToken, workoutNum);
        if (fitFile == null) {
            logger.error("sendShareFileEmail FIT not found", appToken, workoutNum);
            showExportFailedDialog(context);
            return;
        }

        File fitSrc = fitFile.getFile();
        File fitDst = new File(outbox, fitFile.getFileName());

        if (!FileUtils.copyPath(fitSrc, fitDst).isSuccess()) {
            showExportFailedDialog(context);
        } else {
            // The outbox copy is attached, not the source in datadir, so the share target never
            // reads the stored original.
            startShareIntent(context, fitDst, ored, useMetric);
        }
    }

    /**
     * Builds an ACTION_SEND intent with the message/rfc822 MIME type, which steers the chooser
     * toward mail apps. The FIT copy goes in as a file URI in EXTRA_STREAM, and the subject is the
     * sport name, the start date and a fixed suffix.
     */
    private static void startShareIntent(@NonNull Context context,
                                         @NonNull File fitFile,
                                         @NonNull StdPeriodDao ored,
                                         boolean isMetric) {
        String sportName = context.getString(CruxWorkoutTypeUtils.getStringId(ored.getCruxWorkoutType()));
        String title = sportName + " - " + formatWorkoutDate(ored, "M/d/yy h:mm a") + " (Wahoo Fitness)";
        String text = buildShareMessage(context, ored, sportName, isMetric);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fitFile));
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        context.startActivity(Intent.createChooser(intent, context.getString(R.string.mail_share_to_title)));
        // deleteOnExit only marks the copy for removal when the VM terminates, so the file stays
        // in outbox while the chosen app reads it.
        fitFile.deleteOnExit();
    }

    /**
     * Builds the body: a header with the app label and version, then sport and date, then distance
     * in km or miles as useMetric selects, then total, active and paused durations, then a support
     * block with version, device, language and cloud id.
     */
    private static String buildShareMessage(@NonNull Context context,
                                            @NonNull StdPeriodDao ored,
                                            String sportName,
                                            boolean useMetric) {
        String appName;
        String appVersionName = context.getString(R.string.mail_unknown_version);
        int appVersionCode = 0;
        // If the package lookup fails, the version name keeps its string-resource fallback, the
        // version code stays 0 and the label falls back to a fixed name.
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            appVersionName = packageInfo.versionName;
            appVersionCode = packageInfo.versionCode;
            appName = (String) packageManager.getApplicationLabel(context.getApplicationInfo());
        } catch (PackageManager.NameNotFoundException e) {
            logger.error("getShareMessage NameNotFoundException", e);
            e.printStackTrace();
            appName = "ELEMNT";
        }
        StringBuilder text = new StringBuilder();

        text.append(String.format(appName + " v%s (%d)\n\n", appVersionName, appVersionCode));

        text.append(String.format(context.getString(R.string.mail_workout_activity_type), sportName)).append("\n");
        text.append(String.format(context.getString(R.string.mail_workout_date), formatWorkoutDate(ored, "M/d/yy h:mm a"))).append("\n");
        text.append("\n");

        // Every value is read with a default of 0.0, so a workout lacking a value shows zero
        // distance or a "0:00" duration.
        double distanceM = ored.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0.0);
        if (useMetric) {
            double distanceKm = Distance.ofMeters(distanceM).toKilometers();
            text.append(String.format(context.getString(R.string.mail_workout_distance_km), distanceKm));
        } else {
            double distanceMi = Distance.ofMeters(distanceM).miles();
            text.append(String.format(context.getString(R.string.mail_workout_distance_mi), distanceMi));
        }
        text.append("\n\n");

        double durationMs = ored.getValue(CruxDataType.DURATION_TOTAL, CruxAvgType.ACCUM, 0.0);
        text.append(String.format(context.getString(R.string.mail_workout_total_duration), ShareMail.formatDuration(durationMs))).append("\n");

        durationMs = ored.getValue(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM, 0.0);
        text.append(String.format(context.getString(R.string.mail_workout_active_duration), ShareMail.formatDuration(durationMs))).append("\n");

        durationMs = ored.getValue(CruxDataType.DURATION_PAUSED, CruxAvgType.ACCUM, 0.0);
        text.append(String.format(context.getString(R.string.mail_workout_paused_duration), ShareMail.formatDuration(durationMs))).append("\n");

        text.append("\n\n");
        text.append("-------------------------------------------\n");
        text.append("Support Information\n");
        text.append(String.format("ELEMNT v%s (%d)\n", appVersionName, appVersionCode));
        text.append(String.format("Device: %s %s\t\n", Build.MANUFACTURER, Build.MODEL));
        // The language name is rendered in English whatever the user's locale, so the support
        // block reads the same for every user.
        text.append(String.format("Language: %s\n", Locale.getDefault().getDisplayLanguage(Locale.US)));
        CloudId cloudId = CloudId.getCurrent();
        // Prints the current cloud id when there is one, otherwise "Not logged in".
        text.append(String.format("Cloud ID: %s\n", cloudId != null ? "" + cloudId.getId() : "Not logged in"));
        text.append("-------------------------------------------\n\n\n");
        return text.toString();
    }

    /**
     * Shows a titled OK dialog built from string resources. shareWorkoutFile uses it on both of
     * its failure paths, and it is public for other callers.
     */
    public static void showExportFailedDialog(@NonNull Context context) {
        Dialogs.showOkDialogWithTitle(context,
                0,
                R.string.mail_dlg_export_failed_title,
                R.string.mail_dlg_export_failed_desc,
                R.string.mail_dlg_export_failed_ok);
    }
}
