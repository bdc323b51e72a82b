package app.receiver;

import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.h0;

public class LocaleReceiver extends SimpleReceiver {

    @Override
    protected final void configureFilter(@h0 IntentFilter filter) {
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
    }

    @Override
    protected final void onIntentReceived(@h0 String name, @h0 Intent intent) {
        if (name.equals(Intent.ACTION_LOCALE_CHANGED))
            onLocaleChanged();
    }

    protected void onLocaleChanged() {
    }

}
