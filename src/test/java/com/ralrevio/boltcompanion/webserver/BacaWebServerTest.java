package com.ralrevio.boltcompanion.webserver;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ralrevio.boltcompanion.BCMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class BacaWebServerTest {

    /**
     * Fetches a page and returns its whole body decoded as UTF-8. getInputStream throws on a
     * refused connection or an HTTP error status, so any such case fails the calling test. The
     * connection is disconnected in the finally block even when reading fails.
     */
    private static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8.name());
        } finally {
            c.disconnect();
        }
    }

    /**
     * The app started as the launcher starts it, the debug switch of the web server that
     * BCApplication registered starts it: the home page links every page, the config page
     * answers and an unknown path gives the home page. The stop broadcast stops it.
     */
    @Test
    public void debugSwitchStartsTheServerAndItAnswersItsPages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Built with the launcher's intent so the activity starts exactly as it does from the home
        // screen.
        Robolectric.buildActivity(BCMainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        app.sendBroadcast(new Intent("com.ralrevio.support.webserver.StdWebServerManager.START"));
        // Lets the START receiver run on the main thread before the first request is made.
        shadowOf(Looper.getMainLooper()).idle();

        String home = get("/");
        assertTrue(home, home.contains("<a href=\"/BCCfgManager\">BACA Cfg</a>"));
        assertTrue(home, home.contains("<a href=\"/StdCfgManager\">Config</a>"));
        assertTrue(home, home.contains("<a href=\"/intFiles\">Internal Files</a>"));

        String cfg = get("/StdCfgManager?actionId=ShowAppCfg");
        assertTrue(cfg, cfg.contains("Set Verbose"));

        // A 404 would make getInputStream throw, so this call succeeding at all shows the unknown
        // path is answered with the home page.
        assertTrue(get("/no/such/page").contains("BACA Web Server Home"));

        app.sendBroadcast(new Intent("com.ralrevio.support.webserver.StdWebServerManager.STOP"));
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing listening on 8080 the connection is refused, which HttpURLConnection
        // reports as ConnectException.
        assertThrows(ConnectException.class, () -> get("/"));
    }
}
