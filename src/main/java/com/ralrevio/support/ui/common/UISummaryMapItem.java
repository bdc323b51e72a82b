/*
 * Renders one list row for either a route or a saved workout: a header with an icon or a provider
 * name, a details line, up to four value slots, and either one map image or a strip of per-session
 * items. bindRoute and bindWorkout fill the text at once and, when a listener is set, ask it to
 * fetch map images, recording each request's key in mapKey or mapKeysByIndex. The fetched bitmap
 * comes back later through setMapBitmap, which places it only where its key matches a recorded
 * key. mapLoaded and the bound id let a rebind of the same item skip a repeat request, while
 * setTinting overlays a selected look independently of binding.
 */
package com.ralrevio.support.ui.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.location.Location;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import app.util.AppEnv;
import app.log.Log2;
import app.units.Distance;
import app.units.GeoLocation;
import app.units.TimeInstant;
import app.cloud.CloudId;
import app.config2.FileManager;
import com.ralrevio.boltcompanion.R;
import app.routes2.RouteProviders;
import app.route.sync.ParseRoute;
import app.fit.session.StdFormatter;
import app.fit.session.StdFormatter.UnitFormatter;
import app.fit.session.StdPeriod;
import app.fit.session.StdPeriodDao;
import app.fit.session.WorkoutId;
import app.fit.session.WorkoutTransferStateManager;
import app.fit.session.WorkoutTransferStateManager.TransferState;
import app.fit.session.WorkoutTransferStateManager.UiSummaryState;

import com.ralrevio.crux.data_types.CruxPoolLengthType;
import com.ralrevio.crux.route.CruxRouteId;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxUnitsUtils;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.crux.track.CruxWorkoutTypeUtils;
import com.ralrevio.support.map.MapUtils;
import com.ralrevio.support.ui.workouthistory.UIHistoryWorkoutSessionLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 *	A list item that shows a summary of a saved workout or of a route, together with a map preview.
 */
public class UISummaryMapItem extends UIItemView {

    /**
     * Log tag, used when a workout is bound without a transfer state.
     */
    private static final @NonNull String TAG = "UISummaryMapItem";

    /**
     *  The default listener which is used to be notified about different state changes in the view.
     */
    public interface UISummaryMapItemListener {

        /**
         *  Called when the view is requesting a map to be displayed for a route.
         * @param routeId  Crux route ID
         */
        void onRouteMapRequested(@NonNull CruxRouteId routeId);

        /**
         *  called when the view is requesting a map to be displayed for a workout.
         * @param stdWorkoutId  Std Workout Id.
         * @param sessionIndex  The index of the session.
         * @param mapKey  The map key.
         */
        void onWorkoutMapRequested(@NonNull WorkoutId stdWorkoutId, int sessionIndex, @NonNull String mapKey);
    }

    /**
     * Memo shared by all rows for shouldShowStdWorkoutId; null means not computed yet, and once a
     * value is stored every later call returns it without rechecking.
     */
    private static @Nullable Boolean showStdWorkoutIdCache = null;

    private @Nullable ConstraintLayout contentLayout;
    private @Nullable Group checkGroup;

    private @Nullable UIItemHeaderIcon headerIconView;

    private @Nullable UIItemHeader headerView;

    // Workout details:
    private @Nullable TextView detailsView;    // 2nd line smaller text

    /**
     * Slots are filled by the bind methods; the notes give typical contents, but bindWorkout moves
     * values into earlier slots when one is missing, so a slot's meaning depends on the data.
     */
    private @Nullable TextView value1View;     // distance
    private @Nullable TextView value2View;     // climb for routes, duration for workouts
    private @Nullable TextView value3View;     // distance to the start for routes, speed, climb or heart rate for workouts
    private @Nullable TextView value4View;     // climb or heart rate

    private @Nullable UIHistoryWorkoutSessionLayout workoutSessionLayout;
    private @Nullable AppCompatImageView mapImageView;
    private @Nullable ProgressBar mapLoadingBar;

    /**
     * Receives map requests; only the first constructor sets it, so rows created from XML never
     * request maps.
     */
    private @Nullable
    @SuppressWarnings("FieldCanBeLocal")
    UISummaryMapItemListener listener;
    /**
     * Route whose map was last requested; bindRoute compares against it to skip a reload.
     */
    private @Nullable CruxRouteId cruxRouteId;
    /**
     * Single-session workout whose map was last requested; bindWorkout compares against it to skip
     * a reload.
     */
    private @Nullable WorkoutId stdWorkoutId;
    /**
     * Key of the single map image currently awaited or shown; setMapBitmap compares incoming keys
     * against it.
     */
    private @Nullable String mapKey;
    // map keys by session index
    private @NonNull Map<Integer, String> mapKeysByIndex = new HashMap<>();
    /**
     * Fixed at construction; in compact mode the icon header keeps its space but is hidden, and
     * the plain header and the bottom divider are shown.
     */
    private boolean compactMode;
    /**
     * True once the bitmap for mapKey has arrived; reset to false whenever a new single-map
     * request is made.
     */
    private boolean mapLoaded;

    /**
     * Constructor to inflate the view with the given context.
     * @param listener  The listener for the view.
     * @param context  The context of the view.
     * @param compact  True if compact.
     */
    public UISummaryMapItem(@NonNull UISummaryMapItemListener listener, @NonNull Context context, boolean compact) {
        super(context);
        // compactMode and listener are assigned before initView so that anything reading them
        // during initialisation sees the passed values rather than the defaults.
        this.compactMode = compact;
        this.listener = listener;
        initView(context, null, 0);
    }

    /**
     * Formats a start time as "date at hh:mm" followed by AM or PM, using "Today" as the date for the
     * current day.
     *
     * @param timestamp  The timestamp in milliseconds.
     * @return  The formatted start time string.
     */
    private @NonNull
    String formatStartTime(long timestamp) {
        final TimeInstant t = TimeInstant.ofEpochMillis(timestamp);

        String date = t.formatDateTime(1, null);
        // "hh" is the 12-hour clock, so the AM or PM text is added separately below; Locale.US
        // pins the digit format regardless of device locale.
        final String time = t.formatWith(new SimpleDateFormat("hh:mm", Locale.US));

        final Context context = getContext();
        final Calendar calendar = Calendar.getInstance();

        // Fallback without the localized words: just the date and the time separated by one space.
        if (context == null || calendar == null) {
            return date + " " + time;
        } else {
            final String at = context.getString(R.string.at);

            // The calendar is set to the same instant only to read AM_PM; for 15:05, time is
            // "03:05" and the PM string is chosen.
            calendar.setTimeInMillis(timestamp);
            final String ampm = context.getString(calendar.get(Calendar.AM_PM) == Calendar.AM ? R.string.am : R
                    .string.pm);

            // On the current day the date is replaced by the Today string, giving the Today
            // string, a space, the at string, a space, then "03:05" joined directly to the PM
            // string.
            if (t.daysFromNow() == 0) {
                date = context.getString(R.string.Today);
            }

            return date + " " + at + " " + time + ampm;
        }
    }

    /**
     *  Gets the value of whether or not StdWorkoutId shows up in the string at the end of the workout summary for
     * a list item.
     * @param context  The context.
     * @return  True if to show, false if not.
     */
    private static boolean shouldShowStdWorkoutId(@NonNull Context context) {
        // The static field is read once into a local so the null check and the return use the same
        // value.
        final Boolean cache = showStdWorkoutIdCache;
        if (cache != null) {
            return cache;
        } else {
            // Debuggable builds always show the id; otherwise the named config flag decides, and
            // the result is stored and returned in one expression.
            return showStdWorkoutIdCache = AppEnv.isDebuggable(context) ||
                    FileManager.isFlagEnabled("cfg_WorkoutList_ShowStdWorkoutIdInSummary");
        }
    }

    @Override
    protected void initLayout(@NonNull Context context) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates the row layout into this view; the returned view is kept as contentLayout,
        // which receives forwarded clicks and carries the tint background.
        contentLayout = (ConstraintLayout) inflater.inflate(R.layout.ui_summary_item_map, this, true);

        headerIconView = findViewById(R.id.ui_sm_li_header_icon);
        headerIconView.setIconClickable(false);
        // Taps and long presses on the header icon are forwarded to contentLayout, so the icon
        // behaves like the rest of the row and the row's own listeners handle both.
        headerIconView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                contentLayout.performClick();
            }
        });
        headerIconView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return contentLayout.performLongClick();
            }
        });
        headerView = findViewById(R.id.ui_sm_li_header);
        checkGroup = findViewById(R.id.ui_sm_li_check_group);

        detailsView = findViewById(R.id.ui_sm_li_details);
        value1View = findViewById(R.id.ui_sm_li_value1);
        value2View = findViewById(R.id.ui_sm_li_value2);
        value3View = findViewById(R.id.ui_sm_li_value3);
        value4View = findViewById(R.id.ui_sm_li_value4);

        // In the default layout the plain header stays hidden; it is shown only in compact mode,
        // where bindRoute writes the route provider name into it.
        headerView.setVisibility(GONE); // No header by default
        headerIconView.setIconBottomMargin(context, 10);
        headerView.setBottomMargin(context, 10);

        headerIconView.setTitleStyle(0, R.dimen.uii_text_std);
        headerView.setTitleStyle(0, R.dimen.uii_text_std);

        workoutSessionLayout = findViewById(R.id.ui_sm_li_ws_layout);

        mapImageView = findViewById(R.id.ui_sm_li_map);
        mapLoadingBar = findViewById(R.id.ui_sm_li_loading);

        // INVISIBLE rather than GONE keeps the icon header's space in the layout while the plain
        // header is shown instead; the top divider is swapped for a bottom one.
        if (compactMode) {
            headerIconView.setVisibility(INVISIBLE);
            headerView.setVisibility(VISIBLE);

            findViewById(R.id.ui_sm_li_top_divider).setVisibility(GONE);
            findViewById(R.id.ui_sm_li_bottom_divider).setVisibility(VISIBLE);
        }
    }

    /**
     *  Gets the associated Crux route ID for this view.
     * @return  The associated Crux route ID or null if not bound.
     */
    public @Nullable CruxRouteId getCruxRouteId() {
        return cruxRouteId;
    }

    /**
     *  Gets the associated Std workout ID for this view.
     * @return  The associated Std workout ID or null if not bound.
     */
    public @Nullable WorkoutId getStdWorkoutId() {
        return stdWorkoutId;
    }

    /**
     *  Gets a value that indicates whether a session has a GPS fix.
     * @param session  The session object.
     * @return  True if has GPS fix, false if not.
     */
    protected boolean hasGpsFix(@NonNull StdPeriod session) {
        // -1 is the default returned when a value is absent, so a fix needs both a last latitude
        // and a last longitude; a real coordinate of exactly -1 counts as missing.
        return session.getValue(CruxDataType.LAT, CruxAvgType.LAST, -1) != -1 &&
                session.getValue(CruxDataType.LON, CruxAvgType.LAST, -1) != -1;
    }

    /**
     *  Sets the map bitmap that was loaded for the given map key.
     * @param mapKey  The map key of the bitmap.
     * @param bitmap  The loaded map bitmap.
     */
    public void setMapBitmap(@NonNull String mapKey, @NonNull Bitmap bitmap) {
        // A key equal to mapKey is the single map: it is shown, the spinner is hidden and
        // mapLoaded is set so a rebind of the same item skips the request.
        if (this.mapKey != null && this.mapKey.equals(mapKey)) {
            if (mapImageView == null || mapLoadingBar == null) {
                return;
            } else {
                mapImageView.setImageBitmap(bitmap);
                mapImageView.setVisibility(VISIBLE);
                mapLoadingBar.setVisibility(GONE);

                mapLoaded = true;
            }
        } else {
            // try to update the map with key
            for (Map.Entry<Integer, String> entry : mapKeysByIndex.entrySet()) {
                if (entry.getValue().equals(mapKey)) {
                    workoutSessionLayout.setItemBitmap(bitmap, entry.getKey());
                }
            }
        }
    }

    /**
     *  Binds a route.
     * @param route  The route object that we're binding.
     */
    @SuppressLint("SwitchIntDef")
    public void bindRoute(@NonNull ParseRoute route, @Nullable Location location, boolean whetherReversed) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        int ascent = route.getAscent();
        StdFormatter f1 = StdFormatter.getInstance();
        UnitFormatter f2 = StdFormatter.getFormatterFor(ascent);

        int routeId = route.getRouteId();
        // The header title is the route provider's name, looked up from the route's provider id;
        // the details line carries the route name, with the reversed suffix when whetherReversed.
        String name = RouteProviders.getName(context, routeId);
        headerView.setTitleText(name, false);

        String primaryText = route.getName();
        if (whetherReversed) {
            primaryText = primaryText + " " + context.getString(R.string.route_name_reversed);
        }
        detailsView.setText(primaryText);

        // Route rows use slot 1 for distance, slot 2 for climb and slot 3 for distance to the
        // start; slot 4 is unused.
        value1View.setVisibility(VISIBLE);
        value2View.setVisibility(VISIBLE);
        value3View.setVisibility(VISIBLE);
        value4View.setVisibility(GONE); // no hr

        final double rawDistance = route.getDistance().getValue(); // 5km
        final String distanceString = f2.formatValueWithUnitsString(CruxDataType.DISTANCE, rawDistance, "[v][u]");
        value1View.setText(distanceString);

        final double rawClimb = route.getClimbDistance().getValue(); // 500m
        final String climbString = f2.formatValueWithUnitsString(CruxDataType.ASCENT, rawClimb, "[v][u]");
        value2View.setText(climbString);

        final GeoLocation startLocation = route.getStartLocation();
        // Distance to the start is shown only when both the current location and the route's start
        // are known; otherwise slot 3 is hidden.
        if (location != null && startLocation != null) {
            // Straight-line distance in meters, rounded, from which the formatter chooses a unit
            // code.
            int distance = (int)Math.round(startLocation.distanceToLocation(location));
            int unitCode = f1.getDistanceUnitCode(distance, true);

            String dname;
            // Codes 11 and 12 convert to whole miles or kilometers and cap the text at ">10": 3200
            // m under code 12 rounds to 3 and shows "3" plus the unit, while 16093 m under code 11
            // rounds to 10 miles and shows ">10" plus the unit. Code 21 converts to feet, and any
            // other code shows the meter count as it is.
            switch (unitCode) {
                case 11:
                    int miles = (int)Math.round(Distance.metersToMiles(distance));
                    if (miles < 10) {
                        dname = miles + CruxUnitsUtils.getString(getContext(), unitCode);
                    } else {
                        dname = ">10" + CruxUnitsUtils.getString(getContext(), unitCode);
                    }
                    break;
                case 12:
                    int kilometers = (int)Math.round(Distance.metersToKilometers(distance));
                    if (kilometers < 10) {
                        dname = kilometers + CruxUnitsUtils.getString(getContext(), unitCode);
                    } else {
                        dname = ">10" + CruxUnitsUtils.getString(getContext(), unitCode);
                    }
                    break;
                case 21:
                    int feet = (int)Math.round(Distance.metersToFeet(distance));
                    dname = feet + CruxUnitsUtils.getString(getContext(), unitCode);
                    break;
                default:
                    dname = distance + CruxUnitsUtils.getString(getContext(), unitCode);
                    break;
            }

            String awayStr = context.getString(R.string._away);
            // The _away string is a format with one placeholder, which receives the distance text.
            value3View.setText(String.format(awayStr, dname));
        } else {
            value3View.setVisibility(GONE);
        }

        // Routes never show the session strip.
        workoutSessionLayout.setVisibility(GONE);

        // Load the map
        if (listener == null) {
            return;
        }

        // Rebinding the same route after its bitmap arrived keeps the image without a second
        // request; if the bitmap is still pending (mapLoaded false), the request is made again.
        if (cruxRouteId != null && cruxRouteId.equals(route.getCruxRouteId()) && mapLoaded) {
            // already loaded
            return;
        }

        if (mapImageView == null || mapLoadingBar == null) {
            return;
        }

        // Clears the previous item's image and shows the spinner until setMapBitmap delivers the
        // new one.
        mapImageView.setImageBitmap(null);
        mapImageView.setVisibility(VISIBLE);
        mapLoadingBar.setVisibility(View.VISIBLE);

        this.cruxRouteId = route.getCruxRouteId();
        this.mapLoaded = false;

        // The route id's string form is the key, so the bitmap must be handed back through
        // setMapBitmap with this same string to be accepted.
        this.mapKey = cruxRouteId.toString();
        listener.onRouteMapRequested(this.cruxRouteId);
    }

    /**
     *  Binds a workout.
     * @param workout  The Std object for which we're going to bind.
     */
    @SuppressLint("SetTextI18n")
    public void bindWorkout(@NonNull StdPeriodDao workout, @Nullable List<StdPeriodDao> sessions, @NonNull UiSummaryState uiSummaryState) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        final int workoutType = workout.getCruxWorkoutType();

        final UnitFormatter f2 = StdFormatter.getFormatterFor(workoutType);

        // The header icon shows the workout type's icon and the start time from formatStartTime,
        // with the action area hidden.
        headerIconView.setIconResource(CruxWorkoutTypeUtils.getIconId(workoutType));
        headerIconView.setTitleText(formatStartTime(workout.getStartTimeMs()), false);
        headerIconView.setActionVisible(false);

        TransferState transferState = uiSummaryState.getState();

        WorkoutId workoutId = workout.getWorkoutId();
        String statusText;

        // A missing transfer state is logged and treated as INCOMPLETE, so the row shows sync
        // progress instead of failing.
        if (transferState == null) {
            Log2.error(TAG, "refreshWorkout transferState is null");
            transferState = TransferState.INCOMPLETE;
        }

        switch (transferState) {
            case INCOMPLETE:
                // A negative percent means no progress is known and shows the waiting text; 0
                // shows the syncing text alone, and 42 shows the syncing text followed by " 42%".
                int percent = WorkoutTransferStateManager.getInstance().getMaxProgressPercent(workoutId);
                if (percent >= 0) {
                    statusText = context.getString(R.string.fragment_rides_adapter_syncing);
                    if (percent > 0) {
                        statusText += " " + percent + "%";
                    }
                } else {
                    statusText = context.getString(R.string.fragment_rides_adapter_waiting);
                }
                break;
            case FAILED:
                statusText = context.getString(R.string.fragment_rides_adapter_failed);
                break;
            case COMPLETE:
                // Completed workouts show the workout type's name, replaced by the workout's own
                // name when it is not empty.
                statusText = CruxWorkoutTypeUtils.getString(context, workoutType);
                // Use the workout name if it exists
                final String workoutName = workout.getName();
                if (!TextUtils.isEmpty(workoutName)) {
                    statusText = workoutName;
                }
                break;
            default:
                statusText = "";
                break;
        }

        final CloudId cloudId = CloudId.getCurrent();
        // The cloud error icon appears only with a current cloud id whose server id is positive
        // and a workout marked cloud-dirty; 0 clears the icon so a reused row does not keep it.
        if (cloudId != null && cloudId.getServerId() > 0 && uiSummaryState.isCloudDirty()) {
            headerIconView.setActionIcon(R.drawable.ic_cloud_error_icon);
        } else {
            headerIconView.setActionIcon(0);
        }

        // When enabled, the workout's summary key is appended after a space, whatever the status
        // text is.
        if (shouldShowStdWorkoutId(context)) {
            statusText += " " + workoutId.toSummaryKey();
        }

        detailsView.setText(statusText);

        // Slots 1 and 2 always hold distance and active duration; slots 3 and 4 start hidden and
        // are filled by the optional values below.
        value1View.setVisibility(VISIBLE);
        value2View.setVisibility(VISIBLE);
        value3View.setVisibility(GONE);
        value4View.setVisibility(GONE);

        double rawDistance = workout.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0);
        String distanceString = f2.formatValueWithUnitsString(CruxDataType.DISTANCE, rawDistance, "[v][u]");

        // For workout type 25 with track config 24 present, that value is read as a pool length in
        // meters, and the distance is reformatted with 20 or 46 depending on whether that pool
        // length type is metric.
        if (workoutType == 25) {
            Float trackCfgNum = workout.getTrackCfgNum(24);
            if (trackCfgNum != null) {
                int poolLenType = CruxPoolLengthType.fromPoolLengthM(trackCfgNum);
                // use trackCfgNum to get the pool length type to show formatted Distance string
                int space = CruxPoolLengthType.isMetric(poolLenType) ? 20 : 46;
                distanceString = f2.formatValue(CruxDataType.DISTANCE, rawDistance, space, "[v][u]");
            }
        }
        value1View.setText(distanceString); // 5km

        double rawDuration = workout.getValue(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM, 0);
        // Active duration is formatted with the total-duration rules and "[v]", so no unit text is
        // shown.
        String durationString = f2.formatValueWithUnitsString(CruxDataType.DURATION_TOTAL, rawDuration, "[v]");
        value2View.setText(durationString);

        // Cleared only when ascent takes slot 4, which leaves heart rate no room.
        boolean hasSpareSlot = true; // whether a slot is left for the average heart rate

        // Workout type 62 skips speed, ascent and heart rate, leaving only distance and duration.
        if (workoutType != 62) {
            // Average speed is taken as accumulated distance over time; zero or a missing value
            // leaves slot 3 hidden.
            double rawAvgSpeed = workout.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME, 0);
            if (rawAvgSpeed > 0) {
                String avgSpeedString = f2.formatValueWithUnitsString(CruxDataType.SPEED, rawAvgSpeed, "[v][u]");
                value3View.setVisibility(VISIBLE);
                value3View.setText(avgSpeedString);
            }
        }

        if (workoutType != 62) {
            double rawAscent = workout.getValue(CruxDataType.ASCENT, CruxAvgType.ACCUM, 0);
            if (rawAscent > 0) {
                String ascentString = f2.formatValueWithUnitsString(CruxDataType.ASCENT, rawAscent, "[v][u]");
                // Ascent takes slot 4 when speed already holds slot 3, filling the last slot;
                // otherwise it moves into slot 3.
                if (value3View.getVisibility() == VISIBLE) {
                    value4View.setVisibility(VISIBLE);
                    value4View.setText(ascentString);
                    hasSpareSlot = false;
                } else {
                    value3View.setVisibility(VISIBLE);
                    value3View.setText(ascentString);
                }
            }
        }

        if (workoutType != 62) {
            double rawAvgHr = workout.getValue(CruxDataType.HEART_BEATS, CruxAvgType.ACCUM_OVER_TIME, 0);
            // Heart rate fills the first free slot and is never shown for swim types: speed plus
            // heart rate gives slot 3 speed and slot 4 heart rate, ascent plus heart rate gives
            // slot 3 ascent and slot 4 heart rate, and speed plus ascent leaves heart rate out.
            if (hasSpareSlot && rawAvgHr > 0 && !CruxWorkoutType.isSwim(workoutType)) {
                String avgHrString = f2.formatValueWithUnitsString(CruxDataType.HEARTRATE, rawAvgHr, "[v][u]");
                if (value3View.getVisibility() != VISIBLE) {
                    value3View.setVisibility(VISIBLE);
                    value3View.setText(avgHrString);
                } else {
                    value4View.setVisibility(VISIBLE);
                    value4View.setText(avgHrString);
                }
            }
        }

        // Session items from a previous binding are removed before either branch runs.
        workoutSessionLayout.clearItems();

        if (sessions == null) {
            // With no session list the workout is a single session; a map is requested only for a
            // completed outdoor workout with a GPS fix and a listener.
            workoutSessionLayout.setVisibility(GONE);

            // workout has one session
            if (transferState == TransferState.COMPLETE && CruxWorkoutType.isOutdoor(workoutType) && hasGpsFix(workout)
                    && listener != null) {
                // Same workout already loaded: the image is shown again and the request is
                // skipped.
                if (stdWorkoutId != null && stdWorkoutId.equals(workoutId) && mapLoaded) {
                    // already loaded
                    mapImageView.setVisibility(VISIBLE);
                    mapLoadingBar.setVisibility(GONE);

                    return;
                }

                mapImageView.setImageBitmap(null);
                mapImageView.setVisibility(VISIBLE);
                mapLoadingBar.setVisibility(View.VISIBLE);

                stdWorkoutId = workoutId;
                mapLoaded = false;
                // Session index -1 builds the key for the whole workout, and the same key and
                // index go to the listener so the returned bitmap matches mapKey.
                mapKey = MapUtils.buildSessionImageName(workoutId, -1);
                listener.onWorkoutMapRequested(stdWorkoutId, -1, mapKey);
            } else {
                mapImageView.setVisibility(GONE);
                mapLoadingBar.setVisibility(GONE);
            }
        } else {
            // workout has multiple sessions
            mapImageView.setVisibility(GONE);
            mapLoadingBar.setVisibility(GONE);
            if (sessions.size() == 0) {
                workoutSessionLayout.setVisibility(GONE);
                return;
            }
            workoutSessionLayout.setVisibility(VISIBLE);

            // Keys from the previous binding are dropped so bitmaps for the old sessions no longer
            // match any item.
            mapKeysByIndex.clear();

            // Counts sessions of type 63; addItem is told whether that count is anything other
            // than exactly 2.
            int workouts63 = 0;
            for (StdPeriodDao session : sessions) {
                if (session.getCruxWorkoutType() == 63) {
                    workouts63++;
                }
            }

            for (StdPeriodDao session : sessions) {
                boolean hasGps = CruxWorkoutType.isOutdoor(session.getCruxWorkoutType()) &&
                        hasGpsFix(session);
                boolean isUnknown63 = session.getCruxWorkoutType() == 63;

                workoutSessionLayout.addItem(context, session, hasGps, workouts63 != 2);

                // Each outdoor session with a GPS fix that is not of type 63 gets its own request,
                // and its key is stored by session index so setMapBitmap can place the bitmap in
                // the matching item.
                if (hasGps && listener != null & !isUnknown63) {
                    String mapKey = MapUtils.buildSessionImageName(session.getWorkoutId(),
                            session.getSessionIndex());

                    mapKeysByIndex.put(session.getSessionIndex(), mapKey);

                    // request to load the image
                    listener.onWorkoutMapRequested(session.getWorkoutId(), session.getSessionIndex(), mapKey);
                }
            }
        }
    }

    /**
     *  Mark this view to be tinted (or not tinted).
     * @param tint  True to tint, otherwise false.
     */
    public void setTinting(boolean tint) {
        Resources resources = getResources();
        if (resources == null) {
            return;
        }
        // Tinting greys the background, shows the check group and darkens the map with the same
        // grey; untinting restores white, hides the check group and removes the map tint.
        if (tint) {
            contentLayout.setBackgroundColor(resources.getColor(R.color.charcoal_grey_40pct));
            checkGroup.setVisibility(VISIBLE);

            if (mapImageView != null) {
                ColorStateList colorStateList =
                        ColorStateList.valueOf(resources.getColor(R.color.charcoal_grey_40pct));
                mapImageView.setImageTintMode(PorterDuff.Mode.DARKEN);
                mapImageView.setImageTintList(colorStateList);
            }
        } else {
            contentLayout.setBackgroundColor(resources.getColor(R.color.white));
            checkGroup.setVisibility(GONE);

            if (mapImageView != null) {
                mapImageView.setImageTintList(null);
            }
        }
    }

    /**
     * Layout-inflation constructors leave listener null and compactMode false, so these rows use
     * the non-compact layout and never request maps.
     */
    public UISummaryMapItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public UISummaryMapItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }
}
