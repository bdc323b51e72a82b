/*
 * Replays the positions recorded in a FIT file through a MockLocationProvider on its own thread.
 * parseAndPlay reads one record at a time. Each record with a valid position updates the latitude,
 * longitude and altitude fields and is pushed at once, and the loop then sleeps so positions come
 * out at the playback rate. While paused, the last position is pushed again each round instead of
 * reading on. An interrupt ends playback at the next sleep.
 */
package app.route.task.mock;

import androidx.annotation.NonNull;

import com.ralrevio.crux.fit.CruxFitParser;
import com.ralrevio.crux.fit.ICruxFitRecordMesg;

import app.log.Log2;
import app.units.Angle;

public class MockFitPlayer extends Thread {
    @NonNull
    private final static String TAG = "MockFitPlayer";

    @NonNull private final String path;
    @NonNull private final MockLocationProvider locationProvider;
    private boolean positionPublished = false;
    /**
     * Records per second. The constructor keeps 1 unless given a positive value, so zero or a
     * negative rate never reaches the division in the sleep.
     */
    private int playbackRate = 1;
    private double latitude = 0;
    private double longitude = 0;
    private double altitude = 0;
    /**
     * Volatile because togglePause writes it from another thread while the player loop reads it.
     */
    private volatile boolean paused = false;

    public MockFitPlayer(@NonNull String path, int playbackRate, @NonNull MockLocationProvider locationProvider) {
        Log2.d(TAG, "MockFitPlayer", path, playbackRate);
        this.path = path;
        if (playbackRate > 0)
            this.playbackRate = playbackRate;
        this.locationProvider = locationProvider;
    }

    private void parseAndPlay() throws InterruptedException {
        CruxFitParser parser = new CruxFitParser(path) {
            @Override
            protected void onRecordMesg(@NonNull ICruxFitRecordMesg mesg) {
                super.onRecordMesg(mesg);

                Integer lat = mesg.getPositionLat();
                Integer lng = mesg.getPositionLong();

                if (lng != null && lat != null) {
                    latitude = Angle.binaryToDegrees(lat);
                    longitude = Angle.binaryToDegrees(lng);

                    if (latitude < -90 || latitude > 90) {
                        Log2.e(TAG, "onRecordMesg junk lat", latitude, longitude);
                        return;
                    }

                    Float alt = mesg.getAltitude();
                    // A record without altitude reuses the previous altitude.
                    if (alt != null)
                        altitude = alt;
                    locationProvider.pushLocation(latitude, longitude, altitude);
                    positionPublished = true;
                }
            }
        };

        boolean fileLoaded = true;

        while (fileLoaded) {
            // If no record has been read yet, this pushes 0, 0, 0.
            if (paused) {
                // Load last location
                locationProvider.pushLocation(latitude, longitude, altitude);
                positionPublished = true;
            } else {
                // Load next location
                fileLoaded = parser.parseNextSync();
            }
            // Only rounds that pushed a position sleep, so records without a position pass with no
            // delay. The delay is 1000 / playbackRate in integer ms: rate 3 gives 333 ms.
            if (positionPublished) {
                synchronized (this) {
                    Thread.sleep(1000 / playbackRate);
                }
            }
            positionPublished = false;
        }
    }

    /**
     * Pause/Unpause mocking of locations. If paused, the current location is pushed again instead of reading the next fit file record.
     * */
    public void togglePause() {
        paused = !paused;
    }

    @Override
    public void run() {
        try {
            parseAndPlay();
        } catch (InterruptedException e) {
            // interrupted: playback stops
        }
    }
}
