package com.ralrevio.support.rflkt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Places a rendered device page (the device's screen, in screen pixels, which are also the units
 * of the page frames) into a device background picture, and maps points between the composed
 * picture and the device screen.
 * <p>
 * The composed picture always has the region's size: the background is scaled to it and the page
 * is scaled into the region's screen rectangle. The mappings below work in composed-picture
 * pixels, so they hold for any background image.
 */
public final class RflktBitmapMapper {

    /** Where the device screen lies in the composed picture of one device type. */
    public static final class BitmapRegion {
        @NonNull final String name;
        /** Size of the composed picture. */
        final int width;
        final int height;
        /** The device screen inside the composed picture. */
        @NonNull final Rect screenRect;
        /** Size of the device screen, in screen pixels. */
        final int screenWidth;
        final int screenHeight;

        BitmapRegion(@NonNull String name, int width, int height, @NonNull Rect screenRect, int screenWidth, int screenHeight) {
            this.name = name;
            this.width = width;
            this.height = height;
            this.screenRect = screenRect;
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
        }

        public int getWidth() { return width; }

        @NonNull
        @Override
        public String toString() {
            return "BitmapRegion [" + name + " " + width + "x" + height + " screen=" + screenRect.toShortString() + "]";
        }
    }

    /**
     * All three devices have a 128 by 128 screen (DisplayPageRenderer renders that size). The
     * background pictures in res/raw are screen-sized, so the screen fills the composed picture.
     */
    private static final int SCREEN_SIZE = 128;

    @NonNull
    public static final BitmapRegion ECHO_REGION = new BitmapRegion(DisplayCfgType.typeName(DisplayCfgType.ECHO),
            SCREEN_SIZE, SCREEN_SIZE, new Rect(0, 0, SCREEN_SIZE, SCREEN_SIZE), SCREEN_SIZE, SCREEN_SIZE);
    @NonNull
    public static final BitmapRegion RFLKT_REGION = new BitmapRegion(DisplayCfgType.typeName(DisplayCfgType.RFLKT),
            SCREEN_SIZE, SCREEN_SIZE, new Rect(0, 0, SCREEN_SIZE, SCREEN_SIZE), SCREEN_SIZE, SCREEN_SIZE);
    @NonNull
    public static final BitmapRegion TIMEX_REGION = new BitmapRegion(DisplayCfgType.typeName(DisplayCfgType.TIMEX),
            SCREEN_SIZE, SCREEN_SIZE, new Rect(0, 0, SCREEN_SIZE, SCREEN_SIZE), SCREEN_SIZE, SCREEN_SIZE);

    private RflktBitmapMapper() {
    }

    /**
     * Returns a new picture of the region's size: the background scaled to it, with the page
     * scaled into the screen rectangle on top. Transparent page pixels let the background show.
     * Returns null when the page or the background is null.
     */
    @Nullable
    public static Bitmap overlayBitmap(@Nullable Bitmap page, @Nullable Bitmap background, @NonNull BitmapRegion region) {
        if (page == null || background == null) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(region.width, region.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setFilterBitmap(false);
        canvas.drawBitmap(background, null, new Rect(0, 0, region.width, region.height), paint);
        canvas.drawBitmap(page, null, region.screenRect, paint);
        return result;
    }

    /**
     * Maps a point of the composed picture to device screen pixels. Returns null when the point is
     * outside the screen rectangle.
     */
    @Nullable
    public static Point bitmapToScreen(@NonNull Point bitmapPoint, @NonNull BitmapRegion region) {
        Rect r = region.screenRect;
        if (!r.contains(bitmapPoint.x, bitmapPoint.y) || r.width() <= 0 || r.height() <= 0) {
            return null;
        }
        int x = (int) ((long) (bitmapPoint.x - r.left) * region.screenWidth / r.width());
        int y = (int) ((long) (bitmapPoint.y - r.top) * region.screenHeight / r.height());
        return new Point(x, y);
    }

    /**
     * Maps a device screen position (the frame grid) to a point of the composed picture. Positions
     * on the far edge (x equal to the screen width) map to the far edge of the screen rectangle.
     * Returns null for positions outside 0..screen size.
     */
    @Nullable
    public static Point gridToScreen(int x, int y, @NonNull BitmapRegion region) {
        if (x < 0 || y < 0 || x > region.screenWidth || y > region.screenHeight
                || region.screenWidth <= 0 || region.screenHeight <= 0) {
            return null;
        }
        Rect r = region.screenRect;
        int bx = r.left + (int) ((long) x * r.width() / region.screenWidth);
        int by = r.top + (int) ((long) y * r.height() / region.screenHeight);
        return new Point(bx, by);
    }
}
