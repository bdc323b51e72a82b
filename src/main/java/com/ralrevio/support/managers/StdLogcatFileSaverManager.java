/*
 * Runs a manager that writes logcat output to files in the log directories from FileManager,
 * starting when the manager starts and stopping when it stops. While it is started, it listens for
 * the ROTATE broadcast action and restarts the saver on each one, which is also what rotateLogFile
 * does when called directly. getInstance returns the instance registered with StdApp and caches it
 * in a static field.
 */
package com.ralrevio.support.managers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.log.LogFormat;
import app.log.LogcatFileSaver;
import app.receiver.SimpleReceiver;
import app.config2.FileManager;

import java.io.File;

public class StdLogcatFileSaverManager extends StdManager {

    @NonNull
    private static final String LOG_TAG = "StdLogcatFileSaverManager";

    /**
     * Cached by getInstance on its first call.
     */
    @Nullable
    @SuppressLint("StaticFieldLeak")
    private static StdLogcatFileSaverManager instance;

    /**
     * Passed to LogcatFileSaver.start on every start.
     */
    @NonNull
    private final String filePrefix;

    public StdLogcatFileSaverManager(@NonNull Context context, @NonNull String filePrefix) {
        super(context);
        this.filePrefix = filePrefix;
    }

    /**
     * Synchronized so that the null check and the store happen as one step.
     */
    @NonNull
    public static synchronized StdLogcatFileSaverManager getInstance() {
        if (instance == null) {
            instance = StdApp.getManager(StdLogcatFileSaverManager.class);
        }
        return instance;
    }

    /**
     * Attaches the rotate receiver only after logging to file has been started.
     */
    @Override
    protected void onStart3() {
        Log2.verbose(LOG_TAG, "onStart");
        startLoggingToFile();
        rotateReceiver.attach(this.getAppContext());
    }

    @Override
    protected void onStop() {
        Log2.verbose(LOG_TAG, "onStop");
        stopLoggingToFile();
        rotateReceiver.detach();
    }

    //
    // LogcatFileSaver API
    //

    public void rotateLogFile() {
        Log2.verbose(LOG_TAG, "rotateLogFile");
        LogcatFileSaver.restart();
    }
    
    public void startLoggingToFile() {
        Log2.verbose(LOG_TAG, "startLoggingToFile");
        FileManager fm = FileManager.getInstance();
        File logsDir = fm.getLogsDir(false);
        File logsTrimmedDir = fm.getLogsDir(true);
        // Both the full and the trimmed log directories must be available; if either is null,
        // nothing is started and only an error is logged.
        if (logsDir != null && logsTrimmedDir != null) {
            boolean ok = LogcatFileSaver.start(
                    logsDir,
                    logsTrimmedDir,
                    filePrefix,
                    20);

            Log2.infoOrError(LOG_TAG, ok, "onStart LogcatFileSaver.start()", LogFormat.okOrFailed(ok));
        } else {
            Log2.error(LOG_TAG, "onStart FS error");
        }
    }

    public void stopLoggingToFile() {
        Log2.verbose(LOG_TAG, "stopLoggingToFile");
        LogcatFileSaver.stop();
    }
    //
    // Receivers
    //

    @NonNull
    public final SimpleReceiver rotateReceiver = new SimpleReceiver() {

        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            Log2.warn(LOG_TAG, "onReceive", action);

            // Only ACTION_ROTATE is in the filter, so the default branch logs any other action
            // that reaches it as a failure.
            switch (action) {
                case ACTION_ROTATE:
                    rotateLogFile();
                    break;
                default:
                    Log2.errorFailed(LOG_TAG, "onReceive FAILED", action);
            }
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_ROTATE);
        }

        public static final String PACKAGE_PREFIX = "com.ralrevio.support.managers.StdLogcatFileSaverManager.";

        public static final String ACTION_ROTATE = PACKAGE_PREFIX + "ROTATE";
    };

    @NonNull
    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }

}
