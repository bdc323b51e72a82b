package app.ui.profile.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;

import androidx.annotation.Nullable;

import com.ralrevio.support.ui.UiTestSupport;
import com.ralrevio.support.view.StdRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.config2.StdCfgManager;

/**
 * The device's sport profile list as the watch's settings tab builds it (the device itself is not
 * needed): an added profile shows as a row, and edit mode offers its delete button.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileListTest {

    @Test
    public void addedProfileShowsAndEditModeOffersDelete() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StdRecyclerView list = new StdRecyclerView(activity);
        activity.setContentView(list);
        List<Integer> deleted = new ArrayList<>();
        ProfileListHelper profiles = new ProfileListHelper();
        profiles.attach(list, new ProfileListHelper.Listener() {
            @Override
            public void onItemClick(@Nullable String boltId, int profileId) {
            }

            @Override
            public void onItemDelete(@Nullable String boltId, int profileId) {
                deleted.add(profileId);
            }
        });

        int added = StdCfgManager.getInstance().addAppProfile("BOLT 1A2B", "Gravel", 47);
        profiles.refresh("BOLT 1A2B", false, false);
        UiTestSupport.await(() -> UiTestSupport.findViewWithText(list, "Gravel") != null);
        assertNull(UiTestSupport.findViewWithText(list, "Delete"));

        profiles.refresh("BOLT 1A2B", true, false);
        View row = UiTestSupport.enclosing(UiTestSupport.findViewWithText(list, "Gravel"), ProfileListItemView.class);
        UiTestSupport.await(() -> UiTestSupport.findViewWithText(row, "Delete") != null);
        UiTestSupport.findViewWithText(row, "Delete").performClick();
        assertEquals(List.of(added), deleted);
        assertNotNull(UiTestSupport.findViewWithText(row, "≡"));
    }
}
