/*
 * Exercises the app's workout sync against a local test server in three rounds, each ending when
 * the attached receiver reports a successful sync. A ride is stored on the phone, the app service
 * is created and the account logs in, after which the ride must appear on the server with its
 * name, summary token and FIT file. Then the summary is deleted on the server and a requested sync
 * must mark the local ride deleted. Last, a workout, a summary and a FIT file are posted the way
 * the web site does it, and the next sync must bring that ride down. The synced flag is shared by
 * all rounds and is reset to null before each requested sync.
 */
package app.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import app.fit.session.StdPeriodDao;
import app.fit.session.WorkoutId;
import app.http.HttpConnections;
import com.ralrevio.crux.fit.CruxFitTestFiles;
import com.ralrevio.support.managers.StdAppService;
import com.ralrevio.support.share.ShareSiteClient;
import com.ralrevio.support.share.WahooCloudClient;
import com.ralrevio.support.ui.UiTestSupport;
import server.ServerRule;

/**
 * The app's workout sync: a ride kept on the phone goes up when the account logs in, and its
 * deletion on the web comes back down with the next sync, as does a ride put on the web.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudWorkoutSyncTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ServerRule.start();
    }

    @Rule
    public final ServerRule rule = new ServerRule();

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Null means no successful sync seen yet; the receiver only ever sets it to true, so each wait
     * loops until it goes non-null.
     */
    private final AtomicReference<Boolean> synced = new AtomicReference<>();

    private final CloudWorkoutSyncManager.CloudSyncFinishedReceiver syncReceiver = new CloudWorkoutSyncManager.CloudSyncFinishedReceiver() {
        @Override
        protected void onSyncFinished(boolean success) {
            // A failed sync leaves the flag untouched, so the test keeps waiting rather than
            // moving on after a failure.
            if (success) synced.set(true);
        }
    };

    @Test
    public void rideGoesUpOnLogInAndADeletionAndARideOnTheWebComeDown() throws Exception {
        WorkoutId ride = UiTestSupport.storeRide(tmp.getRoot(), "Device A1B2", 7, "Morning ride");
        JSONObject user = rule.server().addUser("cat@example.com", "pw", "Cat", "Ng");

        // The service starts the app's managers; logging in adopts the ride and syncs it up
        Robolectric.buildService(StdAppService.class).create();
        // The receiver is attached before logging in, so the finish of the sync that login starts
        // is not missed.
        syncReceiver.attach(rule.app());
        final AtomicReference<Boolean> loggedIn = new AtomicReference<>();
        new WahooCloudClient(rule.app()).authorizeForEnvironment("cat@example.com", "pw", 0, new ShareSiteClient.BooleanCallback() {
            @Override
            public void onResult(boolean ok) {
                loggedIn.set(ok);
            }
        });
        // The wait is on the sync finishing, not on the login callback; the login result is only
        // checked once the sync is done.
        UiTestSupport.await(() -> synced.get() != null);
        assertTrue(loggedIn.get());

        JSONArray workouts = rule.server().getWorkouts(user.getInt("id"));
        assertEquals(1, workouts.length());
        // The summary sits in the first workout's first participant, and its summary token must
        // equal the ride's summary key.
        JSONObject summary = workouts.getJSONObject(0).getJSONArray("participants").getJSONObject(0).getJSONObject("workout_summary");
        assertEquals("Morning ride", summary.getString("name"));
        assertEquals(ride.toSummaryKey(), summary.getString("summary_token"));
        assertTrue(summary.getJSONObject("workout_file").getJSONObject("file").getString("url").endsWith(".fit"));

        // Deleted on the web, the ride is deleted on the phone by the next sync
        assertTrue(UiTestSupport.onWorker(() -> CloudSummary.deleteFromCloud(CloudId.getCurrent(), summary.getInt("id"))) > 0);
        // Cleared so that the wait below ends only on the finish of the sync requested next, not
        // on the earlier one.
        synced.set(null);
        CloudWorkoutSyncManager.getInstance().requestSyncAfter("test", 0);
        UiTestSupport.await(() -> synced.get() != null);

        assertTrue(UiTestSupport.onWorker(() -> StdPeriodDao.queryWorkoutOf(ride).isDeleted()));

        // A ride recorded elsewhere is put on the web with its FIT file; the next sync brings it down
        String token = user.getString("token");
        // Each call returns the server's JSON reply; the new workout's id is used in the paths of
        // the next two posts.
        int workout = web("/users/" + user.getInt("id") + "/workouts", token, "application/json",
                "{\"workout\":{\"name\":\"Club ride\",\"starts\":\"2021-06-01T08:00:00.000Z\",\"workout_token\":\"web-3\"}}").getInt("id");
        int summaryId = web("/workouts/" + workout + "/workout_summaries", token, "application/json",
                "{\"workout_summary\":{\"summary_token\":\"Web:3\",\"name\":\"Club ride\",\"started_at\":\"2021-06-01T08:00:00.000Z\"}}").getInt("id");
        byte[] fit = Files.readAllBytes(CruxFitTestFiles.write(tmp.newFile("web.fit"), CruxFitTestFiles.ride()).toPath());
        // The multipart body is built by hand; the FIT bytes go in as an ISO-8859-1 string, and
        // web() encodes the body as ISO-8859-1 again, so every byte reaches the server unchanged.
        web("/workouts/" + workout + "/workout_files", token, "multipart/form-data; boundary=WebFormBoundary7MA4YWxkTrZu0gW",
                "--WebFormBoundary7MA4YWxkTrZu0gW\r\nContent-Disposition: form-data; name=\"file\"; filename=\"2021-06-01-080000-Web-3-0.fit\"\r\n\r\n"
                        + new String(fit, StandardCharsets.ISO_8859_1) + "\r\n--WebFormBoundary7MA4YWxkTrZu0gW--\r\n");
        synced.set(null);
        CloudWorkoutSyncManager.getInstance().requestSyncAfter("test", 0);
        UiTestSupport.await(() -> synced.get() != null);

        // The summary token "Web:3" posted above is what makes this ride findable locally as
        // WorkoutId("Web", 3).
        StdPeriodDao pulled = UiTestSupport.onWorker(() -> StdPeriodDao.queryWorkoutOf(new WorkoutId("Web", 3)));
        assertEquals(summaryId, pulled.getSummaryCloudId());
        // 1,200,000 ms is 20 minutes, the length of the test ride written by CruxFitTestFiles.
        assertEquals(1_200_000, pulled.getDurationTotalMs());
    }

    /** A POST to the cloud's API as the web site makes it. */
    private static JSONObject web(String path, String token, String type, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) HttpConnections.toServer(new URL("https://www.fitcloud.example/api/v1" + path)).openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("WF-USER-TOKEN", token);
        conn.setRequestProperty("Content-Type", type);
        // Needed before getOutputStream, so that the request body can be written.
        conn.setDoOutput(true);
        // The stream is closed by try-with-resources before the response code is read.
        try (OutputStream os = conn.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.ISO_8859_1));
        }
        // Any status other than 200 fails the test here, before the reply is parsed as JSON.
        assertEquals(200, conn.getResponseCode());
        return new JSONObject(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
