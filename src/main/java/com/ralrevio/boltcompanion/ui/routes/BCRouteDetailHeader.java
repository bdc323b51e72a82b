package com.ralrevio.boltcompanion.ui.routes;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.crux.track.CruxDataType;

import app.fit.session.StdFormatter;
import app.route.sync.RouteImpl;
import app.routes2.RoutePoint;
import app.routes2.RouteProviders;
import app.units.Distance;
import app.units.GeoLocation;

/**
 * Header of BCRouteDetailsFragment: the route's provider, its name (marked when reversed), its
 * distance and ascent, and how far the phone is from where the ride starts.
 */
public class BCRouteDetailHeader extends LinearLayout {

    @NonNull private final TextView providerView;
    @NonNull private final TextView nameView;
    @NonNull private final TextView statsView;
    @NonNull private final TextView awayView;

    public BCRouteDetailHeader(@NonNull Context context) {
        this(context, null);
    }

    public BCRouteDetailHeader(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        providerView = addText(context);
        nameView = addText(context);
        statsView = addText(context);
        awayView = addText(context);
    }

    @NonNull
    private TextView addText(@NonNull Context context) {
        TextView view = new TextView(context);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return view;
    }

    /**
     * The route's climb; reversed, what it climbs the other way, the falls between its crumbs.
     */
    private static double climbMeters(@NonNull RouteImpl route, boolean reversed) {
        Distance climb = route.getClimbDistance();
        if (!reversed) return climb != null ? climb.meters() : 0;
        double meters = 0;
        for (int i = 1; i < route.getCrumbs().size(); i++) {
            RoutePoint a = route.getCrumb(i - 1);
            RoutePoint b = route.getCrumb(i);
            if (a.hasAltitude() && b.hasAltitude()) meters += Math.max(0, a.getAltitudeOr(0) - b.getAltitudeOr(0));
        }
        return meters;
    }

    /**
     * A reversed route starts at its last crumb, so the distance away is measured to that point.
     * The distance away is hidden when the location or the start point is unknown.
     */
    public void bindRoute(@NonNull RouteImpl route, @Nullable Location location, boolean reversed) {
        Context context = getContext();
        providerView.setText(RouteProviders.getName(context, route.getRouteId()));

        String name = route.getName();
        if (reversed) {
            name = name + " " + context.getString(R.string.route_name_reversed);
        }
        nameView.setText(name);

        StdFormatter.UnitFormatter formatter = StdFormatter.getFormatterFor(0);
        String distance = formatter.formatValueWithUnitsString(CruxDataType.DISTANCE, route.getDistance().getValue(), "[v][u]");
        String ascent = formatter.formatValueWithUnitsString(CruxDataType.ASCENT, climbMeters(route, reversed), "[v][u]");
        statsView.setText(distance + "  " + ascent);

        GeoLocation start = route.getStartLocation();
        if (reversed && route.size() > 0) {
            start = route.getLastSector().getLocation();
        }
        if (location != null && start != null) {
            double meters = start.distanceToLocation(location);
            String away = formatter.formatValueWithUnitsString(CruxDataType.DISTANCE, meters, "[v][u]");
            awayView.setText(String.format(context.getString(R.string._away), away));
            awayView.setVisibility(View.VISIBLE);
        } else {
            awayView.setVisibility(View.GONE);
        }
    }
}
