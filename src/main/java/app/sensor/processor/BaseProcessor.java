/*
 * Provides the shared plumbing for sensor processors. Subclasses call the report* methods, which
 * publish to the StdSensorManager singleton only when PreferredProcessorManager names this
 * processor as the source for the data type, and every output is tagged with the host's sensor id.
 * The host supplies the Android context and the sensor id. Connection state lives in an atomic
 * flag that starts true: the constructor schedules onConnected on the main looper, and
 * onConnectionStateChanged later turns state changes into single onConnected or onDisconnected
 * calls. The other on* methods are empty hooks that a subclass overrides as needed.
 */
package app.sensor.processor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config2.ProfileSettingKey;
import app.config2.SettingKey;
import app.device.api.DeviceInformation;
import app.env.NamedHandler;
import app.fit.session.StdFitUtils;
import app.fit.session.DataResults;
import app.fit.session.DataResults.StdValueFactory;
import app.fit.session.WorkoutId;
import app.fit.session.StdSessionManager.SessionEvent;
import app.log.Log2;
import app.sensor.std.StdSensorManager;
import hardware.connector.DeviceStatus;

import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base class for sensor processors.
 */
public abstract class BaseProcessor implements StdValueFactory {

    @NonNull
    private final ProcessorHost host;

    /**
     * Starts true to match the onConnected call the constructor schedules, so a later CONNECTED
     * state does not fire onConnected a second time.
     */
    @NonNull
    private final AtomicBoolean connected = new AtomicBoolean(true);

    public BaseProcessor(@NonNull BaseProcessor.ProcessorHost host) {
        this.host = host;
        // the processor starts out connected
        NamedHandler.createOnMainLooper(getName2()).post(new Runnable() {
            @Override
            public void run() {
                onConnected();
            }
        });
    }

    /**
     * Only the enabled check uses the rate type; the sample itself is published under dataType.
     * Nothing is published when dataType has no rate type or when this processor is not the
     * preferred source for it.
     */
    protected void reportRate(@NonNull CruxDataType dataType, long sampleTime, long sampleCount, long sumTime, double sumValue) {
        CruxDataType rateType = dataType.getRateType();
        if (rateType != null) {
            if (isEnabled(rateType)) {
                publishRate(dataType, sampleTime, sampleCount, sumTime, sumValue);
                return;
            }
        }
    }

    protected void reportValue(@NonNull CruxDataType type, long time, double value) {
        if (isEnabled(type)) {
            publishValue(type, time, value);
        }
    }

    /**
     * The gate is on accumType itself. publishAccum then requires that type to have its own
     * accumulated type and throws otherwise, so a mismatched type fails only when this processor
     * is enabled for it.
     */
    protected void reportAccum(@NonNull CruxDataType accumType, long sampleTime, long sampleCount, long sumTime, double sumValue, double accumDelta) {
        if (isEnabled(accumType)) {
            publishAccum(accumType, sampleTime, sampleCount, sumTime, sumValue, accumDelta);
        }
    }

    @NonNull
    protected Context getContext() {
        return host.getHostContext();
    }

    @NonNull
    protected ProcessorHost getHost() {
        return host;
    }

    public int getSensorId() {
        return host.getHostSensorId();
    }

    /**
     * Whether this processor is the preferred source for the given type.
     */
    protected boolean isEnabled(@NonNull CruxDataType type) {
        // Several processors may produce the same type, and the manager's answer lets only the
        // preferred one publish. Every report* call from the others is dropped.
        PreferredProcessorManager ppm = PreferredProcessorManager.getInstance();
        return ppm.isProcessorFor(type, this);
    }

    /**
     * Not final, so a subclass can reroute rate samples; publishAccum also goes through this
     * method.
     */
    protected void publishRate(@NonNull CruxDataType type, long sampleTime, long sampleCount, long sumTime, double sumValue) {
        StdSensorManager.getInstance().notifyDataSample(getSensorId(), type, sampleTime, sampleCount, sumTime, sumValue);
    }

    protected final void publishValue(@NonNull CruxDataType type, long time, double value) {
        StdSensorManager.getInstance().notifyDataPoint(getSensorId(), type, time, value);
    }

    /**
     * Example: for a type T whose getAccumType() returns A, this publishes sumDistanceM as a point
     * of T and a rate sample of A whose sum value is accumTotalM, both stamped with sampleTime.
     */
    protected final void publishAccum(@NonNull CruxDataType type, long sampleTime, long sampleCount, long sumTime, double sumDistanceM, double accumTotalM) {
        CruxDataType accumType = type.getAccumType();
        if (accumType == null) {
            throw new IllegalArgumentException("Rate type expected " + type.name());
        }

        publishValue(type, sampleTime, sumDistanceM);
        publishRate(accumType, sampleTime, sampleCount, sumTime, accumTotalM);
    }

    /**
     * Records skip the isEnabled check and go straight to the manager as events.
     */
    protected void publishRecord(@NonNull StdFitUtils.FitMessageSource fitMessageSource) {
        StdSensorManager.getInstance().notifyEvent(fitMessageSource);
    }

    @NonNull
    @Override
    public final String toString() {
        // The name a subclass returns from getName2 is also its string form and the log tag used
        // in onConnectionStateChanged.
        return getName2();
    }

    @NonNull
    protected abstract String getName2();

    @Nullable
    @Override
    public abstract DataResults create(@NonNull CruxDefn defn);

    /**
     * Overrides must call super, or the onConnected and onDisconnected callbacks stop firing.
     */
    @androidx.annotation.CallSuper
    public void onConnectionStateChanged(@NonNull DeviceStatus.ConnectionState state) {
        Log2.verbose(getName2(), "onConnectionStateChanged", state);
        // getAndSet makes each callback fire only on a real change. Repeated DISCONNECTED,
        // CONNECTING or DISCONNECTING states call onDisconnected once, and CONNECTED calls
        // onConnected only after one of them. States not listed are ignored.
        switch (state) {
            case CONNECTED:
                if (!connected.getAndSet(true)) {
                    onConnected();
                }
                break;
            case DISCONNECTED:
            case CONNECTING:
            case DISCONNECTING:
                if (connected.getAndSet(false)) {
                    onDisconnected();
                }
                break;
        }
    }

    public void onCfgChanged(@NonNull ProfileSettingKey key) {}

    public void onMessage(@NonNull DeviceInformation.InfoType type, @NonNull String message) {}

    @androidx.annotation.MainThread
    public void onUpdate(long timeMs) {}

    public void onReset() {}

    public void onSessionChanged(@NonNull SettingKey key) {}

    public void onDataReceived(@NonNull WorkoutId workoutId, @NonNull SessionEvent event) {}

    protected void onConnected() {}

    protected void onDisconnected() {}

    public void onSensorData(int sensorDataType, int id, int value) {}

    // ProcessorHost

    public interface ProcessorHost {

        @NonNull
        Context getHostContext();

        /**
         * Used as the sensor id on every point, rate sample and value published through this
         * class.
         */
        int getHostSensorId();

    }

}
