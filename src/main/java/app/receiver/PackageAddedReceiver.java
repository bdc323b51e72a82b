/*
 * Turns package-install broadcasts into onPackageAdded calls, passing the package name taken from
 * the intent's package: URI.
 */
package app.receiver;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.annotation.NonNull;

public class PackageAddedReceiver extends SimpleReceiver {

    @Override
    protected final void configureFilter(@NonNull IntentFilter filter) {
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // Package broadcasts carry a package: data URI, and an IntentFilter with no data scheme
        // matches only intents that have no data.
        filter.addDataScheme("package");
    }

    @Override
    protected final void onIntentReceived(@NonNull String name, @NonNull Intent intent) {
        if (name.equals(Intent.ACTION_PACKAGE_ADDED)) {
            final Uri uri = intent.getData();
            if (uri == null)
                return;
            // For package:com.example.app the scheme-specific part is com.example.app.
            final String packageName = uri.getEncodedSchemeSpecificPart();
            if (packageName == null)
                return;
            onPackageAdded(packageName);
        }
    }

    protected void onPackageAdded(@NonNull String packageName) {
    }

}
