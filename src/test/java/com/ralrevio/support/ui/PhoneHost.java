package com.ralrevio.support.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ApplicationPackageManager;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.lang.reflect.Method;

import device.StandInDevice;

/**
 * The phone's part as the app's host: Bluetooth LE reported as a system feature from before the
 * Application is created (the package-manager shadow), the adapter on and the permissions that the
 * app asks for granted (start).
 */
public final class PhoneHost {

    private PhoneHost() {
    }

    /** The phone reports Bluetooth LE. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class BluetoothLePackageManager extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected boolean hasSystemFeature(String name) {
            return PackageManager.FEATURE_BLUETOOTH_LE.equals(name) || super.hasSystemFeature(name);
        }
    }

    /** Back first pops the screen's fragment back stack, then closes the screen, as Android does. */
    @Implements(android.app.Activity.class)
    public static class BackStackActivity extends ShadowActivity {
        @RealObject
        private android.app.Activity activity;

        @Implementation
        @Override
        protected void onBackPressed() {
            FragmentManager fragments = activity.getFragmentManager();
            if (fragments.isStateSaved() || !fragments.popBackStackImmediate()) super.onBackPressed();
        }
    }

    /**
     * Runs a test class on a phone with Bluetooth LE and the device stand-in: app.device is set
     * before the app starts, to a bike computer unless it names another kind.
     */
    public static class WithDevice extends RobolectricTestRunner {

        public WithDevice(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Class<?>[] getExtraShadows(FrameworkMethod method) {
            return new Class<?>[]{BluetoothLePackageManager.class, BackStackActivity.class};
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
            if (System.getProperty(StandInDevice.SETTING, "").isEmpty()) {
                System.setProperty(StandInDevice.SETTING, "1");
            }
            super.beforeTest(sandbox, method, bootstrappedMethod);
        }
    }

    /** Turns the adapter on and grants every permission that the manifest asks for. */
    public static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        return app;
    }
}
