package com.ralrevio.support.ui.workouttab;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.map.StdMapView;

/**
 * Base of the workout tab: a map of the user, the live workout and the selected route fills the
 * background, and the subclass's content (getLayoutResId, bound in setContent) lies over it. In
 * place of the map the tab can show an image (setEmptyIcon), and a GPS icon over it.
 */
public abstract class UIWorkoutTabFragment extends StdFragment {

    /**
     * The host is told when the tab becomes visible to the user or stops being visible.
     */
    public interface ParentCallback {
        void onVisibilityChanged(boolean isVisibleToUser);
    }

    @Nullable
    private ImageView emptyIcon;

    @Nullable
    private ImageView gpsIcon;

    private boolean mapLoaded;

    @LayoutRes
    protected abstract int getLayoutResId();

    /**
     * Binds the views of the content inflated from getLayoutResId.
     */
    protected abstract void setContent(@NonNull View rootView);

    /**
     * The content view that sits directly over the background, or null.
     */
    @Nullable
    protected abstract View getBackgroundView();

    @Override
    @NonNull
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());

        emptyIcon = new ImageView(inflater.getContext());
        emptyIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        emptyIcon.setVisibility(View.GONE);
        root.addView(emptyIcon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        gpsIcon = new ImageView(inflater.getContext());
        gpsIcon.setImageResource(R.drawable.ic_sensor_gps);
        gpsIcon.setVisibility(View.GONE);
        root.addView(gpsIcon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        View content = inflater.inflate(getLayoutResId(), root, false);
        root.addView(content);
        setContent(content);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        StdMapView mapView = getMapView();
        if (mapView != null && mapView.getParent() == null) {
            ((ViewGroup) view).addView(mapView, 0, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    @Nullable
    @Override
    protected StdMapView createMapView() {
        return new StdMapView(getHostActivity());
    }

    @Override
    protected void onMapReady(@NonNull StdMapView mapView) {
        mapLoaded = true;
        mapView.configure(StdMapView.buildConfigBundle(true, true, true, false, true, false, null, -1, null, false));
    }

    @Override
    public void onDestroyView() {
        mapLoaded = false;
        super.onDestroyView();
    }

    /**
     * True once the background map is ready.
     */
    protected boolean isMapLoaded() {
        return mapLoaded;
    }

    /**
     * Shows or hides the background map.
     */
    protected void setBackgroundVisible(boolean visible) {
        StdMapView mapView = getMapView();
        if (mapView != null) {
            mapView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the image in place of the map.
     */
    protected void setEmptyIcon(@DrawableRes int iconResId) {
        if (emptyIcon != null) {
            emptyIcon.setImageResource(iconResId);
            emptyIcon.setVisibility(View.VISIBLE);
        }
    }

    protected void clearEmptyState() {
        if (emptyIcon != null) {
            emptyIcon.setVisibility(View.GONE);
        }
    }

    protected void setGpsVisible(boolean visible) {
        if (gpsIcon != null) {
            gpsIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Activity activity = getActivity();
        if (activity instanceof ParentCallback) {
            ((ParentCallback) activity).onVisibilityChanged(isVisibleToUser);
        }
    }
}
