package app.sensor.std;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.ralrevio.crux.track.CruxDataType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import app.sim.PioneerPowerSimDevice;

/**
 * The simulated Pioneer pedal monitor, paired as the sensor manager's debug broadcast pairs a
 * simulated sensor, in a test class of its own, as the app's statics live as long as the
 * class's JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class PioneerPedalSimTest {

    /**
     * The simulated Pioneer pedal monitor sends the left pedal's coasting frame of its data file,
     * then nothing: the manager adds 0 W for both pedals after 5 s of silence, which gives no
     * left/right balance, as a single side does.
     */
    @Test
    public void silentPioneerPedalsPublishNoBalance() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File ppmDir = Environment.getExternalStoragePublicDirectory("ppm");
        assertTrue(ppmDir.isDirectory() || ppmDir.mkdirs());
        Files.write(new File(ppmDir, "ppm_data.bin").toPath(), new byte[]{(byte) 0xF9, 0, 0, 0, 0, 0, 0, 0});
        Map<CruxDataType, List<Double>> values = SimSensorPairingTest.startAppAndListen(app);

        app.sendBroadcast(new Intent(SimSensorPairingTest.DISCOVERY + "ENABLE_SIM"));
        StdSensor sensor = StdSensorManager.getInstance().registerSensor(PioneerPowerSimDevice.PIONEER_INFO);
        StdSensorProfileManager.getInstance().pairSensor(sensor, 65535, null);

        // The coasting frame gives one balance value, the added zeros two more.
        for (int second = 0; second < 20
                && values.getOrDefault(CruxDataType.POWER_BIKE_LR_BALANCE, List.of()).size() < 3; second++) {
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(List.of(0.0, 0.0, 0.0), values.get(CruxDataType.POWER_BIKE_LR_BALANCE).subList(0, 3));
    }
}
