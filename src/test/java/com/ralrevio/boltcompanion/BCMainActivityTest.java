package com.ralrevio.boltcompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ralrevio.boltcompanion.ui.onboarding.BCOnboardingActivity;
import com.ralrevio.boltcompanion.ui.profile.ProfileTabFragment;
import com.ralrevio.boltcompanion.ui.settingstab.NoBtleSettingsTabFragment;
import com.ralrevio.boltcompanion.ui.workouttab.WorkoutTabContainerFragment;
import com.ralrevio.support.managers.StdAppNotifManager;
import com.ralrevio.support.ui.UiTestSupport;
import com.ralrevio.support.ui.workouthistory.WorkoutListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BCMainActivityTest {

    @Test
    public void mainScreenHasFourTabsEachShowingItsPage() {
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.bc_ma_tab_layout);
        ViewPager pager = main.findViewById(R.id.bc_ma_pager);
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
        UiTestSupport.await(() -> pager.getCurrentItem() == 2);
        tabs.getTabAt(3).select();
        UiTestSupport.await(() -> pager.getCurrentItem() == 3);
    }

    @Test
    public void firstStartOpensOnboarding() {
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class).setup().get();

        boolean onboarding = false;
        ShadowActivity.IntentForResult next;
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
        shadowOf(main.getMainLooper()).idle();
        TabLayout tabs = main.findViewById(R.id.bc_ma_tab_layout);
        ViewPager pager = main.findViewById(R.id.bc_ma_pager);

        assertEquals(3, pager.getCurrentItem());
        assertTrue(((View) tabs.getTabAt(3).getCustomView().getParent()).isSelected());
    }
}
