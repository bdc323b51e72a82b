package app.ble.queue.adapter;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface WriteRequest {
   int getType();

    /**
     * Create a bluetooth gatt connection
     *
     * @param context context used for the connection
     * @param handler handler used for the connection
     * @param clientListener listener for connection events
     * @param btAddress bluetooth address of the device
     */
    @Nullable
    GattClient createConnection(@NonNull Context context, @NonNull Handler handler,
                                @NonNull GattClientListener clientListener, @NonNull String btAddress);

    void disconnect();
    boolean isConnected();
    int getState();

    /**
     * Redeclared here only to carry the annotation. An implementation that overrides equals must
     * also override hashCode to match, as the Object contract requires.
     */
    @Override
    boolean equals(@Nullable Object device);

    @NonNull
    String getBtAddress();

    @Nullable
    String getName();

    @Override
    int hashCode();
}
