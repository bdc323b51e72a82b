package com.ralrevio.boltcompanion.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.fit.session.WorkoutId;

/**
 * One workout upload. getWorkout may return null, and getUserId never returns null.
 */
public interface UploadTask {

    @androidx.annotation.AnyThread
    @Nullable
    WorkoutId getWorkout();

    @androidx.annotation.AnyThread
    int getProgress();

    @androidx.annotation.AnyThread
    @NonNull
    String getUserId();

    @androidx.annotation.AnyThread
    boolean isCompleted();

    @androidx.annotation.AnyThread
    int getStatus();

    @androidx.annotation.AnyThread
    boolean start();

}
