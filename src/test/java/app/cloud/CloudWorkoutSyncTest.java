package app.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.fit.session.StdPeriodDao;
import app.fit.session.WorkoutId;
import server.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class CloudWorkoutSyncTest {

    @Rule
    public final ServerRule rule = new ServerRule();

    private static List<CloudWorkout> pull(CloudId cloudId, long sinceMs) throws Exception {
        final List<CloudWorkout> workouts = new ArrayList<>();
        assertTrue(ServerRule.onWorker(() -> CloudWorkout.fetchAll(cloudId, sinceMs, workouts,
                new ArrayList<CloudParticipant>(), new ArrayList<CloudSummary>(), new ArrayList<CloudWorkoutUpload>())));
        return workouts;
    }

    @Test
    public void workoutGoesUpAndComesBackDown() throws Exception {
        JSONObject user = rule.server().addUser("cat@example.com", "pw", "Cat", "Ng");
        CloudId cloudId = new CloudId(user.getInt("id"), user.getString("token"), Endpoints.PRODUCTION);
        long startMs = 1700000000000L;

        StdPeriodDao period = StdPeriodDao.createWorkout(cloudId, new WorkoutId("ELEMNT BOLT A1B2", 7), startMs);
        period.setName("Morning ride");
        CloudWorkoutDao local = CloudWorkoutDao.newForUser(cloudId);
        local.copyFromWorkout(period);

        CloudWorkout created = ServerRule.onWorker(() -> CloudWorkout.commitWorkout(cloudId, local));
        assertTrue(created.getId() > 0);

        List<CloudWorkout> pulled = pull(cloudId, 0);
        assertEquals(1, pulled.size());
        assertEquals(created.getId(), pulled.get(0).getId());
        assertEquals("ELEMNT BOLT A1B2:7", pulled.get(0).getWorkoutToken());
        assertEquals("Morning ride", pulled.get(0).getName());
        assertEquals(startMs, pulled.get(0).getStartTimeMs());

        // A later change goes up to the same cloud workout and is all that the next pull brings
        long lastPullMs = CloudSyncManager.getLatestTimeMs(0, pulled);
        Thread.sleep(5);
        local.copyFromCloudWorkout(created);
        period.setName("Evening ride");
        local.copyFromWorkout(period);
        CloudWorkout updated = ServerRule.onWorker(() -> CloudWorkout.commitWorkout(cloudId, local));
        assertEquals(created.getId(), updated.getId());

        List<CloudWorkout> changes = pull(cloudId, lastPullMs);
        assertEquals(1, changes.size());
        assertEquals("Evening ride", changes.get(0).getName());
        assertEquals(0, pull(cloudId, CloudSyncManager.getLatestTimeMs(0, changes)).size());
    }
}
