/*
 * Shows the user's workout history as a recycler list of week headers, workout cards, an optional
 * sync-totals row and a goal summary card, and renders missing map thumbnails one at a time.
 * refreshItems queries workouts, builds the new rows into pendingItems in onLoad and swaps them
 * into items in onResult, after which the base list is updated. A card's thumbnail request either
 * decodes a saved PNG or queues the workout on mapImageHelper. Queued workouts go through an
 * offscreen StdMapView whose bitmap sink saves each image and hands it to the matching cards.
 * Long-pressing a card enters a multi-select action mode whose selection drives tinting and bulk
 * deletion. Receivers attached in onStart and detached in onStop trigger refreshes when workouts,
 * transfers, live state, unit settings or day summaries change.
 */
package com.ralrevio.support.ui.workouthistory;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.cloud.CloudId;
import app.cloud.DaySummaryDao;
import app.cloud.StdCloudManager;
import app.config2.FileManager;
import app.config2.ProfileSettingKey;
import app.config2.StdCfgManager;
import app.config2.StdDeviceIdManager;
import app.env.NamedHandler;
import app.fit.session.FitFile;
import app.fit.session.StdPeriodDao;
import app.fit.session.WorkoutId;
import app.fit.session.WorkoutLiveStateManager;
import app.fit.session.WorkoutTransferStateManager;
import app.log.Log2;
import app.log.LogFormat;
import app.summary.DaySummaryTotals;
import com.ralrevio.boltcompanion.R;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.util.AppEnv;
import app.util.DisplayUtils;
import app.util.SharedPrefs;
import app.util2.LocaleUtils;
import app.util2.SafeList;

import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.ralrevio.crux._247.Crux247Utils;
import com.ralrevio.crux.data_types.CruxAppProfileType;
import com.ralrevio.crux.route.CruxRouteId;
import com.ralrevio.crux.sensor.CruxWahooProductTypeApp;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutTypeUtils;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.map.MapUtils;
import com.ralrevio.support.map.StdMapView;
import com.ralrevio.support.ui.common.UISummaryMapItem;
import com.ralrevio.support.ui.workoutfilter.StatusFilterView;
import com.ralrevio.support.ui.workoutfilter.UIFilterWorkoutActivity;
import com.ralrevio.support.ui.workoutfilter.WorkoutFilterPrefs;
import com.ralrevio.support.view.BitmapListViewLoader;
import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.view.StdListViewItem;
import com.ralrevio.support.view.StdRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Summary screen that shows a list of all the user's workouts.
 */
public class WorkoutListFragment extends StdListFragment {

    /**
     * Tag for log calls and for the map view's log tag, and the name of the preferences file
     * returned by getPreferences.
     */
    @NonNull
    private static final String TAG = "UIWorkoutListFragment";

    /**
     * Used only by cloud247Listener to debounce day-summary refreshes; its pending callbacks are
     * cleared before each new post.
     */
    @NonNull
    private final NamedHandler syncHandler = new NamedHandler("UIWorkoutListFragment-SyncHandler");

    /**
     * Rows currently shown. getItemCount, getItemViewType and bindViewHolder all read from this
     * list, and refreshItems' onResult replaces its contents in one step.
     */
    @NonNull
    private final SafeList<ListItem> items = new SafeList<>();
    /**
     * Rows being built by refreshItems' onLoad. They are kept apart so the visible list does not
     * change until onResult copies them into items.
     */
    @NonNull
    private final SafeList<ListItem> pendingItems = new SafeList<>();

    /**
     * Decodes saved thumbnails for cards and holds the queue of workouts that still need a map
     * render. It is paused by onMapReady, and while paused queueWorkoutForRender starts renders
     * itself.
     */
    @NonNull
    private BitmapListViewLoader mapImageHelper = new BitmapListViewLoader() {

        // Called when a saved thumbnail has been decoded. A null bitmap is dropped; any other
        // image is pushed to every workout card whose id occurs in mapId.
        @Override
        protected void onBitmapLoaded(@NonNull final String mapId, @Nullable Bitmap bitmap) {
            Log2.info(TAG, "<< StdBitmapImageHelper onBitmap mapId",
                    mapId);
            // A failed decode leaves the card without a map image, and nothing is retried here.
            if (bitmap == null) {
                return;
            }

            passWorkoutImage(mapId, bitmap);
        }

        @Override
        protected void onLapDone(@NonNull String mapId) {
        }
    };

    /**
     * Offscreen map view supplied by onMapReady. sendWorkoutToMapView returns false without
     * rendering while it is null.
     */
    @Nullable
    private StdMapView mapView2;
    /**
     * Id of the polyline most recently added to the map view. onPolylineAdded sets it, and the
     * bitmap sink consumes and clears it to name the saved image.
     */
    @Nullable
    private String pendingMapId;
    /**
     * True from sendWorkoutToMapView until the path callback or the bitmap sink reports back.
     * queueWorkoutForRender starts a new render only while it is false, so one workout renders at
     * a time. onResume and setUserVisibleHint reset it.
     */
    private boolean mapRendering;
    /**
     * Key of the workout currently being rendered. pathAddedCallback uses it to remove that
     * workout from the queue and to build the path id it expects.
     */
    @Nullable
    private BitmapListViewLoader.WorkoutKey mapRenderRequest;

    /**
     * Folder for thumbnails of workouts with session id -1, taken from FileManager's rect
     * thumbnails dir.
     */
    @Nullable
    private File thumbnailsFolder;
    /**
     * Folder for session thumbnails, meaning a session id other than -1 or a map id that
     * MapUtils.isSessionImage accepts, taken from the square thumbnails dir.
     */
    @Nullable
    private File cloudThumbnailsFolder;

    /**
     * Banner shown above the list while filters are active. getHeaderView creates it, and onResult
     * hides it whenever filterText is null.
     */
    @Nullable
    private StatusFilterView filterView;
    /**
     * Reset to null at the start of each non-empty load and set to the stored filter string only
     * on the filtered path. onResult shows the banner only when it is non-null.
     */
    @Nullable
    private String filterText;

    /**
     * Goal summary card of the last unfiltered refresh. cloud247Listener pushes fresh day
     * summaries into it.
     */
    @Nullable
    private SummaryCardItem summaryCard;
    /**
     * Currently selected summary card. Null means it must be read again: refreshItems then loads
     * the "selectedCard" preference, and onStop sets it back to null after saving.
     * cardSelectListener and the SummaryCardItem constructor also write it.
     */
    @Nullable
    private Integer selectedCardId = null;

    /**
     * Size applied to the offscreen map view. onCreate sets it to the non-session size, and
     * sendWorkoutToMapView recomputes it for each render.
     */
    private int mapWidth;
    private int mapHeight;

    /**
     * Attaches the offscreen map view to the fragment root and installs the sink that receives
     * each rendered map bitmap. The root must already exist, which is why onCreateView calls this
     * after the base class builds its view.
     */
    private void addMapView(@NonNull ViewGroup rootView) {
        setupMapView(false);
        StdMapView mapView = getMapView();
        if (mapView == null) {
            Log2.error(TAG, "checkAddMapView no map");
            return;
        }
        // A view that already has a parent cannot be added again, since ViewGroup.addView would
        // throw, so a second call only logs.
        if (mapView.getParent() != null) {
            Log2.verbose(TAG, "checkAddMapView already added");
            return;
        }
        // Index 0 makes it the first child of the root, so later children draw over it.
        rootView.addView(mapView, 0);
        // Each rendered bitmap arrives here. The sink clears mapRendering, saves the image under
        // pendingMapId, updates the matching cards and moves on to the next queued workout.
        mapView.setBitmapFactoryMode(new StdMapView.BitmapSink() {
            @Override
            public void onBitmapReady(@NonNull Bitmap bitmap) {
                Log2.info(TAG, "<< StdMapViewBitmapCallback onBitmap");
                mapRendering = false;

                // Without an id the image cannot be named, so it is dropped and the queue is still
                // advanced so rendering does not stall.
                if (pendingMapId == null) {
                    Log2.error(TAG, "onBitmap mMapId is null");
                    addNextWorkoutToMap();
                    return;
                }
                File thumbnailsFolder;
                // Session images go to the square folder and others to the rect folder.
                // mapImageCallback uses the same split when it looks for an existing PNG.
                if (MapUtils.isSessionImage(pendingMapId)) {
                    thumbnailsFolder = cloudThumbnailsFolder;
                } else {
                    thumbnailsFolder = WorkoutListFragment.this.thumbnailsFolder;
                }

                // When the folder is missing the method returns before clearing pendingMapId or
                // advancing the queue.
                if (thumbnailsFolder == null || !thumbnailsFolder.exists()) {
                    Log2.error(TAG, "onBitmap mThumbnailsFolder is null or not exist");
                    return;
                }

                // mapImageCallback checks for this same folder path followed by mapId and ".png"
                // when it looks for a saved image.
                String folderPath = thumbnailsFolder.getPath() + "/";

                mapImageHelper.addDecodedBitmap(bitmap,
                        folderPath,
                        pendingMapId);

                Log2.verbose(TAG, "onBitmap mMapId", pendingMapId, folderPath);
                passWorkoutImage(pendingMapId, bitmap);

                // Cleared before the next render starts, so a later bitmap that arrives without a
                // new polyline is handled as id-less and does not overwrite this image.
                pendingMapId = null;
                addNextWorkoutToMap();
            }
        });

        // Unpauses the loader once the sink is in place; onMapReady pauses it again when the map
        // is usable.
        mapImageHelper.setPaused(false);
    }

    /**
     * Builds the offscreen map at the non-session thumbnail size; sendWorkoutToMapView later
     * resizes it for each workout.
     */
    @Override
    @Nullable
    protected StdMapView createMapView() {
        Activity activity = getHostActivity();
        StdMapView mapView = new StdMapView(activity);
        mapView.setLogTag(TAG);
        mapWidth = getMapWidth(activity, false);
        mapHeight = getMapHeight(activity, false);
        mapView.setLayoutParams(new RecyclerView.LayoutParams(mapWidth, mapHeight));
        return mapView;
    }

    /**
     * Records the id of each new polyline so the bitmap sink can name the image that follows it.
     */
    @Override
    protected void onPolylineAdded(@NonNull String polylineId, @NonNull PolylineOptions polyline) {
        Log2.verbose(TAG, "onStdMapViewPolylineAdded polylineId", polylineId);
        pendingMapId = polylineId;
    }

    /**
     * Non-session maps use the shorter screen side. Session maps use the ui_wl_ms_map_height
     * dimension, or 90dp if resources are missing. For example, on a 1080 x 2340 px screen a
     * non-session map is 1080 px wide, whatever the dimension says.
     */
    private int getMapWidth(@NonNull Context context, boolean fromCloud) {
        int mapWidth2 = DisplayUtils.dpToPx(context, 90);

        Resources res = context.getResources();
        if (res != null) {
            mapWidth2 = (int) res.getDimension(R.dimen.ui_wl_ms_map_height);
        }
        return !fromCloud ? Math.min(DisplayUtils.getScreenWidth(context), DisplayUtils.getScreenHeight(context))
                : mapWidth2;
    }

    /**
     * Height comes from ui_wd_lc_map_height for non-session maps and from ui_wl_ms_map_height for
     * session maps, falling back to 204dp and 90dp. Session maps come out square, because
     * getMapWidth returns that same value for them.
     */
    private int getMapHeight(@NonNull Context context, boolean fromCloud) {
        int mapHeight2 = DisplayUtils.dpToPx(context, !fromCloud ? 204 : 90);
        Resources res = context.getResources();
        if (res != null) {
            mapHeight2 = (int) res.getDimension(
                    !fromCloud ? R.dimen.ui_wd_lc_map_height : R.dimen.ui_wl_ms_map_height);
        }
        return mapHeight2;
    }

    /**
     * View types match the values the ListItem subclasses return: 0 week header, 1 workout card, 2
     * goal summary card, 3 sync totals. An unknown type is reported and gets a plain
     * StdListViewItem, so the list still has a holder.
     */
    @Override
    @NonNull
    protected StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup parent,
            int viewType) {
        View itemView;
        switch (viewType) {
            case 0:
                itemView = new WeekSummaryView(context);
                itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT));
                return new StdRecyclerView.ItemHolder(itemView, null);
            case 1:
                itemView = new UISummaryMapItem(mapImageCallback, context, false);
                itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT));
                return new StdRecyclerView.ItemHolder(itemView, null);
            case 2:
                // The goal card starts with the parent's selected card id, which may be null, and
                // reports selection changes to cardSelectListener.
                itemView = new GoalSummaryView(context, getParentCallbacks().getSelectedCardId(), cardSelectListener);
                itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT));
                return new StdRecyclerView.ItemHolder(itemView, null);
            case 3:
                itemView = new CloudSyncStatusView(context);
                itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT));
                return new StdRecyclerView.ItemHolder(itemView, null);
            default:
                Log2.reportAssertion(viewType);
                return new StdRecyclerView.ItemHolder(new StdListViewItem(context), null);
        }
    }

    /**
     * Delegates to the row at position. Each ListItem casts the holder's content view to the class
     * createViewHolder built for its view type, so the two switch values must stay in step.
     */
    @Override
    protected void bindViewHolder(@NonNull StdRecyclerView.ItemHolder holder, int position) {
        ListItem item = items.get(position);
        if (item == null) {
            Log2.error(TAG, "onItemPopulate no item", position);
            return;
        }

        item.bindView(holder);
    }

    /**
     * Keeps the ready map view and listens for added paths. It also pauses the loader, so
     * queueWorkoutForRender starts renders itself, and starts on any workout already queued.
     */
    @Override
    protected void onMapReady(@NonNull StdMapView mapView) {
        Log2.verbose(TAG, "<< StdMapView onMapReady");
        mapView2 = mapView;
        mapView.setPathAddedCallback(pathAddedCallback);
        mapImageHelper.setPaused(true);
        addNextWorkoutToMap();
    }

    /**
     * Only workout cards are handled. When one is recycled, its workout is removed from the loader
     * by workout id with session -1.
     */
    @Override
    protected void onViewHolderRecycled(@NonNull StdRecyclerView.ItemHolder holder) {
        if (!(holder.getContentView() instanceof UISummaryMapItem)) {
            return;
        }
        UISummaryMapItem mapItem = (UISummaryMapItem) holder.getContentView();
        WorkoutId stdWorkoutId = mapItem.getStdWorkoutId();
        if (stdWorkoutId == null) {
            return;
        }

        mapImageHelper.removeWorkout(stdWorkoutId, -1);
    }

    /**
     * After the base timeout handling, the refresh indicator stays on if any transfer provider is
     * still active.
     */
    @Override
    @UiThread
    protected void onRefreshTimeout() {
        super.onRefreshTimeout();
        setRefreshingState(WorkoutTransferStateManager.getInstance().isAnyProviderActive(true));
    }

    /**
     * Non-null only while multi-select mode is active. Clicks then toggle selection instead of
     * opening workouts, and onDestroyActionMode resets it to null.
     */
    @Nullable
    private ActionMode actionMode;
    /**
     * Week of year for the date seven days ago. WeekHeaderItem uses it to recognise last week's
     * header while the current week is week 1, when it returns a week of the previous year such as
     * 52.
     */
    private static int getLastWeekNumber(){
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, -7);
        return  date.get(Calendar.WEEK_OF_YEAR);
    }
    /**
     * Starts rendering the workout at the head of the loader's queue. peekWorkout leaves that
     * workout queued; pathAddedCallback removes it once its path is seen or its render fails.
     */
    private void addNextWorkoutToMap() {
        Log2.info(TAG, "checkAddWorkoutToMapview");

        BitmapListViewLoader.WorkoutKey workoutKey = mapImageHelper.peekWorkout();
        if (workoutKey == null) {
            Log2.info(TAG, "checkAddWorkoutToMapview no more workouts to render");
            return;
        }

        Log2.verbose(TAG, "checkAddWorkoutToMapview WorkoutID", workoutKey.getWorkout(), "session",
                workoutKey.getWorkoutId());

        sendWorkoutToMapView(workoutKey);
    }

    /**
     * Sync counters row, view type 3. It is inserted into pendingItems before counting finishes,
     * so refreshItems updates it with setTotals once every workout has been counted.
     */
    private class TotalsItem extends ListItem {

        private int syncedCount;
        private int completeCount;
        private int pendingCount;

        private TotalsItem(int syncedCount, int completeCount, int pendingCount) {
            this.syncedCount = syncedCount;
            this.completeCount = completeCount;
            this.pendingCount = pendingCount;
        }

        /**
         * Overwrites the counts in place. The row object already sits in pendingItems, so it does
         * not need to be inserted again.
         */
        private void setTotals(int syncedCount, int completeCount, int pendingCount) {
            this.syncedCount = syncedCount;
            this.completeCount = completeCount;
            this.pendingCount = pendingCount;
        }

        @Override
        int getViewType() {
            return 3;
        }

        @Override
        void bindView(@NonNull StdRecyclerView.ItemHolder holder) {
            CloudSyncStatusView statusView = (CloudSyncStatusView) holder.getContentView();
            statusView.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT));
            statusView.setStatus(syncedCount, completeCount, pendingCount);
        }
    }

    /**
     * Row for one workout card, view type 1. laps holds the workout's sessions for type 62
     * workouts and is null otherwise, and transferState decides what a click does.
     */
    private class WorkoutItem extends ListItem {

        @NonNull
        final StdPeriodDao workout;
        @Nullable
        final List<StdPeriodDao> laps;
        @NonNull
        private WorkoutTransferStateManager.UiSummaryState transferState;
        /**
         * Card last bound to this row. It is null until bindView runs, and setThumbnail does
         * nothing while it is null.
         */
        @Nullable
        private View itemView;

        WorkoutItem(@NonNull StdPeriodDao workout,
                @Nullable List<StdPeriodDao> laps,
                @NonNull WorkoutTransferStateManager.UiSummaryState transferState) {
            this.workout = workout;
            this.laps = laps;
            this.transferState = transferState;
        }

        @Override
        void bindView(@NonNull StdRecyclerView.ItemHolder holder) {
            UISummaryMapItem card = (UISummaryMapItem) holder.getContentView();
            itemView = card;
            card.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT));
            card.bindWorkout(workout, laps, transferState);

            // The tint follows whether this workout is in selectedWorkouts, so a reused card shows
            // the right state for its new row.
            updateItemTinting(workout, card);

            // A click either toggles selection, in multi-select, or opens the workout. The tint is
            // applied again afterwards so a selection change shows at once.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onWorkoutClick(workout, transferState);
                    updateItemTinting(workout, card);
                }
            });

            // A long press enters multi-select with this workout selected, or toggles it if
            // multi-select is already on. Returning true consumes the event, so no click follows.
            if (isLongPressEnabled()) {
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        onWorkoutLongClick(workout);
                        updateItemTinting(workout, card);
                        return true;
                    }
                });
            }
        }

        /**
         * Hands a rendered or decoded map, together with its map id, to the card bound to this
         * row.
         */
        void setThumbnail(@NonNull String mapId, @NonNull Bitmap bitmap) {
            if (itemView == null) {
                return;
            }
            UISummaryMapItem card = (UISummaryMapItem) itemView;
            card.setMapBitmap(mapId, bitmap);
        }

        @Override
        public int getViewType() {
            return 1;
        }
    }

    /**
     * Week header row, view type 0, with a label and running totals. refreshItems calls
     * addWorkoutStats for each summarised workout in that week.
     */
    private class WeekHeaderItem extends ListItem {

        @NonNull
        final String weekLabel;
        int workoutCount = 0;
        long durationTotal = 0;
        double distanceTotal = 0;

        /**
         * The label is the LAST_WEEK string when the header is for the week before the current one
         * in the same year. During week 1 it is also used for last year's final week, as given by
         * getLastWeekNumber. Any other week gets a range from its configured first day to six days
         * later, both in "d MMM" form.
         */
        public WeekHeaderItem(int week, int year) {
            Calendar today = TimeInstant.now().calendar();
            int thisWeek = today.get(Calendar.WEEK_OF_YEAR);
            int thisYear = today.get(Calendar.YEAR);

            int lastYear = thisYear - 1;

            String weekLabel1;
            if (week == thisWeek - 1 && year == thisYear) {
                weekLabel1 = getString(R.string.LAST_WEEK);
            }
            else if( thisWeek==1 && year== lastYear && week == getLastWeekNumber()) {
                weekLabel1 = getString(R.string.LAST_WEEK);
            } else {
                // The calendar starts at the current moment, so after its year and week are set it
                // sits on today's weekday in that week. The offset moves it to the configured
                // first day: with a first day of 2 and a current day-of-week of 5, it moves by -3
                // days.
                Calendar firstDayOfWeek = Calendar.getInstance();
                firstDayOfWeek.set(Calendar.YEAR, year);
                firstDayOfWeek.set(Calendar.WEEK_OF_YEAR, week);
                int firstDayOfWeek1 = StdCfgManager.getInstance().getFirstDayOfWeek();
                firstDayOfWeek.add(Calendar.DATE, firstDayOfWeek1 - firstDayOfWeek.get(Calendar.DAY_OF_WEEK));
                weekLabel1 = TimeInstant.fromCalendar(firstDayOfWeek).format2("d MMM");

                // Six days after the first day is the last day of the same week, so the label
                // spans seven days.
                firstDayOfWeek.add(Calendar.DAY_OF_WEEK, 6);
                weekLabel1 = weekLabel1 + " - " + TimeInstant.fromCalendar(firstDayOfWeek).format2("d MMM");
            }

            // A null label from formatting becomes an empty string, so weekLabel is never null.
            this.weekLabel = weekLabel1 == null ? "" : weekLabel1;
        }

        @Override
        public int getViewType() {
            return 0;
        }

        @Override
        void bindView(@NonNull StdRecyclerView.ItemHolder holder) {
            WeekSummaryView summaryView = (WeekSummaryView) holder.getContentView();

            // Singular wording is used only for exactly one workout; 0 and 2 or more use the
            // plural string. With 3 workouts the summary is "3" followed by the plural word.
            String units = workoutCount != 1 ? getString(R.string.history_workouts)
                    : getString(R.string.history_workout);
            String summary = String.format(LocaleUtils.getDefaultLocale(),
                    "%d %s",
                    workoutCount,
                    units);

            summaryView.setSummary(weekLabel, summary, durationTotal, distanceTotal);
        }

        /**
         * Called once for each summarised workout in the week. refreshItems passes its accumulated
         * DURATION_ACTIVE and DISTANCE values.
         */
        void addWorkoutStats(long duration, double distance) {
            workoutCount++;
            durationTotal += duration;
            distanceTotal += distance;
        }
    }

    /**
     * Goal summary card row, view type 2. During refreshItems it collects per-category totals,
     * workout records and the current week's day summaries, and it hands them all to a
     * GoalSummaryView when bound.
     */
    private class SummaryCardItem extends ListItem {

        @Nullable
        private View cardView;
        /**
         * Day summaries for the current week. Every read and write of its list happens while
         * holding a lock on this holder.
         */
        @NonNull
        private final WorkoutHolder dataHolder = new WorkoutHolder();

        /**
         * Writes the chosen card id back to the fragment and clears the three record flags. It
         * then creates seven totals with indices 0 to 6, so addOdometerValue can look them up by
         * category.
         */
        private SummaryCardItem(int selectedCardId) {
            WorkoutListFragment.this.selectedCardId = selectedCardId;
            odometerFlagA = false;
            odometerFlagB = false;
            odometerFlagC = false;

            for (int i = 0; i < 7; i++) {
                odometerItems.add(new GoalSummaryView.WeeklyTotals(i, 0, 0, 0));
            }
        }

        /**
         * Records for single workouts or laps, added only when addOdometerValue is called with
         * addRecord true.
         */
        @NonNull
        private final List<GoalSummaryView.WorkoutRecord> odometerCards = new ArrayList<>();
        @NonNull
        private List<GoalSummaryView.WeeklyTotals> odometerItems = new ArrayList<>();

        /**
         * Adds one workout or lap to the totals at cardIndex, which must be 0 to 6 or
         * ArrayList.get throws. Categories 2 and 3 add distance, 4 and 6 add duration, 5 adds
         * nothing, and any other adds distance. Flags A, B and C become true once a record is
         * added for category 2, 3 or 4, and they never go back to false within one card.
         */
        public void addOdometerValue(boolean addRecord, int cardIndex,
                @NonNull TimeInstant timeInstant,
                long duration,
                double distance,
                double ascent,
                double cal) {
            if (addRecord) {
                odometerCards.add(new GoalSummaryView.WorkoutRecord(cardIndex, timeInstant, duration, distance,
                        ascent, cal));
            }
            GoalSummaryView.WeeklyTotals odometerSummaryItem = odometerItems.get(cardIndex);
            if (odometerSummaryItem == null) {
                Log2.error(TAG, "addWorkout odometerSummaryItem null");
                return;
            }

            switch (cardIndex) {
                case 2:
                    odometerFlagA |= addRecord;
                    odometerSummaryItem.add(distance, 0);
                    break;
                case 3:
                    odometerFlagB |= addRecord;
                    odometerSummaryItem.add(distance, 0);
                    break;
                case 4:
                    odometerFlagC |= addRecord;
                    odometerSummaryItem.add(0, duration);
                    break;
                case 5:
                    break;
                case 6:
                    odometerSummaryItem.add(0, duration);
                    break;
                default:
                    odometerSummaryItem.add(distance, 0);
                    break;
            }
        }

        @Override
        int getViewType() {
            return 2;
        }

        /**
         * Orders the totals and passes the day data, with the visibility of sections 1 and 0, to
         * the view. It then passes records, flags and totals, and selects the current card, which
         * defaults to 0.
         */
        @Override
        void bindView(@NonNull StdRecyclerView.ItemHolder holder) {
            GoalSummaryView summaryCardView = (GoalSummaryView) holder.getContentView();
            cardView = summaryCardView;
            summaryCardView.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT));

            // Compares rhs to lhs, so higher counts come first: counts 5 and 3 end up as 5 before
            // 3.
            Collections.sort(odometerItems, new Comparator<GoalSummaryView.WeeklyTotals>() {
                @Override
                public int compare(@NonNull GoalSummaryView.WeeklyTotals lhs,
                        @NonNull GoalSummaryView.WeeklyTotals rhs) {
                    long rDuration = rhs.getCount();
                    long lDuration = lhs.getCount();

                    return Long.compare(rDuration, lDuration);
                }
            });

            // Holding the lock keeps setWorkouts from clearing or refilling the list while the
            // view receives it.
            synchronized (dataHolder) {
                ActivityCallbacks parentCallbacks = getParentCallbacks();
                summaryCardView.setDailyData(dataHolder.workouts,
                        parentCallbacks.isSectionVisible(1),
                        parentCallbacks.isSectionVisible(0),
                        false);
            }
            summaryCardView.setWorkouts(odometerCards, odometerFlagA, odometerFlagB, odometerFlagC,
                    odometerItems);

            // A null id, as after onStop, falls back to card 0.
            if (selectedCardId == null) {
                selectedCardId = 0;
            }
            summaryCardView.setSelectedCard(selectedCardId);
        }

        /**
         * Reads the selection from the last bound view. Returns 0 if the card has never been
         * bound.
         */
        public int getLastSelectedCard() {
            GoalSummaryView summaryCardView = (GoalSummaryView) cardView;
            if (summaryCardView == null) {
                return 0;
            }
            return summaryCardView.getLastSelectedCard();
        }

        /**
         * Replaces the stored day summaries and, if the card has been bound, pushes them straight
         * into its view. The last argument is true here and false in bindView.
         */
        public void setWorkouts(@NonNull List<DaySummaryDao> workouts) {
            synchronized (dataHolder) {
                dataHolder.workouts.clear();
                dataHolder.workouts.addAll(workouts);
            }
            if (cardView != null) {
                synchronized (dataHolder) {
                    ActivityCallbacks parentCallbacks = getParentCallbacks();
                    ((GoalSummaryView) cardView).setDailyData(dataHolder.workouts,
                            parentCallbacks.isSectionVisible(1),
                            parentCallbacks.isSectionVisible(0),
                            true);
                }
            }
        }

        /**
         * Wraps the list so the holder itself can serve as the lock object.
         */
        private class WorkoutHolder {

            @NonNull
            final List<DaySummaryDao> workouts = new ArrayList<>();
        }
    }

    /**
     * Base for every row. getViewType chooses the holder that createViewHolder builds, and
     * bindView fills that holder.
     */
    private abstract class ListItem {

        abstract void bindView(@NonNull StdRecyclerView.ItemHolder holder);

        abstract int getViewType();
    }

    /**
     * Starts multi-select on the host AppCompatActivity if needed, shows a close icon as the up
     * indicator, tints the delete icon and then toggles this workout. If multi-select is already
     * on, it only toggles.
     */
    private void onWorkoutLongClick(@NonNull StdPeriodDao workout) {
        Log2.info(TAG, "onWorkoutLongClick", workout);
        if (actionMode != null) {
            updateSelectedWorkoutItems(workout);
            return;
        }

        Activity activity = getActivity();
        if (!(activity instanceof AppCompatActivity)) {
            Log2.error(TAG, "onWorkoutLongClick ERROR acquiring NavBar");
            return;
        }

        AppCompatActivity parent = (AppCompatActivity) activity;

        // startSupportActionMode returns null when onCreateActionMode returns false, which
        // actionModeCallback does when the mode has no menu inflater.
        actionMode = parent.startSupportActionMode(actionModeCallback);
        if (actionMode == null) {
            Log2.error(TAG, "onWorkoutLongClick ActionMode null");
            return;
        }

        ActionBar actionBar = parent.getSupportActionBar();
        final Menu actionMenu = actionMode.getMenu();
        if (actionBar != null && actionMenu != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_black_48dp);
            actionBar.setHomeButtonEnabled(true);
            // Nothing is selected yet, so the icon takes the empty-selection tint. The toggle
            // below re-tints it through refreshActionModeTitle.
            refreshTrashIconTint(actionMenu);
        }

        updateSelectedWorkoutItems(workout);
    }

    /**
     * Workouts chosen in multi-select, matched with equals. onDestroyActionMode clears it, and so
     * does every refreshView call with modelChange true.
     */
    @NonNull
    private final ArrayList<StdPeriodDao> selectedWorkouts = new ArrayList<>();

    /**
     * Marks rendering as in progress, records the key and configures the offscreen map for this
     * workout and session. A session id other than -1 switches to the session thumbnail size. With
     * no map view yet, it returns false and leaves mapRendering unchanged.
     */
    private boolean sendWorkoutToMapView(@NonNull BitmapListViewLoader.WorkoutKey workoutKey) {
        Log2.verbose(TAG, "sendWorkoutToMapView workoutId", workoutKey.getWorkout());

        StdMapView mapView = mapView2;
        if (mapView == null) {
            Log2.error(TAG, "sendWorkoutToMapView mapview null");
            return false;
        }

        mapRendering = true;
        mapRenderRequest = workoutKey;
        int sessionId = workoutKey.getWorkoutId();

        // Only the workout and its session id are passed in. Every boolean argument is false, and
        // the other nullable argument is null.
        Bundle workoutBundle = StdMapView.buildConfigBundle(false, false, false, false,
                false, false, workoutKey.getWorkout(), sessionId,
                null, false);
        Activity context = getLiveActivity();
        if (context != null) {
            mapWidth = getMapWidth(context, sessionId != -1);
            mapHeight = getMapHeight(context, sessionId != -1);
        }

        // The size is applied before configure is called for this workout.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mapWidth,
                mapHeight);
        mapView.setLayoutParams(layoutParams);

        mapView.configure(workoutBundle);

        return true;
    }

    /**
     * Toggles membership, adding an unselected workout or removing a selected one, then refreshes
     * the title and icon. Outside multi-select it only logs.
     */
    private void updateSelectedWorkoutItems(@NonNull StdPeriodDao workout) {
        if (actionMode == null) {
            Log2.error(TAG, "updateSelectedWorkoutItems method called outside of Multi-select mode");
            return;
        }

        if (!selectedWorkouts.contains(workout)) {
            selectedWorkouts.add(workout);
        } else {
            selectedWorkouts.remove(workout);
        }

        refreshActionModeTitle();
    }

    /**
     * The card tint follows whether the workout is in selectedWorkouts.
     */
    private void updateItemTinting(@NonNull StdPeriodDao workout, @NonNull UISummaryMapItem card) {
        if (selectedWorkouts.contains(workout)) {
            card.setTinting(true);
        } else {
            card.setTinting(false);
        }
    }

    /**
     * The base list shows this when items is empty, which includes a load where every workout was
     * filtered out or skipped as live.
     */
    @Override
    @Nullable
    protected View getEmptyView() {
        return new NoWorkoutsView(getHostActivity());
    }

    /**
     * Pull-to-refresh starts a transfer, and the return value reports whether one actually
     * started.
     */
    @Override
    protected boolean onPullRefresh() {
        Log2.info(TAG, "onPullToRefresh");
        boolean started = WorkoutTransferStateManager.getInstance().startTransfer();
        Log2.result(TAG, started, "onPullToRefresh startTransfer", LogFormat.toResultString(started));
        return started;
    }

    /**
     * Opens the details screen once a transfer is complete. In multi-select it toggles the
     * selection instead. For an incomplete transfer the options dialog opens only when
     * isElemntFailed returns true; otherwise the click does nothing.
     */
    protected void onWorkoutClick(@NonNull final StdPeriodDao workout,
            @NonNull WorkoutTransferStateManager.UiSummaryState transferState) {
        if (actionMode != null) {
            updateSelectedWorkoutItems(workout);
            return;
        }

        Activity activity = getHostActivity();
        WorkoutId workoutId = workout.getWorkoutId();

        WorkoutTransferStateManager.TransferState transferStateResolved = transferState.getState();
        if (transferStateResolved == null) {
            Log2.error(TAG, "onWorkoutClick no transferStateResolved");
            return;
        }

        Log2.info(TAG, "onWorkoutClick", workout, "transferStateResolved=" + transferStateResolved);

        if (!transferStateResolved.isComplete()) {
            if (transferState.isElemntFailed()) {
                showWorkoutOptions(workout);
            }
            return;
        }

        File fitFolder = FileManager.getInstance().getFitDir();
        if (fitFolder == null) {
            Log2.error(TAG, "onWorkoutClick getFitFolder() FAILED");
            showToast(R.string.toast_msg_fit_not_found);
            return;
        }

        // When no FIT file is found for this workout, the user sees a toast and a new transfer is
        // requested for it.
        FitFile fitFile = FitFile.queryFirstByKey(fitFolder, workoutId);
        if (fitFile == null) {
            Log2.error(TAG, "onWorkoutClick FIT not found", workout);
            showToast(R.string.toast_msg_fit_not_found);
            WorkoutTransferStateManager.getInstance().retryTransfer(workoutId);
        } else {
            // The SESSION_INDEX value, 0 if absent and cast to int, is passed to the details
            // screen as the selected summary index.
            int selectedSummary = (int) workout.getValue(CruxDataType.SESSION_INDEX, 0);
            UIWorkoutDetailsActivity.launch(activity, workoutId, selectedSummary, false);
        }
    }

    @Override
    protected int getItemCount() {
        return items.size();
    }

    /**
     * A missing row falls back to type 0. bindViewHolder then finds no item and leaves that holder
     * unbound.
     */
    @Override
    protected int getItemViewType(int position) {
        ListItem item = items.get(position);
        if (item == null) {
            Log2.error(TAG, "getItemViewType no item", position);
            return 0;
        }

        return item.getViewType();
    }

    /**
     * Resolves both thumbnail folders and the default map size before any view exists, because
     * onStart passes mapWidth and mapHeight to the loader.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log2.info(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        Activity activity = getHostActivity();

        thumbnailsFolder = FileManager.getInstance().getRectThumbnailsDir();
        cloudThumbnailsFolder = FileManager.getInstance().getSquareThumbnailsDir();

        mapWidth = getMapWidth(activity, false);
        mapHeight = getMapHeight(activity, false);
    }

    /**
     * Matches cards by substring: every WorkoutItem whose workout id string occurs in imageMapId
     * gets the bitmap, so one image can reach more than one row.
     */
    private void passWorkoutImage(@NonNull String imageMapId, @NonNull Bitmap bitmap) {
        Log2.verbose(TAG, "passWorkoutImage, mapId", imageMapId);
        for (ListItem listItem : items) {
            if (listItem instanceof WorkoutItem) {
                WorkoutItem workoutItem = (WorkoutItem) listItem;
                if (imageMapId.contains(workoutItem.workout.getWorkoutId().toString())) {
                    workoutItem.setThumbnail(imageMapId, bitmap);
                }
            }
        }
    }

    /**
     * Overridable switch; when it returns false, refreshItems adds no summary card row.
     */
    protected boolean isSummaryCardEnabled() {
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log2.verbose(TAG, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.ui_history_menu, menu);
    }

    /**
     * The base class builds the list, then the map view is added to its root, which must be a
     * ViewGroup for the cast to succeed.
     */
    @Override
    @NonNull
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        long nowMs = TimePeriod.upTimeMs();
        final View rootView = super.onCreateView(inflater, container, savedInstanceState);
        Log2.info(TAG, "onCreateView took", TimePeriod.msSince(nowMs), "ms");

        ViewGroup rootLayout = (ViewGroup) rootView;
        addMapView(rootLayout);

        return rootView;
    }

    /**
     * Handles the three history menu entries and passes any other item to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        Activity activity = getActivity();
        if (id == R.id.ui_history_menu_manage_cards) {
            if (activity != null) {
                // The manage-cards screen receives the selected card id, the three record flags
                // and showHistoryCards from the last refresh.
                UIHistoryGoalSummaryCardActivity.start(activity, getParentCallbacks().getSelectedCardId(),
                        odometerFlagA, odometerFlagB, odometerFlagC, showHistoryCards);
            }
            return true;
        } else if (id == R.id.ui_history_menu_open_247_values) {
            // The 247 values screen is found by its class name. When that class is absent, the tap
            // does nothing but is still reported as handled.
            try {
                Class<?> activityClass = Class
                        .forName("com.ralrevio.boltcompanion.ui._247.BC247ValuesTestActivity");
                Intent intent = new Intent(getHostActivity(), activityClass);
                startActivity(intent);
            } catch (ClassNotFoundException e) {
                // Do nothing
            }

            return true;
        } else if (id == R.id.ui_history_menu_filter) {
            if (activity != null) {
                UIFilterWorkoutActivity.launch(activity);
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Manage and filter entries show only while the list has rows. The 247 entry needs an
     * alpha-plus profile and an app id of 5. onResult calls invalidateOptionsMenu, so this runs
     * again after every reload.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem miManage = menu.findItem(R.id.ui_history_menu_manage_cards);
        if (miManage != null) {
            miManage.setVisible(getItemCount() > 0);
        }

        StdCfgManager cfgManager = StdCfgManager.getInstance();
        MenuItem miOpen247 = menu.findItem(R.id.ui_history_menu_open_247_values);
        if (miOpen247 != null) {
            boolean isAlphaPlus = CruxAppProfileType.isAlphaPlus(cfgManager.getAppProfile(null));
            boolean isStdApp = StdDeviceIdManager.getInstance().getAppId() == 5;
            miOpen247.setVisible(isAlphaPlus && isStdApp);
        }

        MenuItem miFilter = menu.findItem(R.id.ui_history_menu_filter);
        if (miFilter != null) {
            miFilter.setVisible(getItemCount() > 0);
        }
    }

    /**
     * Clears the rendering flag so queued maps can start again, then reloads the full list.
     */
    @Override
    public void onResume() {
        super.onResume();

        mapRendering = false;
        refreshView(true, "onResume");
    }

    /**
     * Attaches every receiver to the host activity and starts the loader with the current map
     * size. onStop detaches the same set and stops the loader.
     */
    @Override
    public void onStart() {
        super.onStart();

        Activity activity = getHostActivity();
        transferListener.attach(activity);
        liveStateListener.attach(activity);
        periodListener.attach(activity);
        cfgListener.attach(activity);
        cloudListener.attach(activity);
        cardOrderListener.attach(activity);

        mapImageHelper.start(mapWidth, mapHeight);
        cloud247Listener.attach(activity);
    }

    /**
     * When the first row is a summary card, its last selection is saved under "selectedCard" and
     * selectedCardId is cleared, so the next refresh reads the choice back from preferences.
     */
    @Override
    public void onStop() {
        super.onStop();

        ListItem listItem = items.get(0);
        if (listItem instanceof SummaryCardItem) {
            int selectedCard = ((SummaryCardItem) listItem).getLastSelectedCard();
            getPreferences(getHostActivity()).putInt2("selectedCard", selectedCard);
            selectedCardId = null;
        }

        transferListener.detach();
        liveStateListener.detach();
        periodListener.detach();
        cfgListener.detach();
        cloudListener.detach();
        mapImageHelper.stop();
        cardOrderListener.detach();
        cloud247Listener.detach();
    }

    /**
     * Hiding the page ends multi-select. Showing it again clears the rendering flag and refreshes
     * list state only, without reloading workouts.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (!isVisibleToUser) {
            // No longer visible to the user - finish MultiSelect mode.
            finishActionMode();
        } else if (getActivity() != null) {
            mapRendering = false;
            refreshView(false, "setUserVisibleHint");
        }
    }

    /**
     * finish triggers onDestroyActionMode, which clears actionMode and the selection, and then the
     * options menu is rebuilt.
     */
    private void finishActionMode() {
        ActionMode mode = actionMode;
        if (mode == null) {
            return;
        }

        mode.finish();
        getHostActivity().invalidateOptionsMenu();
    }

    protected boolean isLongPressEnabled() {
        return true;
    }

    /**
     * Lifecycle of multi-select mode, whose menu holds the delete action.
     */
    @NonNull
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        // Returning false aborts the mode, and onWorkoutLongClick then sees a null ActionMode.
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            if (inflater == null) {
                return false;
            }
            inflater.inflate(R.menu.ui_workout_multi_select_menu, menu);
            return true;
        }

        // Returns false, so invalidate changes nothing here; the delete icon's tint is set by
        // refreshTrashIconTint instead.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        // Delete asks for confirmation only when something is selected. With an empty selection
        // the tap is still consumed.
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.ui_wms_delete) {
                if (selectedWorkouts.size() > 0) {
                    Log2.verbose(TAG, "onActionItemClicked workouts selected to delete");
                    confirmWorkoutDelete();
                }
                return true;
            }

            return false;
        }

        // Runs when the mode ends, whether through finishActionMode or closed by the user. It
        // clears the mode and the selection and refreshes list state without reloading.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            selectedWorkouts.clear();
            refreshView(false, "onDestroyActionMode");
        }
    };

    /**
     * Uses grey_1 when at least one workout is selected and grey_3 otherwise. The icon is wrapped
     * with DrawableCompat before the tint is set, and the wrapped icon is put back on the item.
     */
    private void refreshTrashIconTint(@NonNull final Menu menu) {
        Activity context = getActivity();

        MenuItem item = menu.findItem(R.id.ui_wms_delete);
        if (context == null || item == null) {
            return;
        }

        int colorId = selectedWorkouts.size() > 0 ? R.color.grey_1 : R.color.grey_3;

        Drawable icon = item.getIcon();
        if (icon == null) {
            Log2.error(TAG, "refreshTrashIconTint error attempting to acquire menu item");
            return;
        }

        Drawable wrapIcon = DrawableCompat.wrap(icon);
        Resources resources = context.getResources();
        if (resources != null) {
            DrawableCompat.setTint(wrapIcon, resources.getColor(colorId));
        }

        item.setIcon(wrapIcon);
    }

    /**
     * Builds a confirmation whose message depends on the count: two selected workouts give the
     * formatted plural message with 2, while one gives the single-workout message. If any selected
     * workout has a user cloud id above 0, a cloud-deletion subtitle is added.
     */
    private void confirmWorkoutDelete() {
        if (actionMode == null) {
            return;
        }

        if (getActivity() == null) {
            Log2.error(TAG, "confirmWorkoutDelete activity is null");
            return;
        }

        int optionsSelected = selectedWorkouts.size();
        Log2.debug("confirmWorkoutDelete", optionsSelected);

        String message = optionsSelected > 1 ? String.format(
                getStringRes(R.string.history_are_you_sure_del_these_num_workouts),
                optionsSelected)
                : getString(R.string.are_you_sure_del_workout);

        String cloudError = null;

        boolean containsService = false;
        for (StdPeriodDao workout : this.selectedWorkouts) {
            if (workout.getUserCloudId() > 0) {
                containsService = true;
                break;
            }
        }

        if (containsService) {
            cloudError = optionsSelected > 1 ?
                    getString(R.string.are_you_sure_del_multi_cloud_disc) :
                    getString(R.string.are_you_sure_del_cloud_disc);
        }

        int red = ContextCompat.getColor(getHostActivity(), R.color.error_red);

        // DELETE is drawn in error red. Cancel closes the dialog and does nothing else.
        Dialogs.showFullDialog(getHostActivity(), 0,
                message, 16,
                cloudError, null, 16,
                R.string.DELETE, red,
                null, R.string.Cancel, null,
                true, new Dialogs.ButtonCallback() {
                    @Override
                    protected void onPositive() {
                        Log2.verbose(TAG, "confirmWorkoutDelete delete pressed");

                        // Marks every selected workout deleted, then leaves multi-select, which
                        // clears the selection.
                        for (StdPeriodDao workout : selectedWorkouts) {
                            Log2.verbose(TAG, "confirmWorkoutDelete delete", workout.getName());
                            workout.markDeleted(true, getLogTag());
                        }

                        finishActionMode();
                    }

                    @Override
                    protected void onNegative() {
                    }
                });
    }

    /**
     * The title shows the selection count, or is empty when nothing is selected. invalidate and
     * the icon re-tint keep the menu in step with the count.
     */
    private void refreshActionModeTitle() {
        if (actionMode == null) {
            return;
        }

        int items = selectedWorkouts.size();
        String val = items > 0 ? String.valueOf(items) : "";
        actionMode.setTitle(val);
        actionMode.invalidate();

        final Menu actionMenu = actionMode.getMenu();
        if (actionMenu != null) {
            refreshTrashIconTint(actionMenu);
        }
    }

    /**
     * Creates the filter banner, hidden until a load sets filterText. Its button clears every
     * stored filter: device and type lists empty, text empty, and year, month and day -1. It then
     * slides the banner right by its own width while fading it over 200 ms, hides it and reloads.
     */
    @Override
    protected View getHeaderView() {
        final Activity activity = getLiveActivity();
        if (activity == null) {
            Log2.error(TAG, "getTitleView activity null");
            return null;
        }

        filterView = new StatusFilterView(activity);
        filterView.setVisibility(View.GONE);
        filterView.getFilterButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WorkoutFilterPrefs workoutFilterPrefs = new WorkoutFilterPrefs(activity);
                workoutFilterPrefs.setDevices(new ArrayList<Integer>());
                workoutFilterPrefs.setWorkoutTypes(new ArrayList<Integer>());
                workoutFilterPrefs.setFilterString("");
                workoutFilterPrefs.setYear(-1);
                workoutFilterPrefs.setMonth(-1);
                workoutFilterPrefs.setDay(-1);

                filterView.animate().translationX(filterView.getWidth()).alpha(0.0f).setDuration(200)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);

                                filterView.setVisibility(View.GONE);
                                refreshView(true, "Filter Disabled");
                            }
                        });
            }
        });

        return filterView;
    }

    /**
     * Sets the refresh indicator from transfer activity. Then it either reloads workouts, when
     * modelChange is true, which also clears the selection, or only refreshes the list's display
     * state.
     */
    @UiThread
    private void refreshView(boolean modelChange, @NonNull String reason) {
        Log2.debug(TAG, "refreshView", reason);

        WorkoutTransferStateManager workoutTransferStateManager;
        workoutTransferStateManager = WorkoutTransferStateManager.getInstance();
        boolean anyActive = workoutTransferStateManager.isAnyProviderActive(true);
        setRefreshingState(anyActive);

        if (modelChange) {
            selectedWorkouts.clear();
            refreshActionModeTitle();
            refreshItems(reason);
        } else {
            updateListState();
        }
    }

    /**
     * Uses the host activity when it implements ActivityCallbacks. Otherwise it returns a fallback
     * that reports every section hidden and no selected card.
     */
    @NonNull
    private ActivityCallbacks getParentCallbacks() {
        Activity parent = getLiveActivity();
        if (parent instanceof ActivityCallbacks) {
            return (ActivityCallbacks) parent;
        } else {
            Log2.error(TAG, "getParent no parent");
            // Return a "no-op" implementation
            return new ActivityCallbacks() {
                @Override
                public boolean isSectionVisible(int sectionId) {
                    return false;
                }

                @Nullable
                @Override
                public Integer getSelectedCardId() {
                    return null;
                }
            };
        }
    }

    /**
     * Loads the current user's workouts and rebuilds the rows in two steps. onLoad fills
     * pendingItems, and onResult copies them into items and updates the list, filter banner and
     * menu. Both steps return early when there is no live activity.
     */
    private void refreshItems(@NonNull final String reason) {
        Log2.verbose(TAG, "refreshItems", reason);
        final long nowMs = TimePeriod.upTimeMs();
        CloudId currentUserCloudId = CloudId.getCurrent();
        Log2.verbose(TAG, ">> StdPeriodDao queryWorkoutsForList in refreshItems");
        StdPeriodDao.observeUserWorkouts(currentUserCloudId, new StdPeriodDao.ItemCallback() {

            @Override
            public void onLoad(@NonNull List<StdPeriodDao> workouts) {

                Log2.verbose(TAG, "<< StdPeriodDao onPreComplete in refreshItems");
                Activity activity = getLiveActivity();
                if (activity == null) {
                    Log2.error(TAG, "refreshItems no activity");
                    return;
                }
                // Cleared first, so an empty result leaves pendingItems empty and onResult then
                // shows the empty view.
                pendingItems.clear();
                final int numOfWorkouts = workouts.size();
                if (numOfWorkouts == 0) {
                    // Show empty text
                    return;
                }

                TotalsItem totalsItem = null;

                WorkoutFilterPrefs workoutFilterPrefs = new WorkoutFilterPrefs(activity);
                List<Integer> workoutFilters = workoutFilterPrefs.getWorkoutTypes();
                List<Integer> deviceFilters = workoutFilterPrefs.getDevices();
                final int year = workoutFilterPrefs.getYear();
                final int month = workoutFilterPrefs.getMonth();
                final int day = workoutFilterPrefs.getDay();
                filterText = null;
                // Only device filters, type filters or a year turn filtering on. A month or day
                // without a year, or a text filter alone, keeps the unfiltered path.
                boolean filtersEnabled =
                        deviceFilters.size() > 0 ||
                                workoutFilters.size() > 0 ||
                                year != -1;
                if (!filtersEnabled) {
                    WorkoutLiveStateManager liveStateManager = WorkoutLiveStateManager.getInstance();
                    // Rows are built only when there are more workouts than the live state
                    // manager's workout count; otherwise pendingItems stays empty.
                    if (numOfWorkouts > liveStateManager.getWorkoutCount()) {
                        List<WorkoutId> liveWorkouts = liveStateManager.getPrimaryWorkouts();
                        TimeInstant now = TimeInstant.now();
                        // The tracker starts at the current week, so this week's workouts get no
                        // header. A header is added whenever the week number differs from the
                        // previous summarised workout's, so with current week 20, weeks 20, 19,
                        // 19, 18 produce headers for 19 and 18 only.
                        int currentWeekOfTheYear = now.weekOfYear(StdCfgManager.getInstance().getFirstDayOfWeek());

                        int firstDayOfWeek = StdCfgManager.getInstance().getFirstDayOfWeek();

                        WeekHeaderItem weekHeaderItem = null;

                        boolean addCardItem = false;

                        StdCfgManager cfgManager = StdCfgManager.getInstance();

                        // Totals are shown for beta-plus profiles, log level 2 or debuggable
                        // builds, and only when there is a current cloud id.
                        boolean showTotals = CruxAppProfileType.isBetaPlus(cfgManager.getAppProfile(null))
                                        || cfgManager.getLogLevel(null) == 2
                                        || AppEnv.isDebuggable(activity);

                        showTotals &= currentUserCloudId != null;

                        WorkoutTransferStateManager workoutTransferStateManager = WorkoutTransferStateManager.getInstance();

                        int syncPending = 0;
                        int backendSynced = 0;
                        int elementPendingSync = 0;
                        for (StdPeriodDao workout : workouts) {
                            WorkoutId workoutId = workout.getWorkoutId();
                            // Each live primary workout is skipped once and removed from this
                            // list, so a later entry with the same id is kept.
                            if (!liveWorkouts.isEmpty() && liveWorkouts.contains(workoutId)) {
                                Log2.verbose(TAG, "refreshItems ignoring live workout", workoutId);
                                liveWorkouts.remove(workoutId);
                                continue;
                            }

                            WorkoutTransferStateManager.UiSummaryState transferState = StdPeriodDao
                                    .getWorkoutTransferInfo(workoutId);

                            Log2.verbose(TAG, "onPreComplete", workoutId, transferState);

                            // The three counts are checked separately, so one workout can count as
                            // transfer started, cloud complete and cloud dirty at the same time.
                            if (showTotals) {
                                if (workoutTransferStateManager.isTransferStarted(workoutId)) {
                                    syncPending++;
                                }
                                if (workoutTransferStateManager.getCloudTransferState(
                                        workoutId) == WorkoutTransferStateManager.TransferState.COMPLETE) {
                                    backendSynced++;
                                }

                                if (transferState.isCloudDirty()) {
                                    elementPendingSync++;
                                }
                            }

                            // The totals row and the summary card are added on the first workout
                            // that is not skipped, so they head the list.
                            if (showTotals && totalsItem == null) {
                                totalsItem =
                                        new TotalsItem(syncPending, backendSynced, elementPendingSync);
                                pendingItems.add(totalsItem);
                            }

                            if (!addCardItem) {
                                addCardItem = true;
                                if (isSummaryCardEnabled()) {

                                    // The card id is read from preferences only when the field is
                                    // null, as after onStop; otherwise the in-memory choice is
                                    // kept.
                                    if (selectedCardId == null) {
                                        SharedPrefs preferences = getPreferences(activity);
                                        selectedCardId = preferences.getInt("selectedCard", 0);
                                    }

                                    summaryCard = new SummaryCardItem(selectedCardId);
                                    pendingItems.add(summaryCard);
                                }
                            }

                            List<StdPeriodDao> laps = null;
                            // Workouts of type 62 have their sessions queried by app token and
                            // workout number, and those sessions are used as laps.
                            if (workout.getCruxWorkoutType() == 62) {
                                laps = StdPeriodDao.querySessionsByWorkout(workoutId.getAppToken(),
                                        workoutId.getWorkoutNum());
                            }

                            // Only workouts whose transfer state allows summarising count toward
                            // week headers and the summary card. Whether a card is shown is
                            // decided separately by isShowSummary.
                            if (transferState.isAddToSummary()) {
                                TimeInstant startTime = workout.getStartTime();
                                int weekOfTheYear = startTime.weekOfYear(firstDayOfWeek);

                                if (currentWeekOfTheYear != weekOfTheYear) {
                                    weekHeaderItem = new WeekHeaderItem(weekOfTheYear, startTime.year());
                                    pendingItems.add(weekHeaderItem);
                                    currentWeekOfTheYear = weekOfTheYear;
                                }

                                long durationActive = (long) workout.getValue(CruxDataType.DURATION_ACTIVE,
                                        CruxAvgType.ACCUM, 0);
                                double distance =
                                        workout.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0);
                                double ascent =
                                        workout.getValue(CruxDataType.ASCENT, CruxAvgType.ACCUM, 0);

                                double heartbeats =
                                        workout.getValue(CruxDataType.HEART_BEATS, CruxAvgType.ACCUM_OVER_TIME, 0);

                                if (summaryCard != null) {

                                    // Type 62 workouts add each lap with the lap's own category
                                    // and values instead of the workout's totals.
                                    if (workout.getCruxWorkoutType() == 62
                                            && laps != null) {
                                        for (StdPeriodDao lap : laps) {
                                            // addRecord stays true only until the first header is
                                            // created. With current week 20 and workouts in weeks
                                            // 20, 20, 19, 20, the first two add records. The third
                                            // creates a week 19 header, and the fourth creates
                                            // another header for week 20 and adds no record.
                                            summaryCard.addOdometerValue(weekHeaderItem == null,
                                                    GoalSummaryView.CardHelper.toCategory(lap.getCruxWorkoutType()),
                                                    lap.getStartTime(), lap.getDurationActive(),
                                                    lap.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0),
                                                    lap.getValue(CruxDataType.ASCENT, CruxAvgType.ACCUM, 0),
                                                    lap.getValue(CruxDataType.HEART_BEATS,
                                                            CruxAvgType.ACCUM_OVER_TIME, 0));
                                        }
                                    } else {
                                        summaryCard.addOdometerValue(weekHeaderItem == null,
                                                GoalSummaryView.CardHelper.toCategory(workout.getCruxWorkoutType()),
                                                startTime, durationActive, distance, ascent,
                                                heartbeats);
                                    }
                                }

                                // Headers add the whole workout's totals, type 62 workouts
                                // included, not each lap.
                                if (weekHeaderItem != null) {
                                    weekHeaderItem.addWorkoutStats(durationActive, distance);
                                }
                            }

                            if (transferState.isShowSummary()) {

                                // Type 62 cards get their laps; every other card gets null.
                                if (workout.getCruxWorkoutType() == 62) {
                                    pendingItems.add(new WorkoutItem(workout, laps, transferState));
                                } else {
                                    pendingItems.add(new WorkoutItem(workout, null, transferState));
                                }
                            }
                        }

                        // Queries day codes 0 through today. With today at 100 and three days
                        // since the week's start, days 97 to 100 go to the card, while the sum
                        // below covers every queried day.
                        int today = Crux247Utils.getDayCodeNow();
                        List<DaySummaryDao> daySummariesOld = DaySummaryDao.queryDayCodeRange(currentUserCloudId,
                                0, today);

                        if (daySummariesOld != null) {
                            int firstDayOfCurrentWeek =
                                    today - Crux247Utils.getDaysSinceStartOfWeek(today, firstDayOfWeek);

                            List<DaySummaryDao> daySummaries = new ArrayList<>();
                            for (DaySummaryDao daySummary : daySummariesOld) {
                                if (daySummary.getDayCode() >= firstDayOfCurrentWeek) {
                                    daySummaries.add(daySummary);
                                }
                            }

                            if (summaryCard != null) {
                                summaryCard.setWorkouts(daySummaries);
                            }

                            // A positive sum from DaySummaryTotals.sumDays keeps history cards
                            // enabled. Otherwise, when the parent reports a selected card id, card
                            // configs of type 6 are deselected and saved, but only if any were
                            // selected.
                            double caloriesSum = DaySummaryTotals.sumDays(daySummariesOld, 4, false);
                            showHistoryCards = caloriesSum > 0;
                            ActivityCallbacks parentCallbacks = getParentCallbacks();
                            // This local shadows the field and comes from the parent activity, not
                            // from preferences.
                            Integer selectedCardId = parentCallbacks.getSelectedCardId();
                            if (selectedCardId != null) {

                                List<WorkoutFilterItem> workoutFilterItems = GoalSummaryCardFragment.getOrderedCardCfgs(
                                        activity, selectedCardId, true, true, true);

                                if (!showHistoryCards) {
                                    boolean changed = false;
                                    for (WorkoutFilterItem filterItem : workoutFilterItems) {
                                        if (filterItem.getType() == 6) {
                                            if (filterItem.isSelected()) {
                                                filterItem.setSelected(false);
                                                changed = true;
                                            }
                                        }
                                    }

                                    if (changed) {
                                        GoalSummaryCardFragment.saveCards(activity, workoutFilterItems);
                                    }
                                }
                            }

                        }

                        // Writes the final counts into the totals row, which was created with the
                        // counts at the time of the first shown workout.
                        if (totalsItem != null) {
                            totalsItem.setTotals(syncPending, backendSynced, elementPendingSync);
                        }

                        Log2.verbose(TAG, "onPreComplete refreshItems took", TimePeriod.msSince(nowMs),
                                "ms");
                    }

                } else {
                    // Filtered mode shows plain workout cards only, with no totals, summary card
                    // or week headers, and live workouts are not skipped.
                    filterText = workoutFilterPrefs.getFilterString();
                    Log2.verbose(TAG, "onPreComplete applying filter");
                    for (StdPeriodDao workout : workouts) {

                        // A year of -1 means no year filter.
                        if (year != -1) {
                            if (workout.getStartTime().calendar().get(Calendar.YEAR) != year) {
                                continue;
                            }
                        }

                        // Calendar months are 0-based, the filter month is 1-based
                        if (month != -1) {
                            if ((workout.getStartTime().calendar().get(Calendar.MONTH) + 1) != month) {
                                continue;
                            }
                        }

                        // Year, month and day are checked separately: a day of 5 with no month
                        // keeps workouts from the 5th of any month in the selected year.
                        if (day != -1) {
                            if (workout.getStartTime().calendar().get(Calendar.DATE) != day) {
                                continue;
                            }
                        }

                        WorkoutId workoutId = workout.getWorkoutId();

                        // With types {A} and devices {D}, a type A workout from device E is kept,
                        // a type B workout from D is kept, and a type B workout from E is skipped.
                        int workoutType = workout.getCruxWorkoutType();
                        int deviceType = CruxWahooProductTypeApp.fromAppToken(workoutId.getAppToken());

                        // When type or device filters are set, a workout is kept only if its type is
                        // in workoutFilters or its device is in deviceFilters.
                        if ((workoutFilters.size() > 0 || deviceFilters.size() > 0)
                                && !(workoutFilters.size() > 0 && workoutFilters.contains(workoutType)
                                || deviceFilters.size() > 0 && deviceFilters.contains(deviceType))) {
                            continue;
                        }

                        WorkoutTransferStateManager.UiSummaryState workoutData = StdPeriodDao
                                .getWorkoutTransferInfo(workoutId);
                        if (workoutData.isShowSummary()) {

                            if (workout.getCruxWorkoutType() == 62) {
                                List<StdPeriodDao> laps = StdPeriodDao.querySessionsByWorkout(workoutId.getAppToken(),
                                        workoutId.getWorkoutNum());

                                pendingItems.add(new WorkoutItem(workout, laps, workoutData));
                            } else {
                                pendingItems.add(new WorkoutItem(workout, null, workoutData));
                            }

                        }
                    }
                }
            }

            // Swaps in the rows built by onLoad and shows the banner only in filtered mode. It
            // then refreshes list state and rebuilds the menu, so entries that depend on the row
            // count update.
            @Override
            public void onResult(@NonNull List<StdPeriodDao> workouts) {
                Log2.verbose(TAG, "<< StdPeriodDao onComplete in refreshItems");
                Activity activity = getLiveActivity();
                if (activity == null) {
                    Log2.error(TAG, "refreshItems no activity");
                    return;
                }
                items.clear();
                items.addAll(pendingItems);
                if (filterView != null) {

                    filterView.setVisibility(filterText == null ? View.GONE : View.VISIBLE);

                    if (filterText != null) {
                        filterView.setFilterText(filterText);
                    }
                }
                updateListState();

                activity.invalidateOptionsMenu();
            }
        });
    }

    /**
     * Defaults to true and is set on each unfiltered load that finds day summaries; it is passed
     * to the manage-cards screen.
     */
    private boolean showHistoryCards = true;

    /**
     * 1 * 60 * 1000 = 60,000 ms, one minute.
     */
    @Override
    protected int getRefreshTimeout() {
        return 1 * 60 * 1000;
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    /**
     * Ten rows per page for the base list.
     */
    @Override
    protected int getPageSize() {
        return 10;
    }

    /**
     * A change of cloud id reloads the whole list, which is queried for CloudId.getCurrent.
     */
    @NonNull
    private final StdCloudManager.CloudIdChangedReceiver cloudListener = new StdCloudManager.CloudIdChangedReceiver() {
        @Override
        protected void onCloudIdChanged(boolean freshDb) {
            Log2.info(TAG, "<< StdCloudManager onCloudIdChanged");
            refreshView(true, "onCloudIdChanged");
        }
    };

    /**
     * Changes to live primary workouts are ignored, since the unfiltered list skips them; any
     * other change reloads the model.
     */
    @NonNull
    private final StdPeriodDao.ChangeReceiver periodListener = new StdPeriodDao.ChangeReceiver() {
        @Override
        protected void onWorkoutChanged(@NonNull WorkoutId workoutId, @Nullable String extraInfo) {
            Log2.info(TAG, "<< StdPeriodDao onWorkoutChanged", workoutId);
            if (WorkoutLiveStateManager.getInstance().getPrimaryWorkouts().contains(workoutId)){
                return;
            }
            refreshView(true, "onWorkoutChanged");
        }
    };

    /**
     * Progress updates refresh only the display state, while state changes reload the model. Both
     * ignore live primary workouts.
     */
    @NonNull
    private final WorkoutTransferStateManager.TransferStateReceiver transferListener = new WorkoutTransferStateManager.TransferStateReceiver() {

        @Override
        protected void onTransferProgress(@NonNull WorkoutId workoutId, int progress, int maxProgress) {
            Log2.verbose(TAG, "<< StdWorkoutTransferStateManager onTransferProgressChanged", workoutId, progress);
            if (WorkoutLiveStateManager.getInstance().getPrimaryWorkouts().contains(workoutId)){
                return;
            }
            refreshView(false, "onTransferProgressChanged");
        }

        @Override
        protected void onTransferStateChanged(@NonNull WorkoutId workoutId,
                @NonNull WorkoutTransferStateManager.TransferState transferState,
                int cause) {
            Log2.info(TAG, "<< StdWorkoutTransferStateManager onTransferStateChanged", workoutId,
                    transferState);
            if (WorkoutLiveStateManager.getInstance().getPrimaryWorkouts().contains(workoutId)){
                return;
            }
            refreshView(true, "onTransferStateChanged");
        }
    };

    /**
     * Live-state changes reload the model only for LOCAL sources; other sources refresh display
     * state only. onNotLive always reloads, so a workout that stops being live gets a row.
     */
    @NonNull
    private final WorkoutLiveStateManager.LiveStateReceiver liveStateListener = new WorkoutLiveStateManager.LiveStateReceiver() {

        @Override
        protected void onLiveStateChanged(@NonNull WorkoutId workoutId,
                @NonNull WorkoutLiveStateManager.LiveState liveState,
                @NonNull WorkoutLiveStateManager.WorkoutSource workoutSource) {
            Log2.info(TAG, "<< StdWorkoutLiveStateManager onLiveWorkoutStateChanged", workoutId,
                    workoutSource);
            refreshView(workoutSource == WorkoutLiveStateManager.WorkoutSource.LOCAL,
                    "onLiveWorkoutStateChanged");
        }

        @Override
        protected void onNotLive(@NonNull WorkoutId previouslyLiveWorkoutId) {
            Log2.info(TAG, "<< StdWorkoutLiveStateManager onNotLive", previouslyLiveWorkoutId);
            refreshView(true, "onNotLive");
        }
    };

    /**
     * Options dialog for a workout whose transfer failed, titled with its name or, without one,
     * the type's string id. Each item's tag is what onItemSelected switches on: 0 rename, 1
     * delete, 2 delete and sync again. Item 2 is offered only when a transfer state exists for the
     * workout.
     */
    private void showWorkoutOptions(@NonNull final StdPeriodDao workout) {
        Object title = workout.getName();
        if (title == null) {
            title = CruxWorkoutTypeUtils.getStringId(workout.getCruxWorkoutType());
        }
        final SafeList<Dialogs.DialogItem> transferOptionItems = new SafeList<>();
        transferOptionItems.add(new Dialogs.DialogItem(0, R.string.Rename, 0));
        transferOptionItems.add(new Dialogs.DialogItem(0, R.string.Delete_Forever, 1));
        if (WorkoutTransferStateManager.getInstance().hasElemntTransferState(workout.getWorkoutId())) {
            transferOptionItems.add(new Dialogs.DialogItem(0, R.string.Delete_And_Sync_Again, 2));
        }
        Dialogs.showListDialog(getHostActivity(), 0,
                title, transferOptionItems,
                new Dialogs.ChoiceCallback() {
                    @Override
                    public void onItemSelected(int position) {
                        Dialogs.DialogItem dialogItem = transferOptionItems.get(position);
                        Integer tag = (Integer) dialogItem.getTag();
                        switch (tag) {
                            case 0:
                                WorkoutRenameDialogs.showRenameWorkout(getHostActivity(), workout, getLogTag());
                                break;
                            case 1:
                                // The delete confirmation adds a cloud subtitle only when the
                                // workout has a user cloud id above 0.
                                Integer subtitle = null;
                                if (workout.getUserCloudId() > 0) {
                                    subtitle = R.string.are_you_sure_del_cloud_disc;
                                }
                                int red =
                                        ContextCompat.getColor(getHostActivity(), R.color.error_red);
                                Dialogs.showFullDialog(getHostActivity(), 0,
                                        R.string.are_you_sure_del_workout, 16,
                                        subtitle, null, 16,
                                        R.string.DELETE, red,
                                        null, R.string.Cancel, null,
                                        true, new Dialogs.ButtonCallback() {
                                            @Override
                                            protected void onPositive() {
                                                workout.markDeleted(true, getLogTag());
                                            }
                                        });
                                break;
                            case 2:
                                // Delete and sync again asks the transfer manager to retry this
                                // workout.
                                WorkoutTransferStateManager.getInstance().retryTransfer(workout.getWorkoutId());
                                break;
                        }
                    }
                });
    }

    /**
     * Stores the card the user picks, so the next bind and the next onStop use it.
     */
    @NonNull
    private final GoalSummaryView.SelectionListener cardSelectListener = new GoalSummaryView.SelectionListener() {

        @Override
        public void onCardSelected(int selectedCard) {
            selectedCardId = selectedCard;
        }
    };

    /**
     * Card configuration changes refresh list state without reloading workouts.
     */
    @NonNull
    private final GoalSummaryCardFragment.SummaryCardChangeReceiver cardOrderListener = new GoalSummaryCardFragment.SummaryCardChangeReceiver() {

        @Override
        protected void onCardsChanged() {
            Log2.info(TAG, "<< UIHistoryGoalSummaryCardFragment onCardOrderChanged");
            refreshView(false, "onCardOrderChanged");
        }
    };

    /**
     * Reports each path the offscreen map adds. A failure drops the current request from the queue
     * and moves on. On success the queue advances only if pathId equals the name
     * MapUtils.buildSessionImageName gives for the current request; any other path id leaves the
     * request queued.
     */
    @NonNull
    private StdMapView.PathAddedListener pathAddedCallback = new StdMapView.PathAddedListener() {
        @Override
        public void onPathAdded(@NonNull String pathId, boolean failed) {
            if (failed) {
                mapRendering = false;
                mapImageHelper.removeWorkout(mapRenderRequest.getWorkout(),
                        mapRenderRequest.getWorkoutId());
                addNextWorkoutToMap();
                return;
            }
            mapRendering = false;
            String renderId = MapUtils.buildSessionImageName(mapRenderRequest.getWorkout(),
                    mapRenderRequest.getWorkoutId());
            Log2.verbose(TAG, "<< StdMapViewPathAddedCallback onWorkoutAdded pathId", pathId, "mRenderId",
                    renderId);
            if (renderId.equals(pathId)) {
                mapImageHelper.removeWorkout(mapRenderRequest.getWorkout(),
                        mapRenderRequest.getWorkoutId());

                addNextWorkoutToMap();
            }

        }
    };

    /**
     * Changes to days before the current week are ignored, and the rest are debounced. Each change
     * cancels the pending refresh and schedules a new one 500 ms later, so three changes within
     * that time cause one query covering the week's start to today.
     */
    @NonNull
    private final DaySummaryDao.DaySummaryReceiver cloud247Listener = new DaySummaryDao.DaySummaryReceiver() {
        @Override
        protected void onChanged(int dayCode, @Nullable String type) {
            Log2.verbose(TAG, "<< Cloud247DaySummaryDao on247DaySummaryChanged", dayCode);

            final int dayCodeNow = Crux247Utils.getDayCodeNow();
            final int firstDayOfWeek = StdCfgManager.getInstance().getFirstDayOfWeek();
            final int firstDateOfWeek = dayCodeNow - Crux247Utils.getDaysSinceStartOfWeek(dayCodeNow, firstDayOfWeek);
            if (dayCode < firstDateOfWeek) {
                Log2.verbose(TAG, "on247DaySummaryChanged dayCode not for this week", dayCode);
                return;
            }

            // Send the refresh in a moment in case more on247DaySummaryChanged calls are on the way.
            syncHandler.removeCallbacksAndMessages(null);
            syncHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DaySummaryDao.queryDayCodeRangeAsync(CloudId.getCurrent(),
                            firstDateOfWeek,
                            dayCodeNow, new DaySummaryDao.DaySummaryCallback() {
                                @Override
                                public void onResult(@NonNull List<DaySummaryDao> daySummaries) {
                                    if (summaryCard != null) {
                                        summaryCard.setWorkouts(daySummaries);
                                    }
                                }
                            });

                }
            }, 500);
        }
    };

    /**
     * Only unit settings reload rows: elevation, speed and distance, temperature and weight.
     * refreshItems is called directly, so the refresh indicator and selection are left as they
     * are.
     */
    @NonNull
    private final StdCfgManager.CfgChangeReceiver cfgListener = new StdCfgManager.CfgChangeReceiver() {

        @Override
        protected void onCfgChanged(@Nullable String areaCode, int profileId,
                @NonNull ProfileSettingKey profileSettingId, @Nullable String newVal) {
            switch (profileSettingId) {
                case METRIC_ELEVATION:
                case METRIC_SPEED_DISTANCE:
                case METRIC_TEMPERATURE:
                case METRIC_WEIGHT:
                    Log2.info(TAG, "<< StdCfgManager onCfgChanged", areaCode, profileId, profileSettingId);
                    refreshItems("onCfgChanged " + profileSettingId.toString());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Called when a card needs its map; a session id other than -1 selects the session folder and
     * size. An existing PNG named after mapId is decoded at that size, and otherwise the workout
     * is queued for rendering. Route map requests are ignored.
     */
    @NonNull
    private UISummaryMapItem.UISummaryMapItemListener mapImageCallback = new UISummaryMapItem.UISummaryMapItemListener() {

        @Override
        public void onWorkoutMapRequested(@NonNull final WorkoutId workoutId, int sessionId,
                @NonNull String mapId) {
            Log2.info(TAG, "<< OnMapImageRequiredCallback requestSessionImage",
                    workoutId, sessionId, mapId);
            boolean fromCloud = sessionId != -1;

            File folder = fromCloud ? cloudThumbnailsFolder : thumbnailsFolder;

            if (folder == null || !folder.exists()) {
                Log2.error(TAG, "requestSessionImage thumbnailsFolder is null or not exist");
                return;
            }

            String imagePath = folder.getPath() + "/" + mapId + ".png";

            File thumbnailFile = new File(imagePath);

            if (thumbnailFile.exists()) {
                Activity activity = getLiveActivity();
                if (activity == null) {
                    return;
                }
                int mapWidth1 = getMapWidth(activity, fromCloud);
                int mapHeight1 = getMapHeight(activity, fromCloud);
                mapImageHelper.requestDecode(mapId, imagePath, mapWidth1, mapHeight1);
            } else {
                queueWorkoutForRender(workoutId, sessionId);
            }
        }

        @Override
        public void onRouteMapRequested(@NonNull CruxRouteId cruxRouteId) {
        }
    };

    /**
     * Queues the workout on the loader. Rendering starts at once only when the loader is paused,
     * as onMapReady leaves it, and no render is running; otherwise the workout waits for the
     * current render to finish.
     */
    private void queueWorkoutForRender(@NonNull WorkoutId workoutId, int sessionId) {
        boolean result = mapImageHelper.addWorkout(workoutId, sessionId);
        Log2.info(TAG, "queueWorkoutForRender", workoutId, sessionId, result);
        if (mapImageHelper.isPaused()) {
            if (!mapRendering) {
                addNextWorkoutToMap();
            }
        }
    }

    /**
     * Preferences file named by TAG, which holds the "selectedCard" value.
     */
    @NonNull
    public static SharedPrefs getPreferences(@NonNull Context context) {
        return new SharedPrefs(context, TAG);
    }

    /**
     * Set by SummaryCardItem when records are added for categories 2, 3 and 4, and passed to the
     * manage-cards screen.
     */
    private boolean odometerFlagA;
    private boolean odometerFlagB;
    private boolean odometerFlagC;

    /**
     * Contract for the host activity: whether sections 0 and 1 are visible, which the summary card
     * uses, and the selected card id, which may be null.
     */
    public interface ActivityCallbacks {

        boolean isSectionVisible(int section);

        @Nullable
        Integer getSelectedCardId();
    }
}
