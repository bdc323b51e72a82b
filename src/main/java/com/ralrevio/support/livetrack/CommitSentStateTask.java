/*
 * Background task that SendAutoPostCallback queues on the database manager after marking a workout
 * as sent; it commits that callback's period data, tagged with the manager's log tag.
 */
package com.ralrevio.support.livetrack;

import androidx.annotation.Nullable;

import com.ralrevio.support.managers.StdManager;

class CommitSentStateTask extends StdManager.BackgroundTask<Void> {
    final SendAutoPostCallback sendCallback;

    CommitSentStateTask(SendAutoPostCallback sendCallback, String tag) {
        super(tag);
        this.sendCallback = sendCallback;
    }

    @Override
    protected @Nullable
    Void doInBackground() {
        sendCallback.periodDao.commitNow(sendCallback.checkCallback.manager.getLogTag());
        return null;
    }
}
