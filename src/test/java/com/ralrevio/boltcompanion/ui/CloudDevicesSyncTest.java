package com.ralrevio.boltcompanion.ui;

import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.google.android.material.tabs.TabLayout;
import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;
import com.ralrevio.support.ui.cloud.UICloudActivity;

import org.json.JSONArray;
import org.json.JSONTokener;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import app.http.HttpConnections;
import device.StandInDevice;
import server.ServerRule;

/**
 * The device list synced with the cloud: signed in, the user pairs the device from the settings
 * tab, and the app's device sync registers it with the cloud under its serial number.
 */
@RunWith(PhoneHost.WithDevice.class)
public class CloudDevicesSyncTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ServerRule.start();
    }

    @Rule
    public final ServerRule rule = new ServerRule();

    @Test
    public void aPairedDeviceIsRegisteredWithTheCloud() {
        PhoneHost.start();
        String token = rule.server().addUser("ada@example.com", "open sesame", "Ada", "Byron").optString("token");
        BCMainActivity main = signedIn("ada@example.com", "open sesame");

        DevicePairingTest.assertShowsConnectedDevice(main, DevicePairingTest.pairFromList(main));

        String serial = String.valueOf(StandInDevice.get().settings.get(DeviceSetting.SERIAL_NUMBER));
        UiTestSupport.await(() -> devicesOnServer(token).contains(serial));
    }

    /** Starts the app and signs in from the profile tab's log-in screen, as a user does. */
    static BCMainActivity signedIn(String email, String password) {
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.bc_ma_tab_layout)).getTabAt(2).select();
        UiTestSupport.await(() -> main.findViewById(R.id.uipfu_log_in) != null);
        main.findViewById(R.id.uipfu_log_in).performClick();
        UICloudActivity login = UiTestSupport.launch(UICloudActivity.class, shadowOf(main).getNextStartedActivity());
        ((EditText) login.findViewById(R.id.ui_clif_email)).setText(email);
        ((EditText) login.findViewById(R.id.ui_clif_password)).setText(password);
        login.findViewById(R.id.ui_clif_login).performClick();
        UiTestSupport.await(login::isFinishing);
        return main;
    }

    /** The serial numbers of the user's devices, as the cloud lists them. */
    private static List<String> devicesOnServer(String token) {
        JSONArray devices = fromCloud(token, "devices");
        List<String> serials = new ArrayList<>();
        for (int i = 0; i < devices.length(); i++) serials.add(devices.optJSONObject(i).optString("serial_number"));
        return serials;
    }

    /** What the cloud lists at api/v1/{path} for the user (one object as a list of one). */
    static JSONArray fromCloud(String token, String path) {
        return UiTestSupport.onWorker(() -> {
            HttpURLConnection conn = (HttpURLConnection) HttpConnections.toServer(
                    new URL("https://www.fitcloud.example/api/v1/" + path)).openConnection();
            conn.setRequestProperty("WF-USER-TOKEN", token);
            try (Scanner in = new Scanner(conn.getInputStream(), "UTF-8")) {
                Object answer = new JSONTokener(in.useDelimiter("\\A").next()).nextValue();
                return answer instanceof JSONArray ? (JSONArray) answer : new JSONArray().put(answer);
            }
        });
    }
}
