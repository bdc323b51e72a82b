/*
 * Listens for connectivity broadcasts, reduces each one to a single NetworkInfo.State, and calls
 * the subclass hooks only when that state differs from the last one seen. The stored state starts
 * as UNKNOWN, so the first broadcast reporting any other state counts as a change.
 */
package app.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

public class ConnectivityReceiver extends SimpleReceiver {

    @NonNull
    private NetworkInfo.State networkState = NetworkInfo.State.UNKNOWN;

    @Override
    protected final void configureFilter(@NonNull IntentFilter filter) {
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Override
    protected final void onIntentReceived(@NonNull String name, @NonNull Intent intent) {
        if (name.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            final Context context = getContext();
            if (context == null)
                return;
            final ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo.State newState;
            // A missing service and a missing active network both count as DISCONNECTED. An active
            // network that reports no state counts as UNKNOWN.
            if (manager != null) {
                final NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    final NetworkInfo.State state = networkInfo.getState();
                    if (state == null)
                        newState = NetworkInfo.State.UNKNOWN;
                    else
                        newState = state;
                } else
                    newState = NetworkInfo.State.DISCONNECTED;
            } else
                newState = NetworkInfo.State.DISCONNECTED;
            final NetworkInfo.State lastState = networkState;
            // The hooks run before networkState is updated, so getNetworkState still returns
            // lastState inside them. onConnected follows onNetworkStateChanged only when the new
            // state is CONNECTED.
            if (lastState != newState) {
                onNetworkStateChanged(newState, lastState);
                if (newState == NetworkInfo.State.CONNECTED)
                    onConnected();
                networkState = newState;
            }
        }
    }

    @NonNull
    public NetworkInfo.State getNetworkState() {
        return networkState;
    }

    @MainThread
    protected void onConnected() {
    }

    protected void onNetworkStateChanged(@NonNull NetworkInfo.State newState, @NonNull NetworkInfo.State oldState) {
    }

}
