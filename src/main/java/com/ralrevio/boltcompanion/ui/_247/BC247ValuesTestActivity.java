/*
 * Shows a text report for one day code: the stored day summary, a provisional summary from
 * DaySummaryBuilder, that day's 247 FIT files, and the last sync times for the FIT pull, FIT push
 * and summary pull. refreshView builds the report on a background task and puts it in valuesText.
 * The report is rebuilt on resume, when the menu moves the day, when a day-summary change arrives
 * while the activity is started, and on timer ticks throttled by pollTimer. Three buttons trigger
 * a watch FIT pull broadcast, a cloud FIT push and a cloud summary pull. dayCode is the state
 * shared by the menu, the title and the background task.
 */
package com.ralrevio.boltcompanion.ui._247;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.util2.Throttle;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.util.AsyncTaskV2;
import app.cloud.Cloud247SummaryPuller;
import app.cloud.CloudId;
import app.cloud.DaySummaryDao;
import app.summary.DaySummaryBuilder;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BCSensorManager;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.service.Cloud247FitPusher;
import com.ralrevio.boltcompanion.service.Processor247FitPuller;
import com.ralrevio.crux._247.Crux247ActivityType;
import com.ralrevio.crux._247.Crux247DaySummary;
import com.ralrevio.crux._247.Crux247Utils;
import com.ralrevio.crux._247.I247DaySummary;
import com.ralrevio.support.ui.common.BaseNotifActivity;

import java.io.File;
import java.util.List;
import java.util.TimeZone;

@SuppressLint("DefaultLocale")
public class BC247ValuesTestActivity extends BaseNotifActivity {

    @NonNull
    private static final String TAG = "BC247ValuesTestActivity";

    /**
     * Writes one fixed-width row: sessions in 3 characters, duration padded to 10, km with two
     * decimals padded to 7, then calories, doubled steps and beats in 5 characters each. For
     * example, 3,900,000 ms and 12.5 km give "      1h5m" and "  12.50", and 1500 steps print as
     * 3000.
     */
    private static void appendRow(@NonNull StringBuilder sb, @NonNull String activity,
                                  int sessions, long duration, float km,
                                  int cals, int steps, int beats) {
        final String km_str = padLeft(String.format("%3.2f", km), 7);
        sb.append(activity).append("|").
                append(String.format("%3d", sessions)).append("|").
                append(formatDuration(duration, 10)).append("|").
                append(km_str).append("|").
                append(String.format("%5d", cals)).append("|").
                append(String.format("%5d", steps * 2)).append("|").
                append(String.format("%5d", beats)).append("|");
    }

    private static void appendDaySummary(@NonNull StringBuilder sb, @NonNull I247DaySummary daySummary) {
        TimeZone gmtZone = TimeZone.getTimeZone("GMT");
        // The day's start instant comes from the day code. The summary's day seconds are added to
        // it and the result is printed as HH:mm in GMT. For example, 45000 seconds is 12h30m after
        // the day start.
        TimeInstant sod = TimeInstant.ofEpochMillis(Crux247Utils.getTimeMsFromDayCode(daySummary.getDayCode()));
        int seconds = daySummary.getDaySeconds();
        TimeInstant ti = sod.plusDuration(TimePeriod.ofSeconds(seconds));
        sb.append(ti.formatInZone("HH:mm", gmtZone)).append("(").append(seconds).append(") ");

        // The first line prints field 0 of activity type 5 as an integer, followed by the WO
        // label.
        sb.append((int)daySummary.getValue(5, 0)).append(" WO ").append("\n");
        sb.append("   |SES|  DURATION|DIST KM|  CAL|STEPS|BEATS|").append("\n");
        // In each row the fields are read by index: 0 sessions, 1 duration, 2 distance (divided by
        // 1000 for the DIST KM column), 3 calories, 4 steps, 5 beats.
        for (final int activity : Crux247ActivityType.VALUES) {
            int sessions = (int)daySummary.getValue(activity, 0);
            long duration = (long)daySummary.getValue(activity, 1);
            float km = daySummary.getValue(activity, 2) / 1000F;
            int cals = (int)daySummary.getValue(activity, 3);
            int steps = (int)daySummary.getValue(activity, 4);
            int beats = (int)daySummary.getValue(activity, 5);

            final String activity_name = activityTypeName(activity);
            appendRow(sb, activity_name, sessions, duration, km, cals, steps, beats);
            sb.append("\n");
        }

        // The TOT row reads the same field indexes from the summary's totals instead of from one
        // activity.
        int sessions = (int)daySummary.getTotalValue(0);
        long duration = (long)daySummary.getTotalValue(1);
        float km = daySummary.getTotalValue(2) / 1000F;
        int cals = (int)daySummary.getTotalValue(3);
        int steps = (int)daySummary.getTotalValue(4);
        int beats = (int)daySummary.getTotalValue(5);

        appendRow(sb, "TOT", sessions, duration, km, cals, steps, beats);
        sb.append("\n");
    }

    private static void appendFitFiles(@NonNull StringBuilder sb, int dayCode) {
        // The files for this day and the current cloud id are listed with their size as length
        // divided by 1000, their modified time and how long ago that was.
        List<File> files = DaySummaryBuilder.get247FitFiles(dayCode, CloudId.getCurrent());

        sb.append(files.size()).append(" 247 FIT files\n");
        for (File file : files) {
            final long timestampMs = file.lastModified();
            sb.append(file.getName()).append(" ").append((float)file.length() / 1000F).append("KB").append("\n");
            sb.append(TimeInstant.ofEpochMillis(timestampMs)).append(" ").append(formatAge(timestampMs)).append("");
            sb.append("\n");
        }
    }

    private static void appendPullFit(@NonNull StringBuilder sb) {
        for (BoltDevice bolt : BCSensorManager.getInstance4().getBolts(true)) {
            // Only devices of type 3 that have a Processor247FitPuller produce a line.
            if (bolt.getType() == 3) {
                Processor247FitPuller puller = bolt.getProcessor(Processor247FitPuller.class);
                if (puller != null) {
                    final long lastSyncTime = puller.getLastSyncTime();
                    // A negative last sync time prints "--". Otherwise the value itself is
                    // formatted as a duration, unlike the push and summary lines, which show an
                    // age via formatAge.
                    final String tag = lastSyncTime >= 0 ? formatDuration(lastSyncTime, 0) : "--";
                    sb.append("PULL FIT: ").append(tag).append(" ").append(bolt.getName()).append("\n");
                }
            }
        }
    }

    private static void appendPushFit(@NonNull StringBuilder sb) {
        final long lastSyncTime = Cloud247FitPusher.getInstance().getLastSyncTimeMs(CloudId.getCurrent());
        sb.append("PUSH FIT: ").append(formatAge(lastSyncTime)).append("\n");
    }

    private static void appendPullSummary(@NonNull StringBuilder sb) {
        final long lastSyncTime = Cloud247SummaryPuller.getInstance().getLastSyncTimeMs(CloudId.getCurrent());
        sb.append("PULL SUM: ").append(formatAge(lastSyncTime)).append("\n");
    }

    @NonNull
    private static String formatDuration(long durationMs, int sz) {
        // The absolute value is used, so a timestamp in the future still gives a positive age.
        durationMs = Math.abs(durationMs);
        StringBuilder sb = new StringBuilder();
        // Hours, minutes and seconds are peeled off in turn and leftover milliseconds are dropped.
        // For example, 3,725,400 ms gives 1h, then 2m, then 5s, giving "1h2m5s".
        if (durationMs >= 60 * 60 * 1000) {
            long hours = durationMs / (60 * 60 * 1000);
            durationMs = durationMs % (60 * 60 * 1000);
            sb.append(hours).append("h");
        }

        if (durationMs >= 60 * 1000) {
            long minutes = durationMs / (60 * 1000);
            durationMs = durationMs % (60 * 1000);
            sb.append(minutes).append("m");
        }

        if (durationMs >= 1000) {
            long seconds = durationMs / (1000);
            durationMs = durationMs % (1000);
            sb.append(seconds).append("s");
        }

        String ret = sb.toString().trim();
        // Anything under one second leaves the builder empty and is shown as "0s".
        if (ret.isEmpty()) {
            ret = "0s";
        }

        return padLeft(ret, sz);
    }

    @NonNull
    private static String formatAge(long timestampMs) {
        // Age is the current time minus the timestamp, formatted with no padding.
        return formatDuration(TimeInstant.currentMillis() - timestampMs, 0);
    }

    @NonNull
    private static String activityTypeName(int activityType) {
        // Types 0 to 5 get three-letter labels. Any other value shows "ERR" plus its number, so 7
        // gives "ERR7".
        switch (activityType) {

            case 0:
                return "SWM";

            case 1:
                return "BKE";

            case 2:
                return "RUN";

            case 3:
                return "GYM";

            case 4:
                return "OTH";

            case 5:
                return "OOW";

            default:
                return "ERR" + activityType;
        }
    }

    public static void launch(@NonNull Context context) {
        Intent intent = new Intent(context, BC247ValuesTestActivity.class);
        context.startActivity(intent);
    }

    @NonNull
    private TextView valuesText;

    /**
     * Starts at today's code in onCreate. The menu moves it by one in either direction with no
     * bound, and the background task reads it.
     */
    private int dayCode;

    @NonNull
    private final Throttle pollTimer = new Throttle(10000L);

    @NonNull
    private static String padLeft(@NonNull String text, int len) {
        // Pads with leading spaces up to len and never truncates. A len of 0 or a text already
        // long enough is returned unchanged.
        while (text.length() < len) {
            text = " " + text;
        }
        return text;
    }

    private void refreshView(@NonNull String reason) {
        // The title is updated on the calling thread before the background work starts, so it
        // matches the current dayCode at once.
        updateTitle();

        Log2.verboseConcat(TAG, "refreshView reason=", reason);

        new AsyncTaskV2<Void, Void, String>(TAG, "refreshView") {

            @Override
            @NonNull
            public String doInBackground(@NonNull Void[] params) {
                // Sections are appended in a fixed order: database, provisional, FIT files, then
                // the three sync lines.
                StringBuilder sb = new StringBuilder();

                CloudId cloudId = CloudId.getCurrent();

                sb.append("DATABASE\n");
                {
                    DaySummaryDao dbSummary = DaySummaryDao.queryByDayCode(dayCode, cloudId);
                    // A missing stored summary prints "Not found" instead of a table. The
                    // provisional section below handles a missing summary the same way.
                    if (dbSummary != null) {
                        appendDaySummary(sb, dbSummary);
                    } else {
                        sb.append("Not found\n");
                    }
                    sb.append("\n");
                }

                sb.append("PROVISIONAL\n");
                {
                    Crux247DaySummary provisionalSummary = DaySummaryBuilder.createProvisionalDaySummary(dayCode, cloudId);
                    if (provisionalSummary != null) {
                        appendDaySummary(sb, provisionalSummary);
                    } else {
                        sb.append("Not found\n");
                    }
                    sb.append("\n");
                }

                appendFitFiles(sb, dayCode);
                sb.append("\n");

                appendPullFit(sb);
                appendPushFit(sb);
                appendPullSummary(sb);

                return sb.toString();
            }

            @Override
            public void onPostExecute(@Nullable String result, boolean cancelled) {
                // The whole text view is replaced by the latest report.
                valuesText.setText(result);
            }
        }.start(new Void[0]);
    }

    private void updateTitle() {
        TimeInstant sod = TimeInstant.ofEpochMillis(Crux247Utils.getTimeMsFromDayCode(this.dayCode));
        // The title is the start of the day formatted as ddMMM, followed by the raw day code.
        String title = sod.format2("ddMMM") + " " + dayCode;

        setTitle(title);
    }

    @Override
    protected void onTimerTick() {
        super.onTimerTick();
        // A refresh runs on a tick only when the throttle allows it.
        if (pollTimer.isAllowed()) {
            refreshView("onPoll");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dayCode = Crux247Utils.getDayCodeNow();

        setContentView(R.layout.bc_247_values_test_activity);

        valuesText = (TextView) findView(R.id.bc_247vta_text);

        findView(R.id.bc_247vta_pull_247_fit_from_watch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShortToast("Pulling 247 FIT from WATCH...");
                // The pull from the watch is requested by a broadcast with this action and no
                // extras.
                Intent intent = new Intent("com.ralrevio.boltcompanion.service.BCSensorManager.START_RNNR_247_FILE_SYNC");
                sendBroadcast(intent);
            }
        });

        findView(R.id.bc_247vta_push_247_fit_to_cloud).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShortToast("Pushing 247 FIT to CLOUD...");
                // The push and the summary pull are both requested through requestSyncAfter with
                // this activity's tag and 0.
                Cloud247FitPusher.getInstance().requestSyncAfter(TAG, 0);
            }
        });

        findView(R.id.bc_247vta_pull_247_summary_from_cloud).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShortToast("Pulling 247 summaries from CLOUD...");
                Cloud247SummaryPuller.getInstance().requestSyncAfter(TAG, 0);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.bc_247_values_test_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.bc_247_values_test_activity_menu_next_day: {
                // Only the day changes here; refreshView updates the title and rebuilds the report
                // for the new day.
                dayCode++;
                refreshView("next day");
                return true;
            }

            case R.id.bc_247_values_test_activity_menu_prev_day: {
                dayCode--;
                refreshView("prev day");
                return true;
            }

            case R.id.bc_247_values_test_activity_menu_increase_text_size: {
                // The size is read in pixels and set back one pixel larger or smaller per press,
                // with no limit checked.
                valuesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, valuesText.getTextSize() + 1);
                return true;
            }

            case R.id.bc_247_values_test_activity_menu_decrease_text_size: {
                valuesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, valuesText.getTextSize() - 1);
                return true;
            }

            default:
                return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every resume rebuilds the report, including the first one after onCreate.
        refreshView("onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Day-summary change broadcasts are received only between onStart and onStop.
        summaryListener.attach(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        summaryListener.detach();
    }

    @NonNull
    private final DaySummaryDao.DaySummaryReceiver summaryListener = new DaySummaryDao.DaySummaryReceiver() {

        @Override
        protected void onChanged(int dayCode, @Nullable String debug_msg) {
            Log2.verbose(TAG, "<< Cloud247DaySummaryDao on247DaySummaryChanged dayCode=" + dayCode);
            refreshView("on247DaySummaryChanged");
        }
    };

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

}
