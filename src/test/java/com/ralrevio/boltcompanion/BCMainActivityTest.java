/*
 * Drives BCMainActivity under Robolectric and checks what its first screens do. The checks cover
 * the four tabs and the page fragment behind each one, the onboarding activity started for a
 * result on first start, and the settings tab chosen when the activity is started with the
 * live-track-issue action. The last test sets the alpha app profile, opens the hidden menu on the
 * profile tab and follows one of its entries to a confirmation dialog.
 */
package com.ralrevio.boltcompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ralrevio.boltcompanion.ui.onboarding.BCOnboardingActivity;
import com.ralrevio.boltcompanion.ui.profile.ProfileTabFragment;
import com.ralrevio.boltcompanion.ui.settingstab.NoBtleSettingsTabFragment;
import com.ralrevio.boltcompanion.ui.workouttab.WorkoutTabContainerFragment;
import com.ralrevio.crux.data_types.CruxAppProfileType;
import com.ralrevio.support.managers.StdAppNotifManager;
import com.ralrevio.support.ui.UiTestSupport;
import com.ralrevio.support.ui.workouthistory.WorkoutListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.config2.StdCfgManager;

@RunWith(RobolectricTestRunner.class)
public class BCMainActivityTest {

    @Test
    public void mainScreenHasFourTabsEachShowingItsPage() {
        // setup() takes the activity through create, start and resume before any view is looked
        // up.
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.bc_ma_tab_layout);
        ViewPager pager = main.findViewById(R.id.bc_ma_pager);
        // The page assertions below depend on the pager's adapter being the app's
        // MainPagerAdapter, whose item index matches the tab index.
        MainPagerAdapter pages = (MainPagerAdapter) pager.getAdapter();

        assertEquals(4, tabs.getTabCount());
        assertEquals(4, pages.getCount());
        assertTrue(pages.getItem(0) instanceof WorkoutTabContainerFragment);
        assertTrue(pages.getItem(1) instanceof WorkoutListFragment);
        assertTrue(pages.getItem(2) instanceof ProfileTabFragment);
        // Location permission is not granted, so the settings tab asks for the Bluetooth setup.
        Fragment settings = pages.getItem(3);
        assertTrue(settings instanceof NoBtleSettingsTabFragment);

        tabs.getTabAt(2).select();
        // The test waits until the pager reports the selected index, so a tab is proven to move
        // the pager to the page with the same position.
        UiTestSupport.await(() -> pager.getCurrentItem() == 2);
        tabs.getTabAt(3).select();
        UiTestSupport.await(() -> pager.getCurrentItem() == 3);
    }

    @Test
    public void firstStartOpensOnboarding() {
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class).setup().get();

        boolean onboarding = false;
        ShadowActivity.IntentForResult next;
        // Every activity started for a result is drained. The last one that names the onboarding
        // class decides the outcome, and only request code 12000 counts.
        while ((next = shadowOf(main).getNextStartedActivityForResult()) != null) {
            if (next.intent.getComponent() != null
                    && next.intent.getComponent().getClassName().equals(BCOnboardingActivity.class.getName())) {
                onboarding = next.requestCode == 12000;
            }
        }
        assertTrue(onboarding);
    }

    @Test
    public void liveTrackIssueOnAColdStartOpensTheSettingsTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BCMainActivity.class)
                .setAction(StdAppNotifManager.LIVE_TRACK_ISSUE_CHANNEL);
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class, intent).setup().get();
        // Idling the main looper lets posted work run first, including the work that handles the
        // intent's action, before the tab is checked.
        shadowOf(main.getMainLooper()).idle();
        TabLayout tabs = main.findViewById(R.id.bc_ma_tab_layout);
        ViewPager pager = main.findViewById(R.id.bc_ma_pager);

        assertEquals(3, pager.getCurrentItem());
        // The selected state is read from the parent of the tab's custom view, which is the tab's
        // own view in the layout.
        assertTrue(((View) tabs.getTabAt(3).getCustomView().getParent()).isSelected());
    }

    @Test
    public void alphaMenuDeleteDaySummariesEntryAsksToDelete() {
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class).setup().get();
        // The profile is switched after setup and before the profile tab is opened, so the
        // avatar's menu is built for the alpha profile.
        StdCfgManager.getInstance().setAppProfile(null, CruxAppProfileType.ALPHA);
        TabLayout tabs = main.findViewById(R.id.bc_ma_tab_layout);
        ViewPager pager = main.findViewById(R.id.bc_ma_pager);
        tabs.getTabAt(2).select();
        UiTestSupport.await(() -> pager.getCurrentItem() == 2 && main.findViewById(R.id.uipfu_avatar) != null);

        // six taps on the avatar open the support and test menu
        for (int i = 0; i < 6; i++) main.findViewById(R.id.uipfu_avatar).performClick();
        shadowOf(main.getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        int entry = -1;
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            // Every entry is compared and the last match wins. If no entry matches, entry stays -1
            // and the click below has no valid item.
            if ("Delete 24/7 Day Summaries".contentEquals((CharSequence) menu.getListView().getAdapter().getItem(i))) entry = i;
        }
        shadowOf(menu).clickOnItem(entry);
        shadowOf(main.getMainLooper()).idle();

        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // A new dialog must be showing, which proves the entry opened a confirmation rather than
        // leaving the menu on top.
        assertTrue(confirm != menu && confirm.isShowing());
        assertEquals("Delete all 24/7 day summary data on this device?", shadowOf(confirm).getMessage().toString());
    }
}
