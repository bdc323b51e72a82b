/*
 * Downloads a TrainingPeaks workout into a file chosen by the caller, keeping the bearer header
 * added by AuthorizedRequest.
 */
package com.ralrevio.support.plan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config2.FileManager;

import java.io.File;

/**
 * Authorized request which downloads into the given output file.
 */
class WorkoutFileRequest extends TrainingPeaksPlanProvider.AuthorizedRequest {

    @NonNull
    private final File outputFile;

    WorkoutFileRequest(TrainingPeaksPlanProvider outer,
                       int method,
                       @NonNull String url,
                       int bodyType,
                       @NonNull File outputFile) {
        // AuthorizedRequest is an inner class, so its constructor has to be invoked on an
        // enclosing provider instance.
        outer.super(method, url, bodyType);
        this.outputFile = outputFile;
    }

    @Override
    protected File getOutputFile() {
        return outputFile;
    }

    @Nullable
    @Override
    protected File getFinalOutputFile() {
        // Asks FileManager on each call for a temp file with a timestamp and a fixed name prefix.
        return FileManager.getInstance().getTempFileWithTimestamp("StdPlanProviderTrainingPeaksmpDownloadFile", true);
    }
}
