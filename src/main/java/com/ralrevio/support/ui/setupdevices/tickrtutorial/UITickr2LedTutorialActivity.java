/*
 * Hosts Tickr2LedTutorialFragment and records whether the user finished it. The completed flag
 * lives in the showTickrLED shared preferences under hasCompletedTutorial. Callers read it with
 * hasCompletedTutorial and clear it with resetTutorial. launch stores the product type and an
 * animation flag as intent extras. createInitialFragment and finish read those extras back, so the
 * enter and exit slide animations stay paired.
 */
package com.ralrevio.support.ui.setupdevices.tickrtutorial;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.sensor.model.DeviceType;
import com.ralrevio.boltcompanion.R;
import app.util.SharedPrefs;

import com.ralrevio.support.ui.common.FragmentHostActivity;

public class UITickr2LedTutorialActivity extends FragmentHostActivity implements Tickr2LedTutorialFragment.TutorialCallbacks {

    @NonNull
    private static final String TAG = "UITickr2LedTutorialActivity";

	/**
	 * Every accessor opens the same preferences name, so reads and writes agree on the storage
	 * location.
	 */
	private static SharedPrefs getPrefs(@NonNull Context c) {
		return new SharedPrefs(c, "showTickrLED");
	}

	/**
	 * Reads false until onCompleted has run, and again after resetTutorial.
	 */
	public static boolean hasCompletedTutorial(@NonNull Context c) {
		SharedPrefs prefs = getPrefs(c);
		return prefs.getBoolean("hasCompletedTutorial", false);
	}

    public static void resetTutorial(@NonNull Context c) {
        SharedPrefs prefs = getPrefs(c);
        prefs.putBoolean2("hasCompletedTutorial", false);
    }

    /**
     * Launch the activity.
     */
    public static void launch(@NonNull Activity a, @NonNull DeviceType productType, boolean animateUpDown) {
        // The slide animation is overridden right after startActivity so that it applies to this
        // transition. finish reads the same animateUD extra to play the matching slide on exit.
        Log2.verbose(TAG, "launch", a, productType);

        Intent launch = new Intent(a, UITickr2LedTutorialActivity.class);
        launch.putExtra("productType", productType);
        launch.putExtra("animateUD", animateUpDown);
        a.startActivity(launch);

        if (animateUpDown)
            a.overridePendingTransition(R.anim.slide_bottom_to_top_in, R.anim.slide_bottom_to_top_out);
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    @Override // FragmentHostActivity
    @Nullable
    protected Fragment createInitialFragment() {
        Intent launchIntent = getLaunchIntent();

        // An intent without a productType extra finishes the activity and returns null, so no
        // fragment is shown.
        DeviceType productType = (DeviceType) launchIntent.getSerializableExtra("productType");

        if (productType == null) {
            Log2.error(TAG, "createFragment no product type");
            finish();
            return null;
        }

        // The options menu is always requested here. Its exit item calls onExit, which in this
        // activity closes without recording completion.
        return Tickr2LedTutorialFragment.newInstance(productType, true);
    }

    //
    // TutorialCallbacks
    //

    @Override // TutorialCallbacks
    public void onExit() {
        // Leaving through the menu does not touch the stored flag, so hasCompletedTutorial keeps
        // its previous value.
        Log2.verbose(TAG, "onExit");
        finish();
    }

    @Override // TutorialCallbacks
    public void onCompleted() {
        // The flag is written before finish, so it is already stored by the time the activity
        // closes.
        SharedPrefs prefs = getPrefs(this);
        prefs.putBoolean2("hasCompletedTutorial", true);
        finish();
    }

    //
    // FragmentHostActivity
    //

    @Override // Activity
    public void finish() {
        // Every exit path goes through here, including the early finish in createInitialFragment.
        // The top-to-bottom slide is applied only when the launch requested the up-down animation.
        super.finish();

        Intent launchIntent = getLaunchIntent();
        boolean animateUpDown = launchIntent.getBooleanExtra("animateUD", false);

        if (animateUpDown)
           overridePendingTransition(R.anim.slide_top_to_bottom_in, R.anim.slide_top_to_bottom_out);
    }
}
