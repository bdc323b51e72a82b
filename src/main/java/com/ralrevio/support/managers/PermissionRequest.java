package com.ralrevio.support.managers;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

/**
 * One runtime permission to ask for through StdFragment#requestPermission or
 * BaseActivity#requestPermission. Exactly one of the two outcome hooks runs, on the main thread:
 * at once when the permission is already granted, otherwise when the user answers.
 */
public abstract class PermissionRequest {

    @NonNull
    private final String permission;

    public PermissionRequest(@NonNull String permission) {
        this.permission = permission;
    }

    @NonNull
    public String getPermission() {
        return permission;
    }

    /**
     * The permission is granted. By default this hands on to onPermissionGranted.
     */
    @MainThread
    protected void onPermitted() {
        onPermissionGranted();
    }

    @MainThread
    protected void onPermissionGranted() {
    }

    /**
     * The user refused the permission. By default this hands on to onPermissionDenied.
     */
    @MainThread
    protected void onNotPermitted() {
        onPermissionDenied();
    }

    @MainThread
    protected void onPermissionDenied() {
    }

    /**
     * Runs the hook that matches the answer.
     */
    final void onResult(boolean granted) {
        if (granted) {
            onPermitted();
        } else {
            onNotPermitted();
        }
    }
}
