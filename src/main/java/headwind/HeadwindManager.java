/*
 * Provides a lazily fetched singleton for controlling the fan of sensors that have a
 * HeadwindProcessor. Reads come from the first such sensor in StdSensorManager's list, while
 * writes go to every one. An enabled flag, off at first and cleared again on stop, gates the
 * writes, and a private Lock object both holds that flag and serves as the monitor.
 */
package headwind;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.sensor.processor.HeadwindProcessor;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorManager;

import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

public class HeadwindManager
        extends StdManager {

    @NonNull
    private final static String TAG = "StdHeadwindManager";

    @NonNull
    private final Lock lock = new Lock();

    /**
     * Instance used as the monitor for the enabled flag and for the getter scans.
     */
    private static class Lock {
        boolean enabled = false;
    }

    @SuppressLint("StaticFieldLeak")
    private static HeadwindManager instance;

    /**
     * Synchronized on the class, so concurrent first calls fetch the manager from StdApp only
     * once.
     */
    @NonNull
    public static synchronized HeadwindManager getInstance() {
        if (instance == null) {
            instance = StdApp.getManager(HeadwindManager.class);
        }
        return instance;
    }

    public HeadwindManager(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onStart3() {

    }

    /**
     * After stop the setters do nothing until enable() is called again.
     */
    @Override
    protected void onStop() {
        disable();
    }

    @Nullable
    public Double getWindSpeed() {
        // The lock is held for the whole scan; the result is null when no sensor has a
        // HeadwindProcessor.
        synchronized (lock) {
            for (StdSensor stdSensor : StdSensorManager.getInstance().getSensors()) {
                HeadwindProcessor headwindProcessor = stdSensor.getProcessor(HeadwindProcessor.class);
                if (headwindProcessor != null) {
                    return headwindProcessor.getFanSpeed();
                }
            }
        }
        return null;
    }

    /**
     * Reads readMode from the first matching processor, which is the value setWindAngle writes
     * through setMode.
     */
    @Nullable
    public Integer getWindAngle() {
        synchronized (lock) {
            for (StdSensor stdSensor : StdSensorManager.getInstance().getSensors()) {
                HeadwindProcessor headwindProcessor = stdSensor.getProcessor(HeadwindProcessor.class);
                if (headwindProcessor != null) {
                    return headwindProcessor.readMode();
                }
            }
        }
        return null;
    }

    public boolean isEnabled() {
        synchronized (lock) {
            return lock.enabled;
        }
    }

    /**
     * Scans without taking the lock, unlike the getters.
     */
    public boolean hasHeadwindSensor() {
        for (StdSensor stdSensor : StdSensorManager.getInstance().getSensors()) {
            HeadwindProcessor headwindProcessor = stdSensor.getProcessor(HeadwindProcessor.class);
            if (headwindProcessor != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * The enabled check and the writes are separate steps, because the lock is released before the
     * loop. A disable() during the loop does not stop writes already under way, and every matching
     * processor receives the value.
     */
    public void setWindSpeed(double fanSpeed) {
        synchronized (lock) {
            if (!lock.enabled) {
                return;
            }
        }
        for (StdSensor stdSensor : StdSensorManager.getInstance().getSensors()) {
            HeadwindProcessor headwindProcessor = stdSensor.getProcessor(HeadwindProcessor.class);
            if (headwindProcessor != null) {
                headwindProcessor.setWindSpeed(fanSpeed);
            }
        }
    }

    /**
     * This method follows the same gating and write-to-all pattern as setWindSpeed, passing the
     * angle to setMode.
     */
    public void setWindAngle(int mode) {
        synchronized (lock) {
            if (!lock.enabled) {
                return;
            }
        }
        for (StdSensor stdSensor : StdSensorManager.getInstance().getSensors()) {
            HeadwindProcessor headwindProcessor = stdSensor.getProcessor(HeadwindProcessor.class);
            if (headwindProcessor != null) {
                headwindProcessor.setMode(mode);
            }
        }
    }

    public void enable() {
        synchronized (lock) {
            lock.enabled = true;
        }
    }

    public void disable() {
        synchronized (lock) {
            lock.enabled = false;
        }
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

}
