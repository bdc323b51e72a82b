package com.ralrevio.boltcompanion.ui.onboarding;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import app.ble.queue.adapter.BluetoothAdapterFactory;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.ui.UiTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BCOnboardingActivityTest {

    @Before
    public void freshAdapter() {
        // Drops an adapter kept from an earlier test, so the platform's current one is asked.
        BluetoothAdapterFactory.setAdapter(null);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Opens the long onboarding, checks it starts with the intro video and skips it. */
    private BCOnboardingActivity skipIntro() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BCOnboardingActivity.class)
                .putExtra("onBoardingType", BCOnboardingActivity.OnboardingType.LONG);
        BCOnboardingActivity onboarding = Robolectric.buildActivity(BCOnboardingActivity.class, intent).setup().get();
        Fragment intro = onboarding.getFragments().findFragmentById(R.id.uifa_layout);
        assertTrue(intro instanceof VideoIntroFragment);
        intro.getView().findViewById(R.id.bc_obiv_skip).performClick();
        return onboarding;
    }

    private static boolean shows(BCOnboardingActivity onboarding, int step, Class<?> cls) {
        return cls.isInstance(onboarding.getFragments().findFragmentByTag(OnboardingFragmentType.getFragmentName(step)));
    }

    @Test
    public void afterTheIntroTheBikeComputerIsPairedOrSkipped() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BCOnboardingActivity onboarding = skipIntro();
        UiTestSupport.await(() -> shows(onboarding, OnboardingFragmentType.PAIRING, OnboardingPairingFragment.class));

        // Without a device, Next skips the pairing to the cloud sign-in.
        onboarding.findViewById(R.id.bc_obse_next).performClick();
        UiTestSupport.await(() -> shows(onboarding, OnboardingFragmentType.CLOUD_LANDING, CloudLandingFragment.class));
    }

    @Test
    public void withBluetoothOffThePermissionStepComesFirst() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BCOnboardingActivity onboarding = skipIntro();
        UiTestSupport.await(() -> shows(onboarding, OnboardingFragmentType.SERVICE_PERMISSION, ServicePermissionFragment.class));
    }
}
