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

import java.util.concurrent.atomic.AtomicReference;

import app.fit.session.StdPeriodDao;
import app.fit.session.WorkoutId;
import com.ralrevio.support.managers.StdAppService;
import com.ralrevio.support.share.ShareSite2;
import com.ralrevio.support.share.WahooCloudClient;
import com.ralrevio.support.ui.UiTestSupport;
import server.ServerRule;

/**
 * The app's workout sync: a ride kept on the phone goes up when the account logs in, and its
 * deletion on the web comes back down with the next sync.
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

    private final AtomicReference<Boolean> synced = new AtomicReference<>();

    private final CloudWorkoutSyncManager.CloudSyncFinishedReceiver syncReceiver = new CloudWorkoutSyncManager.CloudSyncFinishedReceiver() {
        @Override
        protected void onSyncFinished(boolean success) {
            if (success) synced.set(true);
        }
    };

    @Test
    public void rideGoesUpOnLogInAndADeletionOnTheWebComesDown() throws Exception {
        WorkoutId ride = UiTestSupport.storeRide(tmp.getRoot(), "Device A1B2", 7, "Morning ride");
        JSONObject user = rule.server().addUser("cat@example.com", "pw", "Cat", "Ng");

        // The service starts the app's managers; logging in adopts the ride and syncs it up
        Robolectric.buildService(StdAppService.class).create();
        syncReceiver.attach(rule.app());
        final AtomicReference<Boolean> loggedIn = new AtomicReference<>();
        new WahooCloudClient(rule.app()).authorizeForEnvironment("cat@example.com", "pw", 0, new ShareSite2.BooleanCallback() {
            @Override
            public void onResult(boolean ok) {
                loggedIn.set(ok);
            }
        });
        UiTestSupport.await(() -> synced.get() != null);
        assertTrue(loggedIn.get());

        JSONArray workouts = rule.server().getWorkouts(user.getInt("id"));
        assertEquals(1, workouts.length());
        JSONObject summary = workouts.getJSONObject(0).getJSONArray("participants").getJSONObject(0).getJSONObject("workout_summary");
        assertEquals("Morning ride", summary.getString("name"));
        assertEquals(ride.toSummaryKey(), summary.getString("summary_token"));
        assertTrue(summary.getJSONObject("workout_file").getJSONObject("file").getString("url").endsWith(".fit"));

        // Deleted on the web, the ride is deleted on the phone by the next sync
        assertTrue(UiTestSupport.onWorker(() -> CloudSummary.deleteFromCloud(CloudId.getCurrent(), summary.getInt("id"))) > 0);
        synced.set(null);
        CloudWorkoutSyncManager.getInstance().requestSyncAfter("test", 0);
        UiTestSupport.await(() -> synced.get() != null);

        assertTrue(UiTestSupport.onWorker(() -> StdPeriodDao.queryWorkoutOf(ride).isDeleted()));
    }
}
