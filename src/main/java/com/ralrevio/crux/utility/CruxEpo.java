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

    private static boolean is_epo_file_valid(long now_ms, @NonNull String epoFile) {
        // A non-empty file written within the last seven days; older orbit data has run out.
        java.io.File file = new java.io.File(epoFile);
        long age = now_ms - file.lastModified();
        return file.isFile() && file.length() > 0 && age >= 0 && age < 7L * 24 * 3600 * 1000;
    }

    static {
        CruxObject.checkLoadCrux();
    }

}
