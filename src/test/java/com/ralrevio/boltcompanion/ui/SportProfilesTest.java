package com.ralrevio.boltcompanion.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.ui.profile2.BCProfileAddActivity;
import com.ralrevio.boltcompanion.ui.profile2.BCProfileEditNewActivity;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.ui.profile.list.ProfileListItemView;

/**
 * The watch's sport profiles on its settings tab, with the device stand-in as a watch: a profile
 * added shows in the list.
 */
@RunWith(PhoneHost.WithWatch.class)
public class SportProfilesTest {

    @Test
    public void addedProfileShowsInTheList() {
        BCMainActivity main = DeviceListTest.connected();
        main.findViewById(R.id.bstfr_profiles_add).performClick();
        BCProfileAddActivity add = next(main, BCProfileAddActivity.class);
        // The create option appears asynchronously, so the click waits for it.
        UiTestSupport.await(() -> add.findViewById(R.id.bc_rapf_use_create_profile) != null);
        add.findViewById(R.id.bc_rapf_use_create_profile).performClick();
        BCProfileEditNewActivity edit = next(add, BCProfileEditNewActivity.class);
        // clickMenuItem fires the options item directly, with no menu on screen.
        shadowOf(edit).clickMenuItem(R.id.bc_pena_ok);

        View list = main.findViewById(R.id.bstfr_profile_list);
        UiTestSupport.await(() -> UiTestSupport.findViewWithText(list, "NEW PROFILE") != null);
        // The text must sit inside a profile row view, not just anywhere in the list.
        assertNotNull(UiTestSupport.enclosing(UiTestSupport.findViewWithText(list, "NEW PROFILE"), ProfileListItemView.class));
    }

    /**
     * Drops started intents until one names cls, then launches that activity from it. Intents
     * dropped on the way are consumed. If none matches, next becomes null and the call fails.
     */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        while (!next.getComponent().getClassName().equals(cls.getName())) {
            next = shadowOf(from).getNextStartedActivity();
        }
        return UiTestSupport.launch(cls, next);
    }
}
