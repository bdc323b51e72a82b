/*
 * Tracks a sensor connection as an analytics session. When a workout starts, it builds a
 * WorkoutSensorEvent from the transport its sources share, the upgrade source and the current
 * connection status. When the workout stops, it sends that event to StdAnalyticsManager and drops
 * it. Between those points, ten-tick updates and connection state changes are fed into the pending
 * event, which lives in a SessionHolder; every read or write of it is synchronized on that holder.
 * It also exposes the connection sensor's phase, connected-since time and last-seen time, and maps
 * the phase to DeviceStatus.ConnectionState.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.analytics.events.StdAnalyticsManager;
import app.analytics.events.WorkoutSensorEvent;
import app.fit.session.DataResults;
import app.fit.session.WorkoutId;
import app.fit.session.StdSessionManager.SessionEvent;
import hardware.connector.DeviceStatus;
import hardware.connector.DeviceConstants;
import app.device.api.ConnectionStatus;
import sensor.connection.SensorConnection;
import app.sensor.model.DeviceType;
import com.ralrevio.crux.track.CruxDefn;

import java.util.Collection;

public class StdConnectionProcessor extends BaseProcessor {

    @NonNull
    private static final String tag = "StdConnectionProcessor";

    @NonNull
    private final ConnectionStatus connectionSensor;

    @NonNull
    private final SessionHolder session = new SessionHolder();

    public StdConnectionProcessor(@NonNull ConnectionHost host, @NonNull ConnectionStatus connectionSensor) {
        super(host);
        this.connectionSensor = connectionSensor;

        // With auto start the session is opened during construction, before any START event
        // arrives, and getStatus is read at that moment.
        if (host.isAutoStart()) {
            startSession();
        }
    }

    @NonNull
    @Override
    protected ConnectionHost getHost() {
        return (ConnectionHost) super.getHost();
    }

    /**
     * No event is created when the sources are empty, because the transport stays null, or when
     * their transports differ. For example, two sources on the same transport yield that
     * transport, while one source on each of two transports yields none. A second call replaces
     * any pending event without tracking it.
     */
    private void startSession() {
        final ConnectionHost host = getHost();
        // Use the transport shared by all sources, none if they differ
        DeviceConstants.Transport transport = null;
        boolean mixed = false;
        for (SensorConnection source : host.getSources()) {
            final DeviceConstants.Transport sourceTransport = source.getTransport();
            if (transport == null) {
                transport = sourceTransport;
            } else if (transport != sourceTransport) {
                mixed = true;
                break;
            }
        }
        if (mixed) {
            transport = null;
        }
        if (transport != null) {
            final DeviceType deviceType = host.getUpgradeSource();
            final DeviceStatus.ConnectionState status = getStatus();
            final WorkoutSensorEvent event = new WorkoutSensorEvent(transport, deviceType, status);
            synchronized (session) {
                session.session = event;
            }
        }
    }

    private void stopSession() {
        synchronized (session) {
            if (session.session != null) {
                // The event is tracked once and then cleared, so a repeated STOP sends nothing.
                StdAnalyticsManager.trackEvent(session.session);
                session.session = null;
            }
        }
    }

    @Override
    public void onUpdate(long ms) {
        super.onUpdate(ms);

        // Poll every 10th update
        if (ms > 0 && ms % 10 == 0) {
            synchronized (session) {
                if (session.session != null) {
                    session.session.pollTenSeconds();
                }
            }
        }
    }

    @Override
    public void onDataReceived(@NonNull WorkoutId workoutId, @NonNull SessionEvent event) {
        // Other session events are ignored.
        switch (event) {
            case START:
                startSession();
                break;
            case STOP:
                stopSession();
                break;
        }
    }

    @Nullable
    @Override
    public DataResults create(@NonNull CruxDefn defn) {
        // Publishes no data values.
        return null;
    }

    @NonNull
    @Override
    protected String getName2() {
        return tag;
    }

    public long getConnectedTimeMs() {
        return connectionSensor.getConnectedSince();
    }

    @NonNull
    public ConnectionStatus.ConnectionPhase getConnectionState() {
        return connectionSensor.getState();
    }

    public long getLastUpdate() {
        return connectionSensor.getLastSeen();
    }

    @NonNull
    public DeviceStatus.ConnectionState getStatus() {
        final ConnectionStatus.ConnectionPhase state = getConnectionState();

        switch (state) {
            case DISCONNECTING:
                return DeviceStatus.ConnectionState.DISCONNECTING;
            case DISCONNECTED:
                return DeviceStatus.ConnectionState.DISCONNECTED;
            case CONNECTING:
                return DeviceStatus.ConnectionState.CONNECTING;
            case CONNECTED:
                return DeviceStatus.ConnectionState.CONNECTED;
            default:
                // Any unexpected phase is reported and treated as disconnected.
                Log2.reportAssertion(state);
                return DeviceStatus.ConnectionState.DISCONNECTED;
        }
    }

    @Override
    public void onConnectionStateChanged(@NonNull DeviceStatus.ConnectionState state) {
        super.onConnectionStateChanged(state);
        // Keeps the pending event's recorded state current, so it reflects changes made after the
        // event was created.
        synchronized (session) {
            if (session.session != null) {
                session.session.setConnectionState(state);
            }
        }
    }

    public interface ConnectionHost extends ProcessorHost {

        @NonNull
        DeviceType getUpgradeSource();

        @NonNull
        Collection<SensorConnection> getSources();

        boolean isAutoStart();

    }

    /**
     * Mutable box that holds the pending event and also serves as the lock guarding it; the final
     * holder can be synchronized on while its field changes.
     */
    private static class SessionHolder {

        @Nullable
        WorkoutSensorEvent session;

    }

}
