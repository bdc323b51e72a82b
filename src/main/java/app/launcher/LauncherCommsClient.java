/*
 * Receives ROM status broadcasts and turns each one into a RomStatus for the subclass. The static
 * sendStatus side writes a RomStatus into an intent under the same action string, so sender and
 * receiver agree only through that action and RomStatus's extra keys.
 */
package app.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import app.receiver.SimpleReceiver;

public abstract class LauncherCommsClient extends SimpleReceiver {
    private static final String statusAction = "com.ralrevio.boltcommon.launchercomms.BLauncherCommsClient.STATUS";   // RomStatus

    public static void sendStatus(@NonNull Context context, @NonNull RomStatus romStatus) {
        Intent intent = new Intent(statusAction);
        romStatus.writeToIntent(intent);
        SimpleReceiver.broadcastIntent(context, intent);
    }

    @Override
    protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
        // Any action other than the status action is ignored, even though the filter registers
        // only this one.
        if (action.equals(statusAction)) {
            onStatusReceived(RomStatus.fromIntent(intent));
        }
    }

    @Override
    protected final void configureFilter(@NonNull IntentFilter filter) {
        filter.addAction(statusAction);
    }

    protected abstract void onStatusReceived(@NonNull RomStatus status);
}
