/*
 * Builds the main activity, imports the shared test ride as a FIT file and opens History. It then
 * waits until the row's map view holds a loaded bitmap.
 */
package com.ralrevio.support.ui.workouthistory;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.crux.fit.CruxFitTestFiles;
import com.ralrevio.support.ui.UiTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A ride with a route shows its map thumbnail in its History row. */
@RunWith(RobolectricTestRunner.class)
public class HistoryThumbnailTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aRideShowsItsMapInHistory() throws Exception {
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class).setup().get();
        UiTestSupport.importFit(CruxFitTestFiles.write(tmp.newFile("ride.fit"), CruxFitTestFiles.ride()));

        UiTestSupport.showHistory(main);
        UiTestSupport.await(() -> {
            ImageView map = main.findViewById(R.id.ui_sm_li_map);
            // The null check covers a row not yet laid out; any other drawable, or a
            // BitmapDrawable without a bitmap, keeps the wait going.
            return map != null && map.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) map.getDrawable()).getBitmap() != null;
        });
    }
}
