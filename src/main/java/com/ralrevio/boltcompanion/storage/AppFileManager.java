/*
 * Extends FileManager with app-specific files and directories under the files directory, all
 * resolved through getFilesSubDir, and is reached through a lazily created instance from StdApp.
 */
package com.ralrevio.boltcompanion.storage;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config2.FileManager;

import com.ralrevio.support.managers.StdApp;

import java.io.File;

public class AppFileManager extends FileManager {

    @SuppressLint("StaticFieldLeak")
    private static AppFileManager instance;

    @NonNull
    public static synchronized AppFileManager getInstance3() {
        if (instance == null) {
            instance = StdApp.getManager(AppFileManager.class);
        }
        return instance;
    }

    public AppFileManager(@NonNull Context context) {
        super(context);
    }

    @Nullable
    public File getFitElementFile(@NonNull String name) {
        // Spaces in the name become underscores, so "my element" maps to
        // "_247FitElemnt/my_element".
        return getFilesSubDir("_247FitElemnt/" + name.replace(' ','_'));
    }

    @Nullable
    public File getEpoPrefsFile(@NonNull String name) {
        // Returns null when the base directory cannot be resolved; otherwise the name is resolved
        // beneath it.
        File file = getFilesSubDir("RnnrEpoPrefs");
        if (null == file)
            return null;
        return FileManager.getSubDirectory(file,name,true);
    }

    @Nullable
    public File getFwuZipDir(@Nullable String romType) {
        if (romType != null) {
            // A null romType gives the top zip directory itself, not a per-type subdirectory.
            return getFilesSubDir("RnnrFwuZips/" + romType);
        } else {
            return getFilesSubDir("RnnrFwuZips");
        }
    }


    @Override
    @Nullable
    public File getFitDir() {
        return getFilesSubDir("exports");
    }
}
