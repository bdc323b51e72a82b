// Stand-in for MapboxMap: keeps the camera, style, markers and lines the code gives it and projects them (Web Mercator); no tiles, no map service.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps markers, lines, listeners and a camera of target and zoom, and projects points with Web
 * Mercator on 512-pixel tiles. Taps and drags come from MapView. A tap goes to the marker listener
 * for each marker within reach, last added first, then to the map click listeners, stopping at the
 * first that returns true. A drag moves the target if scrolling is enabled and ends by reporting
 * camera idle.
 */
public class MapboxMap {
    public interface OnMapClickListener {
        /** The map was tapped at the point; true when handled. */
        boolean onMapClick(LatLng point);
    }

    public interface OnMoveListener {
        /** A move gesture starts. */
        void onMoveBegin(MoveGestureDetector detector);

        /** A move gesture goes on. */
        void onMove(MoveGestureDetector detector);

        /** A move gesture ends. */
        void onMoveEnd(MoveGestureDetector detector);
    }

    public interface OnCameraIdleListener {
        /** The camera stopped moving. */
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private static final double TILE_SIZE = 512.0;

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<OnMapClickListener> mapClickListeners = new ArrayList<>();
    private final List<OnMoveListener> moveListeners = new ArrayList<>();
    private final List<OnCameraIdleListener> cameraIdleListeners = new ArrayList<>();
    private OnMarkerClickListener markerClickListener;
    private String styleUrl;
    private LatLng cameraTarget = new LatLng(0, 0);
    private double zoom = 1.0;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Only stores the URL and redraws, unlike Mapbox, which loads the style.
     */
    public void setStyle(String styleUrl) {
        this.styleUrl = styleUrl;
        mapView.invalidate();
    }

    /** Adds a map click listener. */
    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    /** Adds a move gesture listener. */
    public void addOnMoveListener(OnMoveListener listener) {
        moveListeners.add(listener);
    }

    /** Adds a camera idle listener. */
    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListeners.add(listener);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        mapView.invalidate();
        return marker;
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
        mapView.invalidate();
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = options.getPolyline();
        if (!polylines.contains(polyline)) {
            polylines.add(polyline);
        }
        mapView.invalidate();
        return polyline;
    }

    public void removePolyline(Polyline polyline) {
        polylines.remove(polyline);
        mapView.invalidate();
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    /** Moves the camera; the stand-in does not animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Moves the camera at once and then reports the camera idle. */
    public void moveCamera(CameraUpdate update) {
        LatLngBounds bounds = update.getBounds();
        if (bounds != null) {
            zoom = zoomToFit(bounds, update.getPadding());
        } else if (update.getZoom() != null) {
            zoom = update.getZoom();
        }
        if (update.getTarget() != null) {
            cameraTarget = update.getTarget();
        }
        mapView.invalidate();
        handler.post(this::notifyCameraIdle);
    }

    void notifyCameraIdle() {
        for (OnCameraIdleListener listener : new ArrayList<>(cameraIdleListeners)) {
            listener.onCameraIdle();
        }
    }

    /**
     * Copies what the view draws, not a rendered map, and posts the bitmap to the callback.
     */
    public void snapshot(SnapshotReadyCallback callback) {
        int width = Math.max(1, mapView.getWidth());
        int height = Math.max(1, mapView.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mapView.draw(new Canvas(bitmap));
        handler.post(() -> callback.onSnapshotReady(bitmap));
    }

    private static double worldX(double lon, double worldSize) {
        return (lon + 180.0) / 360.0 * worldSize;
    }

    private static double worldY(double lat, double worldSize) {
        double clamped = Math.max(-85.05112878, Math.min(85.05112878, lat));
        double sin = Math.sin(Math.toRadians(clamped));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    private double zoomToFit(LatLngBounds bounds, int padding) {
        double width = Math.max(1, mapView.getWidth() - 2 * padding);
        double height = Math.max(1, mapView.getHeight() - 2 * padding);
        double dx = Math.abs(worldX(bounds.getLonEast(), TILE_SIZE) - worldX(bounds.getLonWest(), TILE_SIZE));
        double dy = Math.abs(worldY(bounds.getLatSouth(), TILE_SIZE) - worldY(bounds.getLatNorth(), TILE_SIZE));
        double zx = dx == 0 ? 20 : Math.log(width / dx) / Math.log(2);
        double zy = dy == 0 ? 20 : Math.log(height / dy) / Math.log(2);
        return Math.max(0, Math.min(20, Math.min(zx, zy)));
    }

    /** The screen pixel of the point, from the camera target, zoom and view size. */
    public PointF toScreenLocation(LatLng point) {
        // No bearing or tilt enter here, unlike Mapbox, whose camera can also rotate and tilt.
        double worldSize = TILE_SIZE * Math.pow(2, zoom);
        float x = (float) (mapView.getWidth() / 2.0 + worldX(point.getLongitude(), worldSize)
                - worldX(cameraTarget.getLongitude(), worldSize));
        float y = (float) (mapView.getHeight() / 2.0 + worldY(point.getLatitude(), worldSize)
                - worldY(cameraTarget.getLatitude(), worldSize));
        return new PointF(x, y);
    }

    /** The point under the screen pixel. */
    public LatLng fromScreenLocation(PointF pixel) {
        double worldSize = TILE_SIZE * Math.pow(2, zoom);
        double x = worldX(cameraTarget.getLongitude(), worldSize) + pixel.x - mapView.getWidth() / 2.0;
        double y = worldY(cameraTarget.getLatitude(), worldSize) + pixel.y - mapView.getHeight() / 2.0;
        double lon = x / worldSize * 360.0 - 180.0;
        double n = Math.PI - 2.0 * Math.PI * y / worldSize;
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(lat, lon);
    }

    void onTap(PointF pixel, float markerRadiusPx) {
        if (markerClickListener != null) {
            for (int i = markers.size() - 1; i >= 0; i--) {
                Marker marker = markers.get(i);
                if (marker.getPosition() == null) continue;
                PointF p = toScreenLocation(marker.getPosition());
                if (Math.hypot(p.x - pixel.x, p.y - pixel.y) <= markerRadiusPx
                        && markerClickListener.onMarkerClick(marker)) {
                    return;
                }
            }
        }
        LatLng point = fromScreenLocation(pixel);
        for (OnMapClickListener listener : new ArrayList<>(mapClickListeners)) {
            if (listener.onMapClick(point)) {
                return;
            }
        }
    }

    void onMove(int phase, MoveGestureDetector detector, float dx, float dy) {
        if (phase == 1 && uiSettings.isScrollGesturesEnabled()) {
            cameraTarget = fromScreenLocation(new PointF(mapView.getWidth() / 2f - dx, mapView.getHeight() / 2f - dy));
            mapView.invalidate();
        }
        for (OnMoveListener listener : new ArrayList<>(moveListeners)) {
            if (phase == 0) listener.onMoveBegin(detector);
            else if (phase == 1) listener.onMove(detector);
            else listener.onMoveEnd(detector);
        }
        if (phase == 2) {
            notifyCameraIdle();
        }
    }

}
