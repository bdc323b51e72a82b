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

import androidx.annotation.h0;
import androidx.annotation.i0;
import androidx.annotation.q;
import androidx.annotation.y0;

import app.env.ThreadChecker;
import app.log.Log2;
import app.util.TimedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

public class BitmapHelper {

    @h0
    private static final String TAG = "BitmapHelper";

    public abstract static class BitmapCallback {
        public void onBitmapReady(@i0 Bitmap bitmap) {}
        public void onBitmapLoaded(@i0 Bitmap bitmap) {}
    }

    public abstract static class BytesCallback {
        public void onBytesReady(@h0 byte[] bytes) {}
        public void onBytesLoaded(@h0 byte[] bytes) {}
    }

    private static int calculateInSampleSize(@h0 BitmapFactory.Options options, int width, int height) {
        // Raw height and width of image
        final int h = options.outHeight;
        final int w = options.outWidth;
        int inSampleSize = 1;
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

    @i0
    @y0
    public static Bitmap decodeBytes(@h0 byte[] bytes) {
        ThreadChecker.assertNotOnMainThread();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static void decodeBytesAsync(@h0 final byte[] bytes, @h0 final BitmapCallback callback) {
        new TimedAsyncTask<Void, Void, Bitmap>(TAG, "decodeData") {
            @Override
            @i0
            protected Bitmap onBackground(@h0 Void[] params) {
                final Bitmap bitmap = decodeBytes(bytes);
                callback.onBitmapLoaded(bitmap);
                return bitmap;
            }
            @Override
            protected void onComplete(@i0 Bitmap result, boolean successful) {
                callback.onBitmapReady(result);
            }
        }.start();
    }

    @i0
    @y0
    public static Bitmap decodeFileSampled(@h0 String filename, int reqWidth, int reqHeight) {
        ThreadChecker.assertNotOnMainThread();
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filename, options);
    }

    public static void decodeFileAsync(@h0 final String filename, final int reqWidth, final int reqHeight, @h0 final BitmapCallback callback) {
        new TimedAsyncTask<Void, Void, Bitmap>(TAG, "decodeFile") {
            @Override
            @i0
            protected Bitmap onBackground(@h0 Void[] params) {
                final Bitmap bitmap = decodeFileSampled(filename, reqWidth, reqHeight);
                callback.onBitmapLoaded(bitmap);
                return bitmap;
            }
            @Override
            protected void onComplete(@i0 Bitmap result, boolean successful) {
                callback.onBitmapReady(result);
            }
        }.start();
    }

    @i0
    @y0
    public static Bitmap decodeResource(@h0 Context context, @q int resId) {
        ThreadChecker.assertNotOnMainThread();
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    public static void decodeResourceAsync(@h0 final Context context, @q final int resId, @h0 final BitmapCallback callback) {
        new TimedAsyncTask<Void, Void, Bitmap>(TAG, "decodeResource") {
            @Override
            @i0
            protected Bitmap onBackground(@h0 Void[] params) {
                final Bitmap bitmap = decodeResource(context, resId);
                callback.onBitmapLoaded(bitmap);
                return bitmap;
            }
            @Override
            protected void onComplete(@i0 Bitmap result, boolean successful) {
                callback.onBitmapReady(result);
            }
        }.start();
    }

    @h0
    @y0
    public static Bitmap getRoundBitmap(@h0 Bitmap bitmap) {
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
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    public static void getRoundBitmapAsync(@h0 final Bitmap bitmap, @h0 final BitmapCallback callback) {
        new TimedAsyncTask<Void, Void, Bitmap>(TAG, "getRoundBitmap") {
            @Override
            @h0
            protected Bitmap onBackground(@h0 Void[] params) {
                final Bitmap output = getRoundBitmap(bitmap);
                callback.onBitmapLoaded(output);
                return output;
            }
            @Override
            protected void onComplete(@i0 Bitmap result, boolean successful) {
                callback.onBitmapReady(result);
            }
        }.start();
    }

    @h0
    public static BitmapDrawable getTintedDrawable(@h0 Context context, int drawableRes, int color) {
        final Resources resources = context.getResources();
        final Bitmap bitmap = BitmapFactory.decodeResource(resources, drawableRes);
        final BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    @y0
    public static boolean saveToPng(@h0 Bitmap bitmap, @h0 String filename) {
        ThreadChecker.assertNotOnMainThread();
        boolean success = false;
        try (final FileOutputStream out = new FileOutputStream(filename)) {
            success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Log2.error(TAG, "saveToPng Exception", e);
            e.printStackTrace();
        }
        return success;
    }

    @i0
    @y0
    public static String encodeToBase64(@h0 Bitmap bitmap) {
        ThreadChecker.assertNotOnMainThread();
        return Base64.encodeToString(toJpgBytes(bitmap), Base64.NO_WRAP);
    }

    @h0
    @y0
    public static String encodeToBase64OrDefault(@h0 Bitmap bitmap, @h0 String defaultString) {
        final String encoded = encodeToBase64(bitmap);
        return encoded != null ? encoded : defaultString;
    }

    public static void toJpgBytesAsync(@h0 final Bitmap bitmap, @h0 final BytesCallback callback) {
        new TimedAsyncTask<Void, Void, byte[]>(TAG, "toJpgBytes") {
            @Override
            @h0
            protected byte[] onBackground(@h0 Void[] params) {
                final byte[] bytes = toJpgBytes(bitmap);
                callback.onBytesLoaded(bytes);
                return bytes;
            }
            @Override
            protected void onComplete(@i0 byte[] result, boolean successful) {
                callback.onBytesReady(result);
            }
        }.start();
    }

    @h0
    @y0
    public static byte[] toJpgBytes(@h0 Bitmap bitmap) {
        ThreadChecker.assertNotOnMainThread();
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

}
