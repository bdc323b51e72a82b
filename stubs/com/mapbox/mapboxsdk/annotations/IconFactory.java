// Stand-in for Mapbox IconFactory: makes marker icons from drawable resources.
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * Builds marker icons from bitmaps, or from drawable resources drawn at intrinsic size (at least
 * 1×1) onto an ARGB bitmap.
 */
public final class IconFactory {
    private static IconFactory instance;
    private final Context context;
    private int nextId = 0;

    private IconFactory(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized IconFactory getInstance(Context context) {
        if (instance == null) {
            instance = new IconFactory(context);
        }
        return instance;
    }

    public synchronized Icon fromBitmap(Bitmap bitmap) {
        return new Icon("com.mapbox.icons.icon_" + (++nextId), bitmap);
    }

    public Icon fromResource(int resourceId) {
        Drawable drawable = context.getResources().getDrawable(resourceId, context.getTheme());
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return fromBitmap(bitmap);
    }
}
