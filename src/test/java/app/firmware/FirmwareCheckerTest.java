/*
 * Checks the query string that FirmwareChecker sends when it checks a device info answer. The test
 * starts a local HTTP server, points the app's server setting at it, runs the check once and reads
 * back the query that the server captured.
 */
package app.firmware;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.fcp.response.ReadDeviceInfoResponsePacket;
import app.http.HttpConnections;
import app.sensor.model.DeviceType;

@RunWith(RobolectricTestRunner.class)
public class FirmwareCheckerTest {

    /**
     * A sensor's device info answer (product 0x0102, vendor 0x03, hardware 0x04, model and
     * capabilities) is sent to the firmware server in the fixed 8-byte layout that the other
     * checks use: product ID, vendor, hardware version, model number, capabilities.
     */
    @Test
    public void deviceInfoCheckSendsTheFixedLayout() throws Exception {
        // Capacity one: the first request's query is kept and offer drops any later ones.
        BlockingQueue<String> queries = new ArrayBlockingQueue<>(1);
        // Port 0 lets the system pick a free port, which the server setting below reads back.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            queries.offer(exchange.getRequestURI().getQuery());
            // The declared length of 2 matches the two-byte "[]" body, an empty list for the
            // checker to parse.
            exchange.sendResponseHeaders(200, 2);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write("[]".getBytes());
            }
        });
        http.start();
        // The earlier value is saved so the finally block can put it back, or clear the setting if
        // there was none.
        String server = System.getProperty(HttpConnections.SERVER_SETTING);
        System.setProperty(HttpConnections.SERVER_SETTING, "http://127.0.0.1:" + http.getAddress().getPort());
        try {
            // Traced against the expected query: product 0x0102 gives "0102", vendor "03",
            // hardware "04", and bytes 05 to 08 close the string.
            byte[] answer = {0x20, 0x01, 0x02, 0x01, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0, 0, 0, 0};
            new FirmwareChecker(RuntimeEnvironment.getApplication(), DeviceType.WAHOO_RFLKT) {
                @Override
                protected void onUpgradeAvailable(String version, String upgradeVersion) {
                }
            }.checkFromDeviceInfo(new ReadDeviceInfoResponsePacket(answer), "1.0.0");
            // poll returns null if no request arrives within ten seconds, so a missing request
            // fails here rather than hanging.
            assertEquals("legacy=0&device_info=0102030405060708", queries.poll(10, TimeUnit.SECONDS));
        } finally {
            if (server == null) System.clearProperty(HttpConnections.SERVER_SETTING);
            else System.setProperty(HttpConnections.SERVER_SETTING, server);
            http.stop(0);
        }
    }
}
