/*
 * Runs a background thread that, every two seconds or sooner when interrupted, takes the current
 * state of a StdSessionWorkout and writes it as a small complete .fit file in the output folder.
 * Each file holds a file-id message, an instant record built from the latest lap totals, a sport
 * message only when the workout type changed, then a lap and a session message. Files are written
 * under a .tmp name and renamed when done. Callers call start once and stop to end the loop, and
 * the stop flag is the only state shared between threads.
 */
package app.fit.session;

import androidx.annotation.NonNull;

import app.log.LogFormat;
import app.log.PrefixLogger;
import app.units.TimeInstant;

import app.device.FileEncoder;
import app.device.Fit;
import app.device.SportMesg;

import java.io.File;

/**
 * Builds a partial .fit file of the current workout.
 */
public class FitDeltaLiveBuilder {

    @NonNull private static final PrefixLogger LOG = new PrefixLogger("StdFitDeltaBuilderLive");

    private static class StopFlag {
        boolean stopRequested;
    }

    @NonNull
    private final StopFlag stopFlag = new StopFlag();

    private final Thread builderThread = new Thread() {
        @Override
        public void run() {
            LOG.info("run thread started");

            boolean stopRequested = false;
            long fitFileId = 0;
            // Workout type sent in the last sport message; it is null before the first pass, which
            // forces a sport message into the first file.
            Integer cruxWorkoutType = null;

            while(!stopRequested) {
                {
                    // Check if stop has been requested - if so stop immediately
                    synchronized (stopFlag) {
                        stopRequested = stopFlag.stopRequested;
                        if (stopRequested) {
                            continue;
                        }
                    }
                }

                // Sleep for a bit before building the delta
                try {
                    // The interrupt from stop ends this wait early, and the pass still runs once
                    // more before the flag is seen at the top of the loop.
                    Thread.sleep(2000);
                } catch (InterruptedException ignore) { }

                // Read the workout totals so far
                final int lapCount = workoutSource.getLapCount();
                // Totals come from the last lap and the last session, index count - 1; the same
                // lap period feeds both the instant record and the lap message.
                final StdPeriod totals = workoutSource.getLapPeriod(lapCount - 1);

                final int sessionCount = workoutSource.getSessionCount();
                final StdPeriod session = workoutSource.getSessionPeriod(sessionCount - 1);

                if (!outputFolder.exists() && !outputFolder.mkdirs()) {
                    LOG.error("run mkdirs FAILED", outputFolder);
                    continue;
                }

                if (!outputFolder.isDirectory()) {
                    LOG.error("run not a folder", outputFolder);
                    continue;
                }

                final WorkoutId workoutId = workoutSource.getStdWorkoutId();

                // Write to a .fit.tmp file, renamed once complete
                final long now = TimeInstant.currentMillis();
                final String fileName = workoutId.getAppToken() + "-" + workoutId.getWorkoutNum() + "-" + now + ".fit";
                final File outputFileTmp = new File(outputFolder, fileName + ".tmp");
                if (outputFileTmp.exists()) {
                    if (!outputFileTmp.delete()) {
                        LOG.error("run delete FAILED", outputFileTmp);
                        continue;
                    }
                }

                // An existing final file is deleted up front, and a failed delete skips the pass
                // before anything is written.
                final File outputFile = new File(outputFolder, fileName);
                if (outputFile.exists()) {
                    if (!outputFile.delete()) {
                        LOG.error("run delete FAILED", outputFile);
                        continue;
                    }
                }

                // If the workout type has changed since the last write then we need to write a sport message.
                final Integer _workoutType = session.getCruxWorkoutType();
                // Types 3, 3, 5 put sport messages in the first and third files only; a null type
                // leaves cruxWorkoutType null, so every following pass sends sport again until a
                // non-null type arrives.
                final boolean sportChanged = (cruxWorkoutType == null) || !cruxWorkoutType.equals(_workoutType);
                final SportMesg sportMesg;
                if (sportChanged) {
                    LOG.debug("run CruxWorkoutType changed from", cruxWorkoutType, "to", _workoutType);
                    // Updated before the file is written, so a failed write does not repeat the
                    // sport message in the next file.
                    cruxWorkoutType = _workoutType;
                    sportMesg = StdFitUtils.encodeSport(_workoutType);
                } else {
                    sportMesg = null;
                }

                FileEncoder fitEncoder = null;

                try {
                    fitEncoder = new FileEncoder(outputFileTmp, Fit.ProtocolVersion.V1_0);

                    // fitFileId goes up by one for each file started in this thread run, from 0.
                    fitEncoder.write(StdFitUtils.encodeFileId(0, fitFileId++));
                    fitEncoder.write(StdFitUtils.encodeInstantRecord(now, totals, true));
                    if (sportMesg != null) {
                        fitEncoder.write(sportMesg);
                    }
                    fitEncoder.write(StdFitUtils.encodeLap(totals));
                    fitEncoder.write(StdFitUtils.encodeSession(session));

                    fitEncoder.close();

                    LOG.verbose("run delta written", outputFileTmp, outputFileTmp.length());

                } catch (Exception e) {
                    LOG.error("run Exception", e);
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
                    boolean ok = outputFileTmp.renameTo(outputFile);
                    LOG.verboseOrError(ok, "run renameTo", LogFormat.okOrFailed(ok));
                }
            }

            LOG.info("run thread stopped");
        }
    };

    @NonNull
    private final StdSessionWorkout workoutSource;

    @NonNull
    private final File outputFolder;

    /**
     * @param outputFolder where the partial .fit files will be written to
     */
    public FitDeltaLiveBuilder(@NonNull StdSessionWorkout workoutSource, @NonNull File outputFolder) {
        this.workoutSource = workoutSource;
        this.outputFolder = outputFolder;
    }

    public void start() {
        LOG.info("start");
        builderThread.start();
    }

    /**
     * The flag is set under the lock first, then the interrupt wakes the sleeping thread so it
     * exits after at most one more pass.
     */
    public void stop() {
        LOG.info("stop");
        synchronized (stopFlag) {
            stopFlag.stopRequested = true;
        }
        builderThread.interrupt();
    }

}
