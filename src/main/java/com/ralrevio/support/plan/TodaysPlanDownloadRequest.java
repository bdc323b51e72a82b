/*
 * A TodaysPlan request that saves its response into a file chosen by the caller.
 * getFinalOutputFile supplies a new timestamped temporary file from FileManager.
 * TodaysPlanProvider.fetchPlanFile uses this request to download each workout's JSON.
 */
package com.ralrevio.support.plan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config2.FileManager;

import java.io.File;

class TodaysPlanDownloadRequest extends TodaysPlanProvider.TodaysPlanRequest {

    final File outputFile;

    TodaysPlanDownloadRequest(TodaysPlanProvider provider, int method, @NonNull String url, int bodyType, @NonNull File outputFile) {
        // provider.super ties the inner-class request to this provider, whose auth client supplies
        // the headers.
        provider.super(method, url, bodyType);
        this.outputFile = outputFile;
    }

    @NonNull
    @Override
    protected File getOutputFile() {
        return outputFile;
    }

    @Nullable
    @Override
    protected File getFinalOutputFile() {
        return FileManager.getInstance().getTempFileWithTimestamp("StdPlanProviderTodaysPlanTmpDownloadFile", true);
    }
}
