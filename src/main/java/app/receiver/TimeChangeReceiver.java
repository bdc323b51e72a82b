package app.receiver;

import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.h0;

public class TimeChangeReceiver extends SimpleReceiver {

    @Override
    protected final void configureFilter(@h0 IntentFilter filter) {
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
    }

    @Override
    protected final void onIntentReceived(@h0 String name, @h0 Intent intent) {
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
