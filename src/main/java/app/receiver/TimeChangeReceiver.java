/*
 * Maps clock-set and time-zone broadcasts received while attached to onTimeSet and
 * onTimeZoneChanged, both empty for subclasses to override.
 */
package app.receiver;

import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

public class TimeChangeReceiver extends SimpleReceiver {

    @Override
    protected final void configureFilter(@NonNull IntentFilter filter) {
        // Both actions share one filter and one registration; onIntentReceived tells them apart by
        // action name.
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
    }

    @Override
    protected final void onIntentReceived(@NonNull String name, @NonNull Intent intent) {
        if (name.equals(Intent.ACTION_TIME_CHANGED))
            onTimeSet();
        else if (name.equals(Intent.ACTION_TIMEZONE_CHANGED))
            onTimeZoneChanged();
    }

    protected void onTimeSet() {
    }

    protected void onTimeZoneChanged() {
    }

}
