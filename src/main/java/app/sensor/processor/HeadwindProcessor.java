/*
 * Wraps one ControlProtocol device. Its listener caches the last fan speed and mode values and
 * broadcasts each change with the sensor id, while the setters turn caller values into setMode,
 * setPower or setProfile calls. The getters read the device's target values directly, and the two
 * speed getters scale a stored integer by 1/1000 into metres per second. For a sensor id without a
 * saved flag, the constructor sends the upper bounds of the first and fourth heart-rate zones as a
 * profile. A group 1 profile reply then saves that flag in shared prefs, so later constructions
 * skip this step. HeadwindBroadcaster carries config, mode and fan speed events as intents, which
 * receivers handle through its hook methods.
 */
package app.sensor.processor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.track.CruxDefn;

import app.device.api.ControlProtocol;
import broadcast.BroadcastSender;
import app.config2.StdCfgManager;
import app.fit.session.DataResults;
import app.log.Log2;
import app.util.SharedPrefs;
import app.units.Speed;
import app.averaging.ZoneSet;

public class HeadwindProcessor extends BaseProcessor {
    @NonNull
    private static final String TAG = "StdHeadwindProcessor";
    @NonNull
    private final ControlProtocol headwind;
    @NonNull
    private final SharedPrefs prefs;
    @NonNull
    private final ControlProtocol.ControlListener headwindListener = new ControlProtocol.ControlListener() {
        @Override
        public void onBoolean(boolean enabled) {
        }

        @Override
        public void onDouble(int group, @Nullable Double val) {
            // Null and unchanged values are dropped. For example, with fanSpeed at 2.0, a second
            // 2.0 returns here, while 3.0 is cached and then broadcast.
            if (val == null || val.equals(fanSpeed)) {
                return;
            }
            fanSpeed = val;
            HeadwindBroadcaster.broadcastFanSpeed(getContext(), getSensorId(), val);
        }

        @Override
        public void onProfile(int group, @Nullable Integer val1, @Nullable Integer val2, @Nullable Integer val3, @Nullable Integer val4, @Nullable Integer val5, @Nullable Integer val6) {
            // Group 1 is reported as a successful CONFIG broadcast and group 2 as a failed one.
            // Other groups are ignored.
            if (group == 1) {
                // remember that this sensor has received its initial profile
                prefs.putBoolean2("" + getSensorId(), true);
                HeadwindBroadcaster.broadcastConfig(getContext(), getSensorId(), true);
            } else if (group == 2) {
                HeadwindBroadcaster.broadcastConfig(getContext(), getSensorId(), false);
            }
        }

        @Override
        public void onInteger(int group, @Nullable Integer val) {
            if (val == null || val.equals(fanModeState)) {
                return;
            }
            fanModeState = val;
            HeadwindBroadcaster.broadcastMode(getContext(), getSensorId(), val);
        }
    };

    /**
     * Seeded in the constructor from the device's current values and then kept up to date by the
     * listener, so they are used only for change detection.
     */
    @Nullable
    private Double fanSpeed;
    @Nullable
    private Integer fanModeState;
    /**
     * Last mode accepted by setMode. It starts at 4 and is never changed by device callbacks.
     */
    private int mode = 4;

    public HeadwindProcessor(@NonNull ProcessorHost host, @NonNull ControlProtocol headwind) {
        super(host);
        this.headwind = headwind;
        headwind.addListener(headwindListener);
        // Seeding the caches from the device means a first callback that carries the same value is
        // not rebroadcast.
        fanModeState = readMode();
        fanSpeed = getFanSpeed();

        prefs = new SharedPrefs(getContext(), TAG);
        // The key is the sensor id as a string. The flag stays false until a group 1 profile
        // callback writes it, so the initial profile is sent again on each construction until
        // then.
        if (prefs.getBoolean("" + getSensorId(), false) == false) {
            // Zones 0 and 3 feed the first and fourth profile slots through their upper bounds,
            // truncated to int. For example, an upper bound of 152.7 is sent as 152.
            ZoneSet.ZoneDef[] zones = StdCfgManager.getInstance().getHrZones();
            ZoneSet.ZoneDef z2 = zones[0];
            ZoneSet.ZoneDef z4 = zones[3];

            if (z2 != null && z4 != null) {
                Log2.verbose(TAG, TAG + " sending initialisation");
                // The profile is sent only when both zones exist.
                headwind.setProfile(
                        (int) z2.getUpper(),
                        null,
                        null,
                        (int) z4.getUpper(),
                        null,
                        null);
            }
        }
    }

    @Nullable
    public Speed getReferenceSpeed() {
        Integer mps = headwind.getTargetGrade();
        if (mps != null) {
            // The device value is in thousandths of a metre per second, so 5500 becomes 5.5 m/s.
            // Null means the device holds no value.
            return Speed.fromMetersPerSecond(mps / 1000d);
        }
        return null;
    }

    @Nullable
    public Speed getCurrentSpeed() {
        Integer mps = headwind.getTargetHeartRate();
        if (mps != null) {
            return Speed.fromMetersPerSecond(mps / 1000d);
        }
        return null;
    }

    @Nullable
    public Double getFanSpeed() {
        return headwind.getTargetResistance();
    }

    @Nullable
    public Integer getFanMode() {
        return headwind.getTargetDistance();
    }

    @Nullable
    public Integer getCadenceTarget() {
        return headwind.getTargetCadence();
    }

    @Nullable
    public Integer readMode() {
        return headwind.getTargetTorque();
    }

    public int getMode() {
        return mode;
    }

    @NonNull
    @Override
    protected String getName2() {
        return TAG;
    }

    @Nullable
    @Override
    public DataResults create(@NonNull CruxDefn key) {
        return null;
    }

    public void reset() {
        headwind.isEnabled();
    }

    public void stop() {
        headwind.isReady();
    }

    public void setWindSpeed(double mph) {
        headwind.setPower(mph);
    }

    public void setFanLevel(int level) {
        // Sets only the first profile slot, the same slot the constructor fills from zone 0.
        headwind.setProfile(level, null, null, null, null, null);
    }

    public void setHeadwindMode(int headwindMode) {
        // Sets only the fourth profile slot, the same slot the constructor fills from zone 3.
        headwind.setProfile(null, null, null, headwindMode, null, null);
    }

    public void setMode(int mode) {
        // Modes 1 and 5 are still sent to the device but are not stored, so getMode keeps
        // reporting the last other mode.
        if (mode != 1 && mode != 5) {
            this.mode = mode;
        }

        headwind.setMode(mode);
    }

    public void setSpeedLimit(double mps) {
        // The sixth slot gets the speed in thousandths, truncated toward zero. For example, 5.5
        // m/s is sent as 5500 and 2.0005 m/s as 2000.
        headwind.setProfile(null, null, null, null, null, (int) (mps * 1000));
    }

    public void setSpeedTarget(double mps) {
        // Uses the same thousandths scaling and truncation as setSpeedLimit, but in the fifth
        // slot.
        headwind.setProfile(null, null, null, null, (int) (mps * 1000), null);
    }

    /**
     * Receivers subclass this and override onConfig, onMode and onFanSpeed. The send methods are
     * private, so only code inside HeadwindProcessor can call them.
     */
    public static class HeadwindBroadcaster extends BroadcastSender {
        private final static String ACTION_CONFIG = "com.ralrevio.support.stdprocessors.StdHeadwindProcessor.Listener.CONFIG";
        private final static String ACTION_MODE = "com.ralrevio.support.stdprocessors.StdHeadwindProcessor.Listener.MODE";
        private final static String ACTION_FAN_SPEED = "com.ralrevio.support.stdprocessors.StdHeadwindProcessor.Listener.FAN_SPEED";

        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            // Missing extras read as 0, or as false for success. Actions other than these three
            // are ignored.
            switch (action) {
                case ACTION_CONFIG:
                    onConfig(intent.getIntExtra("sensorId", 0), intent.getBooleanExtra("success", false));
                    break;
                case ACTION_MODE:
                    onMode(intent.getIntExtra("sensorId", 0), intent.getIntExtra("mode", 0));
                    break;
                case ACTION_FAN_SPEED:
                    onFanSpeed(intent.getIntExtra("sensorId", 0), intent.getDoubleExtra("fanSpeed", 0));
                    break;
            }
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_CONFIG);
            filter.addAction(ACTION_MODE);
            filter.addAction(ACTION_FAN_SPEED);
        }

        private static void broadcastFanSpeed(@NonNull Context context, int sensorId, Double fanSpeed) {
            Intent intent = new Intent(ACTION_FAN_SPEED);
            intent.putExtra("sensorId", sensorId);
            intent.putExtra("fanSpeed", fanSpeed);
            sendIntent(context, intent);
        }

        private static void broadcastMode(@NonNull Context context, int sensorId, Integer mode) {
            Intent intent = new Intent(ACTION_MODE);
            intent.putExtra("sensorId", sensorId);
            intent.putExtra("mode", mode);
            sendIntent(context, intent);
        }

        private static void broadcastConfig(@NonNull Context context, int sensorId, boolean success) {
            Intent intent = new Intent(ACTION_CONFIG);
            intent.putExtra("sensorId", sensorId);
            intent.putExtra("success", success);
            sendIntent(context, intent);
        }

        protected void onConfig(int sensorId, boolean success) {

        }

        protected void onMode(int sensorId, Integer mode) {

        }

        protected void onFanSpeed(int sensorId, Double fanSpeed) {

        }
    }
}
