/*
 * Abstract base for plan sync providers. It keeps an application context and a plan provider type,
 * and it implements local data removal by deleting the directory that FileManager maps to that
 * type.
 */
package com.ralrevio.support.plan;

import android.content.Context;

import androidx.annotation.NonNull;

import app.json.FileUtils;
import app.config2.FileManager;
import app.support.SyncProvider;

import java.io.File;

/**
 * Each instance is bound to one plan provider type. That type chooses the directory used by deleteLocalData.
 */
public abstract class PlanSyncProvider implements SyncProvider {

    @NonNull
    private final Context mContext;
    private final int mProviderType;

    protected PlanSyncProvider(@NonNull Context context, int providerType) {
        mContext = context;
        mProviderType = providerType;
    }

    @NonNull
    protected Context getContext() {
        return mContext;
    }

    @Override
    public int deleteLocalData() {
        FileManager fileManager = FileManager.getInstance();
        File providerDir = fileManager.getPlanTypeDir(getProviderType());
        // A null directory counts as nothing deleted and gives 0. Otherwise the result of
        // FileUtils.deleteFolder is returned unchanged.
        return (providerDir == null) ? 0 : FileUtils.deleteFolder(providerDir);
    }

    public int getProviderType() {
        return mProviderType;
    }
}
