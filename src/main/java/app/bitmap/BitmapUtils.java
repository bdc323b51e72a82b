package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

import java.io.IOException;

/**
 * Bitmap operations for the profile avatar.
 */
public class BitmapUtils {

    @NonNull
    private static final String TAG = "BitmapUtils";

    /**
     * The largest centered square of the bitmap, turned upright by the EXIF orientation of the
     * photo file it was read from. A file without EXIF data leaves the orientation as it is.
     */
    @NonNull
    public static Bitmap cropToAvatar(@NonNull Bitmap bitmap, @Nullable String path) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int x = (bitmap.getWidth() - size) / 2;
        int y = (bitmap.getHeight() - size) / 2;
        Matrix matrix = new Matrix();
        matrix.postRotate(getRotationDegrees(path));
        return Bitmap.createBitmap(bitmap, x, y, size, size, matrix, true);
    }

    private static int getRotationDegrees(@Nullable String path) {
        if (path == null) {
            return 0;
        }
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log2.warn(TAG, "getRotationDegrees", path, e);
            return 0;
        }
    }
}
