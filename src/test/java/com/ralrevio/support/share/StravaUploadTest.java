package com.ralrevio.support.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import app.fit.session.FitFile;
import app.fit.session.WorkoutId;
import app.http.HttpConnections;
import app.units.TimeInstant;
import server.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class StravaUploadTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ServerRule.start();
    }

    @Rule
    public final ServerRule rule = new ServerRule();

    /** What the upload listener heard: the site's workout id, or the error. */
    private final AtomicReference<Object> outcome = new AtomicReference<>();

    private final ShareSite2.UploadListener listener = new ShareSite2.UploadListener() {
        @Override
        public void onSuccess(WorkoutId workout, ShareSite site, String siteWorkoutId) {
            outcome.set("ok " + siteWorkoutId);
        }

        @Override
        public void onError(WorkoutId workout, ShareSite site, ShareSiteUploadError uploadResult) {
            outcome.set(uploadResult);
        }

        @Override
        public void onStep(WorkoutId workout, ShareSite site, int step) {
        }

        @Override
        public void onProgress(WorkoutId workout, ShareSite site, int progressPercentage) {
        }
    };

    private FitFile fitFile() throws Exception {
        File dir = Files.createTempDirectory("fit").toFile();
        FitFile fitFile = new FitFile(dir, "ELEMNT BOLT A1B2", 7, TimeInstant.now());
        Files.write(fitFile.getFile().toPath(), new byte[]{14, 16, 1, 2, 3, 4});
        return fitFile;
    }

    /**
     * The user approves in the browser: the site redirects to the app with a code.
     */
    private static String approve(String authUrl) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) HttpConnections.toServer(new URL(authUrl)).openConnection();
        conn.setInstanceFollowRedirects(false);
        assertEquals(302, conn.getResponseCode());
        return Uri.parse(conn.getHeaderField("Location")).getQueryParameter("code");
    }

    @Test
    public void signedInClientUploadsTheFitFile() throws Exception {
        StravaClient client = new StravaClient(rule.app());
        String code = ServerRule.onWorker(() -> approve(client.getAuthUrl()));
        final AtomicReference<Boolean> authorized = new AtomicReference<>();
        client.authorize(authorized::set, code);
        ServerRule.await(() -> authorized.get() != null);
        assertTrue(authorized.get());
        assertTrue(client.isAuthorized());

        FitFile fitFile = fitFile();
        client.uploadFitFile2(fitFile, listener);
        ServerRule.await(() -> outcome.get() != null);

        JSONArray uploads = rule.server().getUploads();
        JSONObject upload = uploads.getJSONObject(uploads.length() - 1);
        assertEquals("ok " + upload.getInt("id"), outcome.get());
        assertEquals("www.strava.com", upload.getString("host"));
        assertEquals(fitFile.getFileName(), upload.getString("file"));
        assertEquals(6, upload.getInt("size"));
        assertEquals("fit", upload.getJSONObject("fields").getString("data_type"));
    }

    @Test
    public void tokenTheSiteNeverGaveIsAnAuthError() throws Exception {
        int uploadsBefore = rule.server().getUploads().length();
        StravaClient client = new StravaClient(rule.app());
        client.setTokens("not-given-by-the-site", null);

        client.uploadFitFile2(fitFile(), listener);
        ServerRule.await(() -> outcome.get() != null);

        assertEquals(ShareSite2.UploadStatus.AUTH_ERROR, ((ShareSiteUploadError) outcome.get()).getType());
        assertEquals(uploadsBefore, rule.server().getUploads().length());
        assertNull(client.getRefreshToken());
    }
}
