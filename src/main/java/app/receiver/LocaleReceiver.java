/*
 * Calls onLocaleChanged, which is empty by default, for each system locale-change broadcast
 * received while attached.
 */
package app.receiver;

import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

public class LocaleReceiver extends SimpleReceiver {

    @Override
    protected final void configureFilter(@NonNull IntentFilter filter) {
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
    }

    @Override
    protected final void onIntentReceived(@NonNull String name, @NonNull Intent intent) {
        if (name.equals(Intent.ACTION_LOCALE_CHANGED))
            onLocaleChanged();
    }

    protected void onLocaleChanged() {
    }

}
