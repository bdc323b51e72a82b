/*
 * An ANT adapter with no radio behind it. It always reports the hardware as ready, only logs the
 * start, interrupt and stop calls, reports "Emulator" as its version, and returns null for every
 * channel open request, so no ANT channel is ever created through it.
 */
package app.sensors.emulator;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ant.adapter.AntAdapter;
import ant.adapter.AntChannelCallbacks;
import ant.adapter.ChannelConfig;
import ant.devices.AntChannelWrapper;
import app.log.Log2;
import hardware.connector.DeviceStatus;

public class StdAntEmulatorAdapter implements AntAdapter {

    @NonNull
    private static final String TAG = "StdAntEmulatorAdapter";

    @NonNull
    private final Context context;

    public StdAntEmulatorAdapter(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public void start(@NonNull Context context) {
        Log2.debug(TAG, "start");
    }

    @NonNull
    @Override
    public DeviceStatus.HardwareState checkStatus(@NonNull Context context) {
        // Ready is returned whatever the context, so the ANT transport can pass readiness checks
        // on devices without ANT hardware.
        return DeviceStatus.HardwareState.HARDWARE_READY;
    }

    @Override
    public void interrupt() {
        Log2.debug(TAG, "interrupt");
    }

    @Override
    public void stop() {
        Log2.debug(TAG, "stop");
    }

    @NonNull
    @Override
    public String getVersion() {
        return "Emulator";
    }

    @Nullable
    @Override
    public AntChannelWrapper openChannel(@NonNull Context context, @NonNull ChannelConfig channelConfig, @NonNull AntChannelCallbacks callback) {
        // Null for every channel config, so callers must handle the absence of a channel.
        return null;
    }

    @NonNull
    @Override
    public String toString() {
        return "StdAntEmulatorAdapter []";
    }
}
