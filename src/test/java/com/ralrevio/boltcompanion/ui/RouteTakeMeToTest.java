package com.ralrevio.boltcompanion.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.stream.Stream;

import device.StandInDevice;
import server.ServerRule;

/**
 * "Take me to", chosen from the route list's menu with the device connected: a tap on its map gets
 * the server's directions there, and Select puts the route on the device and shows the list again.
 */
@RunWith(PhoneHost.WithDevice.class)
public class RouteTakeMeToTest {

    @Rule
    public final ServerRule rule = new ServerRule();

    /**
     * Shared by the class setup and the test: the device's files land under it, and the final
     * check walks it.
     */
    private static File folder;

    @BeforeClass
    public static void serverAndDeviceFolder() throws IOException {
        ServerRule.start();
        folder = Files.createTempDirectory("device-files").toFile();
        System.setProperty(StandInDevice.FILES_SETTING, folder.getPath());
    }

    @Test
    public void selectPutsTheRouteOnTheDeviceAndShowsTheListAgain() throws IOException {
        BCMainActivity main = DeviceListTest.connected();
        // This becomes the start of the directions request: latitude 47.0 and longitude 8.0 appear
        // in the registered path as 8.000000,47.000000, longitude first.
        Location here = new Location(LocationManager.PASSIVE_PROVIDER);
        here.setLatitude(47.0);
        here.setLongitude(8.0);
        shadowOf(main.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here);
        Activity list = DeviceRoutesTest.openRouteList(main);
        // The menu button only exists once the list is laid out, so the click waits for it.
        UiTestSupport.await(() -> list.findViewById(R.id.sfml2_button) != null);
        list.findViewById(R.id.sfml2_button).performClick();
        // The menu item is matched by its string resource, and the click goes to the text's parent
        // row rather than the text view.
        String item = list.getString(R.string.routes_Take_me_to_ddd);
        UiTestSupport.await(() -> UiTestSupport.findViewWithText(list.getWindow().getDecorView(), item) != null);
        ((View) UiTestSupport.findViewWithText(list.getWindow().getDecorView(), item).getParent()).performClick();
        UiTestSupport.await(() -> list.findViewById(R.id.brtmtf_map) != null);

        // the directions from here to the point tapped on the map
        MapView mapView = list.findViewById(R.id.brtmtf_map);
        // A one-element array lets the callback store the map, since a lambda can only capture
        // effectively final locals.
        MapboxMap[] map = new MapboxMap[1];
        mapView.getMapAsync(m -> map[0] = m);
        UiTestSupport.await(() -> map[0] != null);
        // Point (30, 40) is the same screen point the touch events below use, so this is the
        // coordinate the tap resolves to.
        LatLng to = map[0].fromScreenLocation(new PointF(30, 40));
        // The path must match the app's request exactly: cycling profile, then start and end as
        // longitude,latitude. %f with Locale.US gives six decimals with a decimal point. The reply
        // holds one route with one step.
        rule.putFile(String.format(Locale.US, "api.mapbox.com/directions/v5/mapbox/cycling/8.000000,47.000000;%f,%f", to.getLongitude(), to.getLatitude()),
                ("{\"routes\":[{\"geometry\":\"_p~iF~ps|U_ulLnnqC\",\"distance\":1200,\"legs\":[{\"steps\":[{\"name\":\"Lake Road\","
                        + "\"distance\":1200,\"maneuver\":{\"type\":\"depart\",\"instruction\":\"Go\",\"location\":[8.0,47.0]}}]}]}]}").getBytes(StandardCharsets.UTF_8));
        // A down then an up at the same point, 10 ms apart, forms a tap on the map.
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 40, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 30, 40, 0));
        // The wait holds until the Select button is on screen.
        UiTestSupport.await(() -> list.findViewById(R.id.brtmtf_select).isShown());

        list.findViewById(R.id.brtmtf_select).performClick();
        // After Select, the map view is gone and the list's menu button is shown again.
        UiTestSupport.await(() -> list.findViewById(R.id.brtmtf_map) == null && list.findViewById(R.id.sfml2_button).isShown());
        try (Stream<Path> held = Files.walk(folder.toPath())) {
            // Exactly one regular file whose path contains a /routes/ segment must exist; zero or
            // two fail.
            assertEquals(1, held.filter(p -> p.toString().contains("/routes/") && p.toFile().isFile()).count());
        }
    }
}
