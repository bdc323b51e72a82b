/*
 * The contract SyncManager uses to filter, authorize-check, sync and clear local data for one data
 * source.
 */
package app.support;

import androidx.annotation.StringRes;
import androidx.annotation.WorkerThread;

public interface SyncProvider {

    @StringRes
    int getTitleResId();

    int deleteLocalData();

    boolean isNetwork();

    boolean isFullSync();

    boolean isAuthorized();

    @WorkerThread
    boolean performSync();

}
