/*
 * Decodes bitmaps from byte arrays, files and drawable resources, crops them to a circle, tints
 * them, and writes them out as PNG files, JPEG bytes or Base64 text. Each method marked
 * @WorkerThread first calls ThreadChecker.assertNotOnMainThread. Each ...Async variant wraps one
 * of those methods in a TimedAsyncTask and starts it at once. Inside the task, the callback's
 * loaded method is called from onBackground with the fresh result, and its ready method is then
 * called from onComplete with the task's result. decodeFileSampled pairs a bounds-only decode with
 * calculateInSampleSize so that large files shrink as they load.
 */
package app.bitmap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.DrawableRes;
import androidx.annotation.WorkerThread;

import app.env.ThreadChecker;
import app.log.Log2;
import app.util.TimedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

public class BitmapHelper {

    @NonNull
    private static final String TAG = "BitmapHelper";

    /**
     * Both methods have empty bodies, so a subclass overrides only the stage it needs.
     * onBitmapLoaded is called inside the task's onBackground, and onBitmapReady is called from
     * onComplete with the task's result, which may be null.
     */
    public abstract static class BitmapCallback {
        public void onBitmapReady(@Nullable Bitmap bitmap) {}
        public void onBitmapLoaded(@Nullable Bitmap bitmap) {}
    }

    /**
     * Same two-stage split as BitmapCallback, used by toJpgBytesAsync for encoded bytes instead of
     * bitmaps.
     */
    public abstract static class BytesCallback {
        public void onBytesReady(@NonNull byte[] bytes) {}
        public void onBytesLoaded(@NonNull byte[] bytes) {}
    }

    /**
     * Returns the largest power of two that still lets both halved source sides reach the
     * requested size, or 1 when the image already fits. options must hold outWidth and outHeight
     * from a bounds-only decode. Example: a 4000x3000 image with a 1000x750 request has halves of
     * 2000x1500. The loop doubles past 1 and 2, because the halves divided by them still reach
     * 1000x750, and stops at 4, where they drop to 500x375. So 4 is returned, and the decode
     * yields 1000x750.
     */
    private static int calculateInSampleSize(@NonNull BitmapFactory.Options options, int width, int height) {
        // Raw height and width of image
        final int h = options.outHeight;
        final int w = options.outWidth;
        int inSampleSize = 1;
        // One side exceeding the request is enough to enter the loop, but the loop only doubles
        // while both halved sides still reach their targets.
        if (h > height || w > width) {
            final int halfHeight = h / 2;
            final int halfWidth = w / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= height && (halfWidth / inSampleSize) >= width) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Returns null when the bytes are not a decodable image, as BitmapFactory.decodeByteArray
     * does.
     */
    @Nullable
    @WorkerThread
    public static Bitmap decodeBytes(@NonNull byte[] bytes) {
        ThreadChecker.assertNotOnMainThread();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Both callback stages receive null when the bytes cannot be decoded.
     */
    public static void decodeBytesAsync(@NonNull final byte[] bytes, @NonNull final BitmapCallback callback) {
        new TimedAsyncTask<Void, Void, Bitmap>(TAG, "decodeData") {
            @Override
            @Nullable
            protected Bitmap onBackground(@NonNull Void[] params) {
                final Bitmap bitmap = decodeBytes(bytes);
                // Called before onBackground returns, so the callback sees the bitmap ahead of
                // onBitmapReady.
                callback.onBitmapLoaded(bitmap);
                return bitmap;
            }
            @Override
            protected void onComplete(@Nullable Bitmap result, boolean successful) {
                callback.onBitmapReady(result);
            }
        }.start();
    }

    /**
     * Decodes the file in two passes. The first pass only reads the dimensions into options, and
     * the second decodes the pixels at the computed sample size. Returns null when the file cannot
     * be decoded.
     */
    @Nullable
    @WorkerThread
    public static Bitmap decodeFileSampled(@NonNull String filename, int reqWidth, int reqHeight) {
        ThreadChecker.assertNotOnMainThread();
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile returns no bitmap and only fills outWidth and
        // outHeight, which calculateInSampleSize reads.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Must be cleared, or the second pass would also return no pixels.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filename, options);
    }

    public static void decodeFileAsync(@NonNull final String filename, final int reqWidth, final int reqHeight, @NonNull final BitmapCallback callback) {
        new TimedAsyncTask<Void, Void, Bitmap>(TAG, "decodeFile") {
            @Override
            @Nullable
            protected Bitmap onBackground(@NonNull Void[] params) {
                final Bitmap bitmap = decodeFileSampled(filename, reqWidth, reqHeight);
                callback.onBitmapLoaded(bitmap);
                return bitmap;
            }
            @Override
            protected void onComplete(@Nullable Bitmap result, boolean successful) {
                callback.onBitmapReady(result);
            }
        }.start();
    }

    /**
     * Full-size decode of a drawable resource with no sampling; returns null if the resource is
     * not a decodable bitmap.
     */
    @Nullable
    @WorkerThread
    public static Bitmap decodeResource(@NonNull Context context, @DrawableRes int resId) {
        ThreadChecker.assertNotOnMainThread();
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    public static void decodeResourceAsync(@NonNull final Context context, @DrawableRes final int resId, @NonNull final BitmapCallback callback) {
        new TimedAsyncTask<Void, Void, Bitmap>(TAG, "decodeResource") {
            @Override
            @Nullable
            protected Bitmap onBackground(@NonNull Void[] params) {
                final Bitmap bitmap = decodeResource(context, resId);
                callback.onBitmapLoaded(bitmap);
                return bitmap;
            }
            @Override
            protected void onComplete(@Nullable Bitmap result, boolean successful) {
                callback.onBitmapReady(result);
            }
        }.start();
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size in which only the source pixels inside a
     * centered circle remain; the input bitmap is not drawn into. The radius is half the width, so
     * for a 200x200 input the circle spans all 200 pixels across.
     */
    @NonNull
    @WorkerThread
    public static Bitmap getRoundBitmap(@NonNull Bitmap bitmap) {
        ThreadChecker.assertNotOnMainThread();
        // Create a new ARGB_8888 bitmap with the same size of old bitmap
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        paint.setAntiAlias(true);
        // Make the background totally transparent
        canvas.drawARGB(0, 0, 0, 0);
        // Draw a circle centered in the new bitmap, then keep only the source pixels inside it
        paint.setColor(0xff424242);
        canvas.drawCircle((float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2, (float) bitmap.getWidth() / 2, paint);
        // SRC_IN keeps the destination's alpha. Pixels outside the circle, still transparent from
        // drawARGB, stay transparent, and inside the circle the opaque paint color is replaced by
        // the source pixels.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The same rect serves as source and destination, so the bitmap is copied 1:1 with no
        // scaling.
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Runs getRoundBitmap in the background and hands the cropped copy to both callback stages.
     */
    public static void getRoundBitmapAsync(@NonNull final Bitmap bitmap, @NonNull final BitmapCallback callback) {
        new TimedAsyncTask<Void, Void, Bitmap>(TAG, "getRoundBitmap") {
            @Override
            @NonNull
            protected Bitmap onBackground(@NonNull Void[] params) {
                final Bitmap output = getRoundBitmap(bitmap);
                callback.onBitmapLoaded(output);
                return output;
            }
            @Override
            protected void onComplete(@Nullable Bitmap result, boolean successful) {
                callback.onBitmapReady(result);
            }
        }.start();
    }

    /**
     * Decodes the resource on the calling thread, with no thread check, and tints it. SRC_ATOP
     * paints the color only over the bitmap's non-transparent pixels and keeps its alpha, so an
     * icon keeps its shape and changes its color.
     */
    @NonNull
    public static BitmapDrawable getTintedDrawable(@NonNull Context context, int drawableRes, int color) {
        final Resources resources = context.getResources();
        final Bitmap bitmap = BitmapFactory.decodeResource(resources, drawableRes);
        final BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    /**
     * Returns true only when compress reports success. Any exception while opening, writing or
     * closing the file is logged and yields false. PNG is lossless, so the quality value 100 has
     * no effect.
     */
    @WorkerThread
    public static boolean saveToPng(@NonNull Bitmap bitmap, @NonNull String filename) {
        ThreadChecker.assertNotOnMainThread();
        boolean success = false;
        // try-with-resources closes the file even when compress throws.
        try (final FileOutputStream out = new FileOutputStream(filename)) {
            success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Log2.error(TAG, "saveToPng Exception", e);
            e.printStackTrace();
        }
        return success;
    }

    /**
     * JPEG-encodes the bitmap through toJpgBytes and returns it as a single Base64 line. NO_WRAP
     * leaves out the line breaks that the default flag inserts.
     */
    @Nullable
    @WorkerThread
    public static String encodeToBase64(@NonNull Bitmap bitmap) {
        ThreadChecker.assertNotOnMainThread();
        return Base64.encodeToString(toJpgBytes(bitmap), Base64.NO_WRAP);
    }

    /**
     * Substitutes defaultString when encodeToBase64 yields null; the thread check happens inside
     * encodeToBase64.
     */
    @NonNull
    @WorkerThread
    public static String encodeToBase64OrDefault(@NonNull Bitmap bitmap, @NonNull String defaultString) {
        final String encoded = encodeToBase64(bitmap);
        return encoded != null ? encoded : defaultString;
    }

    /**
     * Runs toJpgBytes in the background. The bytes go to onBytesLoaded from onBackground, and the
     * task result goes to onBytesReady from onComplete.
     */
    public static void toJpgBytesAsync(@NonNull final Bitmap bitmap, @NonNull final BytesCallback callback) {
        new TimedAsyncTask<Void, Void, byte[]>(TAG, "toJpgBytes") {
            @Override
            @NonNull
            protected byte[] onBackground(@NonNull Void[] params) {
                final byte[] bytes = toJpgBytes(bitmap);
                callback.onBytesLoaded(bytes);
                return bytes;
            }
            @Override
            protected void onComplete(@Nullable byte[] result, boolean successful) {
                callback.onBytesReady(result);
            }
        }.start();
    }

    /**
     * Compresses to JPEG at quality 100 into an in-memory stream and returns its contents as a new
     * array. JPEG stores no alpha channel, so transparency is not kept.
     */
    @NonNull
    @WorkerThread
    public static byte[] toJpgBytes(@NonNull Bitmap bitmap) {
        ThreadChecker.assertNotOnMainThread();
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

}
