package ant.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.support.managers.HardwareConnectorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.discovery.DiscoveryResult.DiscoveryStatus;
import app.sensor.std.StdDiscoveryManager;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorManager;
import hardware.connector.DeviceConstants.Transport;
import hardware.connector.DeviceStatus.HardwareState;

@RunWith(RobolectricTestRunner.class)
public class AntNotAvailableTest {

    /**
     * The phone has no ANT radio and no ANT services: from the app's start, the hardware connector
     * reports ANT not supported, a sensor search records that for ANT, and an ANT power meter
     * paired through the app's sensor manager, whose connection asks to search, stays unconnected.
     */
    @Test
    public void antIsReportedNotAvailable() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(BCMainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();

        app.sendBroadcast(new Intent("com.ralrevio.support.stdsensors.StdSensorManager.PAIR_ANT")
                .putExtra("cp", "ANT_PIONEER_PM_L"));
        StdDiscoveryManager.getInstance().startDiscovery(() -> null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));

        assertEquals(HardwareState.HARDWARE_NOT_SUPPORTED,
                HardwareConnectorManager.getInstance().getHardwareState(Transport.ANT));
        assertFalse(StdDiscoveryManager.getInstance().isAntEnabled());
        assertEquals(DiscoveryStatus.HARDWARE_NOT_SUPPORTED,
                StdDiscoveryManager.getInstance().getDiscoveryState(Transport.ANT));
        StdSensor antSensor = null;
        for (StdSensor sensor : StdSensorManager.getInstance().getSensors()) {
            if (sensor.getDeviceParams().hasDeviceNumber(1885)) {
                antSensor = sensor;
            }
        }
        assertNotNull(antSensor);
        assertFalse(antSensor.isConnectedState());
    }
}
