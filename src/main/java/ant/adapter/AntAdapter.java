package ant.adapter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ant.devices.AntChannelWrapper;
import hardware.connector.DeviceStatus;

/** Provides an interface to the ANT Radio. */
public interface AntAdapter {
    /**
     * In DefaultAntAdapter this sets the ANT log level and binds the service.
     */
    void start(@NonNull Context context);

    /** @return the current status */
    @NonNull
    DeviceStatus.HardwareState checkStatus(@NonNull Context context);

    /**
     * Text describing the adapter's library versions; DefaultAntAdapter returns a constant.
     */
    @NonNull
    String getVersion();

    /** opens an ant channel */
    @Nullable
    AntChannelWrapper openChannel(
            @NonNull Context context,
            @NonNull ChannelConfig netType,
            @NonNull AntChannelCallbacks callbacks);

    /** close any open channels */
    void interrupt();

    /**
     * In DefaultAntAdapter this unbinds the service that start binds.
     */
    void stop();

}
