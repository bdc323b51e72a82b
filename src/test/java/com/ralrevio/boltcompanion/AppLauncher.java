package com.ralrevio.boltcompanion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;

import app.sensor.std.SensorFinderQuery;
import app.sensor.std.SensorQuery;
import app.sensor.std.StdSensorProfileManager;
import device.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Does the host's part of starting the app, and no more: launches the manifest's main activity
 * (or the one named by -Dlaunch.activity, with -Dlaunch.action and -Dlaunch.data for its intent),
 * brings it to the resumed state, prints the texts on the screen and saves a PNG of it under
 * target/. Run by the README's start command; the test run leaves it out. The phone has Bluetooth
 * LE on and grants the app's permissions; with -Dapp.device=<kind> the device stand-in is paired
 * as the pairing screens do, and the settings tab is shown once it is connected.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi", shadows = PhoneHost.BluetoothLePackageManager.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Context context = PhoneHost.start();
        String name = System.getProperty("launch.activity", "");
        Intent intent = name.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent().setClassName(context, name);
        String action = System.getProperty("launch.action", "");
        if (!action.isEmpty()) {
            intent.setAction(action);
        }
        String data = System.getProperty("launch.data", "");
        if (!data.isEmpty()) {
            intent.setData(Uri.parse(data));
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
        // As on Android, an activity that finishes in onCreate is not started.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        }
        ShadowLooper.idleMainLooper();
        Activity activity = controller.get();
        StandInDevice device = StandInDevice.get();
        if (device != null && activity instanceof BCMainActivity) {
            String deviceName = device.getName();
            StdSensorProfileManager.getInstance().pairQuery(new SensorFinderQuery(deviceName,
                    new SensorQuery().setName(deviceName).requireNewlyDiscovered()), 65535);
            UiTestSupport.await(device::hasConnection);
            ((TabLayout) activity.findViewById(R.id.bc_ma_tab_layout)).getTabAt(3).select();
            // the settings tab shows the device once it has reported its battery
            UiTestSupport.await(() -> activity.findViewById(R.id.bc_stfh_txt_battery_state) != null
                    && !UiTestSupport.showsText(activity, activity.getString(R.string.CHECKING)));
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== Screen: " + cls.getName());
        printTexts(root);
        int w = root.getWidth() > 0 ? root.getWidth() : 1080;
        int h = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target", cls.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Saved " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
