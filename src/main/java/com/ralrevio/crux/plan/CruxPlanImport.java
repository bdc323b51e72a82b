/*
 * Converts ERG/MRC course text, FIT workout files and plan-service JSON into a CruxPlanData, then
 * saves it to the output path. Each converter fills plan-wide values such as name and description,
 * builds intervals, and adds them to the plan's streams; the ERG/MRC, FIT and step-list JSON paths
 * each build a single stream, while a JSON details file that already holds "streams" is read as it
 * stands. ERG/MRC and FIT report result codes from their conversion-result enums, and JSON reports
 * only true or false. All members are static.
 */
package com.ralrevio.crux.plan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

import com.garmin.fit.Decode;
import com.garmin.fit.FitRuntimeException;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.WktStepDuration;
import com.garmin.fit.WktStepTarget;
import com.garmin.fit.WorkoutMesg;
import com.garmin.fit.WorkoutStepMesg;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The core's plan converters: ERG and MRC course files, FIT workout files (read with the FIT
 * SDK) and workouts that plan services deliver as JSON, each written out as a .plan file.
 */
final class CruxPlanImport {

    @NonNull
    private static final String TAG = "CruxPlanImport";

    /**
     * Holds only static converters, so it is never instantiated.
     */
    private CruxPlanImport() {}

    // ---------------------------------------------------------------------------------------------
    // ERG / MRC

    /** A text file with a [COURSE HEADER] and a [COURSE DATA] section. */
    static boolean isErgMrc(@NonNull File file) {
        try {
            // The whole text is upper-cased so the section markers match in any letter case,
            // wherever they appear in the file.
            String text = CruxPlanData.readText(file).toUpperCase(Locale.US);
            return text.contains("[COURSE HEADER]") && text.contains("[COURSE DATA]");
        } catch (IOException e) {
            // A file that cannot be read is reported as not ERG/MRC rather than as an error.
            return false;
        }
    }

    /**
     * Each pair of course points (minutes, value) becomes an interval. The header's MINUTES WATTS
     * makes the values power in watts, MINUTES PERCENT makes them percent of FTP; a ramp gives the
     * interval its low and high value.
     */
    static int convertErgMrc(@NonNull File in, @NonNull File out) {
        String text;
        try {
            text = CruxPlanData.readText(in);
        } catch (IOException e) {
            return CruxPlanErgMrcConversionResult.FILE_ERROR.getCode();
        }
        CruxPlanData plan = new CruxPlanData();
        // Values are watts unless a header line names MINUTES and PERCENT; the flag applies to
        // every point in the file.
        boolean percent = false;
        boolean inData = false;
        // Checked after the loop, since a data section alone is not accepted as a course.
        boolean sawHeader = false;
        List<double[]> points = new ArrayList<>();
        // Splitting on an optional carriage return handles both LF and CRLF line endings.
        for (String raw : text.split("\\r?\\n")) {
            String line = raw.trim();
            String upper = line.toUpperCase(Locale.US);
            if (upper.isEmpty() || upper.startsWith(";")) continue;
            if (upper.startsWith("[COURSE HEADER]")) {
                sawHeader = true;
                continue;
            }
            if (upper.startsWith("[END COURSE HEADER]")) continue;
            if (upper.startsWith("[COURSE DATA]")) {
                inData = true;
                continue;
            }
            if (upper.startsWith("[END COURSE DATA]")) {
                inData = false;
                continue;
            }
            // Any other bracketed tag is skipped, so it is read neither as data nor as a header
            // setting.
            if (upper.startsWith("[")) continue;
            if (inData) {
                String[] parts = line.split("\\s+");
                // Only the first two whitespace-separated columns are used; lines with fewer are
                // skipped.
                if (parts.length < 2) continue;
                try {
                    points.add(new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])});
                } catch (NumberFormatException e) {
                    // One unparsable number rejects the whole file instead of skipping that line.
                    return CruxPlanErgMrcConversionResult.NOT_A_PLAN.getCode();
                }
            } else if (upper.contains("MINUTES") && upper.contains("PERCENT")) {
                percent = true;
            } else if (upper.startsWith("DESCRIPTION") && line.contains("=")) {
                // Everything after the first '=' is kept, trimmed.
                plan.values.setStr(CruxPlanActionType.DESCRIPTION.getCode(), line.substring(line.indexOf('=') + 1).trim());
            } else if (upper.startsWith("FILE NAME") && line.contains("=")) {
                plan.values.setStr(CruxPlanActionType.NAME.getCode(), line.substring(line.indexOf('=') + 1).trim());
            }
        }
        // At least two points are needed because each interval spans a consecutive pair.
        if (!sawHeader || points.size() < 2) return CruxPlanErgMrcConversionResult.NOT_A_PLAN.getCode();
        if (plan.values.getStr(CruxPlanActionType.NAME.getCode()).isEmpty()) {
            // Without a FILE NAME line, the file name minus its last extension is used, so
            // "ramp.erg" gives "ramp".
            plan.values.setStr(CruxPlanActionType.NAME.getCode(), in.getName().replaceAll("\\.[^.]*$", ""));
        }
        CruxPlanActionType lo = percent ? CruxPlanActionType.PERCENT_FTP_LO : CruxPlanActionType.PWR_LO;
        CruxPlanActionType hi = percent ? CruxPlanActionType.PERCENT_FTP_HI : CruxPlanActionType.PWR_HI;
        CruxPlanData.Stream stream = new CruxPlanData.Stream();
        // Points (0,100), (5,100), (5,200), (10,250) give a 300 s interval at 100–100, skip the
        // zero-length pair at minute 5, then a 300 s ramp with low 200 and high 250.
        for (int i = 1; i < points.size(); i++) {
            double[] a = points.get(i - 1);
            double[] b = points.get(i);
            double durationSec = (b[0] - a[0]) * 60;
            if (durationSec <= 0) continue; // a step: the next pair starts at the new value
            CruxPlanData.Interval interval = new CruxPlanData.Interval();
            // Minutes become whole seconds, so a gap of 0.25 minutes gives 15.
            interval.values.setNum(CruxPlanActionType.DURATION_SEC.getCode(), Math.round(durationSec));
            interval.values.setNum(lo.getCode(), Math.min(a[1], b[1]));
            interval.values.setNum(hi.getCode(), Math.max(a[1], b[1]));
            stream.intervals.add(interval);
        }
        // Every pair having a zero or backward time gap leaves nothing to run.
        if (stream.intervals.isEmpty()) return CruxPlanErgMrcConversionResult.NOT_A_PLAN.getCode();
        plan.streams.add(stream);
        return plan.save(out.getPath()) ? CruxPlanErgMrcConversionResult.SUCCESS.getCode()
                : CruxPlanErgMrcConversionResult.FILE_ERROR.getCode();
    }

    // ---------------------------------------------------------------------------------------------
    // FIT

    /**
     * The workout's steps become intervals: time and distance steps their duration and distance,
     * power, heart rate, cadence and speed targets their low and high values, and repeat steps a
     * parent interval that repeats the steps from the one they name.
     */
    static int convertFit(@NonNull File in, @NonNull File out) {
        final List<WorkoutMesg> workouts = new ArrayList<>();
        final List<WorkoutStepMesg> steps = new ArrayList<>();
        // The integrity check reads through its own stream, so decoding opens the file again
        // below.
        try (InputStream check = new FileInputStream(in)) {
            if (!new Decode().checkFileIntegrity(check)) return CruxPlanFitConversionResult.NOT_A_PLAN.getCode();
        } catch (IOException | FitRuntimeException e) {
            // Read errors and FIT runtime errors during the check count as file errors, not as
            // non-plans.
            return CruxPlanFitConversionResult.FILE_ERROR.getCode();
        }
        try (InputStream stream = new FileInputStream(in)) {
            Decode decode = new Decode();
            MesgBroadcaster broadcaster = new MesgBroadcaster(decode);
            // The cast selects the listener interface, so each decoded workout or step message is
            // appended in file order.
            broadcaster.addListener((com.garmin.fit.WorkoutMesgListener) workouts::add);
            broadcaster.addListener((com.garmin.fit.WorkoutStepMesgListener) steps::add);
            broadcaster.run(stream);
        } catch (IOException | FitRuntimeException e) {
            Log2.error(TAG, "convertFit FAILED", in, e);
            return CruxPlanFitConversionResult.FILE_ERROR.getCode();
        }
        // A file without a workout message or without step messages is a valid FIT file but not a
        // plan.
        if (workouts.isEmpty() || steps.isEmpty()) return CruxPlanFitConversionResult.NOT_A_PLAN.getCode();

        CruxPlanData plan = new CruxPlanData();
        // Only the first workout's name is used; steps from the whole file go into one stream.
        String name = workouts.get(0).getWktName();
        plan.values.setStr(CruxPlanActionType.NAME.getCode(), name != null ? name : in.getName().replaceAll("\\.[^.]*$", ""));

        // Intervals with the index of the step each begins at, so repeats can gather theirs.
        List<Integer> starts = new ArrayList<>();
        // items and starts stay parallel, and starts rise in step order, which the backward walk
        // below relies on.
        List<CruxPlanData.Interval> items = new ArrayList<>();
        for (int i = 0; i < steps.size(); i++) {
            WorkoutStepMesg step = steps.get(i);
            // Without a message index, the step's position in the list stands in for it.
            int index = step.getMessageIndex() != null ? step.getMessageIndex() : i;
            if (step.getDurationType() == WktStepDuration.REPEAT_UNTIL_STEPS_CMPLT) {
                Long from = step.getDurationStep();
                Long count = step.getRepeatSteps();
                CruxPlanData.Interval parent = new CruxPlanData.Interval();
                parent.values.setNum(CruxPlanActionType.REPEAT.getCode(), count != null ? count : 1);
                // Steps 0 warm-up, 1 work, 2 rest, then a repeat naming step 1 with count 4:
                // starts is [0,1,2], k walks back to 1, work and rest move into the parent,
                // leaving items [warm-up, parent] and starts [0,1].
                int firstIndex = from != null ? from.intValue() : index;
                int k = items.size();
                while (k > 0 && starts.get(k - 1) >= firstIndex) k--;
                while (items.size() > k) {
                    parent.intervals.add(items.remove(k));
                    starts.remove(k);
                }
                // A repeat that gathers no steps, as when it names no step, is dropped.
                if (parent.intervals.isEmpty()) continue;
                items.add(parent);
                starts.add(firstIndex);
                continue;
            }
            items.add(fitStep(step));
            starts.add(index);
        }
        CruxPlanData.Stream stream = new CruxPlanData.Stream();
        stream.intervals.addAll(items);
        plan.streams.add(stream);
        return plan.save(out.getPath()) ? CruxPlanFitConversionResult.SUCCESS.getCode()
                : CruxPlanFitConversionResult.FILE_ERROR.getCode();
    }

    @NonNull
    private static CruxPlanData.Interval fitStep(@NonNull WorkoutStepMesg step) {
        CruxPlanData.Interval interval = new CruxPlanData.Interval();
        if (step.getWktStepName() != null) {
            interval.values.setStr(CruxPlanActionType.INTERVAL_NAME.getCode(), step.getWktStepName());
        }
        if (step.getNotes() != null) {
            interval.values.setStr(CruxPlanActionType.INTERVAL_DESCRIPTION.getCode(), step.getNotes());
        }
        WktStepDuration duration = step.getDurationType();
        // Other duration types leave the interval without a duration or distance.
        if (duration == WktStepDuration.TIME && step.getDurationTime() != null) {
            interval.values.setNum(CruxPlanActionType.DURATION_SEC.getCode(), step.getDurationTime());
        } else if (duration == WktStepDuration.DISTANCE && step.getDurationDistance() != null) {
            interval.values.setNum(CruxPlanActionType.DISTANCE_M.getCode(), step.getDurationDistance());
        }
        WktStepTarget target = step.getTargetType();
        Long low = step.getCustomTargetValueLow();
        Long high = step.getCustomTargetValueHigh();
        // A step with no target type, a missing bound, or both bounds zero keeps no target.
        if (target == null || low == null || high == null || (low == 0 && high == 0)) return interval;
        if (target == WktStepTarget.POWER) {
            // Up to 1000 is percent of FTP, above it watts plus 1000.
            if (low > 1000 || high > 1000) {
                interval.values.setNum(CruxPlanActionType.PWR_LO.getCode(), Math.max(0, low - 1000));
                interval.values.setNum(CruxPlanActionType.PWR_HI.getCode(), Math.max(0, high - 1000));
            } else {
                // Low 90 and high 105 are kept as 90–105 percent of FTP.
                interval.values.setNum(CruxPlanActionType.PERCENT_FTP_LO.getCode(), low);
                interval.values.setNum(CruxPlanActionType.PERCENT_FTP_HI.getCode(), high);
            }
        } else if (target == WktStepTarget.HEART_RATE && low > 100) {
            // Above 100 is beats a minute plus 100; up to 100 is percent of maximum, not kept.
            interval.values.setNum(CruxPlanActionType.HR_LO.getCode(), low - 100);
            // Low 240 and high 260 give 140–160 bpm; high is offset the same way without its own
            // check.
            interval.values.setNum(CruxPlanActionType.HR_HI.getCode(), high - 100);
        } else if (target == WktStepTarget.CADENCE) {
            interval.values.setNum(CruxPlanActionType.CAD_LO.getCode(), low);
            interval.values.setNum(CruxPlanActionType.CAD_HI.getCode(), high);
        } else if (target == WktStepTarget.SPEED) {
            // Speed bounds are stored divided by 1000, so 8333 becomes 8.333; other target types
            // keep no target.
            interval.values.setNum(CruxPlanActionType.SPD_LO.getCode(), low / 1000.0);
            interval.values.setNum(CruxPlanActionType.SPD_HI.getCode(), high / 1000.0);
        }
        return interval;
    }

    // ---------------------------------------------------------------------------------------------
    // Plan services (JSON)

    /**
     * A service's workout: the summary's name ("name", "title" or TrainerRoad's "Name"),
     * description and scheduled day ("scheduled", "date" or "ScheduledDate", read as its first
     * yyyy-MM-dd or yyyyMMdd digits), and the details file, which is either a plan already
     * ({"streams": ...}) or a list of steps ("steps" or "intervals"; each with "name",
     * "description", "durationSec", "distanceM", "repeat", "powerLo"/"powerHi",
     * "ftpPercentLo"/"ftpPercentHi", "hrLo"/"hrHi", "cadenceLo"/"cadenceHi" and its own "steps").
     * TrainerRoad's details hold a "Workout" whose "IntervalData" are the steps, each with "Name",
     * "Start" and "End" seconds and "StartTargetPowerPercent" of FTP; the one marked "IsFake"
     * spans the whole workout and is left out. TrainingPeaks' summary has "Title", "Description"
     * and "WorkoutDay", and its details a "Structure" of steps, each with "Name", a "Length"
     * ("Value" in its "Unit": Second, Minute, Hour, Meter, Kilometer or Repetition), "Targets"
     * ("MinValue" and "MaxValue" of the first, percent of FTP) and its own "Steps". Today's Plan's
     * summary has the name and day in its "scheduled" entry.
     */
    static boolean convertJson(@NonNull File summaryFile, @NonNull File detailsFile, @NonNull File out) {
        // Every read, parse and cast failure in the block below is logged and reported as false,
        // with nothing saved.
        try {
            JSONObject summary = new JSONObject(CruxPlanData.readText(summaryFile));
            // nextValue lets the details be either an object or a bare array of steps.
            Object details = new org.json.JSONTokener(CruxPlanData.readText(detailsFile)).nextValue();
            CruxPlanData plan = new CruxPlanData();
            JSONArray steps = null;
            if (details instanceof JSONObject && ((JSONObject) details).has("streams")) {
                // A details file that is already a plan supplies its own streams and values; no
                // step list is read.
                plan.fromJson((JSONObject) details);
            } else if (details instanceof JSONObject) {
                JSONObject d = (JSONObject) details;
                // TrainerRoad details wrap the steps in a "Workout" object, which is unwrapped
                // first.
                if (d.has("Workout")) d = d.getJSONObject("Workout");
                // Keys are tried in this order; with none present steps stays null and, unless
                // streams came from fromJson, the conversion fails.
                steps = d.has("steps") ? d.getJSONArray("steps") : d.has("IntervalData") ? d.getJSONArray("IntervalData")
                        : d.has("Structure") ? d.getJSONArray("Structure") : d.optJSONArray("intervals");
            } else if (details instanceof JSONArray) {
                steps = (JSONArray) details;
            }
            if (steps != null) {
                CruxPlanData.Stream stream = new CruxPlanData.Stream();
                for (int i = 0; i < steps.length(); i++) {
                    // optBoolean gives false when "IsFake" is absent, so only steps marked true
                    // are left out.
                    if (!steps.getJSONObject(i).optBoolean("IsFake")) stream.intervals.add(jsonStep(steps.getJSONObject(i)));
                }
                plan.streams.add(stream);
            }
            // Returning here means no output file is written.
            if (plan.streams.isEmpty()) return false;
            // Today's Plan gives the name and day of its "scheduled" entry
            JSONObject entry = summary.optJSONObject("scheduled");
            // From here on only "name" and "date" are read from the summary; org.json drops a key
            // whose value is null, so a missing name or day leaves that key out.
            if (entry != null) summary = new JSONObject().put("name", entry.opt("name")).put("date", entry.opt("day"));
            // setFrom fills only empty values, so a name already set by a details plan wins over
            // the summary.
            setFrom(plan, CruxPlanActionType.NAME, summary, "name", "title", "Name", "Title");
            setFrom(plan, CruxPlanActionType.DESCRIPTION, summary, "description", "notes", "Description");
            String scheduled = firstOf(summary, "scheduled", "date", "ScheduledDate", "WorkoutDay");
            if (scheduled != null) {
                // All non-digits are removed and the first eight digits kept, so dashed and
                // undashed day forms give the same yyyyMMdd text; fewer than eight digits sets no
                // day.
                String digits = scheduled.replaceAll("[^0-9]", "");
                if (digits.length() >= 8) {
                    plan.values.setStr(CruxPlanActionType.SCHEDULED.getCode(), digits.substring(0, 8));
                }
            }
            return plan.save(out.getPath());
        } catch (IOException | JSONException | ClassCastException e) {
            Log2.error(TAG, "convertJson FAILED", summaryFile, detailsFile, e);
            return false;
        }
    }

    @Nullable
    private static String firstOf(@NonNull JSONObject o, @NonNull String... keys) {
        for (String key : keys) {
            // optString yields "" for a missing key, and an empty value is treated as absent, so
            // the next key is tried.
            String v = o.optString(key, "");
            if (!v.isEmpty()) return v;
        }
        return null;
    }

    private static void setFrom(@NonNull CruxPlanData plan, @NonNull CruxPlanActionType type,
                                @NonNull JSONObject o, @NonNull String... keys) {
        String v = firstOf(o, keys);
        // An existing non-empty value is never overwritten.
        if (v != null && plan.values.getStr(type.getCode()).isEmpty()) plan.values.setStr(type.getCode(), v);
    }

    @NonNull
    private static CruxPlanData.Interval jsonStep(@NonNull JSONObject o) throws JSONException {
        CruxPlanData.Interval interval = new CruxPlanData.Interval();
        String name = firstOf(o, "name", "Name");
        if (name != null) interval.values.setStr(CruxPlanActionType.INTERVAL_NAME.getCode(), name);
        String description = firstOf(o, "description");
        if (description != null) interval.values.setStr(CruxPlanActionType.INTERVAL_DESCRIPTION.getCode(), description);
        num(interval, CruxPlanActionType.DURATION_SEC, o, "durationSec");
        // TrainerRoad steps give start and end seconds; Start 60 and End 360 set 300, replacing
        // any "durationSec", with Start taken as 0 when absent.
        if (o.has("End")) interval.values.setNum(CruxPlanActionType.DURATION_SEC.getCode(), o.getDouble("End") - o.optDouble("Start", 0));
        num(interval, CruxPlanActionType.DISTANCE_M, o, "distanceM");
        num(interval, CruxPlanActionType.REPEAT, o, "repeat");
        num(interval, CruxPlanActionType.PWR_LO, o, "powerLo");
        num(interval, CruxPlanActionType.PWR_HI, o, "powerHi");
        num(interval, CruxPlanActionType.PERCENT_FTP_LO, o, "ftpPercentLo");
        num(interval, CruxPlanActionType.PERCENT_FTP_HI, o, "ftpPercentHi");
        // Both bounds come from the one percent, and since these calls run later they replace any
        // "ftpPercentLo"/"ftpPercentHi" values.
        num(interval, CruxPlanActionType.PERCENT_FTP_LO, o, "StartTargetPowerPercent");
        num(interval, CruxPlanActionType.PERCENT_FTP_HI, o, "StartTargetPowerPercent");
        num(interval, CruxPlanActionType.HR_LO, o, "hrLo");
        num(interval, CruxPlanActionType.HR_HI, o, "hrHi");
        num(interval, CruxPlanActionType.CAD_LO, o, "cadenceLo");
        num(interval, CruxPlanActionType.CAD_HI, o, "cadenceHi");
        JSONObject length = o.optJSONObject("Length");
        if (length != null) {
            String unit = length.optString("Unit");
            // Value 5 in Minute gives 300 s, 2 Kilometer gives 2000 m and 3 Repetition gives
            // REPEAT 3; Second, Meter and any unknown unit keep the value unscaled.
            double scale = unit.equals("Minute") ? 60 : unit.equals("Hour") ? 3600 : unit.equals("Kilometer") ? 1000 : 1;
            CruxPlanActionType type = unit.equals("Repetition") ? CruxPlanActionType.REPEAT
                    : unit.endsWith("meter") || unit.equals("Meter") ? CruxPlanActionType.DISTANCE_M : CruxPlanActionType.DURATION_SEC;
            interval.values.setNum(type.getCode(), length.optDouble("Value", 0) * scale);
        }
        // Only the first target is read, and its values replace earlier percent-of-FTP bounds.
        JSONObject target = o.optJSONArray("Targets") != null ? o.getJSONArray("Targets").optJSONObject(0) : null;
        if (target != null) {
            num(interval, CruxPlanActionType.PERCENT_FTP_LO, target, "MinValue");
            num(interval, CruxPlanActionType.PERCENT_FTP_HI, target, "MaxValue");
        }
        // "Steps" is preferred over "steps"; sub-steps become nested intervals, built recursively,
        // under this one.
        JSONArray subs = o.has("Steps") ? o.getJSONArray("Steps") : o.optJSONArray("steps");
        for (int i = 0; subs != null && i < subs.length(); i++) interval.intervals.add(jsonStep(subs.getJSONObject(i)));
        return interval;
    }

    private static void num(@NonNull CruxPlanData.Interval interval, @NonNull CruxPlanActionType type,
                            @NonNull JSONObject o, @NonNull String key) {
        // Keys that are absent, null or not a number leave any earlier value for that type in
        // place.
        if (o.has(key) && !o.isNull(key)) {
            double v = o.optDouble(key, Double.NaN);
            if (!Double.isNaN(v)) interval.values.setNum(type.getCode(), v);
        }
    }
}
