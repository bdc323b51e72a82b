/*
 * Runs a background thread that writes record messages from a workout file, not yet exported, to a
 * new partial .fit file in the output folder, every two seconds or sooner when woken. The decoder
 * subclass built in the constructor adds records to the shared list and keeps the latest real
 * sport, lap and session messages in fields, and each pass of the thread drains them. A timestamp
 * per workout, kept in SharedPrefs, skips records already exported, even across builder instances.
 * Each file is written under a .tmp name and renamed when done. Callers call start once, resume to
 * trigger an early pass, and stop to end the loop.
 */
package app.fit.session;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.log.LogFormat;
import app.units.TimeInstant;
import app.util.SharedPrefs;
import app.util2.SafeList;

import app.device.FileEncoder;
import app.device.Fit;
import app.device.EventBase;
import app.device.SportMesg;
import app.device.SessionMesg;

import com.ralrevio.crux.fit.ICruxFitLapMesg;
import com.ralrevio.crux.fit.ICruxFitRecordMesg;
import com.ralrevio.crux.fit.ICruxFitSessionMesg;
import com.ralrevio.crux.fit.ICruxFitSportMesg;

import java.io.File;

/**
 * Creates a partial .fit file of the new unexported record messages.
 */
public class FitDeltaFileBuilder {

    /**
     * Also the SharedPrefs name that holds the resume timestamps, so changing it loses the record
     * of what was already exported.
     */
    @NonNull private static final String TAG = "StdFitDeltaBuilderFile";

    /**
     * Holds the stop request shared between the caller's thread and the builder thread; it is
     * always read and written under its own monitor.
     */
    private static class StopFlag {
        boolean stopRequested;
    }

    @NonNull
    private final StopFlag stopFlag = new StopFlag();

    @NonNull
    private final Thread builderThread = new Thread() {
        @Override
        public void run() {
            Log2.debug(TAG, "run thread started");

            decoder.decode();

            boolean stopRequested = false;
            long fitFileId = 0;

            // One key per app token and workout number, for example lastTimeMs-abc:3, so each
            // workout keeps its own last exported record time.
            final String key = "lastTimeMs-" + config.getAppToken() + ":" + config.getWorkoutNum();

            while(!stopRequested) {
                {
                    // Check if stop has been requested - if so stop immediately
                    synchronized (stopFlag) {
                        // The flag is checked only at the top of each pass, so a stop arriving
                        // mid-pass lets that pass finish, file write included, before this
                        // continue ends the loop.
                        stopRequested = stopFlag.stopRequested;
                        if (stopRequested) {
                            continue;
                        }
                    }
                }

                // Sleep for a bit before looking for any delta
                try {
                    // An interrupt from resume or stop cuts the wait short; the exception is
                    // ignored and the pass runs at once. An interrupt that arrives outside the
                    // sleep leaves the interrupt status set, so the next sleep returns
                    // immediately.
                    Thread.sleep(2000);
                } catch (InterruptedException ignore) { }

                // Make sure the output folder exists...
                if (!outputFolder.exists() && !outputFolder.mkdirs()) {
                    Log2.error(TAG, "run mkdirs FAILED", outputFolder);
                    continue;
                }

                // Make sure it is a folder.
                if (!outputFolder.isDirectory()) {
                    Log2.error(TAG, "run not a folder", outputFolder);
                    continue;
                }

                // Write to a .fit.tmp file, renamed once complete
                final long now = TimeInstant.currentMillis();
                // The current time in the name keeps each delta file distinct, giving names like
                // abc-3-<now>.fit.
                final String finalFileName = config.getAppToken() + "-" + config.getWorkoutNum() + "-" + now + ".fit";
                final File outputFileTmp = new File(outputFolder, finalFileName + ".tmp");
                if (outputFileTmp.exists()) {
                    if (!outputFileTmp.delete()) {
                        Log2.error(TAG, "run delete FAILED", outputFileTmp);
                        continue;
                    }
                }

                // Records delivered through the onRecord override are appended to records; the
                // list is cleared only at the end of a full pass, so the early continues above
                // keep collected records for a later pass.
                decoder.resume();

                // With nothing new, the pass ends without touching the stored timestamp or
                // creating a file, and any pending real messages stay in their fields.
                if (records.isEmpty()) {
                    continue;
                } else {
                    Log2.debugValues(TAG, "run resume yielded", records.size(), "records");
                }

                FileEncoder fitEncoder = null;

                try {

                    // Time of the newest record exported so far for this workout, or 0 when none
                    // has been.
                    long lastTimeMs = resumeStore.getLong(key, 0);

                    // Step 1 - write out the record messages
                    int duplicateProcessed = 0;

                    for (ICruxFitRecordMesg record : records) {
                        long timeMs = record.getTimeMs();

                        // Strictly older records are skipped and equal times are written;
                        // lastTimeMs also advances inside the loop, so an out-of-order record is
                        // skipped too. With 1000 stored and times 900, 1000, 1100, 1050, it writes
                        // 1000 and 1100, skips 900 and 1050, and stores 1100.
                        if (timeMs < lastTimeMs) {
                            duplicateProcessed++;
                        } else {
                            lastTimeMs = timeMs;
                            // The encoder and file-id message are created only on the first record
                            // to write, so a pass whose records are all duplicates makes no file.
                            // fitFileId counts the files started in this thread run, from 0.
                            if (fitEncoder == null) {
                                fitEncoder = new FileEncoder(outputFileTmp, Fit.ProtocolVersion.V1_0);
                                fitEncoder.write(StdFitUtils.encodeFileId(0, fitFileId++));
                            }
                            record.clearDeveloperFields();
                            fitEncoder.write((EventBase) record);
                        }
                    }

                    if (duplicateProcessed > 0) {
                        Log2.debugValues(TAG, "run", duplicateProcessed, "record messages already processed");
                    }

                    // Saved before the closing messages are written, so records written in this
                    // pass are not exported again even if the rest of the pass throws.
                    resumeStore.putLong2(key, lastTimeMs);

                    // Step 2 write out the sport/lap/session mesg if available
                    if (fitEncoder != null) {
                        if (sportMesg != null) {
                            // Only the SportMesg implementation is handed to the encoder; any
                            // other type is reported and not written.
                            if (sportMesg instanceof SportMesg) {
                                fitEncoder.write((SportMesg) sportMesg);
                            } else {
                                Log2.reportAssertion("Unexpected mSportMesg");
                            }
                        }

                        if (lapMesg != null) {
                            Log2.debug(TAG, "run writing real lap");
                            fitEncoder.write((EventBase) lapMesg);
                        }

                        if (sessionMesg != null) {
                            Log2.debug(TAG, "run writing real session");
                            fitEncoder.write((SessionMesg) sessionMesg);
                        }

                        // The decoder's workout period supplies pseudo lap and session messages
                        // when no real ones were received.
                        StdPeriodGen workoutPeriod = decoder.getWorkout();
                        if (workoutPeriod != null) {

                            int lapCount = decoder.getLapCount();

                            // If we don't have a real lap message then write a pseudo one
                            if (lapMesg == null) {
                                // The pseudo lap is the decoder's last lap, index lapCount - 1;
                                // nothing is written when getLap returns null.
                                final StdPeriod pseudoLap = decoder.getLap(lapCount - 1);
                                if (pseudoLap != null) {
                                    fitEncoder.write(StdFitUtils.encodeLap(pseudoLap));
                                }
                            }

                            // If we don't have a real session message then write a pseudo one
                            if (sessionMesg == null) {
                                fitEncoder.write(StdFitUtils.encodeSession(workoutPeriod));
                            }
                        }

                        // Cleared so each real message goes into at most one delta file until a
                        // later decoder callback sets it again.
                        sportMesg = null;
                        lapMesg = null;
                        sessionMesg = null;
                        fitEncoder.close();
                    }

                    Log2.debugValues(TAG, "run delta written", outputFileTmp, outputFileTmp.length());

                } catch (Exception e) {
                    Log2.error(TAG, "run Exception", e);
                    e.printStackTrace();
                } finally {
                    // Closes the encoder when an exception skipped the close above; errors from
                    // closing are ignored.
                    try {
                        if (fitEncoder != null) {
                            fitEncoder.close();
                        }
                    } catch (Exception ignore) { }
                }

                // If the file was written then rename it to .fit
                if (outputFileTmp.isFile()) {
                    File outputFile = new File(outputFolder, finalFileName);
                    if (outputFile.exists()) {
                        if (!outputFile.delete()) {
                            Log2.warn(TAG, "run delete FAILED", outputFile);
                        }
                    }
                    boolean ok = outputFileTmp.renameTo(outputFile);
                    Log2.verboseOrError(TAG, ok, "run renameTo", LogFormat.okOrFailed(ok));
                }

                // Emptied only after a full pass, so the dedup loop does not see the same records
                // twice.
                records.clear();
            }

            decoder.close();

            Log2.debug(TAG, "run thread stopped");
        }
    };

    @NonNull
    private final FitFile config;

    @NonNull
    private final SafeList<ICruxFitRecordMesg> records = new SafeList<>();

    @NonNull
    private final StdFitWorkoutDecoder decoder;

    @NonNull
    private final File outputFolder;

    @NonNull
    private final SharedPrefs resumeStore;

    // Real session, lap and sport messages from the decoded file, if present
    @Nullable
    private ICruxFitSessionMesg sessionMesg;

    @Nullable
    private ICruxFitLapMesg lapMesg;

    @Nullable
    private ICruxFitSportMesg sportMesg;

    /**
     * @param outputFolder where the partial .fit files will be written to
     */
    public FitDeltaFileBuilder(@NonNull Context context, @NonNull FitFile config, @NonNull File outputFolder) {
        this.config = config;
        this.outputFolder = outputFolder;
        this.resumeStore = new SharedPrefs(context, TAG);

        File configFile = config.getFile();
        // Each override calls the base class first, then keeps the message for the builder thread:
        // records are appended, and a new session, sport or lap replaces any earlier one not yet
        // written.
        this.decoder = new StdFitWorkoutDecoder(configFile, true) {

            @Override
            protected void onSession(@NonNull ICruxFitSessionMesg session) {
                Log2.debug(TAG, "<< StdFitWorkoutDecoder onSessionMesg");
                super.onSession(session);
                sessionMesg = session;
            }

            @Override
            protected void onSport(@NonNull ICruxFitSportMesg sport) {
                Log2.debugValue(TAG, "<< StdFitWorkoutDecoder onSportMesg", sport);
                super.onSport(sport);
                sportMesg = sport;
            }

            @Override
            protected void onLap(@NonNull ICruxFitLapMesg lap) {
                Log2.debug(TAG, "<< StdFitWorkoutDecoder onLapMesg");
                super.onLap(lap);
                lapMesg = lap;
            }

            @Override
            protected void onRecord(@NonNull ICruxFitRecordMesg record, boolean isFollowingAutoPauseAndResume) {
                super.onRecord(record, isFollowingAutoPauseAndResume);
                records.add(record);
            }
        };
    }

    /**
     * @return the FitFile being used to configure the builder
     */
    @NonNull
    public FitFile getConfig() {
        return config;
    }

    /**
     * Only wakes the builder thread early; interrupting a thread that was never started or has
     * ended has no effect.
     */
    public void resume() {
        Log2.debug(TAG, "resume");
        builderThread.interrupt();
    }

    public void start() {
        Log2.debug(TAG, "start");
        // Thread.start may be called only once; a second call throws IllegalThreadStateException.
        builderThread.start();
    }

    public void stop() {
        Log2.debug(TAG, "stop");
        // The flag is set under the lock before the interrupt, so the woken thread finishes its
        // current pass and then sees the request.
        synchronized (stopFlag) {
            stopFlag.stopRequested = true;
        }
        builderThread.interrupt();
    }
}
