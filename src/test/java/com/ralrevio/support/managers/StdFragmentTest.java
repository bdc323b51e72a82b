/*
 * Checks how a StdFragment routes a PermissionRequest to its granted or denied callback. When the
 * permission is already held, the answer comes at once. Otherwise the user is asked, and only the
 * first result for that request code reaches the request. Before each test a plain fragment is
 * added to a fresh activity, and answers are recorded in arrival order.
 */
package com.ralrevio.support.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import com.ralrevio.support.ui.UiTestSupport;

@RunWith(RobolectricTestRunner.class)
public class StdFragmentTest {

    /**
     * Smallest concrete fragment, giving only the log tag the base class asks for.
     */
    public static class PlainFragment extends StdFragment {
        @NonNull
        @Override
        protected String getLogTag() {
            return "PlainFragment";
        }
    }

    /**
     * Each callback appends its word, so the size and order show how many answers came and which.
     */
    private final List<String> answers = new ArrayList<>();
    private Activity activity;
    private PlainFragment fragment;

    @Before
    public void attach() {
        UiTestSupport.startApp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        fragment = new PlainFragment();
        // commitNow attaches the fragment synchronously, so it already has its activity when a
        // test requests a permission.
        activity.getFragmentManager().beginTransaction().add(fragment, "plain").commitNow();
    }

    private PermissionRequest request(String permission) {
        return new PermissionRequest(permission) {
            @Override
            protected void onPermissionGranted() {
                answers.add("granted");
            }

            @Override
            protected void onPermissionDenied() {
                answers.add("denied");
            }
        };
    }

    @Test
    public void aGrantedPermissionAnswersAtOnce() {
        // The grant is held by Robolectric's application shadow, so the fragment finds the
        // permission already given.
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        fragment.requestPermission(request(Manifest.permission.CAMERA));

        // Exactly one answer, delivered during requestPermission itself, with no prompt to wait
        // for.
        assertEquals(1, answers.size());
        assertEquals("granted", answers.get(0));
    }

    @Test
    public void theUsersAnswerReachesTheRequestOnce() {
        Shadows.shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);

        fragment.requestPermission(request(Manifest.permission.CAMERA));
        // The prompt shows up as an activity started for result, and its request code ties the
        // reply to this request.
        ShadowActivity.IntentForResult asked = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("the user is asked", asked);
        assertEquals(0, answers.size());

        String[] permissions = {Manifest.permission.CAMERA};
        // The same request code is answered twice, denied and then granted; only the first reply
        // counts, so the later grant does not change the outcome.
        fragment.onRequestPermissionsResult(asked.requestCode, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        fragment.onRequestPermissionsResult(asked.requestCode, permissions, new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(1, answers.size());
        assertEquals("denied", answers.get(0));
    }
}
