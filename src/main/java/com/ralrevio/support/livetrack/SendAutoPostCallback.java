/*
 * Finishes an auto-post once the manager has tried to get a share URL. Every result is tracked in
 * analytics. With a URL, it builds the message, records the workout number as sent, and queues a
 * commit of the period data. The message is emailed only when auto-post addresses are configured.
 */
package com.ralrevio.support.livetrack;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.http.NetResult;
import app.log.Log2;
import com.ralrevio.boltcompanion.R;
import app.analytics.events.LiveTrackEvent;
import app.analytics.events.StdAnalyticsManager;
import app.config2.StdCfgManager;
import app.config2.StdDatabaseManager;
import app.fit.session.StdPeriodDao;

import java.util.Set;

class SendAutoPostCallback implements LiveTrackLinksManager.LinkCreateCallback {
    final AutoPostCheckCallback checkCallback;
    final StdPeriodDao periodDao;

    SendAutoPostCallback(AutoPostCheckCallback checkCallback, StdPeriodDao periodDao) {
        this.checkCallback = checkCallback;
        this.periodDao = periodDao;
    }

    @Override
    public void onUrl(@NonNull NetResult result, @Nullable String url) {

        // Tracked before the url check, so failed link creations are counted too.
        StdAnalyticsManager.trackEvent(new LiveTrackEvent(NetResult.NetStatus.describe(result.getCode()), null));

        if (url == null) {
            Log2.error("StdLiveTrackLinksManager", "<< checkCreateShareUrl in checkSendAutoPosts", result);
            return;
        }
        Log2.verbose("StdLiveTrackLinksManager", "<< checkCreateShareUrl in checkSendAutoPosts", result);

        Context context = checkCallback.manager.getAppContext();
        StdCfgManager cfgManager = StdCfgManager.getInstance();

        String firstName = cfgManager.getFirstName();
        String _lastName = cfgManager.getLastName();
        // Only the first character of the last name is used, for example "Lee" gives "L"; an empty
        // last name gives an empty initial.
        String lastInitial = (_lastName.length() < 1) ? "" : _lastName.substring(0, 1);

        String messageFormat = context.getString(R.string.live_track_social_message2);
        // The format string receives first name, last initial and URL in that order.
        final String message = String.format(messageFormat, firstName, lastInitial, url);

        Log2.info("StdLiveTrackLinksManager", "checkSendAutoPosts", checkCallback.workoutId);
        String sentKey = "lastWorkoutNumSent-" + checkCallback.workoutId.getAppToken();
        // The number is recorded before the email is sent, so a later check of the same workout
        // returns early even if sending fails.
        checkCallback.manager.store.putInt2(sentKey, checkCallback.workoutId.getWorkoutNum());

        StdDatabaseManager dbManager = StdDatabaseManager.getInstance();
        CommitSentStateTask task = new CommitSentStateTask(this, "StdLiveTrackLinksManager-commit");
        dbManager.enqueueTask(task);

        Set<String> emails = cfgManager.getAutoPostEmails();
        // With no addresses, no email goes out, but the workout has already been marked as sent
        // above.
        if (!emails.isEmpty()) {
            Log2.info("StdLiveTrackLinksManager", "checkSendAutoPosts email enabled");
            LiveTrackEmailSender emailSender = new LiveTrackEmailSender(context, emails, message);
            emailSender.sendEmail();
            StdAnalyticsManager.trackEvent(new LiveTrackEvent());
        } else {
            Log2.info("StdLiveTrackLinksManager", "checkSendAutoPosts email disabled");
        }
    }
}
