package com.ralrevio.crux.utility;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import app.env.ThreadChecker;
import app.units.TimeInstant;

import com.ralrevio.crux.CruxObject;

import java.io.File;

public class CruxEpo {

    /**
     * @return true if the .epo file is valid.
     */
    @WorkerThread
    public static boolean isEpoFileValid(@NonNull File epoFile) {
        // The native check reads the file, so it is kept off the main thread.
        ThreadChecker.assertNotOnMainThread();
        final String epoFileStr = epoFile.getPath();
        // Validity is judged against the current wall-clock time, so the same file can stop being
        // valid later.
        return is_epo_file_valid(TimeInstant.currentMillis(), epoFileStr);
    }

    private static native boolean is_epo_file_valid(long now_ms, @NonNull String epoFile);

    static {
        CruxObject.checkLoadCrux();
    }

}
