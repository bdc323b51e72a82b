/*
 * Shows either an empty prompt or the selected route on the workout tab by switching which set of
 * child views is visible. refreshView derives a route, a reverse flag or a text descriptor from a
 * BCRouteInfo and picks the state. For a full route it calls updateRouteInfo to fill the name and
 * a stats line with distance, ascent and, given a location, the distance to the route start. The
 * clickEnabled flag is shared between refreshView and the root click handler, so tapping the whole
 * layout asks the listener for a change only in the empty state; otherwise the icon's popup menu
 * offers change and clear through onMenuItemClick.
 */
package com.ralrevio.boltcompanion.ui.workouttab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.units.Distance;
import app.units.GeoLocation;
import app.fit.session.StdFormatter;

import app.route.sync.ParseRoute;
import app.util2.LocaleUtils;
import app.log.Log2;
import app.log.LogFormat;
import app.routes2.RouteProviders;
import app.route.RouteInfo;
import com.ralrevio.boltcompanion.service.BCRouteInfo;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.crux.route.CruxRouteId;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxUnitsUtils;

import java.util.Locale;

/**
 * The layout containing an empty route prompt or the currently selected route
 */
public class BCWorkoutTabRoutesLayout extends ConstraintLayout implements PopupMenu.OnMenuItemClickListener {

    @NonNull
    private static final String TAG = "BCWorkoutTabRoutesLayout";

    @Nullable
    private TextView emptyTitleView;
    @Nullable
    private AppCompatImageView emptyIconView;

    @Nullable
    private TextView routesTitleView;
    @Nullable
    private TextView routesSubtitleView;
    @Nullable
    private TextView routesLine3View;
    @Nullable
    private AppCompatImageView routesIconView;
    /**
     * Receives change and clear requests from the root tap and the popup menu; while it is null,
     * taps and menu picks do nothing.
     */
    @Nullable
    private OnRoutesLayoutClickListener routesClickListener;

    /**
     * True only while the empty prompt is shown; refreshView sets it false for any route or
     * descriptor state, so a tap on the layout no longer triggers onChange.
     */
    private boolean clickEnabled = true;

    public interface OnRoutesLayoutClickListener {
        void onChange();
        void onClear();
    }

    public BCWorkoutTabRoutesLayout(@NonNull Context context) {
        super(context);
        init(context);
    }

    public BCWorkoutTabRoutesLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BCWorkoutTabRoutesLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(@NonNull Context context) {
        // Attaching to this view (third argument true) makes the inflated children children of
        // this ConstraintLayout, which is why findViewById on this works right after.
        LayoutInflater.from(context).inflate(R.layout.bc_workout_tab_routes_layout, this, true);

        emptyTitleView = findViewById(R.id.bc_wtrl_empty_title);
        emptyIconView = findViewById(R.id.bc_wtrl_empty_icon);

        routesTitleView = findViewById(R.id.bc_wtrl_routes_title);
        routesSubtitleView = findViewById(R.id.bc_wtrl_routes_subtitle);
        routesLine3View = findViewById(R.id.bc_wtrl_routes_line3);
        routesIconView = findViewById(R.id.bc_wtrl_routes_icon);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (routesClickListener != null && clickEnabled) {
                    routesClickListener.onChange();
                }
            }
        });
        // The icon's own listener consumes the tap, so tapping the icon opens the menu instead of
        // reaching the root handler's onChange.
        routesIconView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wrapping the context applies the BCPopupMenu style to the popup without changing
                // this view's theme.
                ContextThemeWrapper contextWrappper = new ContextThemeWrapper(getContextNonNull(), R.style.BCPopupMenu);
                final PopupMenu menu = new PopupMenu(contextWrappper, routesIconView);
                menu.getMenuInflater().inflate(R.menu.bc_workout_tab_routes_menu, menu.getMenu());
                // Menu picks come back to onMenuItemClick on this layout.
                menu.setOnMenuItemClickListener(BCWorkoutTabRoutesLayout.this);
                menu.show();
            }
        });
    }

    /**
     * Builds the subtitle from the route name, with the localized reversed suffix appended when
     * isReverse is set. The third line is the provider name, total distance, total ascent and
     * optionally the distance to start, each part separated by three tabs.
     */
    @SuppressLint("SwitchIntDef")
    private void updateRouteInfo(@NonNull ParseRoute route, @Nullable Location location, boolean isReverse) {
        Context context = getContext();
        StdFormatter formatter = StdFormatter.getInstance();
        StdFormatter.UnitFormatter uf = StdFormatter.getFormatterFor(0);

        String routeName = route.getName();
        if (isReverse) {
            routeName += " " + context.getString(R.string.route_name_reversed);
        }
        Locale locale = LocaleUtils.getDefaultLocale();
        routesSubtitleView.setText(routeName);
        String line3 = RouteProviders.getName(getContextNonNull(), route.getRouteId());
        double distanceM = route.getDistance().getValue();
        line3 += "\t\t\t" + uf.formatValueWithUnitsString(CruxDataType.DISTANCE, distanceM, "[v][u]");
        Distance climbDist = route.getClimbDistance();
        // A route without a climb distance shows an ascent of 0 instead of leaving the ascent out.
        double climbM = climbDist != null ? climbDist.getValue() : 0;
        line3 += "\t\t\t" + uf.formatValueWithUnitsString(CruxDataType.ASCENT, climbM, "[v][u]");
        GeoLocation startLocation = route.getStartLocation();
        // The distance-to-start part is added only when both the current location and the route
        // start are known.
        if (location != null && startLocation != null) {
            // Meters are rounded to a whole number first, so the unit choice and every conversion
            // below start from an integer; for example, 1234.6 m becomes 1235.
            int distanceToStartM = (int) Math.round(startLocation.distanceToLocation(location));
            int distanceUnit = formatter.getDistanceUnitCode(distanceToStartM, true);
            String distanceToStartString;
            // The unit code picks the conversion: yards for 21, miles for 12, kilometers for 11,
            // and plain meters for any other code. The unit label always comes from CruxUnitsUtils
            // for the same code.
            switch (distanceUnit) {
                case 21:
                    int distanceToStartY = (int) Math.round(Distance.metersToYards(distanceToStartM));
                    distanceToStartString = distanceToStartY + CruxUnitsUtils.getString(getContext(), distanceUnit);
                    break;
                case 12:
                    int distanceToStartMi = (int) Math.round(Distance.metersToMiles(distanceToStartM));
                    // Miles and kilometers are capped for display: 9,600 m with code 11 rounds to
                    // 10 km, which fails the < 10 test and shows as ">10" plus the unit label,
                    // while 4,300 m shows as 4 plus the label.
                    distanceToStartString = (distanceToStartMi < 10) ? distanceToStartMi + CruxUnitsUtils.getString(getContext(), distanceUnit) : ">" + 10 + CruxUnitsUtils.getString(getContext(), distanceUnit);
                    break;
                case 11:
                    int distanceToStartKm = (int) Math.round(Distance.metersToKilometers(distanceToStartM));
                    distanceToStartString = (distanceToStartKm < 10) ? distanceToStartKm + CruxUnitsUtils.getString(getContext(), distanceUnit) : ">" + 10 + CruxUnitsUtils.getString(getContext(), distanceUnit);
                    break;
                default:
                    distanceToStartString = distanceToStartM + CruxUnitsUtils.getString(getContext(), distanceUnit);
                    break;
            }
            // The resource string is lowercased in the default locale and then used as a format
            // pattern that takes the distance text as its single argument.
            String distanceAwayFormat = context.getString(R.string.route_distance_away).toLowerCase(locale);
            String distanceAway = String.format(distanceAwayFormat, distanceToStartString);
            String line3Extra = "\t\t\t" + distanceAway;
            line3 += line3Extra;
        }
        routesLine3View.setText(line3);
    }

    @NonNull
    private Context getContextNonNull() {
        return getContext();
    }

    /**
     * A null routeInfo, or one with no route and a type outside the handled cases, leaves
     * descriptor null and so shows the empty prompt.
     */
    public void refreshView(@Nullable BCRouteInfo routeInfo, @Nullable Location location) {
        ParseRoute currentRoute = null;
        Object descriptor = null;
        boolean isReverse = false;
        if (routeInfo != null) {
            // When a route is present, only the reverse flag is derived from the type; the
            // descriptor switch below runs only when the route itself is absent.
            currentRoute = routeInfo.getRoute();
            final RouteInfo derivedRouteInfo = routeInfo.getSource();
            final int type = derivedRouteInfo.getType();
            // Types 1 and 2 come from a route provider; 2 is the reversed route
            if (currentRoute != null) {
                if (type == 2) {
                    isReverse = true;
                }
            } else {
                switch (type) {
                    case 7:
                        descriptor = R.string.route_ROUTE_TO_LOCATION;
                        break;
                    case 5:
                        descriptor = R.string.route_REROUTE_BACK_TO_START;
                        break;
                    case 4:
                        descriptor = R.string.route_RETRACE_BACK_TO_START;
                        break;
                    case 1:
                    case 2:
                        CruxRouteId cruxRouteId = derivedRouteInfo.getRouteId();
                        if (cruxRouteId != null) {
                            // For provider types without a route, the subtitle shows the
                            // provider's name found from the route id; a missing id is logged and
                            // shown as "???".
                            descriptor = RouteProviders.getName(getContextNonNull(), cruxRouteId.getCruxRouteProviderType());
                        } else {
                            Log2.error(TAG, "refreshView unexpected missing CruxRouteId");
                            descriptor = "???";
                        }
                        break;
                }
            }
        }

        // Both being null means there is nothing to show, so the empty prompt replaces the route
        // views.
        if (currentRoute == null && descriptor == null) {
            emptyTitleView.setVisibility(View.VISIBLE);
            emptyIconView.setVisibility(View.VISIBLE);

            routesTitleView.setVisibility(View.GONE);
            routesSubtitleView.setVisibility(View.GONE);
            routesLine3View.setVisibility(View.GONE);
            routesIconView.setVisibility(View.GONE);

            clickEnabled = true;
        } else {
            emptyTitleView.setVisibility(View.GONE);
            emptyIconView.setVisibility(View.GONE);

            routesTitleView.setVisibility(View.VISIBLE);
            routesSubtitleView.setVisibility(View.VISIBLE);
            routesIconView.setVisibility(View.VISIBLE);

            // The route path fills the subtitle and third line through updateRouteInfo; the
            // descriptor path fills only the subtitle and hides the third line.
            if (currentRoute != null) {
                routesLine3View.setVisibility(View.VISIBLE);
                updateRouteInfo(currentRoute, location, isReverse);
            } else {
                routesLine3View.setVisibility(View.GONE); // No stats to show
                // descriptor is either a boxed string resource id or text from the cases above;
                // LogFormat.toText with the context produces the subtitle text from it.
                routesSubtitleView.setText(LogFormat.toText(getContextNonNull(), descriptor));
            }

            clickEnabled = false;
        }
    }

    /**
     * Returns true only when a listener is set and the item is change or clear; otherwise it
     * returns false, leaving the click unhandled.
     */
    @Override
    public boolean onMenuItemClick(final @NonNull MenuItem item) {
        if (routesClickListener != null) {
            switch (item.getItemId()) {
                case R.id.bc_wtrm_change:
                    routesClickListener.onChange();
                    return true;
                case R.id.bc_wtrm_clear:
                    routesClickListener.onClear();
                    return true;
            }
        }
        return false;
    }

    /**
     * The text stays across refreshView calls, which change only this view's visibility.
     */
    public void setEmptyTitle(@StringRes int resId) {
        emptyTitleView.setText(resId);
    }

    /**
     * Passing null turns off both the layout tap and the menu actions.
     */
    public void setOnRoutesLayoutClickListener(@Nullable OnRoutesLayoutClickListener listener) {
        routesClickListener = listener;
    }
}
