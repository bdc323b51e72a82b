package com.ralrevio.support.share;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

import app.fit.session.FitFile;
import app.fit.session.Workout;

/**
 * A share site that takes the workout's FIT file as it is, without decoding the workout.
 */
public abstract class FitUploadShare extends ShareSiteClient {

    public FitUploadShare(@NonNull Context context) {
        super(context);
    }

    /**
     * Uploads the FIT file of the workout, which lies in the given folder.
     */
    @Override
    public void upload(@NonNull Workout workout, @NonNull File shareFile, @Nullable UploadListener listener) {
        uploadFitFile2(FitFile.fromSession(workout, shareFile), listener);
    }

    /**
     * Upload a FIT file to the site.
     */
    protected abstract void uploadFitFile2(@NonNull FitFile fitFile, @Nullable UploadListener listener);
}
