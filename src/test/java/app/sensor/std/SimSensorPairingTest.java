package app.sensor.std;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.service.BCSensorManager;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.ui.setupdevices.fwu.OnboardingFwuBottomSheet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.env.Poller;
import app.fit.session.StdFitUtils;

@RunWith(RobolectricTestRunner.class)
public class SimSensorPairingTest {

    static final String DISCOVERY = "com.ralrevio.support.stdsensors.StdDiscoveryManager.";
    private static final String SENSORS = "com.ralrevio.support.stdsensors.StdSensorManager.";

    /**
     * The app started as the launcher starts it: its main activity starts the managers that
     * BCApplication registered. The simulated heart rate monitor, power meter and speed/cadence
     * sensor, and the shifting system that the Java core decodes, enabled and paired through the
     * debug broadcasts of the discovery and sensor managers, reach the app's sensor manager's
     * listeners as heart rate, power, speed, cadence and gears.
     */
    @Test
    public void pairedSimulatedSensorsDeliverTheirValues() {
        Application app = RuntimeEnvironment.getApplication();
        Map<CruxDataType, List<Double>> values = startAppAndListen(app);

        app.sendBroadcast(new Intent(DISCOVERY + "ENABLE_SIM"));
        for (String cp : new String[]{"HRM", "PWR", "BLUESC", "DI2_CRUX"}) {
            app.sendBroadcast(new Intent(SENSORS + "PAIR_SIM").putExtra("cp", cp));
        }

        CruxDataType[] wanted = {CruxDataType.HEARTRATE, CruxDataType.POWER_BIKE, CruxDataType.SPEED_BIKE,
                CruxDataType.CADENCE_BIKE, CruxDataType.GEAR_INDEX_REAR, CruxDataType.GEAR_COUNT_REAR};
        for (int second = 0; second < 60 && !values.keySet().containsAll(List.of(wanted)); second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        for (CruxDataType type : wanted) {
            assertTrue(type + " not delivered: " + values.keySet(), values.containsKey(type));
        }
        // The app keeps rates per second: the simulated heart rate follows a sine curve between 100
        // and 200 bpm, the crank of the speed/cadence sensor turns at 40 to 60 rpm and the power
        // meter sends 100 to 230 W.
        for (double beatsPerSecond : values.get(CruxDataType.HEARTRATE)) {
            assertTrue("heart rate " + beatsPerSecond, beatsPerSecond * 60 >= 99 && beatsPerSecond * 60 <= 201);
        }
        for (double revsPerSecond : values.get(CruxDataType.CADENCE_BIKE)) {
            assertTrue("cadence " + revsPerSecond, revsPerSecond * 60 >= 39 && revsPerSecond * 60 <= 61);
        }
        for (double watts : values.get(CruxDataType.POWER_BIKE)) {
            assertTrue("power " + watts, watts >= 100 && watts <= 230);
        }
        assertTrue(values.get(CruxDataType.SPEED_BIKE).stream().allMatch(metresPerSecond -> metresPerSecond > 0));
        // The shifting system has 13 sprockets and is on one of them.
        assertTrue(values.get(CruxDataType.GEAR_COUNT_REAR).contains(13.0));
        assertTrue(values.get(CruxDataType.GEAR_INDEX_REAR).stream().allMatch(gear -> gear >= 1 && gear <= 13));

        // Deleting a sensor, as the sensor list's delete option does, unpairs it from every
        // profile, the default one that the debug broadcast paired it to included.
        StdSensorProfileManager profiles = StdSensorProfileManager.getInstance();
        for (StdSensor sensor : StdSensorManager.getInstance().getSensors()) {
            profiles.unpairAll(sensor.getDeviceParams());
            assertFalse(sensor.toString(), profiles.isPairedToAnyProfile(sensor));
        }
    }

    /**
     * Starts the app as the launcher does, so its main activity starts the managers that
     * BCApplication registered, and collects the data points of the app's sensor manager.
     */
    @NonNull
    static Map<CruxDataType, List<Double>> startAppAndListen(@NonNull Application app) {
        Robolectric.buildActivity(BCMainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        assertTrue(StdSensorManager.getInstance() instanceof BCSensorManager);

        Map<CruxDataType, List<Double>> values = new ConcurrentHashMap<>();
        StdSensorManager.getInstance().addDataListener(new StdSensorManager.SensorDataListener() {
            @Override
            public void onDataSample(int sensorId, @NonNull CruxDataType type, long wctimeMillis, long sysTimeMs,
                                     long sensorTimeMs, double value) {
            }

            @Override
            public void onDataPoint(int sensorId, @NonNull CruxDataType type, long wctimeMillis, double value) {
                values.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(value);
            }

            @Override
            public void onEvent(@NonNull StdFitUtils.FitMessageSource fitMessageSource) {
            }
        });
        return values;
    }

    /**
     * The firmware sheet of a paired sensor polls its state while it is shown; once the rider
     * swipes it away or presses back, nothing of it polls any more.
     */
    @Test
    public void firmwareSheetStopsPollingWhenDismissed() {
        Application app = RuntimeEnvironment.getApplication();
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        app.sendBroadcast(new Intent(DISCOVERY + "ENABLE_SIM"));
        app.sendBroadcast(new Intent(SENSORS + "PAIR_SIM").putExtra("cp", "HRM"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StdSensor sensor = StdSensorManager.getInstance().getSensors().iterator().next();

        OnboardingFwuBottomSheet.showSheet(main.getSupportFragmentManager(), sensor.getSensorId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(ShadowDialog.getLatestDialog());
        StringBuilder shown = new StringBuilder();
        Poller.dump(shown);
        assertTrue(shown.toString(), shown.toString().contains("UIOnboardingFwuBottomSh"));
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        StringBuilder gone = new StringBuilder();
        Poller.dump(gone);
        assertFalse(gone.toString(), gone.toString().contains("UIOnboardingFwuBottomSh"));
    }
}
