package com.ralrevio.support.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.parse.ParseUser;

import app.log.Log2;

/**
 * Logs the user out of the cloud: drops the stored cloud id and the Parse session.
 */
@SuppressLint("StaticFieldLeak")
public class LogoutTask extends AsyncTask<Void, Void, Void> {

    @NonNull
    private static final String TAG = "LogoutTask";

    @NonNull
    private final Context context;

    public LogoutTask(@NonNull Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Log2.info(TAG, "doInBackground");
        new WahooCloudClient(context).deauthorize();
        ParseUser.logOut();
        return null;
    }
}
