/*
 * Records the device log into a file by running a logcat child process, allowing one recording
 * session at a time in the static session field under the class lock. start launches the process
 * writing to a timestamped file in the temporary folder and starts a poller on the main looper.
 * The poller checks the file size each period and calls restart to roll over to a new file once it
 * exceeds maxMb, or calls stop if the file disappeared. stop ends the process, moves the file into
 * the complete folder and hands it to the listener together with the prefix, start time and tags
 * added during the session. addTag and restart only work between start and stop.
 */
package app.log;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.env.Poller;
import app.json.FileUtils;
import app.units.TimeInstant;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class LogcatFileSaver {
    private static final @NonNull String TAG = "LogcatFileSaver";

    /**
     * Called from stop() on the stopping thread while the class lock is held, with the file
     * already moved to the complete folder.
     */
    public static interface Listener {
        void onComplete(@NonNull File file, @NonNull String prefix, @NonNull TimeInstant clock,
                        @NonNull Set<String> tags
        );
    }

    /**
     * Settings and running state of one session. restart reuses its folders, prefix and maxMb to
     * begin the next session.
     */
    private static class Data {
        final @NonNull TimeInstant clock;
        final @NonNull File tmpLogFolder;
        final @NonNull File completeLogFolder;
        final @NonNull String prefix;
        final int maxMb;
        final @NonNull Process process;
        final @NonNull File file;
        /**
         * Tags added by addTag during the session. The listener receives this same set instance.
         */
        final @NonNull CopyOnWriteArraySet<String> tags;

        Data(@NonNull TimeInstant clock, @NonNull File tmpLogFolder,
             @NonNull File completeLogFolder, @NonNull String prefix, int maxMb,
             @NonNull Process process, @NonNull File file, @NonNull CopyOnWriteArraySet<String> tags
        ) {
            this.clock = clock;
            this.tmpLogFolder = tmpLogFolder;
            this.completeLogFolder = completeLogFolder;
            this.prefix = prefix;
            this.maxMb = maxMb;
            this.process = process;
            this.file = file;
            this.tags = tags;
        }

        public @NonNull String toString() {
            return "Data [tmpLogFolder=" + tmpLogFolder
                    + " completeLogFolder=" + completeLogFolder
                    + " prefix=" + prefix
                    + " maxMb=" + maxMb
                    + " file=" + file
                    + "]"
            ;
        }
    }

    /**
     * Non-null from a successful start until stop. It is read and written only under the
     * LogcatFileSaver.class lock.
     */
    private static @Nullable Data session;
    private static @Nullable Listener listener;
    
    /**
     * Runs onPoll on the main looper with a period of 60*1000. It is restarted by start and
     * stopped by stop.
     */
    private static @NonNull Poller poller = new Poller(60*1000, Looper.getMainLooper(), TAG) {
        @Override protected void onPoll() {
            synchronized(LogcatFileSaver.class) {
                if(session != null) {
                    if(session.file.isFile()) {
                        // Size in units of 1,000,000 bytes. For example, with maxMb 10, a file of
                        // 10,500,000 bytes gives 10.5, which triggers a rollover.
                        double fileMb = session.file.length() / 1000000d;

                        if(fileMb > session.maxMb) {
                            Log2.info("LogcatFileSaver", "onPoll maxFileSize reached, rollover log");
                            // The class lock is reentrant, so restart and the stop and start
                            // inside it can take it again from within this block.
                            restart();
                        } else {
                            Log2.logParams("LogcatFileSaver", "onPoll " + fileMb, "of", session.maxMb, "mb");
                        }
                    } else {
                        Log2.errorParams("LogcatFileSaver", "onPoll file gone, stopping", session.file);
                        LogcatFileSaver.stop();
                    }
                } else {
                    Log2.error("LogcatFileSaver", "onPoll unexpected poll while no data");
                    // Guards against a poll arriving after the session ended without stopping the
                    // poller.
                    poller.stop();
                }
            }
        }
    };
    
    public synchronized static boolean addTag(@NonNull String tag) {
        if(session != null) {
            Log2.infoParams("LogcatFileSaver", "addTag", tag);
            // Returns false when the tag is already in the set, as well as when no session is
            // running.
            return session.tags.add(tag);
        } else {
            Log2.error("LogcatFileSaver", "addTag stopped");
            return false;
        }
    }

    /**
     * Gives null while stopped. Otherwise it returns only the file's name, not its folder.
     */
    public synchronized static @Nullable String getCurrentFileName() {
        if(session == null){
            return null;
        }
        return session.file.getName();
    }

    public static boolean restart() {
        Data restartData;

        // Only the snapshot is taken under the lock. stop and start each take the lock themselves.
        synchronized(LogcatFileSaver.class) {
            restartData = session;
        }

        if(restartData != null) {
            stop();
            // The new session gets a new timestamp and therefore a new file name. The old file has
            // already been moved and reported by stop.
            return start(
                restartData.tmpLogFolder, restartData.completeLogFolder,
                restartData.prefix, restartData.maxMb
            );
        } else {
            Log2.error("LogcatFileSaver", "restart cannot restart when stopped");
            return false;
        }
    }

    public synchronized static void setListener(@Nullable Listener newListener) {
        listener = newListener;
    }

    public static boolean start(@NonNull File tmpLogFolder,
                                @NonNull File completeLogFolder,
                                @NonNull String prefix,
                                int maxMb
    ) {
        // Only negative values are rejected. A maxMb of 0 makes any non-empty file roll over at
        // the first poll.
        if(maxMb < 0) {
            throw new IllegalArgumentException("maxMb must be positive");
        }

        if(!tmpLogFolder.isDirectory()) {
            Log2.errorParams("LogcatFileSaver", "start no tmpLogFolder", tmpLogFolder);
            return false;
        }

        if(!completeLogFolder.isDirectory()) {
            Log2.errorParams("LogcatFileSaver", "start no completeLogFolder", completeLogFolder);
            return false;
        }

        synchronized(LogcatFileSaver.class) {
            if(session == null) {
                TimeInstant clock = TimeInstant.now();
                // File name pattern is prefix + "." + yyyyMMdd.HHmmss + ".txt", built from the
                // session start time.
                String fileName = prefix + "." + clock.format2("yyyyMMdd.HHmmss") + ".txt";
                File file = new File(tmpLogFolder, fileName);

                try {
                    // The threadtime format adds date, time, process id and thread id to each
                    // line. -f makes logcat write to the file itself rather than to this process.
                    Process process = Runtime
                        .getRuntime()
                        .exec("logcat -v threadtime -f " + file.getAbsolutePath())
                    ;

                    if(process != null) {
                        session = new Data(
                                clock,
                                tmpLogFolder,
                                completeLogFolder,
                                prefix,
                                maxMb,
                                process,
                                file,
                                new CopyOnWriteArraySet<>()
                        );

                        // Starts a fresh polling period for the new file.
                        poller.restart();

                        Log2.infoParams("LogcatFileSaver", "start", file);
                        return true;
                    } else {
                        Log2.error("LogcatFileSaver", "start Runtime.getRuntime().exec() returned null");
                        return false;
                    }
                } catch (IOException e) {
                    Log2.errorParams("LogcatFileSaver", "start IOException", e);
                    return false;
                }
            } else {
                // A second start does not replace a running session. Its arguments are ignored.
                Log2.info("LogcatFileSaver", "start already running");
                return false;
            }
        }
    }

    public static @androidx.annotation.AnyThread void stop() {
        synchronized(LogcatFileSaver.class) {
            if(session != null) {
                // Values needed after the session is cleared are copied first, because session
                // becomes null below.
                File srcFile = session.file;
                File destFile = new File(session.completeLogFolder, srcFile.getName());
                String srcPrefix = session.prefix;
                TimeInstant srcClock = session.clock;
                CopyOnWriteArraySet<String> srcTags = session.tags;

                // The process is ended before the move so that logcat is no longer writing to the
                // file while it is moved.
                session.process.destroy();
                session = null;
                poller.stop();

                FileUtils.moveFile(srcFile, destFile);

                // The listener is invoked while the class lock is still held, so it runs before
                // any other start, stop or addTag.
                if(listener != null) {
                    listener.onComplete(
                        destFile,
                        srcPrefix,
                        srcClock,
                        srcTags
                    );
                }

                Log2.info("LogcatFileSaver", "stop");
            } else {
                Log2.info("LogcatFileSaver", "stop already stopped");
            }
        }
    }
}
