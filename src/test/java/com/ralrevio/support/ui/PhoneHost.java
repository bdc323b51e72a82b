package com.ralrevio.support.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationPackageManager;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.telephony.TelephonyManager;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Method;
import java.util.Collections;

import com.ralrevio.boltcompanion.service.BCNotificationListener;

import device.StandInDevice;

/**
 * The phone's part as the app's host: Bluetooth LE reported as a system feature from before the
 * Application is created (the package-manager shadow), the adapter on and the permissions that the
 * app asks for granted, the phone on Wi-Fi and its shared storage mounted (start).
 */
public final class PhoneHost {

    private PhoneHost() {
    }

    /** The phone reports Bluetooth LE and telephony. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class BluetoothLePackageManager extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected boolean hasSystemFeature(String name) {
            return PackageManager.FEATURE_BLUETOOTH_LE.equals(name) || PackageManager.FEATURE_TELEPHONY.equals(name)
                    || super.hasSystemFeature(name);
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
                System.setProperty(StandInDevice.SETTING, kind());
            }
            super.beforeTest(sandbox, method, bootstrappedMethod);
        }

        /** The kind of device that the stand-in is. */
        protected String kind() {
            return "1";
        }
    }

    /** Runs a test class with the mini stand-in. */
    public static class WithMini extends WithDevice {

        public WithMini(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected String kind() {
            return "2";
        }
    }

    /** Runs a test class with the watch stand-in. */
    public static class WithWatch extends WithDevice {

        public WithWatch(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected String kind() {
            return "3";
        }
    }

    /**
     * Turns the adapter on, grants every permission that the manifest asks for and has the
     * settings screen for notification access; the phone is on Wi-Fi and its shared storage is
     * mounted.
     */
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
        notificationAccessSettings(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return app;
    }

    /** The phone's settings screen where the user gives apps notification access. */
    private static void notificationAccessSettings(Application app) {
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "com.android.settings.NotificationAccessSettings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), settings);
    }

    /**
     * The user gives the app notification access: Android starts the app's notification listener,
     * which then runs, and hands it what is posted.
     */
    public static BCNotificationListener grantNotificationAccess() {
        Application app = RuntimeEnvironment.getApplication();
        BCNotificationListener listener = Robolectric.setupService(BCNotificationListener.class);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BCNotificationListener.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        return listener;
    }

    /** A call comes in: Android tells the call-state listeners and broadcasts the phone's state. */
    public static void ring(String number) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }
}
