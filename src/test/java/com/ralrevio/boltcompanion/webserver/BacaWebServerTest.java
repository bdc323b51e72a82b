package com.ralrevio.boltcompanion.webserver;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class BacaWebServerTest {

    /** Starts and stops the server the way its debug switches do. */
    private static class Server extends BacaWebServer {
        Server(Context context) {
            super(context);
        }

        void begin() {
            startServer();
        }

        void end() {
            stopServer();
        }
    }

    private Server server;

    @Before
    public void start() {
        server = new Server(RuntimeEnvironment.getApplication());
        server.begin();
        assertTrue(server.isRunning());
    }

    @After
    public void stop() {
        server.end();
    }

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

    @Test
    public void homePageLinksEveryPageAndTheConfigPageAnswers() throws Exception {
        String home = get("/");
        assertTrue(home, home.contains("<a href=\"/BCCfgManager\">BACA Cfg</a>"));
        assertTrue(home, home.contains("<a href=\"/StdCfgManager\">Config</a>"));
        assertTrue(home, home.contains("<a href=\"/intFiles\">Internal Files</a>"));

        String cfg = get("/StdCfgManager?actionId=ShowAppCfg");
        assertTrue(cfg, cfg.contains("Set Verbose"));
    }

    @Test
    public void unknownPathAnswersTheHomePage() throws Exception {
        assertTrue(get("/no/such/page").contains("BACA Web Server Home"));
    }
}
