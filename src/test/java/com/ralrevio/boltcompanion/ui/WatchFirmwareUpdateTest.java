package com.ralrevio.boltcompanion.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.crux.codecs.bolt.CruxBoltUpgradeAction;
import com.ralrevio.crux.codecs.bolt.CruxBoltUpgradeState;
import com.ralrevio.support.ui.UiTestSupport;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import device.StandInDevice;
import server.ServerRule;

/**
 * The watch's firmware update, with the device stand-in as a watch and the replacement server's
 * version file and package: ten taps on the version row check for it, the package is fetched and
 * pushed to the watch, which is told to install it; while it installs the settings tab shows so,
 * and once it is up to date the package is gone from the watch.
 */
@RunWith(PhoneHost.WithWatch.class)
public class WatchFirmwareUpdateTest {

    private static File watchFiles;

    @BeforeClass
    public static void start() throws Exception {
        ServerRule.start();
        watchFiles = Files.createTempDirectory("watch").toFile();
        System.setProperty(StandInDevice.FILES_SETTING, watchFiles.getPath());
    }

    @Rule
    public final ServerRule rule = new ServerRule();

    @Test
    public void tenTapsOnTheVersionInstallTheNewerFirmware() throws Exception {
        // the watch (hardware revision 1) runs 15-3000; the server has 16-3000 for it
        byte[] image = "watch firmware 16-3000".getBytes(StandardCharsets.UTF_8);
        rule.putFile("updates.example/fwu/0/1/version.json", "{\"version\": \"16-3000\"}".getBytes(StandardCharsets.UTF_8));
        rule.putFile("updates.example/fwu/0/1/fwu_16-3000.zip", zip("update/watch.bin", image));
        BCMainActivity main = DeviceListTest.connected();
        StandInDevice watch = StandInDevice.get();

        View version = main.findViewById(R.id.bstfr_info_elemnt_version);
        UiTestSupport.await(() -> UiTestSupport.findViewWithText(version, "15-3000") != null);
        for (int i = 0; i < 10; i++) version.performClick();
        assertNotNull(UiTestSupport.findViewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Checking"));

        File pushed = new File(watchFiles, "fwu/watch.bin");
        UiTestSupport.await(() -> CruxBoltUpgradeAction.INSTALL == (Integer) watch.settings.getOrDefault(StandInDevice.UPGRADE_ACTION, -1));
        assertArrayEquals(image, Files.readAllBytes(pushed.toPath()));

        watch.settings.put(DeviceSetting.UPGRADE_STATE, CruxBoltUpgradeState.INSTALLING);
        watch.report(DeviceSetting.UPGRADE_STATE);
        UiTestSupport.await(() -> main.findViewById(R.id.bc_stfi_elemnt_name) != null);
        assertEquals("Watch", ((TextView) main.findViewById(R.id.bc_stfi_elemnt_name)).getText().toString());

        watch.settings.put(DeviceSetting.UPGRADE_STATE, CruxBoltUpgradeState.UP_TO_DATE);
        watch.report(DeviceSetting.UPGRADE_STATE);
        UiTestSupport.await(() -> main.findViewById(R.id.bstfr_info_elemnt_version) != null && !pushed.exists());
        assertFalse(pushed.exists());
    }

    private static byte[] zip(String name, byte[] data) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(data);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
