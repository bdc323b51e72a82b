/*
 * Holds one process-wide AntAdapter. setAdapter replaces it, and getDefaultAdapter returns it,
 * creating and keeping a DefaultAntAdapter on first use when none was set. A later setAdapter
 * overrides even that created default.
 */
package ant.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

/** Provides access to the current default ANT Adapter. */
public class AntAdapterFactory {

    @NonNull
    private static final String TAG = "AntAdapterFactory";

    public static void setAdapter(@NonNull AntAdapter adapter) {
        Log2.verbose(TAG, "setAntAdapterCustom", adapter);
        defaultAdapter = adapter;
    }

    @NonNull
    public static AntAdapter getDefaultAdapter() {
        if (defaultAdapter != null) return defaultAdapter;

        Log2.verbose(TAG, "getDefaultAdapter AntAdapterAndroid");
        return defaultAdapter = new DefaultAntAdapter();
    }

    @Nullable
    private static AntAdapter defaultAdapter;

}
