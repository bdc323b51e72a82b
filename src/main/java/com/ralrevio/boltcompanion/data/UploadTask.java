package com.ralrevio.boltcompanion.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.fit.session.WorkoutId;

/**
 * One workout upload. getWorkout may return null, and getName never returns null.
 */
public interface UploadTask {

    @androidx.annotation.d_2
    @Nullable
    WorkoutId getWorkout();

    @androidx.annotation.d_2
    int getProgress();

    @androidx.annotation.d_2
    @NonNull
    String getName();

    @androidx.annotation.d_2
    boolean isCompleted();

    @androidx.annotation.d_2
    int getStatus();

    @androidx.annotation.d_2
    boolean start();

}
