/*
 * Exercises BCRouteImportActivity, which receives ACTION_VIEW intents for files. The helper open
 * builds those intents for files written to a temporary folder or for a content URI. A GPX file
 * goes through the confirmation dialog, becomes a stored route handed to BCMainActivity, and is
 * then followed through the route list: a pull-to-refresh sync, the details screen, and deletion
 * by swipe. The other tests check that a non-GPX file finishes the screen without asking, and that
 * content from a provider is not read on the main thread.
 */
package com.ralrevio.boltcompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.config2.FileManager;
import app.route.sync.ParseRoute;
import app.routes2.StdRouteManager;
import app.routes2.StdRouteSyncManager;

import com.ralrevio.boltcompanion.ui.routes.BCRouteListActivity;
import com.ralrevio.crux.route.CruxRouteId;
import com.ralrevio.support.ui.common.UISummaryMapItem;
import com.ralrevio.support.ui.UiTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class BCRouteImportActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BCRouteImportActivity open(Uri uri) {
        Intent view = new Intent(Intent.ACTION_VIEW, uri)
                .setClass(RuntimeEnvironment.getApplication(), BCRouteImportActivity.class);
        // The explicit class makes the view intent reach this activity directly, with the URI as
        // its data.
        return Robolectric.buildActivity(BCRouteImportActivity.class, view).setup().get();
    }

    private File write(String name, String text) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A finger put down at (x0, y0) and moved in ten steps to (x1, y1), where it is lifted. */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        // Move events are 10 ms apart and the lift comes 10 ms after the last move. A drag from
        // y=50 to y=450 moves 40 px per step.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /**
     * The route made from a shared file is listed, stays after a pull-to-refresh sync (no cloud
     * account here), shows its climb on the details screen, and is deleted by a swipe.
     */
    @Test
    public void gpxSharedByAnotherAppBecomesARoute() throws Exception {
        // Three points 0.01° of latitude apart span about 2.22 km, shown as 1.38 mi. The elevation
        // rises from 400 m to 550 m to 700 m, a 300 m climb, which is about 984 ft.
        File gpx = write("hill.gpx", "<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><name>Hill climb</name><trkseg>"
                + "<trkpt lat=\"47.000\" lon=\"8.000\"><ele>400</ele></trkpt>"
                + "<trkpt lat=\"47.010\" lon=\"8.000\"><ele>550</ele></trkpt>"
                + "<trkpt lat=\"47.020\" lon=\"8.000\"><ele>700</ele></trkpt>"
                + "</trkseg></trk></gpx>");
        BCRouteImportActivity screen = open(Uri.fromFile(gpx));

        UiTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(confirm);
        // Accepting the dialog imports the route, and the screen then finishes.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UiTestSupport.await(screen::isFinishing);

        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(BCMainActivity.class.getName(), main.getComponent().getClassName());
        // The new route's id travels to the main activity in the "cruxRouteId" extra, and the
        // route's file must already exist on disk.
        CruxRouteId routeId = CruxRouteId.fromIntent(main, "cruxRouteId");
        assertNotNull(routeId);
        File routeFile = FileManager.getInstance().getRouteFileForId(routeId);
        assertTrue(routeFile.isFile());

        // The main activity is built with the very intent the import started, so it receives the
        // route id.
        BCMainActivity home = Robolectric.buildActivity(BCMainActivity.class, main).setup().get();
        BCRouteListActivity.launch(home);
        BCRouteListActivity list = UiTestSupport.launch(BCRouteListActivity.class, shadowOf(home).getNextStartedActivity());
        StdRouteSyncManager sync = StdRouteManager.getInstance().getRouteProviders();
        UiTestSupport.await(() -> UiTestSupport.showsText(list, "Hill climb") && !sync.isSyncing());
        SwipeRefreshLayout puller = list.findViewById(R.id.slf_refresh_puller);
        // A 400 px downward drag from near the top of the list triggers the refresh gesture.
        drag(puller, 100, 50, 100, 450);
        assertTrue(puller.isRefreshing());
        // A last sync date above zero shows that a sync finished and did not just start.
        UiTestSupport.await(() -> sync.getLastSyncDate() > 0 && !sync.isSyncing());
        assertNotNull(ParseRoute.findLocal(routeId));
        assertTrue(UiTestSupport.showsText(list, "Hill climb"));

        View row = UiTestSupport.enclosing(UiTestSupport.findViewWithText(list.getWindow().getDecorView(), "Hill climb"), UISummaryMapItem.class);
        row.performClick();
        // The details header shows the distance and the climb in one line, the list in two
        UiTestSupport.await(() -> UiTestSupport.showsText(list, "1.38mi  984ft"));
        list.findViewById(R.id.bcrmf_select_reverse).performClick();
        // Reversing the route turns the 300 m climb into a descent, so the climb reads 0 ft while
        // the distance stays the same.
        UiTestSupport.await(() -> UiTestSupport.showsText(list, "1.38mi  0ft"));

        // Opened again (Robolectric's back press finishes the activity rather than popping its fragments)
        BCRouteListActivity.launch(home);
        BCRouteListActivity again = UiTestSupport.launch(BCRouteListActivity.class, shadowOf(home).getNextStartedActivity());
        UiTestSupport.await(() -> UiTestSupport.findViewWithText(again.getWindow().getDecorView(), "Hill climb") != null);
        View item = UiTestSupport.enclosing(UiTestSupport.findViewWithText(again.getWindow().getDecorView(), "Hill climb"), UISummaryMapItem.class);
        // Vertical midpoint of the row, so the swipe stays inside it.
        float y = item.getTop() + item.getHeight() / 2f;
        // The swipe runs right to left, from 5 px inside the row's right edge to x=5.
        drag(again.findViewById(R.id.slf_list), item.getWidth() - 5, y, 5, y);
        AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
        // The delete prompt must be a new dialog, not the import confirmation that is still the
        // last one recorded from earlier.
        assertNotSame(confirm, delete);
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UiTestSupport.await(() -> ParseRoute.findLocal(routeId) == null);
        // Deleting the route also removes its file, not only the local record.
        assertFalse(routeFile.exists());
    }

    @Test
    public void fileOfAnotherKindIsTurnedAwayWithoutAsking() throws Exception {
        // A .kml file is refused: no dialog is shown, the screen finishes, and the main activity
        // is started with no route id.
        BCRouteImportActivity screen = open(Uri.fromFile(write("notes.kml", "<kml/>")));

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(screen.isFinishing());
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(BCMainActivity.class.getName(), main.getComponent().getClassName());
        assertNull(CruxRouteId.fromIntent(main, "cruxRouteId"));
    }

    /** A file from another app's provider is copied off the main thread, so the screen does not freeze meanwhile. */
    @Test
    public void sharedFileIsCopiedOffTheMainThread() {
        Uri uri = Uri.parse("content://com.example.drive/files/ride.gpx");
        AtomicBoolean readOnMain = new AtomicBoolean();
        // The supplier records whether the content is read on the main looper's thread and returns
        // a minimal GPX document.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            readOnMain.set(Looper.getMainLooper().isCurrentThread());
            return new ByteArrayInputStream("<gpx version=\"1.1\"/>".getBytes(StandardCharsets.UTF_8));
        });
        open(uri);

        // The dialog is used as the sign that the read has happened. If the supplier were never
        // called, the flag would also stay false.
        UiTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(readOnMain.get());
    }
}
