/*
 * Shows one stored workout as a set of pages: a single page for a one-session workout, or a
 * whole-workout overview page followed by one page per session. onCreate reads the workout id and
 * session count from the arguments and looks up the workout's DAO. It then schedules a debounced
 * reloadFit, which runs a StdWorkoutDetailsDataTask and stores the result in workoutData.
 * refreshView then redraws the header icons, the cloud status, the pages and the options menu.
 * Pages ask for map thumbnails: an existing png is decoded, otherwise the workout or lap is queued
 * on thumbnailManager and drawn, one at a time, by a shared StdMapView whose bitmaps are saved and
 * handed to every page. The change receivers are attached in onStart and detached in onStop, and
 * each ignores events for other workouts.
 */
package com.ralrevio.support.ui.workouthistory;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.SparseArray;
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
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.fit.session.StdPeriod;
import app.fit.session.StdPeriodDao;
import app.fit.session.WorkoutId;
import app.fit.session.WorkoutLiveStateManager;
import app.fit.session.WorkoutTransferStateManager;
import app.cloud.CloudId;
import app.config2.FileManager;
import app.config2.StdCfgManager;
import app.config2.StdDeviceIdManager;
import app.metrics.StdWorkoutDetailsDataTask;
import app.metrics.StdWorkoutDetailsResult;
import com.ralrevio.boltcompanion.R;
import app.util.AppEnv;
import app.util.DisplayUtils;
import app.util.SharedPrefs;
import app.util2.LocaleUtils;
import app.util2.Pair;
import app.log.Log2;
import app.env.NamedHandler;
import app.receiver.ConnectivityReceiver;

import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.ralrevio.crux.data_types.CruxAppProfileType;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.crux.track.CruxWorkoutTypeUtils;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.map.MapPath;
import com.ralrevio.support.map.MapUtils;
import com.ralrevio.support.map.StdMapView;
import com.ralrevio.support.share.StdShareSiteUploadManager;
import com.ralrevio.support.ui.cloud.UICloudActivity;
import com.ralrevio.support.ui.workoutedit.UIEditWorkoutActivity;
import com.ralrevio.support.view.BitmapListViewLoader;
import com.ralrevio.support.view.Dialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WorkoutDetailsFragment extends StdFragment {

    /**
     * Used as the log tag, as the name of both handlers, as the map view's log tag and as the name
     * of the shared preferences store that holds the auto-upload flags.
     */
    @NonNull
    private static final String TAG = "UIWorkoutDetailsFragment";

    /**
     * Holds the ViewPager position, not a session index. With several sessions, position 0 is the
     * overview and session index = position - 1. It is set by onPageSelected and by the header's
     * next/previous arrows.
     */
    private int currentSession;

    /**
     * Read from the arguments in onCreate, and 0 when absent. It decides the page count, whether
     * the header is shown and how positions map to sessions.
     */
    private int sessionCount;

    private UIWorkoutDetailsSessionPageHeader sessionHeader;

    @Nullable
    private ViewPager viewPager;

    /**
     * Non-null while a load runs. reloadFit refuses to start another while it is set, and onResult
     * clears it.
     */
    @Nullable
    private StdWorkoutDetailsDataTask dataTask;

    /**
     * The latest load result, or null before the first load finishes or when the task yields null.
     * Pages read it through getWorkoutData.
     */
    @Nullable
    private StdWorkoutDetailsResult workoutData;

    @Nullable
    private UIWorkoutDetailsCloudStatusView cloudStatusView;

    /**
     * The workout/session pair last configured on the map view. pathAddedCallback compares
     * incoming path ids against the image name built from it.
     */
    @Nullable
    private BitmapListViewLoader.WorkoutKey renderKey;

    private View progressBar;

    /**
     * Set only in onMapReady. Until then, setLapToMapView and sendWorkoutToMapView return false
     * without rendering.
     */
    private StdMapView mapView8;
    /**
     * Id of the path most recently drawn as a polyline. The bitmap sink saves the rendered bitmap
     * under this name and then clears it.
     */
    @Nullable
    private String mapId;
    /**
     * True from the moment a workout or lap is sent to the map until its bitmap arrives. The queue
     * methods only start rendering while this is false.
     */
    private boolean mapBusy;

    /**
     * Directory holding the rendered thumbnails, each stored as "<id>.png". onCreate closes the
     * host when it is missing.
     */
    @Nullable
    private File thumbnailsFolder;
    /**
     * The shorter screen side, so a thumbnail has the same width in either orientation. It is
     * recomputed whenever a live activity is available.
     */
    private int mapWidth;
    private int mapHeight;
    /**
     * Carries at most one pending debounced reload, because reloadFitSoon removes all its
     * callbacks before posting.
     */
    private final NamedHandler reloadHandler = new NamedHandler(TAG);
    /**
     * Carries the delayed hiding of the cloud status view after a transfer completes.
     */
    private final NamedHandler cloudHandler = new NamedHandler(TAG);

    /**
     * Read from a config flag in onCreate. When it is set and no cloud account exists, the upload
     * menu item shows the account dialog instead of asking the host to upload.
     */
    boolean forceCloudId = false;

    /**
     * Last transfer state seen for this workout. It stays null unless a cloud account with a
     * positive server id existed at onCreate, or a transfer event has arrived.
     */
    @Nullable
    WorkoutTransferStateManager.TransferState cloudState = null;

    /**
     * Decides in refreshView whether the cloud status view is shown. It is initialised from
     * isTransferFailed and changed by transfer events.
     */
    private boolean cloudStatusVisible = false;

    /**
     * Placeholder until observeWorkout delivers the stored row. It supplies the rename, resync,
     * delete and load operations and the fallback title type.
     */
    @NonNull
    private StdPeriodDao periodDao = new StdPeriodDao();

    /**
     * Placeholder id until onCreate reads the real one. Every receiver compares incoming ids
     * against this value.
     */
    @NonNull
    private WorkoutId workoutId = new WorkoutId("", 0);

    /**
     * Filled from the result's first and second session indexes after each load, and 0 when the
     * load gives no result. populateSessionIcons compares them with a period's session index, and
     * getCardColor with the value a page passes in.
     */
    private int firstTransitionType = 0;
    private int secondTransitionType = 0;

    /**
     * Loads thumbnails and keeps the render queue of workouts and laps. Its two callbacks feed
     * decoded images to the pages and move the queue forward.
     */
    @NonNull
    private BitmapListViewLoader thumbnailManager = new BitmapListViewLoader() {
        @Override
        protected void onBitmapLoaded(@NonNull String thumbId, @Nullable Bitmap bitmap) {
            // A failed decode leaves every page with whatever image it already had.
            if (bitmap == null)
                return;

            passImageToAdapters(thumbId, bitmap);
        }

        @Override
        protected void onLapDone(@NonNull String mapId) {
            // When the finished lap is not the one currently recorded in mapId (or nothing is
            // recorded), mapId is dropped and the next queued item is started. Otherwise the saved
            // png for mapId is decoded at the map size and delivered through onBitmapLoaded.
            if (WorkoutDetailsFragment.this.mapId == null || !WorkoutDetailsFragment.this.mapId.equals(mapId)) {
                WorkoutDetailsFragment.this.mapId = null;
                WorkoutDetailsFragment.this.addNextWorkoutToMap();
            } else {
                String str = WorkoutDetailsFragment.this.thumbnailsFolder.getPath() + "/" + WorkoutDetailsFragment.this.mapId + ".png";
                WorkoutDetailsFragment.this.thumbnailManager.requestDecode(mapId, str, WorkoutDetailsFragment.this.mapWidth, WorkoutDetailsFragment.this.mapHeight);
            }
        }

    };


    @NonNull
    private StdMapView.PathAddedListener pathAddedCallback = new StdMapView.PathAddedListener() {
        @Override
        public void onPathAdded(@NonNull String pathId, boolean needMapReload) {
            // A path that needs a map reload is ignored here; the queue moves on only when the
            // path is reported without a reload.
            if (needMapReload) {
                return;
            }
            if (WorkoutDetailsFragment.this.renderKey == null) {
                Log2.info(WorkoutDetailsFragment.TAG, "onWorkoutAdded mRenderId is null, so did not request a map");
                return;
            }

            // Builds the id the session's path is expected to have, from the same workout and
            // session that sendWorkoutToMapView configured.
            String renderKey = MapUtils.buildSessionImageName(WorkoutDetailsFragment.this.renderKey.getWorkout(), WorkoutDetailsFragment.this.renderKey.getWorkoutId());
            Log2.verbose(WorkoutDetailsFragment.TAG, "<< StdMapViewPathAddedCallback onWorkoutAdded pathId", pathId, "mRenderId", renderKey);

            if (renderKey.equals(pathId)) {
                // Only the matched workout entry leaves the queue, so addNextWorkoutToMap then
                // peeks the following item.
                WorkoutDetailsFragment.this.thumbnailManager.removeWorkout(WorkoutDetailsFragment.this.renderKey.getWorkout(), WorkoutDetailsFragment.this.renderKey.getWorkoutId());
                WorkoutDetailsFragment.this.addNextWorkoutToMap();
            }
        }
    };

    /**
     * Icon ids in pager order: index 0 is the multisport overview icon, then one icon per session.
     * populateSessionIcons fills it only while it is empty, so later loads keep the first list.
     */
    @NonNull
    private List<Integer> sessionIcons = new ArrayList<>();

    /**
     * A regained connection only redraws the view, including the cloud status; it does not reload
     * the workout.
     */
    @NonNull
    private final ConnectivityReceiver networkListener = new ConnectivityReceiver() {
        @Override
        protected void onConnected() {
            Log2.info(TAG, "<< NetworkIntentListener onNetworkConnected");
            refreshViewOnChange("onNetworkConnected");
        }
    };

    @NonNull
    private final StdPeriodDao.ChangeReceiver periodListener = new StdPeriodDao.ChangeReceiver() {
        @Override
        protected void onSessionChanged(@NonNull WorkoutId stdWorkoutId, int sessionIndex) {
            // Events for any other workout are dropped. The same check opens every receiver below.
            if (!workoutId.equals(stdWorkoutId))
                return;

            Log2.debug(TAG, "<< StdPeriodDao onSessionChanged", stdWorkoutId, sessionIndex);
            // Passing true shows the progress bar while the reload runs.
            WorkoutDetailsFragment.this.reloadFitSoon("onSessionChanged", true);
        }

        @Override
        protected void onWorkoutChanged(@NonNull WorkoutId stdWorkoutId, @Nullable String whatChanged) {
            if (!workoutId.equals(stdWorkoutId))
                return;

            Log2.debug(TAG, "<< StdPeriodDao onWorkoutChanged", stdWorkoutId);
            // The stored row is read again, so that the screen and a later rename use its new values
            StdPeriodDao.observeWorkout(stdWorkoutId, new StdPeriodDao.PeriodCallback() {
                @Override
                public void onResult(@Nullable StdPeriodDao stdPeriodDao) {
                    // A null lookup keeps the previous DAO, but the reload is still scheduled.
                    if (stdPeriodDao != null) periodDao = stdPeriodDao;
                    WorkoutDetailsFragment.this.reloadFitSoon("onWorkoutChanged", true);
                }
            });
        }

        @Override
        protected void onWorkoutDeleted(@NonNull WorkoutId stdWorkoutId) {

            if (!workoutId.equals(stdWorkoutId))
                return;

            Log2.info(TAG, "<< StdPeriodDao onWorkoutDeleted", stdWorkoutId);
            // A deleted workout closes the host. With no DetailsHost activity this is a no-op.
            getHostListener().finishHost();
        }
    };

    @NonNull
    private final WorkoutTransferStateManager.TransferStateReceiver transferStateListener = new WorkoutTransferStateManager.TransferStateReceiver() {

        @Override
        protected void onTransferStateChanged(@NonNull WorkoutId stdWorkoutId, @NonNull WorkoutTransferStateManager.TransferState transferState, int failCount) {
            if (!workoutId.equals(stdWorkoutId))
                return;

            // type 2 transfers drive the cloud status view
            if (failCount == 2) {
                switch (transferState) {
                    case COMPLETE:
                        if (cloudState == null || cloudState.isComplete()) {
                            cloudStatusVisible = false;
                        } else {
                            cloudHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The delayed task does nothing once the fragment has no live
                                    // activity.
                                    if (getLiveActivity() == null)
                                        return;

                                    WorkoutDetailsFragment.this.cloudStatusVisible = false;
                                    WorkoutDetailsFragment.this.refreshViewOnChange("cloud state changed");
                                }
                            }, 3000L);
                        }

                        break;

                    case INCOMPLETE:
                    case FAILED:
                        cloudStatusVisible = true;
                        break;
                }

                // Only a real change of state redraws, so repeated identical events do not refresh
                // the view.
                if (cloudState != transferState) {
                    cloudState = transferState;
                    refreshViewOnChange("cloud state changed");
                }
            }

            Log2.info(TAG, "<< StdWorkoutTransferStateManager onTransferStateChanged", stdWorkoutId, transferState);
            // Every event for this workout, whatever its fail count, schedules a reload without
            // showing the progress bar.
            reloadFitSoon("onTransferStateChanged", false);
        }
    };

    @NonNull
    private final WorkoutLiveStateManager.LiveStateReceiver liveStateListener = new WorkoutLiveStateManager.LiveStateReceiver() {

        @Override
        protected void onLiveStateChanged(@NonNull WorkoutId stdWorkoutId, @NonNull WorkoutLiveStateManager.LiveState liveState, @NonNull WorkoutLiveStateManager.WorkoutSource workoutSource) {
            if (!workoutId.equals(stdWorkoutId))
                return;

            Log2.info(TAG, "<< StdWorkoutLiveStateManager onLiveWorkoutStateChanged", stdWorkoutId, workoutSource);
            reloadFitSoon("onLiveWorkoutStateChanged", false);
        }

        @Override
        protected void onNotLive(@NonNull WorkoutId stdWorkoutId) {
            if (!workoutId.equals(stdWorkoutId))
                return;

            Log2.info(TAG, "<< StdWorkoutLiveStateManager onNotLive", stdWorkoutId);
            reloadFitSoon("onNotLive", false);
        }
    };

    @NonNull
    private final CardOrderFragment.CardOrderReceiver cardOrderListener = new CardOrderFragment.CardOrderReceiver() {
        @Override
        protected void onCardOrderChanged() {
            Log2.info(TAG, "<< UIWorkoutDetailsCardOrderFragment onCardOrderChanged");
            refreshView("onCardOrderChanged");
        }
    };

    /**
     * Caches each created page by position in a SparseArray. Later getItem calls then return the
     * same page, which is the one that holds the fragment callbacks and receives images.
     */
    private class SessionPagerAdapter extends androidx.legacy.app.FragmentStatePagerAdapter {
        @NonNull
        SparseArray<WorkoutDetailsPage> pages;

        public SessionPagerAdapter(@NonNull FragmentManager fragmentManager) {
            super(fragmentManager);
            pages = new SparseArray<>();
        }

        @Override
        public void destroyItem(ViewGroup viewGroup, int position, Object object) {
            // Drops the cached page when the pager destroys it, so a later getItem builds a fresh
            // page for that position.
            pages.remove(position);
            super.destroyItem(viewGroup, position, object);
        }

        @Override
        public int getCount() {
            // with several sessions the first page is the overview of the whole workout
            return sessionCount > 1 ? sessionCount + 1 : sessionCount;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Each existing page refreshes its cards here. The default FragmentStatePagerAdapter
            // answer keeps the page in place, so notifyDataSetChanged refreshes pages without
            // recreating them.
            if (object instanceof WorkoutDetailsPage) {
                ((WorkoutDetailsPage) object).refreshCards("notifydatasetchanged");
            }
            return super.getItemPosition(object);
        }

        @Override
        @Nullable
        public WorkoutDetailsPage getItem(int position) {

            WorkoutDetailsPage page = pages.get(position);

            if (page == null) {
                // the overview page gets index -1, the following pages map to sessions 0, 1, ...
                int index = sessionCount > 1 ? (position == 0 ? -1 : position - 1) : position;

                page = WorkoutDetailsPage.newInstance(workoutId, index);

                page.setSessionCallback(new WorkoutDetailsPage.WorkoutDetailsCallback() {
                    @Override
                    public void requestSessionImage(@Nullable WorkoutId stdWorkoutId, int mSession, @Nullable String mapId) {
                        Log2.info(WorkoutDetailsFragment.TAG, "<< UIWorkoutDetailsCardParent requestSessionImage", stdWorkoutId, mSession, mapId);

                        if (stdWorkoutId == null) {
                            Log2.error(WorkoutDetailsFragment.TAG, "requestSessionImage stdWorkoutId is null");
                        } else if (mapId == null) {
                            Log2.error(WorkoutDetailsFragment.TAG, "requestSessionImage mapId is null");
                        } else {
                            String fileName = WorkoutDetailsFragment.this.thumbnailsFolder.getPath() + "/" + mapId + ".png";
                            if (new File(fileName).exists()) {
                                WorkoutDetailsFragment.this.thumbnailManager.requestDecode(mapId, fileName, WorkoutDetailsFragment.this.mapWidth, WorkoutDetailsFragment.this.mapHeight);
                            } else {
                                WorkoutDetailsFragment.this.queueWorkoutForRender(stdWorkoutId, mSession);
                            }
                        }
                    }

                    @Override
                    public void onCardMapReady(@NonNull MapPath mapPath, @NonNull String lapId) {
                        Log2.info(WorkoutDetailsFragment.TAG, "<< UIWorkoutDetailsCardParent requestLapImage", mapPath, lapId);
                        String fileName = WorkoutDetailsFragment.this.thumbnailsFolder.getPath() + "/" + lapId + ".png";

                        if (new File(fileName).exists()) {
                            WorkoutDetailsFragment.this.thumbnailManager.requestDecode(lapId, fileName, WorkoutDetailsFragment.this.mapWidth, WorkoutDetailsFragment.this.mapHeight);
                        } else {
                            WorkoutDetailsFragment.this.queueLapForRender(mapPath, lapId);
                        }
                    }

                    @Override
                    @androidx.annotation.DrawableRes
                    public int getCardColor(int type) {
                        if (type == WorkoutDetailsFragment.this.firstTransitionType) {
                            return CruxWorkoutTypeUtils.getIconTransition(false, 1);
                        }
                        if (type == WorkoutDetailsFragment.this.secondTransitionType) {
                            return CruxWorkoutTypeUtils.getIconTransition(false, 2);
                        }
                        return CruxWorkoutTypeUtils.getIconTransition(true, 1);
                    }

                    @Override
                    @Nullable
                    public StdWorkoutDetailsResult getWorkoutData() {
                        return WorkoutDetailsFragment.this.workoutData;
                    }

                    @Override
                    public void reloadWorkout() {
                        // Goes through the one-second debounce, so several pages asking at once
                        // cause a single load.
                        WorkoutDetailsFragment.this.reloadFitSoon("UIWorkoutDetailPage refreshWorkoutData", false);
                    }

                    @Override
                    public void onWorkoutMissing() {
                        getHostListener().finishHost();
                    }
                });
                pages.put(position, page);
            }

            return page;
        }
    }

    /**
     * Attaches the shared map view to the fragment layout once. The map view is inserted at index
     * 0, so it is drawn beneath the other children.
     */
    private void addMapViewIfNeeded(@NonNull ViewGroup parent) {
        setupMapView(false);
        StdMapView mapView = this.getMapView();
        if (mapView == null) {
            Log2.error(TAG, "checkAddMapView no map");
            return;
        }
        // A view that already has a parent is not added again; ViewGroup.addView would throw for
        // such a child.
        if (mapView.getParent() != null) {
            Log2.verbose(TAG, "checkAddMapView already added");
            return;
        }

        parent.addView(mapView, 0);
        // Each rendered bitmap clears mapBusy, is saved under mapId in the thumbnails folder, is
        // passed to every page and then the next queued item is started.
        mapView.setBitmapFactoryMode(new StdMapView.BitmapSink() {
            @Override
            public void onBitmapReady(@NonNull Bitmap bitmap) {
                Log2.info(TAG, "<< StdMapViewBitmapCallback onBitmap");
                mapBusy = false;
                // Without a path id the bitmap cannot be named, so it is discarded and the queue
                // moves on.
                if (mapId == null) {
                    Log2.error(TAG, "onBitmap mMapId is null");
                    addNextWorkoutToMap();
                    return;
                }

                // Returns without starting the next item. mapBusy is already false, so the next
                // queue call can restart rendering.
                if (WorkoutDetailsFragment.this.thumbnailsFolder == null || !WorkoutDetailsFragment.this.thumbnailsFolder.exists()) {
                    Log2.error(TAG, "onBitmap mThumbnailsFolder is null or not exist");
                    return;
                }

                String folderPath = WorkoutDetailsFragment.this.thumbnailsFolder.getPath() + "/";
                WorkoutDetailsFragment.this.thumbnailManager.addDecodedBitmap(bitmap, folderPath, mapId);
                Log2.verbose(TAG, "onBitmap mMapId", mapId, folderPath);

                WorkoutDetailsFragment.this.passImageToAdapters(mapId, bitmap);
                mapId = null;
                addNextWorkoutToMap();
            }
        });
        thumbnailManager.setPaused(false);
    }

    /**
     * Workouts are rendered before laps. Both queues are only peeked here; a workout entry leaves
     * its queue in pathAddedCallback once its path is on the map.
     */
    private void addNextWorkoutToMap() {
        Log2.info(TAG, "checkAddWorkoutToMapview");
        BitmapListViewLoader.WorkoutKey noneWorkout = thumbnailManager.peekWorkout();
        if (noneWorkout == null) {
            Log2.info(TAG, "checkAddWorkoutToMapview no more workouts to render");
            Pair<MapPath, String> lapId = thumbnailManager.peekLap();

            if (lapId == null) {
                return;
            }

            Log2.verbose(TAG, "checkAddWorkoutToMapview LapId", lapId.second);
            this.setLapToMapView(lapId.first, lapId.second);

            return;
        }
        Log2.verbose(TAG, "checkAddWorkoutToMapview WorkoutID", noneWorkout.getWorkout(), "session", noneWorkout.getWorkoutId());
        this.sendWorkoutToMapView(noneWorkout);
    }


    /**
     * Stores the id and session count under the keys that onCreate reads back.
     */
    @NonNull
    public static WorkoutDetailsFragment newInstance(@NonNull WorkoutId workoutId, int sessionCount) {
        WorkoutDetailsFragment fragment = new WorkoutDetailsFragment();
        Bundle bundle = new Bundle();
        workoutId.saveToBundle(bundle, "stdWorkoutId");
        bundle.putInt("sessionCount", sessionCount);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Falls back to 204 dp when no resources are available; otherwise uses the layout dimension.
     */
    private int getMapHeight(@NonNull Context context) {
        Resources res = context.getResources();
        if (res == null)
            return DisplayUtils.dpToPx(context, 204);

        return (int) res.getDimension(R.dimen.ui_wd_lc_map_height);
    }

    /**
     * For example, a 1080 x 2340 screen gives 1080 in both portrait and landscape.
     */
    private int getMapWidth(@NonNull Context context) {
        return Math.min(DisplayUtils.getScreenWidth(context), DisplayUtils.getScreenHeight(context));
    }

    /**
     * Bike, run and swim types get their own menu title; any other type gets the generic one. A
     * null string becomes "".
     */
    @NonNull
    private String getManageCardsTitle(int type) {
        String title;

        if (CruxWorkoutType.isBike(type))
            title = this.getString(R.string.Manage_cycling_cards);
        else if (CruxWorkoutType.isRun(type))
            title = this.getString(R.string.Manage_running_cards);
        else if (CruxWorkoutType.isSwim(type))
            title = this.getString(R.string.Manage_swimming_cards);
        else
            title = this.getString(R.string.Manage_workout_cards);

        if (title == null)
            title = "";

        return title;
    }

    /**
     * When the activity is gone or does not implement DetailsHost, returns a host whose methods do
     * nothing. Callers can therefore call it without null checks.
     */
    @NonNull
    private DetailsHost getHostListener() {
        Activity activity = this.getLiveActivity();
        if (activity instanceof DetailsHost) {
            return (DetailsHost) activity;
        }
        Log2.error(TAG, "getParent no parent");
        return new DetailsHost() {
            @Override
            public void onLoadFailed() {
            }

            @Override
            public void onUploadRequested() {
            }

            @Override
            public void finishHost() {
            }

            @Override
            public void onManageCards(int type) {
            }
        };
    }

    /**
     * Each workout's flag is stored under the key "AutoUploadPending-" followed by the workout
     * id's string.
     */
    @NonNull
    public static SharedPrefs getPrefs(@NonNull Context context) {
        return new SharedPrefs(context, TAG);
    }

    /**
     * Defaults to false when no flag was ever set.
     */
    public static boolean isAutoUploadPending(@NonNull Context context, @NonNull WorkoutId workoutId) {
        return getPrefs(context).getBoolean("AutoUploadPending-" + workoutId.toString(), false);
    }

    /**
     * Goes through getItem for every position. getItem builds and caches a page for any position
     * not yet cached, so each page gets the image even if the pager has not shown it.
     */
    private void passImageToAdapters(@NonNull String mapId, @NonNull Bitmap bitmap) {
        Log2.verbose(TAG, "passWorkoutImage, mapId", mapId);
        if (WorkoutDetailsFragment.this.viewPager == null) {
            Log2.error(TAG, "passWorkoutImage viewpage null");
            return;
        }

        SessionPagerAdapter sessionPagerAdapter = (SessionPagerAdapter) WorkoutDetailsFragment.this.viewPager.getAdapter();
        if (sessionPagerAdapter != null) {
            for (int i = 0; i < sessionPagerAdapter.getCount(); ++i) {
                WorkoutDetailsPage page = sessionPagerAdapter.getItem(i);
                if (page != null) {
                    page.setCardImage(mapId, bitmap);
                }
            }
        }

    }

    /**
     * The overview icon comes first, so list index equals pager position. For example, sessions
     * run, transition and bike give [multisport, run, transition icon, bike].
     */
    private void populateSessionIcons() {
        if (workoutData == null) {
            Log2.warn(TAG, "populateSessionIcons mData is null");
            return;
        }

        sessionIcons.add(R.drawable.ic_workout_multisport_white);

        for (StdPeriod period : workoutData.getSessions()) {
            int type = period.getCruxWorkoutType();
            // type 63 sessions are shown with a transition icon
            if (type != 63) {
                sessionIcons.add(CruxWorkoutTypeUtils.getIconId(type));
            } else if (period.getSessionIndex() == this.firstTransitionType) {
                sessionIcons.add(CruxWorkoutTypeUtils.getIconTransition(false, 1));
            } else if (period.getSessionIndex() == this.secondTransitionType) {
                sessionIcons.add(CruxWorkoutTypeUtils.getIconTransition(false, 2));
            } else {
                sessionIcons.add(CruxWorkoutTypeUtils.getIconTransition(true, 1));
            }
        }
    }

    /**
     * Adds the lap to the loader's lap queue. Rendering starts immediately only while the loader
     * reports paused and the map is idle; otherwise the bitmap sink picks the lap up later.
     */
    private void queueLapForRender(@NonNull MapPath stdMapPath, @NonNull String lapId) {
        Log2.info(TAG, "queueLapForRender LapId is", lapId);

        thumbnailManager.addLap(stdMapPath, lapId);
        if (thumbnailManager.isPaused() && !mapBusy) {
            addNextWorkoutToMap();
        }
    }

    /**
     * Adds the session to the workout queue. isAdded is only logged, and the start condition
     * matches queueLapForRender.
     */
    private void queueWorkoutForRender(@NonNull WorkoutId workoutId, int sessionIndex) {

        boolean isAdded = thumbnailManager.addWorkout(workoutId, sessionIndex);

        Log2.info(TAG, "queueWorkoutForRender", workoutId, sessionIndex, isAdded);
        if (thumbnailManager.isPaused() && !mapBusy) {
            addNextWorkoutToMap();
        }
    }

    /**
     * Skips the refresh when the fragment has no live activity, and otherwise always refreshes
     * with the fixed cause "refreshCloudSyncStatus".
     */
    private void refreshViewOnChange(@NonNull String cause) {
        Log2.verbose(TAG, "refreshView", cause);

        if (getLiveActivity() == null) {
            Log2.error(TAG, "refreshCards no activity");
            return;
        }

        refreshView("refreshCloudSyncStatus");
    }

    /**
     * Redraws everything that depends on workoutData, cloudState and currentSession. Options menu
     * and cloud status are updated before the checks for header and data, so they change even
     * before the first load.
     */
    private void refreshView(@NonNull String cause) {
        Log2.info(TAG, "refreshView", cause);

        Activity activity = getLiveActivity();
        if (activity == null) {
            return;
        }

        // Makes onCreateOptionsMenu run again, so item visibility and the app bar title follow the
        // current page and data.
        activity.invalidateOptionsMenu();

        if (cloudStatusView != null) {
            if (cloudStatusVisible) {
                cloudStatusView.setVisibility(View.VISIBLE);
                // The view is told whether the stored transfer state is COMPLETE.
                cloudStatusView.refreshView(cloudState == WorkoutTransferStateManager.TransferState.COMPLETE, false);
            } else {
                cloudStatusView.setVisibility(View.GONE);
            }
        }

        if (sessionHeader == null) {
            Log2.info(TAG, "refreshView mSessionHeader is null");
            return;
        }

        if (workoutData == null) {
            Log2.info(TAG, "refreshView mData is null");
            return;
        }

        // A single session hides the header. Every other count, including 0, shows it.
        if (sessionCount == 1) {
            sessionHeader.setVisibility(View.GONE);
        } else {

            sessionHeader.setVisibility(View.VISIBLE);

            if (sessionIcons.size() == 0) {
                populateSessionIcons();

                if (sessionIcons.size() == 0) {
                    Log2.error(TAG, "refreshView mSessionIcons size is zero");
                    return;
                }
            }

            // -1 is kept for any slot that has no neighbour or no icon.
            Integer iconPrevious = -1;         // previous is to the left
            Integer iconNext = -1;             // next is to the right
            Integer iconCurrent = -1;          // current is centered

            // Position 1's left neighbour is the overview. For example, position 3 with 4 icons
            // gives sessionIcons.get(2).
            if (currentSession > 0) {
                if (currentSession == 1) {
                    iconPrevious = R.drawable.ic_workout_multisport_white;
                } else if (currentSession <= sessionIcons.size()) {
                    Integer iconPreviousId = sessionIcons.get(currentSession - 1);

                    if (iconPreviousId != null) {
                        iconPrevious = iconPreviousId;
                    }
                }

            }

            PagerAdapter paramAdapter = viewPager.getAdapter();
            if (paramAdapter != null) {
                // A next icon exists only when this is not the last page. For example, with 3
                // sessions and 4 icons, position 2 gives sessionIcons.get(3) and position 3 gives
                // none.
                if (currentSession < paramAdapter.getCount() - 1) {
                    if (currentSession <= sessionIcons.size() - 1) {
                        Integer iconNextId = sessionIcons.get(currentSession + 1);

                        if (iconNextId != null) {
                            iconNext = iconNextId;
                        }
                    }

                }

            }

            // Position 0 always shows the multisport icon, whatever the list holds.
            if (currentSession == 0) {
                iconCurrent = R.drawable.ic_workout_multisport_white;
            } else if (currentSession < sessionIcons.size()) {
                Integer iconCurrentId = sessionIcons.get(currentSession);

                if (iconCurrentId != null) {
                    iconCurrent = iconCurrentId;
                }
            }

            sessionHeader.setIcons(iconPrevious, iconNext, iconCurrent);
        }

        // Triggers getItemPosition for each live page, which is where their cards are refreshed.
        if (viewPager != null) {
            PagerAdapter pagerAdapter = viewPager.getAdapter();
            if (pagerAdapter != null) {
                ((SessionPagerAdapter) pagerAdapter).notifyDataSetChanged();
            }
        }

        // Shows the confirm dialog once per flagged workout. The flag is cleared right after the
        // dialog is shown, so later refreshes do not show it again. Edit opens the editor; the
        // neutral button registers the workout for automatic upload sites.
        if (isAutoUploadPending(activity, workoutId)) {

            Dialogs.showFullDialog(activity, 0, R.string.workout_detail_Please_confirm, null,
                    R.string.workout_detail_Do_you_want_to_edit, null, null, R.string.Edit, null,
                    R.string.workout_detail_Upload, R.string.workout_detail_Dismiss, null, false, new Dialogs.ButtonCallback() {
                        @Override
                        protected void onPositive() {
                            UIEditWorkoutActivity.launch(getHostActivity(), WorkoutDetailsFragment.this.workoutId, 0, 0);
                        }

                        @Override
                        protected void onNegative() {
                            super.onNegative();
                        }

                        @Override
                        protected void onNeutral() {
                            super.onNeutral();
                            StdShareSiteUploadManager.getInstance().registerUploadForAutoSites(WorkoutDetailsFragment.this.workoutId, false, false);
                        }
                    });

            clearAutoUploadPending(getHostActivity(), workoutId);
        }
    }

    /**
     * Debounces reloads: each call cancels the pending one, so a burst of events yields one reload
     * with the last cause and loading flag. For example, calls at 0 ms and 400 ms cause a single
     * reload at about 1400 ms.
     */
    private void reloadFitSoon(@NonNull final String cause, final boolean suggestLoading) {
        Log2.info(TAG, "reloadFitSoon", cause);
        reloadHandler.removeCallbacksAndMessages(null);
        reloadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log2.info(TAG, "reloadFitSoon wait complete");
                WorkoutDetailsFragment.this.reloadFit(cause, suggestLoading);
            }
        }, 1000L);
    }

    /**
     * Removes the flag entirely rather than storing false.
     */
    public static void clearAutoUploadPending(@NonNull Context context, @NonNull WorkoutId workoutId) {
        getPrefs(context).remove2("AutoUploadPending-" + workoutId.toString());
    }

    /**
     * Draws one lap path on a map configured without a workout (null id, session -1) and adds the
     * path under the thumbnail id. mapBusy is set before configuring, so queue calls made
     * meanwhile do not start another render.
     */
    private boolean setLapToMapView(@NonNull MapPath stdMapPath, @NonNull String thumbId) {
        if (mapView8 == null) {
            Log2.error(TAG, "setLapToMapView mapview null");
            return false;
        }

        mapBusy = true;

        Activity activity = getLiveActivity();
        if (activity != null) {
            mapWidth = getMapWidth(activity);
            mapHeight = getMapHeight(activity);
        }

        Bundle bundle = StdMapView.buildConfigBundle(false, false, false, false, false, false, null, -1, null, false);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mapWidth, mapHeight);

        mapView8.setLayoutParams(params);
        mapView8.configure(bundle);
        mapView8.getObjectManager().addStdMapPath(thumbId, stdMapPath);

        return true;
    }


    /**
     * Configures the map to draw one workout session. renderKey is set first, so pathAddedCallback
     * can recognise the resulting path.
     */
    private boolean sendWorkoutToMapView(@NonNull BitmapListViewLoader.WorkoutKey workoutKey) {
        Log2.verbose(TAG, "sendWorkoutToMapView", workoutKey);

        WorkoutId workoutId = workoutKey.getWorkout();
        if (mapView8 == null) {
            Log2.error(TAG, "sendWorkoutToMapView no mStdMapView");
            return false;
        }

        this.mapBusy = true;

        this.renderKey = workoutKey;
        // The key's getWorkoutId value is used as the session, and the last config argument is
        // true for any session other than -1.
        int session = workoutKey.getWorkoutId();

        Bundle bundle = StdMapView.buildConfigBundle(false, false, false, false, false, false, workoutId, session, null, session != -1);
        RelativeLayout.LayoutParams params;

        Activity activity = getLiveActivity();
        if (activity != null) {
            mapWidth = getMapWidth(activity);
            mapHeight = getMapHeight(activity);
        }

        params = new RelativeLayout.LayoutParams(mapWidth, mapHeight);

        mapView8.setLayoutParams(params);
        mapView8.configure(bundle);

        return true;
    }

    /**
     * Sets the flag that makes the next refreshView show the edit-or-upload dialog.
     */
    public static void setAutoUploadPending(@NonNull Context context, @NonNull WorkoutId workoutId) {
        getPrefs(context).putBoolean2("AutoUploadPending-" + workoutId.toString(), true);
    }

    /**
     * Creates the shared map view at the same size used for thumbnails, so rendered bitmaps fit
     * the cards.
     */
    @Override
    @Nullable
    protected StdMapView createMapView() {

        Activity activity = getHostActivity();

        StdMapView mapView = new StdMapView(activity);

        mapView.setLogTag(TAG);

        mapWidth = getMapWidth(activity);
        mapHeight = getMapHeight(activity);

        mapView.setLayoutParams(new RelativeLayout.LayoutParams(mapWidth, mapHeight));

        return mapView;
    }

    /**
     * Records the id of the drawn path, so the bitmap sink can name the saved png after it.
     */
    @Override
    protected void onPolylineAdded(@NonNull String pathId, @NonNull PolylineOptions polylineOptions) {
        mapId = pathId;

    }

    /**
     * Once the map is ready, the path callback is registered and the loader is marked paused
     * before addNextWorkoutToMap starts any work already queued.
     */
    @Override
    protected void onMapReady(@NonNull StdMapView mapView) {
        Log2.verbose(TAG, "<< StdMapView onMapReady");
        mapView8 = mapView;
        mapView8.setPathAddedCallback(pathAddedCallback);
        thumbnailManager.setPaused(true);
        addNextWorkoutToMap();
    }

    /**
     * Starts one asynchronous load of the workout details through the current DAO. A call without
     * a live activity, or while a load runs, is only logged and is dropped rather than queued.
     */
    @SuppressLint({"StaticFieldLeak"})
    public void reloadFit(@NonNull final String cause, boolean suggestLoading) {
        final Activity activity = getLiveActivity();
        if (activity == null) {
            Log2.error(TAG, "reloadFit no activity", cause);
        } else if (dataTask != null) {
            Log2.warn(TAG, "reloadFit already in progress", cause);
        } else {
            // The bar is shown only for reloads that suggest loading, and hidden otherwise.
            progressBar.setVisibility(suggestLoading ? View.VISIBLE : View.GONE);

            dataTask = new StdWorkoutDetailsDataTask(TAG, activity, periodDao) {
                @Override
                protected void onResult(@Nullable StdWorkoutDetailsResult result) {
                    Log2.info(TAG, "<< StdWorkoutDetailsDataTask onComplete in reloadFit");
                    progressBar.setVisibility(View.GONE);

                    workoutData = result;
                    dataTask = null;
                    // A null result resets both stored session indexes to 0 before the view is
                    // redrawn.
                    firstTransitionType = result != null ? result.getFirstSessionIndex() : 0;
                    secondTransitionType = result != null ? result.getSecondSessionIndex() : 0;
                    refreshView("reloadFit");
                }
            };

            Log2.info(TAG, ">> StdWorkoutDetailsDataTask start in reloadFit", cause);
            dataTask.startAsync(activity);
        }
    }

    /**
     * Reads the arguments, starts the DAO lookup that leads to the first load and checks the
     * thumbnails folder. It also reads the initial cloud state and the cloud-account flag.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log2.info(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        WorkoutId workoutId = WorkoutId.fromBundle(this.getArgumentsOrNew(), "stdWorkoutId");
        if (workoutId == null) {
            Log2.error(TAG, "onCreate no stdWorkoutId");
            // Without an id, the placeholder workoutId is kept and the host is asked to close.
            this.getHostListener().finishHost();
        } else {
            this.workoutId = workoutId;
            this.sessionCount = this.getArgumentsOrNew().getInt("sessionCount", 0);
            // The first reload is scheduled only after the stored row is found. A missing row
            // reports a load failure to the host instead.
            StdPeriodDao.observeWorkout(this.workoutId, new StdPeriodDao.PeriodCallback() {

                @Override
                public void onResult(@Nullable StdPeriodDao stdPeriodDao) {
                    Log2.verbose(TAG, "<< StdPeriodDao onComplete", stdPeriodDao);

                    if (stdPeriodDao == null) {
                        Log2.error(TAG, "onCreate no stdPeriodDao");
                        getHostListener().onLoadFailed();
                    } else {
                        periodDao = stdPeriodDao;
                        reloadFitSoon("onCreate workout found", true);
                    }
                }
            });

            this.thumbnailsFolder = FileManager.getInstance().getRectThumbnailsDir();
            if (this.thumbnailsFolder == null || !this.thumbnailsFolder.exists()) {
                Log2.error(TAG, "onCreate no thumbnails folder");
                this.getHostListener().finishHost();
            }

            CloudId cloudId = CloudId.getCurrent();
            // Transfer state is read only for a signed-in account with a positive server id, so
            // cloudState stays null otherwise.
            if (cloudId != null && cloudId.getServerId() > 0) {
                this.cloudState = WorkoutTransferStateManager.getInstance().getCloudTransferState(workoutId);
                this.cloudStatusVisible = WorkoutTransferStateManager.getInstance().isTransferFailed(workoutId);
            }

            this.forceCloudId = FileManager.isFlagEnabled("cfg_CloudId_ForceCloudId");
        }
    }

    /**
     * Sets visibility and titles for each item according to the current page, then sets the app
     * bar title to the type name in upper case.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        Log2.verbose(TAG, "onCreateOptionsMenu");

        super.onCreateOptionsMenu(menu, menuInflater);

        menuInflater.inflate(R.menu.ui_workout_details, menu);

        int menuSize = menu.size();

        MenuItem item;
        int id;
        boolean isAlphaServer;
        boolean isDebuggable;
        for (int i = 0; i < menuSize; ++i) {
            item = menu.getItem(i);
            if (item != null) {
                id = item.getItemId();
                // Whole-workout upload is always visible, and the two leg upload items are always
                // hidden.
                if (id == R.id.ht_wd_upload_workout) {
                    item.setVisible(true);
                } else if (id != R.id.ht_wd_upload_all_legs && id != R.id.ht_wd_upload_this_leg) {
                    if (item.getItemId() == R.id.ht_wd_manage_workout_cards && this.workoutData != null) {
                        if (this.sessionCount > 1 && this.currentSession == 0) {
                            item.setVisible(false);
                        } else {
                            // Converts the pager position to a session index. For example, with 3
                            // sessions position 2 gives session 1; with one session, position 0
                            // gives session 0.
                            int session = this.sessionCount > 1 ? this.currentSession - 1 : this.currentSession;

                            StdPeriod period = this.workoutData.getSession(session);
                            if (period != null) {
                                item.setTitle(this.getManageCardsTitle(period.getCruxWorkoutType()));
                            }
                        }
                    }

                    Activity activity = getActivity();
                    isDebuggable = activity == null ? false : AppEnv.isDebuggable(activity);
                    isAlphaServer = CruxAppProfileType.isAlphaPlus(StdCfgManager.getInstance().getAppProfile(null));

                    // Resync stays visible only when all three conditions hold: app id 5, an
                    // alpha-plus profile and a debuggable build.
                    if (StdDeviceIdManager.getInstance().getAppId() != 5 || !isAlphaServer || !isDebuggable) {
                        if (item.getItemId() == R.id.ht_wd_resync_workout) {
                            item.setVisible(false);
                        }
                    }

                    // Renaming the whole workout is offered only on position 0.
                    if (item.getItemId() == R.id.ht_wd_rename_workout) {
                        item.setVisible(this.currentSession == 0);
                    }

                    // Renaming a leg is offered only on session pages of a multi-session workout.
                    if (item.getItemId() == R.id.ht_wd_rename_leg) {
                        boolean isLegShares = this.sessionCount > 1 && this.currentSession > 0;
                        item.setVisible(isLegShares);
                    }
                } else {
                    item.setVisible(false);
                }
            }
        }

        // Title type: the DAO's type by default, 62 for any multi-session workout, otherwise the
        // type of the session at the current position once data has loaded.
        id = this.periodDao.getCruxWorkoutType();
        if (this.sessionCount > 1) {
            id = 62;
        } else if (this.workoutData != null) {
            StdPeriod period = this.workoutData.getSession(this.currentSession);
            if (period != null) {
                id = period.getCruxWorkoutType();
            }
        }

        String title = CruxWorkoutTypeUtils.getString(this.getHostActivity(), id).toUpperCase(LocaleUtils.getDefaultLocale());
        this.applyAppBarTitle(title);
    }

    @Override
    @NonNull
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log2.verbose(TAG, "onCreateView");

        // Wires the header arrows and the pager, attaches the map view and shows the progress bar
        // until the first load result hides it.
        View parent = inflater.inflate(R.layout.ui_workout_detail_fragment, container, false);

        this.sessionHeader = (UIWorkoutDetailsSessionPageHeader) StdFragment.findView(parent, R.id.ui_wd_ms_header);
        this.sessionHeader.setSessionChangeCallback(new UIWorkoutDetailsSessionPageHeader.SessionChangeListener() {

            @Override
            public void onNext() {
                if (WorkoutDetailsFragment.this.viewPager == null) {
                    Log2.warn(TAG, "OnNextSessionClicked view pager is null");
                    return;
                }

                PagerAdapter paramAdapter = WorkoutDetailsFragment.this.viewPager.getAdapter();
                if (paramAdapter != null) {
                    if (WorkoutDetailsFragment.this.currentSession < paramAdapter.getCount() - 1) {
                        // currentSession is advanced before the page change; onPageSelected then
                        // sets it to the same position.
                        WorkoutDetailsFragment.this.viewPager.setCurrentItem(++WorkoutDetailsFragment.this.currentSession, true);
                    }

                }
            }

            @Override
            public void onPrevious() {
                if (WorkoutDetailsFragment.this.viewPager != null) {
                    if (WorkoutDetailsFragment.this.currentSession != 0) {
                        // Arrows stop at position 0 and at the last page, so currentSession stays
                        // within the page range.
                        WorkoutDetailsFragment.this.viewPager.setCurrentItem(--WorkoutDetailsFragment.this.currentSession, true);
                    }
                }
            }
        });
        cloudStatusView = (UIWorkoutDetailsCloudStatusView) StdFragment.findView(parent, R.id.ui_wd_ms_cloud_status);
        this.viewPager = (ViewPager) StdFragment.findView(parent, R.id.ui_wd_view_pager);
        this.viewPager.setAdapter(new SessionPagerAdapter(this.getChildFragmentManager()));
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int i) {
                // Every page change, by swipe or arrow, updates the position and redraws the
                // header, the menu and the pages.
                WorkoutDetailsFragment.this.currentSession = i;
                WorkoutDetailsFragment.this.refreshView("mViewPager onPageSelected");
            }
        });
        // Keeps up to four pages on each side of the current one alive, so cached pages and their
        // images survive short swipes.
        this.viewPager.setOffscreenPageLimit(4);
        this.addMapViewIfNeeded((ViewGroup) parent);
        this.progressBar = StdFragment.findView(parent, R.id.ui_wd_progress_bar);
        this.progressBar.setVisibility(View.VISIBLE);


        return parent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Every item, including home, is ignored until the first load has produced data.
        if (this.workoutData == null) {
            Log2.error(TAG, "onOptionsItemSelected mData is null");
            return false;
        } else {
            int id = menuItem.getItemId();
            if (id == R.id.ht_wd_upload_workout) {
                // With the flag set and no cloud account, an account dialog is shown instead of
                // the upload. Two of its buttons open the cloud screen with different flags.
                if (CloudId.getCurrent() == null && this.forceCloudId) {
                    Dialogs.showFullDialog(this.getHostActivity(), 0, R.string.Wahoo_cloud_account_required_to_upload, null,
                            R.string.Log_in_or_sign_up_for_uploads, null, null, R.string.SIGN_UP, null,
                            R.string.CANCEL, R.string.LOG_IN, null, false, new Dialogs.ButtonCallback() {
                                @Override
                                protected void onPositive() {
                                    UICloudActivity.start(WorkoutDetailsFragment.this.getHostActivity(), null, Boolean.TRUE, 52521);
                                }

                                @Override
                                protected void onNegative() {
                                    UICloudActivity.start(WorkoutDetailsFragment.this.getHostActivity(), Boolean.TRUE, null, 52521);
                                }

                                @Override
                                protected void onNeutral() {
                                    this.onDismiss3();
                                }
                            });
                } else {
                    this.getHostListener().onUploadRequested();
                }

                return true;
            } else if (id == R.id.ht_wd_upload_all_legs) {
                return true;
            } else if (id == R.id.ht_wd_upload_this_leg) {
                return true;
            } else if (id == R.id.ht_wd_manage_workout_cards) {
                // Same position-to-session conversion as in onCreateOptionsMenu. An unknown
                // session leaves the item unhandled.
                int session = this.sessionCount > 1 ? this.currentSession - 1 : this.currentSession;
                StdPeriod period = this.workoutData.getSession(session);
                if (period == null) {
                    return false;
                } else {
                    this.getHostListener().onManageCards(period.getCruxWorkoutType());
                    return true;
                }
            } else if (id == R.id.ht_wd_rename_workout) {
                Activity activity = this.getLiveActivity();
                if (activity == null) {
                    Log2.error(TAG, "onOptionsItemSelected activity is null");
                    return false;
                } else {
                    WorkoutRenameDialogs.showRenameWorkout(activity, this.periodDao, this.getLogTag());
                    return true;
                }
            } else if (id == R.id.ht_wd_rename_leg) {
                Activity activity = this.getLiveActivity();
                if (activity == null) {
                    Log2.error(TAG, "onOptionsItemSelected activity is null");
                    return false;
                } else {
                    // The leg index passed in is the session index derived from the current page.
                    WorkoutRenameDialogs.showRenameLeg(activity, this.workoutId, this.sessionCount > 1 ? this.currentSession - 1 : this.currentSession,
                            this.getLogTag());
                    return true;
                }
            } else if (id == R.id.ht_wd_resync_workout) {
                // Retries the transfer of the DAO's workout and then closes the host.
                WorkoutTransferStateManager.getInstance().retryTransfer(this.periodDao.getWorkoutId());
                this.getHostListener().finishHost();

                return true;
            } else if (id == R.id.ht_wd_delete_workout) {
                // The dialog adds a cloud-related body text only when the workout has a positive
                // user cloud id. Confirming marks the DAO deleted.
                Integer bodyId = periodDao.getUserCloudId() > 0 ? Integer.valueOf(R.string.are_you_sure_del_cloud_disc) : null;
                int deleteColor = ContextCompat.getColor(this.getHostActivity(), R.color.error_red);
                Dialogs.showFullDialog(this.getHostActivity(), 0, R.string.are_you_sure_del_workout, 16, bodyId, null, 16,
                        R.string.DELETE, deleteColor, null, R.string.Cancel, null, true, new Dialogs.ButtonCallback() {
                    @Override
                    protected void onPositive() {
                        WorkoutDetailsFragment.this.periodDao.markDeleted(true, WorkoutDetailsFragment.this.getLogTag());
                    }
                });
                return true;
            } else if (id == android.R.id.home) {
                this.getHostListener().finishHost();
                return true;
            } else {
                return super.onOptionsItemSelected(menuItem);
            }
        }
    }


    /**
     * Attaches every receiver to the host activity and starts the loader at the current map size.
     * onStop reverses this with matching detach and stop calls.
     */
    @Override
    public void onStart() {
        Log2.info(TAG, "onStart");
        super.onStart();
        Activity activity = this.getHostActivity();
        this.periodListener.attach(activity);
        this.liveStateListener.attach(activity);
        this.transferStateListener.attach(activity);
        this.cardOrderListener.attach(activity);
        this.networkListener.attach(activity);
        this.mapWidth = this.getMapWidth(activity);
        this.mapHeight = this.getMapHeight(activity);
        this.thumbnailManager.start(this.mapWidth, this.mapHeight);
    }

    /**
     * Pending reload and cloud runnables are not removed here. Their tasks check for a live
     * activity before touching the view.
     */
    @Override
    public void onStop() {
        Log2.info(TAG, "onStop");
        super.onStop();
        this.periodListener.detach();
        this.liveStateListener.detach();
        this.transferStateListener.detach();
        this.cardOrderListener.detach();
        this.thumbnailManager.stop();
        this.networkListener.detach();
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    /**
     * Contract the host activity implements so the fragment can report load failure, request
     * uploads, open card management and close itself. All of its methods are called on the UI
     * thread.
     */
    public interface DetailsHost {
        @UiThread
        void onLoadFailed();

        @UiThread
        void onUploadRequested();

        @UiThread
        void finishHost();

        @UiThread
        void onManageCards(int cruxWorkoutType);
    }

}
