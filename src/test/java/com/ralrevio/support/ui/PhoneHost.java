package com.ralrevio.support.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ApplicationPackageManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Method;

import device.StandInDevice;

/**
 * The phone's part as the app's host: Bluetooth LE reported as a system feature from before the
 * Application is created (the package-manager shadow), the adapter on and the permissions that the
 * app asks for granted and the phone on Wi-Fi (start).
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
            return new Class<?>[]{BluetoothLePackageManager.class};
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
            if (System.getProperty(StandInDevice.SETTING, "").isEmpty()) {
                System.setProperty(StandInDevice.SETTING, "1");
            }
            super.beforeTest(sandbox, method, bootstrappedMethod);
        }
    }

    /** Turns the adapter on, grants every permission that the manifest asks for and joins Wi-Fi. */
    public static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        return app;
    }
}
