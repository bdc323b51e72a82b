/*
 * Connects the ANT adapter and device discovery to the ConnectionManager framework. The
 * constructor wires a DiscoveryManager whose found, lost and RSSI callbacks go straight to the
 * listener, attaches a channel-provider receiver and starts the default adapter; shutdown undoes
 * these steps. The receiver turns channel counts into a HardwareState, caches it in state under
 * that object's lock, and notifies the listener when the state first arrives or changes.
 * getHardwareState reads that cache, or asks the adapter while nothing is cached. A sudden drop to
 * zero channels also interrupts the adapter.
 */
package ant.devices;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import hardware.connector.DeviceConstants.Transport;
import hardware.connector.DeviceStatus.HardwareState;
import app.discovery.DiscoveryResult.DiscoveryStatus;
import app.sensor.connection.ConnectionManager;
import app.sensor.model.ConnectionParams;
import ant.adapter.AntAdapter;
import ant.adapter.AntAdapterFactory;
import ant.adapter.ChannelProviderReceiver;
import app.log.Log2;

import java.util.Map;
import java.util.Set;

/**
 * AntStack provides high level ANT control for managing a collection of sensors. It streamlines discovery and connection of
 * multiple types of concurrent ANT sensors.
 */
public class AntStack extends ConnectionManager {
    @NonNull private static final String TAG = "ANTStack";
    @NonNull private final DiscoveryManager deviceController;
    /**
     * Stays null until the channel-provider receiver first reports, so getHardwareState asks the
     * adapter directly until then.
     */
    @NonNull private final StackState state = new StackState();  // Sticky ANT availability state
    /**
     * Handles channel-provider reports; it is the only writer of the cached state.
     */
    @NonNull private final ChannelProviderReceiver channelListener2 = new ChannelProviderReceiver() {
        // Channel count from the previous report, used only to spot a sudden loss.
        int lastChannelCount = 0;

        @Override
        protected void onChannelProviderState(boolean hasChannels, int numChannels) {
            Log2.info(TAG, "<< ANT onStateChange newChannelsAvailable=" + hasChannels, "numChannelsAvailable=" + numChannels);
            AntAdapter adapter = AntAdapterFactory.getDefaultAdapter();

            // Derive new ANT state
            HardwareState newState;
            // Any free channel means ANT is ready without asking the adapter; with none, the
            // adapter's own status says what blocks it.
            if (numChannels > 0) {
                newState = HardwareState.HARDWARE_READY;
            } else {
                newState = adapter.checkStatus(context);
            }
            // Comparing and assigning happen under the same lock getHardwareState uses. The null
            // check makes the first report always notify the listener, even when it equals what
            // checkStatus returned before.
            synchronized (state) {
                if (state.state == null || newState != state.state) {
                    state.state = newState;
                    listener.onConfigChanged(AntStack.this, newState);
                }
            }

            // Only a drop from two or more channels to none counts: 3 to 0 is a loss, while 1 to 0
            // or 3 to 1 is not.
            boolean lostChannels = (lastChannelCount >= 2 && numChannels == 0);

            // If we lose channels suddenly, report it and interrupt the adapter
            if (lostChannels) {
                Log2.error(TAG, "onStateChange suspicious channel loss", lastChannelCount, "to", numChannels);
                adapter.interrupt();
                Log2.send("ANTStack-suspiciousChannelLoss");
            }

            lastChannelCount = numChannels;
        }
    };

    public AntStack(@NonNull Context context, @NonNull ConnectionListener listener) {
        super(context, listener);
        // Discovery events are forwarded unchanged to the ConnectionManager listener.
        deviceController = new DiscoveryManager(context) {
            @Override
            protected void onRssiChanged(@NonNull ConnectionParams connection, int rssi) {
                listener.onDeviceRssiChanged(connection, rssi);
            }

            @Override
            protected void onDeviceDiscovered(@NonNull ConnectionParams connection) {
                listener.onDeviceFound(connection);
            }

            @Override
            protected void onDeviceLost(@NonNull ConnectionParams connection) {
                listener.onDeviceLost(connection);
            }
        };
        // The receiver is attached before the adapter starts; shutdown detaches it before stopping
        // the adapter.
        channelListener2.attach(context);
        AntAdapterFactory.getDefaultAdapter().start(context);
    }

    @Override
    public void setSupportedSensors(@NonNull Set<ConnectionParams> requestedSensors) {
        deviceController.collectDevices(requestedSensors);
    }

    /**
     * Returns the hardware state of ANT, if ready to be used, or what blocks it.
     */
    @NonNull @Override
    public HardwareState getHardwareState() {
        synchronized (state) {
            if (state.state == null) {
                return AntAdapterFactory.getDefaultAdapter().checkStatus(context);
            } else {
                return state.state;
            }
        }
    }

    @NonNull @Override
    public Transport getTransport() {
        return Transport.ANT;
    }

    @Override
    public boolean isAvailable() {
        // Availability depends on discovery having networks, not on hardware readiness, which
        // isEnabled checks instead.
        return deviceController.hasNetworks();
    }

    @Override
    public boolean isEnabled() {
        return getHardwareState() == HardwareState.HARDWARE_READY;
    }

    @Override
    public void updateConnectionStates(@NonNull Set<Transport> connectedTypes, @NonNull Map<Transport, DiscoveryStatus> discoveryState) {
        // Discovery is refreshed with the hardware state from getHardwareState, together with the
        // caller's connection and discovery maps.
        deviceController.refreshDiscoveryState(getHardwareState(), connectedTypes, discoveryState);
    }

    @Override
    public void shutdown() {
        Log2.info(TAG, "shutdown");
        // The base class shuts down first, then discovery, the receiver and the adapter are torn
        // down.
        super.shutdown();
        deviceController.shutdown();
        channelListener2.detach();
        AntAdapterFactory.getDefaultAdapter().stop();
    }

    @NonNull @Override protected String logTag() {
        return TAG;
    }

    private static class StackState {
        @Nullable HardwareState state;
    }
}
