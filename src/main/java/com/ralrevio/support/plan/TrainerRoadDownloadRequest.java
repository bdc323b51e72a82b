/*
 * TrainerRoad request that saves its response into the given file. getFinalOutputFile supplies a
 * new timestamped temporary file. TrainerRoadPlanProvider uses this request to download each
 * planned workout's detail JSON.
 */
package com.ralrevio.support.plan;

import androidx.annotation.Nullable;

import app.config2.FileManager;

import java.io.File;

class TrainerRoadDownloadRequest extends TrainerRoadPlanProvider.TrainerRoadRequest {

    final File outputFile;

    TrainerRoadDownloadRequest(TrainerRoadPlanProvider provider, int method, String url, int bodyType, File outputFile) {
        // provider.super ties the request to its provider, so the Authorization header comes from
        // that provider's client.
        provider.super(method, url, bodyType);
        this.outputFile = outputFile;
    }

    @Override
    protected File getOutputFile() {
        return outputFile;
    }

    @Nullable
    @Override
    protected File getFinalOutputFile() {
        return FileManager.getInstance().getTempFileWithTimestamp("StdPlanProviderTrainerRoadTmpDownloadFile", true);
    }
}
