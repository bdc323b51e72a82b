/*
 * Carries ROM management requests (check, download, install, status query, standard user profile)
 * as broadcasts. Each static send method builds an intent for one action and broadcasts it, and
 * the receiving side maps each action back to one abstract callback. All actions share one prefix,
 * and configureFilter must list every action that onIntentReceived switches on, or those
 * broadcasts never arrive.
 */
package app.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import app.log.Log2;
import app.receiver.SimpleReceiver;

public abstract class LauncherRomServer extends SimpleReceiver {
    @NonNull
    private final static String logTag = "BLauncherRomServer";

    private static final String actionPrefix         = "com.ralrevio.boltcommon.launchercomms.BLauncherCommsServer.";
    private static final String checkRomAction       = actionPrefix + "CHECK_ROM";
    private static final String downloadRomAction    = actionPrefix + "DOWNLOAD_ROM";
    private static final String installRomAction     = actionPrefix + "INSTALL_ROM";
    private static final String statusAction         = actionPrefix + "STATUS";
    /**
     * Only this action carries data: an int extra under the key stdUserProfile.
     */
    private static final String stdUserProfileAction = actionPrefix + "STD_USER_PROFILE";   // stdUserProfile : int

    public static void sendCheckRom(@NonNull Context context) {
        Intent intent = new Intent(checkRomAction);
        SimpleReceiver.broadcastIntent(context, intent);
    }

    public static void sendDownloadRom(@NonNull Context context) {
        Intent intent = new Intent(downloadRomAction);
        SimpleReceiver.broadcastIntent(context, intent);
    }

    public static void sendInstallRom(@NonNull Context context) {
        Intent intent = new Intent(installRomAction);
        SimpleReceiver.broadcastIntent(context, intent);
    }

    public static void sendStatusRequest(@NonNull Context context) {
        Intent intent = new Intent(statusAction);
        SimpleReceiver.broadcastIntent(context, intent);
    }

    public static void sendStdUserProfile(@NonNull Context context, int stdUserProfileCode) {
        Intent intent = new Intent(stdUserProfileAction);
        // The key must match the one read in onIntentReceived; a code of -1 sent here cannot be
        // told apart from a missing extra and is dropped by the receiver.
        intent.putExtra("stdUserProfile", stdUserProfileCode);
        SimpleReceiver.broadcastIntent(context, intent);
    }

    @Override
    protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
        // The switch works on strings because the action constants are compile-time constants; an
        // action not listed falls through with no effect.
        switch (action) {
            case checkRomAction:
                onCheckRom();
                break;
            case downloadRomAction:
                onDownloadRom();
                break;
            case installRomAction:
                onInstallRom();
                break;
            case statusAction:
                onStatusRequest();
                break;
            case stdUserProfileAction:
                // -1 is the default when the extra is absent, so both a missing extra and an
                // explicit -1 are logged as errors and onStdUserProfile is not called.
                int stdUserProfileCode = intent.getIntExtra("stdUserProfile", -1);
                if (stdUserProfileCode != -1) {
                    onStdUserProfile(stdUserProfileCode);
                } else {
                    Log2.error(logTag, "onReceive invalid stdUserProfileCode", stdUserProfileCode);
                }
                break;
        }
    }

    @Override
    protected final void configureFilter(@NonNull IntentFilter filter) {
        filter.addAction(checkRomAction);
        filter.addAction(downloadRomAction);
        filter.addAction(installRomAction);
        filter.addAction(statusAction);
        filter.addAction(stdUserProfileAction);
    }

    protected abstract void onCheckRom();

    protected abstract void onDownloadRom();

    protected abstract void onInstallRom();

    protected abstract void onStatusRequest();

    protected abstract void onStdUserProfile(int stdUserProfileCode);
}
