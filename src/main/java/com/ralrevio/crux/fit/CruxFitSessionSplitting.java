/*
 * Splits a workout FIT file into one FIT file per session in a destination folder. It builds the
 * file's summary to get each session's start and end, then copies every message except session and
 * activity messages into each leg. Records, paused records, events, laps and lengths stamped
 * outside the session are left out, and the matching session message is appended. split returns
 * true only when the summary has a workout, the folder exists or can be made, and every leg was
 * written.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.NonNull;

import com.garmin.fit.Mesg;
import com.ralrevio.crux.workout.CruxWorkoutPeriodPeer;
import com.ralrevio.crux.workout.CruxWorkoutSummary;

import app.log.Log2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The core's session splitter: it writes each session of a workout FIT file as a file of its own,
 * named after the source with the session index ("name-000.fit", "name-001.fit" ...), holding the
 * file's identity messages and the session's timed messages.
 */
final class CruxFitSessionSplitting {

    @NonNull
    private static final String TAG = "CruxFitSessionSplitter";

    @NonNull
    final String srcPath;
    @NonNull
    final String dstFolder;

    CruxFitSessionSplitting(@NonNull String srcPath, @NonNull String dstFolder) {
        this.srcPath = srcPath;
        this.dstFolder = dstFolder;
    }

    boolean split() {
        CruxFitFileData data = CruxFitFileData.read(srcPath);
        // The summary is built without track config or pool length; its sessions supply the time
        // spans each leg is cut to.
        CruxWorkoutSummary summary = CruxWorkoutSummary.build(data.mesgs, null, null);
        if (summary.workout == null) {
            Log2.error(TAG, "split no workout", srcPath);
            return false;
        }
        File folder = new File(dstFolder);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Log2.error(TAG, "split no folder", dstFolder);
            return false;
        }
        // Only a trailing lower-case ".fit" is stripped, so "ride.fit" gives the base "ride",
        // while "ride.FIT" keeps its extension in the base.
        String base = new File(srcPath).getName().replaceAll("\\.fit$", "");
        // Session messages are paired with the summary's sessions by position: the i-th message
        // goes with the i-th summary session.
        List<Mesg> sessionMesgs = data.all(CruxFitFileData.MESG_SESSION);
        boolean ok = true;
        for (int i = 0; i < summary.sessions.size(); i++) {
            CruxWorkoutPeriodPeer s = summary.sessions.get(i);
            // The summary's millisecond times are converted to FIT seconds so they compare
            // directly with the messages' time stamps.
            long startFit = CruxFitFileData.toFitSeconds(s.startTimeMs);
            long endFit = CruxFitFileData.toFitSeconds(s.endTimeMs);
            List<Mesg> out = new ArrayList<>();
            for (Mesg m : data.mesgs) {
                int num = m.getNum();
                if (num == CruxFitFileData.MESG_SESSION || num == CruxFitFileData.MESG_ACTIVITY) {
                    continue;
                }
                Long stamp = CruxFitFileData.longValue(m, CruxFitFileData.FIELD_TIMESTAMP);
                boolean timed = num == CruxFitFileData.MESG_RECORD || num == CruxFitFileData.MESG_PAUSED_RECORD
                        || num == CruxFitFileData.MESG_EVENT || num == CruxFitFileData.MESG_LAP
                        || num == CruxFitFileData.MESG_LENGTH;
                // Both bounds are inclusive. Timed messages without a stamp, and all other message
                // numbers, go into every leg.
                if (timed && stamp != null && (stamp < startFit || stamp > endFit)) {
                    continue;
                }
                if (num == CruxFitFileData.MESG_VENDOR_ID) {
                    // A leg is a workout of its session's type
                    m = new Mesg(m);
                    m.setFieldValue(CruxFitCustomMesg.VENDOR_ID_STD_WORKOUT_TYPE, s.workoutType);
                }
                out.add(m);
            }
            // When the file has fewer session messages than the summary has sessions, that leg is
            // written without a session message.
            if (i < sessionMesgs.size()) {
                Mesg session = new Mesg(sessionMesgs.get(i));
                // The index is 0 because the leg holds a single session.
                session.setFieldValue(CruxFitFileData.FIELD_MESSAGE_INDEX, 0);
                out.add(session);
            }
            // With base "ride" and i = 2 this gives "ride-002.fit". Locale.US keeps the digits
            // ASCII.
            String name = String.format(Locale.US, "%s-%03d.fit", base, i);
            // A failed write only clears ok; the remaining legs are still written.
            ok &= CruxFitFileData.write(new File(folder, name), out);
        }
        // The summary is released only after the loop because each leg reads its session's times
        // from it.
        summary.release();
        return ok;
    }
}
