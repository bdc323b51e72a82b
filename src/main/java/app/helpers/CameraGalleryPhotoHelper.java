/*
 * Opens a system chooser for picking an image once read-storage permission is available.
 * launchPicker hands the fragment a permission request, and its callback either shows a
 * not-available message or starts a chooser for image content. The result arrives at the
 * fragment's activity-result handling with the caller's request code. The shared Picker instance
 * is the only entry point, since its constructor is private.
 */
package app.helpers;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.ralrevio.support.managers.PermissionRequest;
import com.ralrevio.support.managers.StdFragment;

import androidx.annotation.NonNull;

import com.ralrevio.boltcompanion.R;
import app.log.Log2;

public final class CameraGalleryPhotoHelper {

    private static final String TAG = "CameraGalleryPhotoHelper";

    public static final Picker picker = new Picker();

    public static final class Picker {
        private Picker() {}

        public void launchPicker(@NonNull StdFragment fragment, @NonNull String title, int requestCode) {
            // The fragment runs the permission request, and the listener's onPermitted or
            // onNotPermitted callback takes it from there.
            fragment.requestPermission2(new GalleryPermissionListener(
                    fragment, title, requestCode, Manifest.permission.READ_EXTERNAL_STORAGE));
        }

        public boolean hasStoragePermission(@NonNull Context context) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }

        private static final class GalleryPermissionListener extends PermissionRequest {
            final StdFragment fragment;
            final String title;
            final int requestCode;

            GalleryPermissionListener(StdFragment fragment, String title, int requestCode, String permission) {
                super(permission);

                this.fragment = fragment;
                this.title = title;
                this.requestCode = requestCode;
            }

            @Override
            protected void onNotPermitted() {
                Log2.error(TAG, "requestSelectPhoto onPermissionDenied");
                // On denial the user sees a message and no chooser is opened.
                fragment.showMessage(R.string.Gallery_feature_not_available);
            }

            @Override
            protected void onPermitted() {
                Log2.info(TAG, "requestSelectPhoto onPermissionGranted");

                Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                galleryIntent.setType("image/*");
                Intent sel = Intent.createChooser(galleryIntent, title);
                // Started from the fragment, so the result is delivered back to that fragment
                // under requestCode.
                fragment.startActivityForResult(sel, requestCode);
            }
        }
    }
}
