/*
 * Imports a workout FIT file as the workout's standard FIT file. importWorkout reads the source,
 * applies the registered jobs to a copy of its messages and builds the summary with the track
 * config and the jobs' pool length. It then resolves the app token, target folder and workout
 * number, stamps them with the workout type into the vendor id message, and writes the file under
 * a standard name. The kept summary, destination path and config values are replaced only after a
 * successful write. Otherwise dstPath stays empty and any earlier summary stays in place.
 * isSrcValid reports the last read, even when the import stopped early.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garmin.fit.Mesg;
import com.ralrevio.crux.CruxPeers;
import com.ralrevio.crux.track.CruxPeriodType;
import com.ralrevio.crux.track.CruxTrackCfgPeer;
import com.ralrevio.crux.workout.CruxWorkoutPeriodPeer;
import com.ralrevio.crux.workout.CruxWorkoutSummary;

import app.log.Log2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The core's workout importer: it reads a workout's FIT file, applies the registered edit jobs,
 * stamps the file with the workout's app token, number and type, writes it as the workout's
 * standard FIT file ("yyyy-MM-dd-HHmmss-token-num-0.fit", GMT start time) in the track config's
 * FIT folder, and keeps the summary of its periods.
 */
public final class CruxFitWorkoutImporterPeer {

    @NonNull
    private static final String TAG = "CruxFitWorkoutImporter";

    /** A standard FIT file's name: date, app token, workout number, version. */
    @NonNull
    static final Pattern STD_NAME = Pattern.compile("^(\\d{4}-\\d{2}-\\d{2}-\\d{6})-([^-]+)-(\\d+)-\\d+\\.fit$");

    @NonNull
    private final String srcPath;
    @Nullable
    private final CruxTrackCfgPeer cfg;
    /**
     * A negative option lets importWorkout choose the number itself.
     */
    private final int workoutNumOption;

    @NonNull
    public final CruxFitWorkoutJobs jobs = new CruxFitWorkoutJobs();

    private boolean srcValid;
    @NonNull
    private String dstPath = "";
    @Nullable
    private CruxWorkoutSummary summary;
    /**
     * Filled only by a successful import. The keys are CruxTrackCfgPeer ids, and getCfgValue falls
     * back to the caller's default for any id missing here.
     */
    @NonNull
    private final Map<Integer, Float> cfgValues = new HashMap<>();

    public CruxFitWorkoutImporterPeer(@NonNull String srcPath, @Nullable CruxTrackCfgPeer cfg, int workoutNumOption) {
        this.srcPath = srcPath;
        this.cfg = cfg;
        this.workoutNumOption = workoutNumOption;
    }

    @Nullable
    public static CruxFitWorkoutImporterPeer get(long handle) {
        return CruxPeers.get(handle, CruxFitWorkoutImporterPeer.class);
    }

    public boolean isSrcValid() {
        return srcValid;
    }

    @NonNull
    public String getDstPath() {
        return dstPath;
    }

    public float getCfgValue(int id, float defaultValue) {
        Float v = cfgValues.get(id);
        return (v != null) ? v : defaultValue;
    }

    /** The period's handle, or 0 when there is no such period. */
    public long getPeriod(int periodTypeCode, int index) {
        CruxWorkoutPeriodPeer p = null;
        if (summary != null) {
            List<CruxWorkoutPeriodPeer> list = null;
            if (periodTypeCode == CruxPeriodType.WORKOUT.getCode()) {
                // The workout is the only period of its type, so only index 0 finds it.
                p = (index == 0) ? summary.workout : null;
            } else if (periodTypeCode == CruxPeriodType.SESSION.getCode()) {
                list = summary.sessions;
            } else if (periodTypeCode == CruxPeriodType.LAP.getCode()) {
                list = summary.laps;
            } else if (periodTypeCode == CruxPeriodType.LENGTH.getCode()) {
                list = summary.lengths;
            }
            if (list != null && index >= 0 && index < list.size()) {
                p = list.get(index);
            }
        }
        return (p == null) ? 0 : p.handle();
    }

    public void release() {
        if (summary != null) {
            summary.release();
        }
    }

    public void importWorkout() {
        // Cleared first, so an import that stops early reports no destination.
        dstPath = "";
        CruxFitFileData src = CruxFitFileData.read(srcPath);
        // Recorded before any early return, so it holds even when nothing is written.
        srcValid = src.valid;
        if (src.mesgs.isEmpty()) {
            Log2.error(TAG, "importWorkout no messages", srcPath);
            return;
        }

        // The jobs work on copies of the messages, so the source list stays as it was read.
        List<Mesg> mesgs = jobs.apply(src.mesgs, cfg);
        // The summary is built from the edited messages, so the start time and periods reflect
        // trims and period edits.
        CruxWorkoutSummary result = CruxWorkoutSummary.build(mesgs, cfg, jobs.poolLengthM);
        if (result.workout == null) {
            Log2.error(TAG, "importWorkout no workout", srcPath);
            return;
        }

        File srcFile = new File(srcPath);
        Matcher name = STD_NAME.matcher(srcFile.getName());
        // A standard-form source name supplies fallbacks: group 2 for the token and group 3 for
        // the number.
        boolean stdName = name.matches();

        String token = jobs.appToken;
        if (token == null) {
            // The token is resolved in order: the job's token, then the summary's, then a standard
            // name's token with '_' turned back to spaces, then the config's. "app" is used when
            // none is found or it is blank. A source named "...-My_App-7-0.fit" with no other
            // token gives "My App".
            token = (result.appToken != null) ? result.appToken : stdName ? name.group(2).replace('_', ' ') : null;
        }
        if (token == null && cfg != null) {
            token = cfg.str(CruxTrackCfgPeer.APP_TOKEN);
        }
        if (token == null || token.trim().isEmpty()) {
            token = "app";
        }

        String folderPath = (cfg != null) ? cfg.str(CruxTrackCfgPeer.FIT_FOLDER_PATH) : null;
        // Without a configured folder, the file is written next to the source.
        File folder = (folderPath != null) ? new File(folderPath) : srcFile.getAbsoluteFile().getParentFile();
        if (folder == null || (!folder.isDirectory() && !folder.mkdirs())) {
            Log2.error(TAG, "importWorkout no folder", folderPath);
            return;
        }

        long workoutNum = workoutNumOption;
        if (workoutNum < 0) {
            // The number is resolved in order: a non-negative option, then the summary's number,
            // then a standard name's group 3, then one past the highest number in the folder.
            workoutNum = (result.workoutNum >= 0) ? result.workoutNum
                    : stdName ? Long.parseLong(name.group(3)) : nextWorkoutNum(folder, token);
        }

        // The resolved token and number, with the summary's workout type, go into the vendor id
        // message. A vendor id message is added after the file id when there is none.
        CruxFitWorkoutJobs.stamp(mesgs, token, workoutNum, result.workoutType);

        File dst = new File(folder, stdFileName(result.workout.startTimeMs, token, workoutNum));
        if (!CruxFitFileData.write(dst, mesgs)) {
            Log2.error(TAG, "importWorkout write FAILED", dst);
            return;
        }

        // The old summary is released only here, so a failed import leaves it usable.
        if (summary != null) {
            summary.release();
        }
        summary = result;
        dstPath = dst.getPath();
        if (result.poolLengthM != null) {
            cfgValues.put(CruxTrackCfgPeer.POOL_LENGTH_M, result.poolLengthM);
        }
        if (result.thresholdPower != null) {
            cfgValues.put(CruxTrackCfgPeer.FTP, (float) result.thresholdPower);
        }
        Log2.verbose(TAG, "importWorkout", dstPath, result.sessions.size() + " sessions", result.laps.size() + " laps");
    }

    /** The name of the standard FIT file of a workout. */
    @NonNull
    public static String stdFileName(long startTimeMs, @NonNull String appToken, long workoutNum) {
        // SimpleDateFormat is not thread-safe, so each call makes its own formatter.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Spaces and dashes become '_' so the token stays a single STD_NAME group; "my-app x"
        // becomes "my_app_x".
        String token = appToken.trim().replace(' ', '_').replace('-', '_');
        return format.format(new Date(startTimeMs)) + "-" + token + "-" + workoutNum + "-0.fit";
    }

    /** One more than the highest workout number of the app token's files in the folder. */
    private static long nextWorkoutNum(@NonNull File folder, @NonNull String appToken) {
        long max = -1;
        // list() returns null for a folder it cannot read; the next number is then 0.
        String[] names = folder.list();
        String token = appToken.trim().replace(' ', '_').replace('-', '_');
        if (names != null) {
            for (String n : names) {
                Matcher m = STD_NAME.matcher(n);
                // The token is normalized the same way as in stdFileName before comparing. Files
                // numbered 3 and 7 for the token give 8; no such file gives 0.
                if (m.matches() && m.group(2).equals(token)) {
                    max = Math.max(max, Long.parseLong(m.group(3)));
                }
            }
        }
        return max + 1;
    }
}
