package com.ralrevio.support.managers;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

/**
 * Service that keeps the app's managers running: creating it starts StdApp, as starting an
 * activity does. It is not bound.
 */
public abstract class ManagerService extends Service {

    @NonNull
    protected abstract String getLogTag();

    @Override
    @CallSuper
    public void onCreate() {
        super.onCreate();
        StdApp.start(getLogTag());
    }

    @Nullable
    @Override
    public IBinder onBind(@NonNull Intent intent) {
        Log2.warn(getLogTag(), "onBind not supported");
        return null;
    }
}
