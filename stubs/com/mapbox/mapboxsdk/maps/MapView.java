// Stand-in for Mapbox MapView: a plain view that hands out the stand-in map and draws its lines and markers on a blank background; no tiles.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

/**
 * Hosts the map: getMapAsync creates it once and posts it to the callback unless the view is
 * destroyed by then. onDraw paints lines first, then markers, each icon bottom-centred on its
 * point or else a red dot. A drag past 8 dp reports begin, move deltas and end to the map, while a
 * release without a drag is a tap with 24 dp marker reach.
 */
public class MapView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final MoveGestureDetector moveDetector = new MoveGestureDetector();
    private MapboxMap map;
    private boolean destroyed = false;
    private float downX;
    private float downY;
    private boolean moving;

    public MapView(Context context) {
        super(context);
        init();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(232, 236, 226));
    }

    public void onCreate(Bundle savedInstanceState) {
        destroyed = false;
    }

    /**
     * Empty here, as are onResume, onPause, onStop, onLowMemory and onSaveInstanceState, unlike
     * Mapbox's MapView, which drives its renderer and state through them.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        destroyed = true;
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /** Hands the map to the callback on the main thread. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            map = new MapboxMap(this);
        }
        handler.post(() -> {
            if (!destroyed) {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map == null) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (Polyline polyline : map.getPolylines()) {
            List<LatLng> points = polyline.getPoints();
            if (points.size() < 2) continue;
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                PointF p = map.toScreenLocation(points.get(i));
                if (i == 0) path.moveTo(p.x, p.y); else path.lineTo(p.x, p.y);
            }
            paint.setColor(polyline.getColor());
            paint.setStrokeWidth(polyline.getWidth());
            canvas.drawPath(path, paint);
        }
        for (Marker marker : map.getMarkers()) {
            if (marker.getPosition() == null) continue;
            PointF p = map.toScreenLocation(marker.getPosition());
            if (marker.getIcon() != null && marker.getIcon().getBitmap() != null) {
                canvas.drawBitmap(marker.getIcon().getBitmap(),
                        p.x - marker.getIcon().getBitmap().getWidth() / 2f,
                        p.y - marker.getIcon().getBitmap().getHeight(), null);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.RED);
                canvas.drawCircle(p.x, p.y, 12f, paint);
                paint.setStyle(Paint.Style.STROKE);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map == null || !isEnabled()) {
            return false;
        }
        float slop = 8f * getResources().getDisplayMetrics().density;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                moving = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (!moving && Math.hypot(dx, dy) > slop) {
                    moving = true;
                    map.onMove(0, moveDetector, 0f, 0f);
                }
                if (moving) {
                    map.onMove(1, moveDetector, dx, dy);
                    downX = event.getX();
                    downY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (moving) {
                    map.onMove(2, moveDetector, 0f, 0f);
                } else {
                    map.onTap(new PointF(event.getX(), event.getY()), 24f * getResources().getDisplayMetrics().density);
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
