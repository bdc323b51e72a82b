/*
 * Shows, for one workout, a list of share sites with their upload state, and lets the user log in
 * to a site, queue or retry an upload, open an uploaded activity, or send the workout file by
 * email. onStart attaches four receivers and loads the workout record. refreshItems then queries
 * upload records on the database thread, and refreshView merges them with the exportable sites
 * into the items list that the adapter overrides read. Sync, authorization, queueing and
 * upload-change callbacks feed back into refreshItems or refreshView, and onStop detaches the
 * receivers. Sharing can first decode the FIT file and export it to another format through a chain
 * of static callback classes.
 */
package com.ralrevio.support.ui.workouthistory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrevio.boltcompanion.R;
import app.analytics.events.ShareSiteEvent;
import app.analytics.events.StdAnalyticsManager;
import app.bolt.transfer.BoltDeviceService;
import app.cloud.CloudId;
import app.cloud.CloudWorkoutSyncManager;
import app.cloud.CloudWorkoutUploadDao;
import app.config2.FileManager;
import app.config2.StdCfgManager;
import app.config2.StdDatabaseManager;
import app.config2.StdDeviceIdManager;
import app.export.Exporter;
import app.export.FileFormat;
import app.fit.session.FitFile;
import app.fit.session.StdFormatter;
import app.fit.session.StdPeriodDao;
import app.fit.session.WorkoutFit;
import app.fit.session.WorkoutId;
import app.log.Log2;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorManager;
import app.sensor.std.StdSensorProfileManager;
import app.units.Distance;
import app.units.TimeInstant;
import app.util.AppEnv;
import app.util2.LocaleUtils;
import app.util2.SafeList;

import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutTypeUtils;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.share.ShareSite;
import com.ralrevio.support.share.ShareSiteClient;
import com.ralrevio.support.share.ShareSiteDataStore;
import com.ralrevio.support.share.ShareSiteGoogleFitLoginActivity;
import com.ralrevio.support.share.ShareSiteMapper;
import com.ralrevio.support.share.ShareSiteOAuthLoginActivity;
import com.ralrevio.support.share.ShareSiteTwitterLoginActivity;
import com.ralrevio.support.share.StdShareSiteUploadManager;
import com.ralrevio.support.share.UploadStatus;
import com.ralrevio.support.ui.common.UIItemHeader;
import com.ralrevio.support.ui.common.UIItemView;
import com.ralrevio.support.ui.share.UIShareSiteBasicAuthLoginActivity;
import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.view.StdProgressDialog;
import com.ralrevio.support.view.StdRecyclerView.ItemHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Upload information about the current workout.
 */
public class WorkoutDetailsUploadFragment extends StdListFragment {

    @NonNull
    private static final String TAG = "UIWorkoutDetailsUploadFragment";
    /**
     * View type ids returned by each ListItem's getViewType and switched on in createViewHolder,
     * so the two must stay in step.
     */
    private static final int VIEW_TYPE_SHARE_SITE = 0;
    private static final int VIEW_TYPE_SHARE = 1;
    private static final int VIEW_TYPE_SPACER = 2;
    /**
     * Static, so one setting applies to every instance; it stays false until
     * setAllowMultiFormatShare is called, and then onShareClicked sends the FIT file without
     * asking for a format.
     */
    private static boolean allowMultiFormatShare;

    /**
     * Created in onCreate; refreshView logs an error and builds nothing while this is still null.
     */
    @Nullable
    private ShareSiteDataStore shareSiteDataStore;

    @NonNull
    private final CloudWorkoutSyncManager.CloudSyncFinishedReceiver cloudSyncListener = new CloudWorkoutSyncManager.CloudSyncFinishedReceiver() {

        @Override
        protected void onSyncFinished(boolean success) {
            Log2.verbose(TAG, "onCloudWorkoutSyncFinished", success);
            StdPeriodDao.observeWorkout(mWorkoutId, new StdPeriodDao.PeriodCallback() {
                @Override
                public void onResult(@Nullable StdPeriodDao stdPeriodDao) {
                    Log2.verbose(TAG, "<< StdPeriodDao onCloudWorkoutSyncFinished onComplete");
                    if (stdPeriodDao == null) {
                        Log2.error(TAG, "onCloudWorkoutSyncFinished no stdPeriodDao");
                        getWorkoutHost().onLoadFailed();
                    } else {
                        mWorkoutDao = stdPeriodDao;
                        refreshItems("onCloudWorkoutSyncFinished");
                    }
                }
            });
        }
    };

    /**
     * Adapter rows in display order: authorized sites, the share button row, the header row, then
     * unauthorized sites. refreshView clears and refills it, and getItemCount, getItemViewType and
     * bindViewHolder index into it.
     */
    @NonNull
    private final List<ListItem> items = new ArrayList<>();
    /**
     * One dialog shared by the export chain: FormatChooserListener shows it,
     * ExportProgressListener updates and dismisses it on completion, and ExportDecodeListener
     * dismisses it when decoding fails.
     */
    @NonNull
    final StdProgressDialog exportDialog = new StdProgressDialog()
            .setTitle("Exporting...");
    /**
     * Placeholder id until onCreate reads the real one from the arguments. If the argument is
     * missing, the placeholder stays in use for every later lookup.
     */
    @NonNull
    private WorkoutId mWorkoutId = new WorkoutId("", 0);
    /**
     * Set only by the observeWorkout callbacks, so it is null from creation until the first load
     * completes. Package-private so the static export listeners can read the workout type.
     */
    @Nullable
    StdPeriodDao mWorkoutDao = null;
    /**
     * Last upload records returned by refreshItems; a null query result leaves the previous list
     * in place.
     */
    @NonNull
    private List<CloudWorkoutUploadDao> mUploads = new ArrayList<>();
    @NonNull
    private final ShareSiteDataStore.SiteChangeReceiver shareSiteDataListener = new ShareSiteDataStore.SiteChangeReceiver() {
        @Override
        protected void onSiteChanged(@NonNull ShareSite shareSite) {
            Log2.info(TAG, "<< ShareSiteDataStore onAuthChanged", shareSite);
            refreshView();
        }
    };

    @NonNull
    private final StdShareSiteUploadManager.ShareUploadEvents uploadQueueListener = new StdShareSiteUploadManager.ShareUploadEvents() {
        @Override
        protected void onUploadQueued(@NonNull WorkoutId workoutId, @NonNull ShareSite shareSite) {
            // The broadcast covers every workout, so events for other workout ids are only logged.
            if (!workoutId.equals(mWorkoutId)) {
                Log2.warn(TAG, "<< StdShareSiteUploadManager onUploadQueued not mine", shareSite, workoutId);
                // Not me
            } else {
                Log2.info(TAG, "<< StdShareSiteUploadManager onUploadQueued", workoutId, shareSite);
                refreshView();
            }
        }
    };

    @NonNull
    private final CloudWorkoutUploadDao.WorkoutUploadReceiver uploadChangeListener = new CloudWorkoutUploadDao.WorkoutUploadReceiver() {
        @Override
        protected void onUploadChanged(@Nullable String workoutKey, int summCloudId) {
            Log2.info(TAG, "<< CloudWorkoutUploadDao onUploadChanged", workoutKey, summCloudId);
            // Ignores changes for other workouts, compared by workout key. It refreshes when the
            // reported cloud id is nonzero, or when both the reported id and this workout's
            // summary id are zero.
            if (mWorkoutDao != null && mWorkoutDao.getWorkoutKey().equals(workoutKey)) {
                if (summCloudId != 0 || mWorkoutDao.getSummaryCloudId() == summCloudId) {
                    refreshItems("onUploadChanged");
                }
            }
        }
    };


    public WorkoutDetailsUploadFragment() {
    }

    @UiThread
    private void refreshItems(@NonNull String reason) {
        Log2.debug(TAG, "refreshItems", reason);
        if (getLiveActivity() == null) {
            Log2.error(TAG, "refreshItems no activity");
        } else if (mWorkoutDao == null) {
            Log2.error(TAG, "refreshItems no workout");
        } else {
            StdDatabaseManager.getInstance().enqueueTask(new StdManager.BackgroundTask<List<CloudWorkoutUploadDao>>(TAG + "-refreshItems") {
                @Nullable
                @Override
                protected List<CloudWorkoutUploadDao> doInBackground() {
                    // Matches records either by the workout's summary cloud id or by its workout
                    // key, so uploads are found whether or not the workout has a cloud id.
                    return CloudWorkoutUploadDao.queryBySummaryOrToken(mWorkoutDao.getSummaryCloudId(), mWorkoutDao.getWorkoutKey(), true);
                }

                @Override
                protected void onPostExecute(@Nullable List<CloudWorkoutUploadDao> result) {
                    if (result != null) mUploads = result;
                    refreshView();
                }
            });
        }
    }

    /**
     * Rebuilds items from mUploads and the site list without touching the database. Any of the
     * four guards failing leaves the previous items untouched.
     */
    private void refreshView() {
        Activity activity = getLiveActivity();
        if (activity == null) {
            Log2.error(TAG, "refreshView activity is null");
        } else if (mWorkoutDao == null) {
            Log2.error(TAG, "refreshView no StdPeriodDao");
        } else if (shareSiteDataStore == null) {
            Log2.error(TAG, "refreshView mShareSiteDataStore is null");
        } else if (activity.getResources() == null) {
            Log2.error(TAG, "refreshView resources is null");
        } else {
            items.clear();

            // uploadedSites records which sites already have a row from an upload record, so the
            // second loop does not add a second row for them.
            final List<ShareSite> uploadedSites = new ArrayList<>();
            final List<ShareSiteItem> uploadedItems = new ArrayList<>();
            final List<ShareSiteItem> spareItems = new ArrayList<>();

            StdShareSiteUploadManager uploadManager = StdShareSiteUploadManager.getInstance();

            {
                // First pass: each upload record for an exportable, non-vendor site the user is
                // authorized on becomes an authorized row. It carries the stored state, the error
                // type and the site's own workout id for later viewing.
                for (CloudWorkoutUploadDao c : mUploads) {
                    Log2.debug(TAG, "refreshView", c);
                    // Records whose site id maps to no known cloud service are skipped.
                    BoltDeviceService.CloudService svc = BoltDeviceService.CloudService.fromId(c.getShareSiteId());
                    if (svc == null) {
                        Log2.debug(TAG, "refreshView bShareSiteType is null for", c.getShareSiteId());
                    } else {
                        ShareSite shareSite = ShareSiteMapper.toShareSite(svc);
                        if (shareSite.isVendorCloud()) {
                            // NA
                        } else if (!shareSite.isExportable()) {
                            // NA
                        } else if (shareSiteDataStore.isAuthorized(shareSite)) {
                            UploadStatus uploadState = UploadStatus.fromKey(c.getState());
                            // Live upload state in the manager overrides the stored state. An
                            // upload in progress shows UPLOADING, and a persisted one shows
                            // QUEUED; for example, a record stored as NOT_UPLOADED whose retry is
                            // queued displays as QUEUED.
                            if (uploadManager.isUploadLive(mWorkoutId, shareSite)) {
                                uploadState = UploadStatus.UPLOADING;
                            } else if (uploadManager.isUploadPersisted(mWorkoutId, shareSite)) {
                                uploadState = UploadStatus.QUEUED;
                            }
                            uploadedItems.add(new ShareSiteItem(shareSite, uploadState, ShareSiteClient.UploadStatus.fromCode(c.getUploadErrorType()), true, c.getShareSiteWorkoutId()));
                            uploadedSites.add(shareSite);
                        } else {
                            // Fall-through to spare items section
                        }
                    }
                }
            }

            // Second pass over all sites in display order. Authorized sites without a record get
            // an authorized row with an empty site path, while unauthorized sites go to the spare
            // section unless they are specialized.
            for (ShareSite shareSite : ShareSite.sortedByOrder()) {
                if (shareSite.isVendorCloud()) {
                    // NA
                } else if (!shareSite.isExportable()) {
                    // NA
                } else if (uploadedSites.contains(shareSite)) {
                    // NA Already in uploaded section
                } else {
                    UploadStatus uploadState = UploadStatus.NOT_UPLOADED;
                    if (shareSiteDataStore.isAuthorized(shareSite)) {
                        // Repeats checks the enclosing branches already passed, so for sites
                        // reaching here this is always true.
                        if (shareSite.isExportable() && !shareSite.isVendorCloud()) {
                            if (uploadManager.isUploadLive(mWorkoutId, shareSite)) {
                                uploadState = UploadStatus.UPLOADING;
                            } else if (uploadManager.isUploadPersisted(mWorkoutId, shareSite)) {
                                uploadState = UploadStatus.QUEUED;
                            }
                            uploadedItems.add(new ShareSiteItem(shareSite, uploadState, null, true, ""));
                        }
                    } else {
                        if (!shareSite.isSpecialized()) {
                            // An empty site path here means the UPLOADED menu on this row cannot
                            // offer viewing.
                            spareItems.add(new ShareSiteItem(shareSite, uploadState, null, false, ""));
                        }
                    }
                }
            }

            items.addAll(uploadedItems);

            // The share button and the header follow the authorized rows even when there are none,
            // so the list always holds at least these two rows.
            items.add(new ShareButtonItem());
            items.add(new SpacerItem());

            items.addAll(spareItems);

            updateListState();
        }
    }

    /**
     * Sites that link to a location need the workout to have a last latitude and longitude.
     * Without them the user gets the site-requires-locations message and nothing is queued.
     * Otherwise the manager queues the upload, and its queued event later refreshes this list
     * through uploadQueueListener.
     */
    private void registerUpload(@NonNull ShareSite shareSite, boolean retry) {
        if (shareSite.isLinkable() && !hasLocations()) {
            Log2.error(TAG, "registerUpload locations required but none present", shareSite);
            Dialogs.showOkDialog(getHostActivity(),
                    0,
                    R.string.UPLOAD_FAILED,
                    ShareSiteClient.UploadStatus.SITE_REQUIRES_LOCATIONS.getMessageResource());
        } else {
            Log2.info(TAG, "registerUpload", shareSite);
            StdShareSiteUploadManager.getInstance().registerUploadForSite(mWorkoutId, retry, shareSite);
        }
    }

    /**
     * Allows users to pick the file format (FIT, GPX, PWX, TCX or CSV) when sharing a workout.
     */
    public static void setAllowMultiFormatShare(final boolean allowMultiFormatShare) {
        Log2.debug(TAG, "setAllowMultiFormatWorkoutShare", allowMultiFormatShare);
        WorkoutDetailsUploadFragment.allowMultiFormatShare = allowMultiFormatShare;
    }


    /**
     * Row holding the extra share button; tapping it starts onShareClicked.
     */
    private class ShareButtonItem extends ListItem {

        @Override
        void bindView(@NonNull ItemHolder itemHolder) {
            final UploadAuxButtons auxButtons = (UploadAuxButtons) itemHolder.getContentView();
            auxButtons.setOnShareTooClickListener(new UploadAuxButtons.ShareTooClickListener() {
                @Override
                public void onShareTooClick() {
                    onShareClicked();
                }
            });
        }

        @Override
        int getViewType() {
            return VIEW_TYPE_SHARE;
        }
    }


    /**
     * Immutable snapshot of one site's state at the time refreshView built it; a state change
     * produces a new item on the next rebuild, not an update to this one.
     */
    private final class ShareSiteItem extends ListItem {

        @NonNull
        private final ShareSite shareSite;

        /**
         * Null only if UploadStatus.fromKey returns null for a stored state. A null state makes
         * the row show no status and ignore clicks, unless an error is recoverable.
         */
        @Nullable
        private final UploadStatus uploadState;

        private final boolean isAuthorized;

        @Nullable
        private final ShareSiteClient.UploadStatus uploadError;

        /**
         * The site's own id for the uploaded workout, passed to getActivityUrl; empty for rows
         * built from the site list instead of an upload record.
         */
        @NonNull
        private final String sitePath;

        ShareSiteItem(@NonNull ShareSite shareSite, @Nullable UploadStatus uploadState, @Nullable ShareSiteClient.UploadStatus uploadError, boolean isAuthorized, @NonNull String sitePath) {
            this.shareSite = shareSite;
            this.uploadState = uploadState;
            this.isAuthorized = isAuthorized;
            this.uploadError = uploadError;
            this.sitePath = sitePath;
        }

        @ColorInt
        private int getErrorColor(@NonNull Context context) {
            if (uploadError != null
                    && !uploadError.isSuccess()
                    && uploadState == UploadStatus.NOT_UPLOADED) {
                return ContextCompat
                        .getColor(context, R.color.error_red);
            } else {
                return ContextCompat
                        .getColor(context, R.color.grey_3);
            }
        }

        private final class ShareSiteClickListener implements UIItemView.OnUIItemClickListener {
            @Override
            public void onUIItemClick(@NonNull UIItemView uiitv) {
                Log2.info(TAG, "<< ShareSiteOnClickListener onClick", shareSite);
                if (!isAuthorized) {
                    onShareSiteAuthenticate(shareSite);
                } else if (uploadError != null && !uploadError.isSuccess() && uploadError.isRecoverable()) {
                    registerUpload(shareSite, false);
                } else if (uploadState == null) {
                    Log2.error(TAG, "<< ShareSiteOnClickListener onClick mUploadState is null");
                } else {
                    switch (uploadState) {
                        case NOT_UPLOADED:
                        case UNKNOWN:
                            registerUpload(shareSite, false);
                            break;

                        case UPLOADED:
                            String launch = getString(R.string.View_in);
                            if (launch == null) {
                                Log2.error(TAG, "<< ShareSiteOnClickListener onClick View_in is null");
                            } else {
                                // Offers a reupload entry only when the site path is known.
                                // Without one, the dialog lists just the view label.
                                final boolean canUploadAgain = !sitePath.isEmpty();
                                final List<Object> choices = new SafeList<>();
                                choices.add(String.format(launch, shareSite.getLabel(getHostActivity())));
                                if (canUploadAgain) {
                                    choices.add(R.string.Reupload);
                                }
                                Dialogs.showItemsDialog(getHostActivity(),
                                        0,
                                        null,
                                        Objects.requireNonNull(choices
                                                .toArray()),
                                        new Dialogs.ChoiceCallback() {
                                            @Override
                                            public void onItemSelected(int choice) {
                                                // Positions follow the choices list. Index 0 opens
                                                // the site only when a site path exists; otherwise
                                                // it re-registers with retry set. Index 1 exists
                                                // only with a site path and always re-registers with
                                                // retry.
                                                switch (choice) {
                                                    case 0:
                                                        if (canUploadAgain) {
                                                            launchSite(shareSite, sitePath);
                                                        } else {
                                                            registerUpload(shareSite, true);
                                                        }
                                                        break;

                                                    case 1:
                                                        registerUpload(shareSite, true);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        });

                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        @DrawableRes
        private int getUploadIconRes() {
            if (!isAuthorized || uploadState == null) {
                return R.drawable.ic_detail_disclosure_indicator;
            } else {
                switch (uploadState) {
                    case NOT_UPLOADED:
                    case UNKNOWN:

                        if (uploadError == null) {
                            return R.drawable.ic_cloud_upload_blue;
                        } else if (uploadError.isRecoverable()) {
                            // Can be fixed
                            return R.drawable.ic_blue_refresh;
                        } else {
                            return 0;
                        }

                    case UPLOADED:
                        return R.drawable.ic_detail_disclosure_indicator;

                    default:
                        return 0;
                }
            }
        }

        @Nullable
        private String getStatusText(@NonNull Context context) {
            if (!isAuthorized || uploadState == null) {
                return null;
            } else {
                switch (uploadState) {
                    case UNKNOWN:
                    case NOT_UPLOADED:
                        if (uploadError == null || uploadError.isSuccess()) {
                            return null;
                        } else {
                            return context
                                    .getString(R.string.Weve_encountered_an_error);
                        }
                    case UPLOADED:
                        return context
                                .getString(R.string.Uploaded);
                    case QUEUED:
                        return context
                                .getString(R.string.Queued);
                    case UPLOADING:
                        return context
                                .getString(R.string.Uploading);
                    default:
                        return null;
                }
            }
        }

        /**
         * Builds the activity URL from the site and path and hands it to any app that can view it.
         */
        private void launchSite(@NonNull ShareSite shareSite, @NonNull String sitePath) {
            final String urlAsString = shareSite.getActivityUrl(sitePath);
            Log2.info(TAG, "onLaunchShareSite", shareSite, urlAsString);
            Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlAsString));
            startActivity(launchIntent);
        }

        /**
         * Drives the row's busy indicator: true only for an authorized row in the UPLOADING state.
         */
        private boolean isUploading() {
            if (!isAuthorized || uploadState == null) {
                return false;
            } else {
                switch (uploadState) {
                    case UPLOADING:
                        return true;
                    default:
                        return false;
                }
            }
        }

        @Override
        void bindView(@NonNull ItemHolder itemHolder) {
            Log2.verbose(TAG, "onItemPopulate", shareSite, isAuthorized, uploadState, sitePath);

            final UploadShareSiteView uploadShareSiteView = (UploadShareSiteView) itemHolder.getContentView();

            uploadShareSiteView.setOnClickListener(new ShareSiteClickListener());

            uploadShareSiteView.setIsAuthorised(isAuthorized);
            uploadShareSiteView.setIconResource(shareSite.getIconRes());
            uploadShareSiteView.setStatus(getStatusText(getHostActivity()),
                    isUploading(),
                    getErrorColor(getHostActivity()));
            uploadShareSiteView.setTitleText(shareSite.getLabelRes(), false);
            uploadShareSiteView.setUploadIcon(getUploadIconRes());
        }

        @Override
        int getViewType() {
            return VIEW_TYPE_SHARE_SITE;
        }
    }


    /**
     * The spacer view type actually draws a header titled with the unauthenticated-apps string,
     * which separates authorized rows from spare ones; it has no data to bind.
     */
    private class SpacerItem extends ListItem {

        @Override
        int getViewType() {
            return VIEW_TYPE_SPACER;
        }

        @Override
        void bindView(@NonNull ItemHolder itemHolder) {
            // NA
        }
    }


    /**
     * Base for every row: getViewType picks the view built by createViewHolder, and bindView fills
     * that view, casting it to the class made for the same type.
     */
    private abstract class ListItem {
        abstract int getViewType();

        abstract void bindView(@NonNull ItemHolder viewHolder);
    }

    /**
     * Finds the first FIT file for this workout in the FIT directory. It sends that file straight
     * away, or offers a format list when multi-format sharing is enabled. A missing directory or
     * file shows the FIT-not-found toast.
     */
    private void onShareClicked() {
        final Activity activity = getLiveActivity();
        if (activity == null) {
            Log2.error(TAG, "onShareClicked no activity");
        } else {
            final File fitDir = FileManager.getInstance().getFitDir();
            if (fitDir == null) {
                Log2.error(TAG, "onShareClicked getFitFolder returned null");
                showToast(R.string.toast_msg_fit_not_found);
            } else if (mWorkoutDao == null) {
                Log2.error(TAG, "onShareClicked mWorkoutDao is null");
            } else {
                FitFile stdFitFile = FitFile.queryFirstFor(fitDir, mWorkoutDao);
                if (stdFitFile == null) {
                    Log2.error(TAG, "onShareClicked no stdFitFile");
                    showToast(R.string.toast_msg_fit_not_found);
                } else {
                    if (!allowMultiFormatShare) {
                        shareWorkoutFile(stdFitFile.getFile());
                    } else {
                        final List<Dialogs.DialogItem> choices = new ArrayList<>();
                        // The FIT entry has no tag, which FormatChooserListener treats as "send
                        // the FIT file unchanged"; every other entry carries its export format.
                        choices.add(new Dialogs.DialogItem(0, "FIT"));
                        choices.add(new Dialogs.DialogItem(0, "GPX", FileFormat.GPX));
                        choices.add(new Dialogs.DialogItem(0, "PWX", FileFormat.PWX));
                        choices.add(new Dialogs.DialogItem(0, "TCX", FileFormat.TCX_STRAVA));
                        choices.add(new Dialogs.DialogItem(0, "CSV", FileFormat.CSV));
                        Dialogs.showListDialog(activity,
                                0,
                                R.string.Select_File_Format,
                                choices,
                                new FormatChooserListener(this, choices, stdFitFile));
                    }
                }
            }
        }
    }

    /**
     * Last step of the export chain. It reaches the fragment through decode listener, then chooser
     * listener. When the activity is gone it ignores the callback.
     */
    static class ExportProgressListener implements Exporter.ExportListener {

        final ExportDecodeListener mDecodeListener;

        ExportProgressListener(ExportDecodeListener decodeListener) {
            mDecodeListener = decodeListener;
        }

        @Override
        public void onComplete() {
            Log2.verbose(TAG, "<< Exporter onExportComplete in onShareClicked");
            final Activity activity = mDecodeListener.mListener.fragment.getLiveActivity();
            if (activity == null) return;
            mDecodeListener.mListener.fragment.exportDialog.dismiss();
            // Shares the exported temp file, not the original FIT file.
            mDecodeListener.mListener.fragment.shareWorkoutFile(mDecodeListener.mFile);
        }

        @Override
        public void onProgress(final int progress, final int curSize, final int totalSize) {
            final Activity activity = mDecodeListener.mListener.fragment.getLiveActivity();
            if (activity == null) return;
            // Only the percentage is shown; curSize and totalSize are ignored.
            mDecodeListener.mListener.fragment.exportDialog
                    .setMessage(progress + "%");
        }
    }

    /**
     * Second step of the export chain: once the FIT file is decoded, it exports to the chosen
     * format and file. A null decode result shows the export-failed toast and closes the dialog.
     */
    static class ExportDecodeListener implements WorkoutFit.DecodeCallback {

        final FormatChooserListener mListener;
        final FileFormat mFormat;
        final File mFile;

        ExportDecodeListener(FormatChooserListener mListener, FileFormat mFormat, File mFile) {
            this.mListener = mListener;
            this.mFormat = mFormat;
            this.mFile = mFile;
        }

        @Override
        public void onDecoded(@Nullable final WorkoutFit workoutFit) {
            Log2.verbose(TAG, "<< StdWorkoutFit onDecodeComplete in onShareClicked");

            Activity activity = mListener.fragment.getLiveActivity();
            if (activity == null) {
                return;
            } else if (workoutFit == null) {
                // Can't export
                mListener.fragment.showLongToast2(R.string.Export_Failed);
                mListener.fragment.exportDialog.dismiss();
            } else {
                Log2.verbose(TAG, ">> Exporter export in onShareClicked");
                Exporter.exportFormat(activity,
                        workoutFit,
                        mFormat,
                        mFile,
                        new ExportProgressListener(this));
            }
        }
    }

    /**
     * First step of the export chain: maps the picked list position back to its DialogItem and
     * reads the format from the tag.
     */
    static class FormatChooserListener implements Dialogs.ChoiceCallback {

        final WorkoutDetailsUploadFragment fragment;
        final List choices;
        final FitFile fitFile;

        FormatChooserListener(WorkoutDetailsUploadFragment fragment, List choices, FitFile fitFile) {
            this.fragment = fragment;
            this.choices = choices;
            this.fitFile = fitFile;
        }

        @Override
        public void onItemSelected(int choiceNum) {
            // The choice number must be a valid index into the list built in onShareClicked; the
            // unchecked casts rely on every entry being a DialogItem tagged with a FileFormat or
            // null.
            final FileFormat format = (FileFormat) ((Dialogs.DialogItem) choices.get(choiceNum)).getTag();
            if (format == null) {
                // Not exporting
                fragment.shareWorkoutFile(fitFile.getFile());
            } else {
                // Exporting to non FIT format
                final String fileExtension = format
                        .fileExtension(true);
                final String workoutTypeText = CruxWorkoutTypeUtils.getString(fragment.getHostActivity(), fragment.mWorkoutDao.getCruxWorkoutType());
                // Name is the FIT timestamp in yyyyMMdd_HHmmss form, an underscore, the workout
                // type text and the format extension, with every space then replaced by an
                // underscore. For example, a type text of "Indoor Ride" becomes "Indoor_Ride" in
                // the name.
                final String fileName = (fitFile.getTimestamp().format2("yyyyMMdd_HHmmss") + "_" + workoutTypeText + fileExtension)
                        .replaceAll(" ", "_");
                // A null temp file aborts the export with a toast before the dialog is shown, so
                // no dialog is left open.
                final File exportFile = FileManager.getInstance().getTempFile(fileName);
                if (exportFile == null) {
                    fragment.showLongToast2(R.string.Export_Failed);
                } else {
                    fragment.exportDialog.show(fragment.getHostActivity(), 60_000);
                    Log2.verbose(TAG, ">> StdWorkoutFit decodeAsync in onShareClicked");
                    WorkoutFit.decodeAsync(fitFile,
                            new WorkoutDetailsUploadFragment.ExportDecodeListener(this, format, exportFile));
                }
            }
        }
    }

    /**
     * Sends the file through a share chooser with a subject and a summary body. It quietly returns
     * when the activity is gone or the workout has not loaded.
     */
    final void shareWorkoutFile(@NonNull File file) {
        final Activity activity = getLiveActivity();
        if (activity == null) {
            Log2.error(TAG, "shareWorkoutFile no activity");
            return;
        }

        if (mWorkoutDao == null) {
            Log2.error(TAG, "shareWorkoutFile no StdPeriodDao");
            return;
        }

        final String userDescription = mWorkoutDao.getName();
        final String workoutActivityName;
        // A user-given workout name wins; without one, the localized workout type text is used.
        if (userDescription == null) {
            workoutActivityName = CruxWorkoutTypeUtils.getString(activity, mWorkoutDao.getCruxWorkoutType());
        } else {
            workoutActivityName = userDescription;
        }
        final String appName = StdDeviceIdManager.getInstance().getAppNiceName();
        final TimeInstant startTime = mWorkoutDao.getStartTime();
        final String date = startTime.format2("dd/MM/yy");
        final String time = startTime.format2(StdCfgManager.getInstance().getTimeFormat());

        // For example, a workout named Morning Run gives "Morning Run - " followed by the dd/MM/yy
        // date, a comma, the time in the configured format and the app name in parentheses.
        final String subject = workoutActivityName + " - " + date + ", " + time + " (" + appName + ")";
        final String text = buildEmailBody();

        // Send-multiple with a one-element list. The URI comes from FileManager.getShareUri, and
        // the grant flags let the receiving app open it.
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(FileManager.getShareUri(activity, file));
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("message/rfc822");
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.mail_share_to_title)));
    }

    /**
     * Starts the login screen that matches the site's auth type, with the same request code for
     * each. The analytics login event is sent even for auth types the switch does not handle.
     */
    private void onShareSiteAuthenticate(@NonNull ShareSite site) {
        Activity activity = getLiveActivity();
        if (activity == null) {
            Log2.error(TAG, "onShareSiteItemAuthenticate no activity");
        } else {
            Log2.info(TAG, "onShareSiteItemAuthenticate while not yet authorized");
            switch (site.getAuthType()) {
                case OAUTH:
                    ShareSiteOAuthLoginActivity.start(activity, site, 1234);
                    break;
                case USERNAME_PASSWORD:
                case USERNAME_PASSWORD_ACCESSTOKEN:
                    UIShareSiteBasicAuthLoginActivity.startLogin(activity, site, 1234);
                    break;
                case TWITTER:
                    ShareSiteTwitterLoginActivity.start(activity, 1234);
                    break;
                case GOOGLEFIT:
                    ShareSiteGoogleFitLoginActivity.launch(activity, 1234);
                    break;
                default:
                    break;
            }
            StdAnalyticsManager.trackEvent(new ShareSiteEvent(site, "LogIn"));
        }
    }

    @NonNull
    public static WorkoutDetailsUploadFragment newInstance(@NonNull WorkoutId workoutId) {
        WorkoutDetailsUploadFragment f = new WorkoutDetailsUploadFragment();
        Bundle b = new Bundle();
        // Key must match the one onCreate reads with WorkoutId.fromBundle.
        workoutId.saveToBundle(b, "stdWorkoutId");
        f.setArguments(b);
        return f;
    }

    @NonNull
    private String formatWorkoutDate(@NonNull TimeInstant workoutDate, @NonNull String pattern) {
        final String localizedPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), pattern);
        if (localizedPattern == null) {
            return "";
        } else {
            return workoutDate.format2(localizedPattern);
        }
    }

    @NonNull
    private String buildEmailBody() {
        if (mWorkoutDao == null) {
            Log2.error(TAG, "getEmailExtra no StdPeriodDao");
            return "";
        }

        boolean metric = StdCfgManager.getInstance().isMetricSpeedDistance();
        Activity activity = getHostActivity();

        int type = mWorkoutDao.getCruxWorkoutType();
        StdFormatter.UnitFormatter formatter = StdFormatter.getFormatterFor(type);

        String versionName = AppEnv.getVersionName(activity);
        String appName = AppEnv.getAppName(activity);
        String workoutActivityName = CruxWorkoutTypeUtils.getString(getHostActivity(), type);
        int appVersionCode = AppEnv.getVersionCode(activity);

        // Missing values default to 0.0, so an absent duration or distance prints as zero instead
        // of failing.
        double total = mWorkoutDao.getValue(CruxDataType.DURATION_TOTAL, CruxAvgType.ACCUM, 0.0);
        String totalDuration = formatter.formatValueWithUnitsString(CruxDataType.DURATION_TOTAL, total, "[v]");
        double active = mWorkoutDao.getValue(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM, 0.0);
        String activeDuration = formatter.formatValueWithUnitsString(CruxDataType.DURATION_TOTAL, active, "[v]");
        double paused = mWorkoutDao.getValue(CruxDataType.DURATION_PAUSED, CruxAvgType.ACCUM, 0.0);
        String pausedDuration = formatter.formatValueWithUnitsString(CruxDataType.DURATION_TOTAL, paused, "[v]");

        double d = mWorkoutDao.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0.0);
        // Distance is stored in meters. For example, 5000 m prints as 5 with the km resource, or
        // about 3.11 with the miles resource when the speed/distance setting is not metric.
        double distance = Distance.ofMeters(d).toKilometers();
        String distanceUnits = activity.getString(R.string.mail_workout_distance_km);

        if (!metric) {
            distance = Distance.ofMeters(d).miles();
            distanceUnits = activity.getString(R.string.mail_workout_distance_mi);
        }

        String workoutDate = formatWorkoutDate(mWorkoutDao.getStartTime(), "M/d/yy h:mm a");

        CloudId cloudId = CloudId.getCurrent();
        String cloudIdSection = "Not logged in";
        // Without a current cloud id, the body reads "Not logged in".
        if (cloudId != null) cloudIdSection = "" + cloudId.getServerId();

        StringBuilder sb = new StringBuilder();

        sb.append(String.format(appName + " v%s (%d)\n\n", versionName, appVersionCode));
        sb.append(String.format(activity.getString(R.string.mail_workout_activity_type) + "\n", workoutActivityName));
        sb.append(String.format(activity.getString(R.string.mail_workout_date) + "\n\n", workoutDate));
        // The distance resource string serves as the format pattern itself, so it must hold
        // exactly one placeholder that accepts a double.
        sb.append(String.format(distanceUnits + "\n\n", distance));
        sb.append(String.format(activity.getString(R.string.mail_workout_total_duration) + "\n", totalDuration));
        sb.append(String.format(activity.getString(R.string.mail_workout_active_duration) + "\n", activeDuration));
        sb.append(String.format(activity.getString(R.string.mail_workout_paused_duration) + "\n\n", pausedDuration));

        // append support information
        sb.append("-------------------------------------------\n");
        sb.append("Support Information\n");
        sb.append(String.format(appName + " v%s (%d)\n", versionName, appVersionCode));
        sb.append(String.format("Device Name: %s\n", mWorkoutDao.getWorkoutId().getAppToken()));
        sb.append(String.format("Manufacturer: %s %s\n", Build.MANUFACTURER, Build.MODEL));
        sb.append(String.format("Language: %s\n", LocaleUtils.getDefaultLocale().getDisplayLanguage(Locale.US)));
        sb.append(String.format("Cloud ID: %s\n\n", cloudIdSection));

        StdSensorManager sensorManager = StdSensorManager.getInstance();
        StdSensorProfileManager profileManager = StdSensorProfileManager.getInstance();

        sb.append("Connected sensor information\n\n");

        for (StdSensor sensor : sensorManager.getSensors()) {
            if (profileManager.matchesProfile(sensor, 65535)) {
                sb.append(String.format("Device Name: %s\n", sensor.getModelName()));
                String version = sensor.getFwuStatus().getFirmwareName();
                if (version != null) {
                    sb.append(String.format("Device Version: %s\n", version));
                }
                int level = sensor.getDeviceProfile().getBatteryPercent();
                // A negative level means no battery line is written; zero and above are printed as
                // is.
                if (level >= 0) {
                    sb.append(String.format("Device Battery: %s\n", level));
                }
            }
        }
        sb.append("-------------------------------------------\n");

        return sb.toString();
    }

    @NonNull
    private WorkoutDetailsFragment.DetailsHost getWorkoutHost() {
        final Activity host = getLiveActivity();
        if (host instanceof WorkoutDetailsFragment.DetailsHost) {
            return (WorkoutDetailsFragment.DetailsHost) host;
        } else {
            Log2.error(TAG, "getParent no parent");
            return new WorkoutDetailsFragment.DetailsHost() {
                @Override
                public void finishHost() {
                }

                @Override
                public void onManageCards(int dashboardType) {
                }

                @Override
                public void onUploadRequested() {
                }

                @Override
                public void onLoadFailed() {
                }
            };
        }
    }


    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    @Override
    @NonNull
    protected ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup viewGroup, int viewType) {
        final View view;
        switch (viewType) {
            case VIEW_TYPE_SHARE:
                UploadAuxButtons uploadAuxButtons = new UploadAuxButtons(context);
                uploadAuxButtons.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT));
                view = uploadAuxButtons;
                break;
            case VIEW_TYPE_SHARE_SITE:
                UploadShareSiteView uploadShareSiteView = new UploadShareSiteView(context);
                uploadShareSiteView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT));
                view = uploadShareSiteView;
                break;
            case VIEW_TYPE_SPACER:
                UIItemHeader uiItemHeader = new UIItemHeader(context);
                uiItemHeader.setTitleText(R.string.UNAUTHENTICATED_APPS, false);
                uiItemHeader.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT));
                view = uiItemHeader;
                break;
            // An unexpected type is reported, then falls back to a share-site view so the adapter
            // still gets a view.
            default:
                Log2.reportAssertion(viewType);
                view = new UploadShareSiteView(context);
                break;
        }
        // The second ItemHolder argument is left null for every view type.
        return new ItemHolder(view, null);
    }

    @Override
    protected void bindViewHolder(@NonNull ItemHolder itemHolder, int i) {
        final ListItem item = items.get(i);
        if (item == null) {
            Log2.error(TAG, "onItemPopulate no item", i);
        } else {
            item.bindView(itemHolder);
        }
    }

    @Override
    protected boolean isDividerEnabled() {
        return true;
    }

    @Override
    protected int getDividerDrawableRes() {
        return R.drawable.uiitem_divider;
    }

    @Override
    protected int getItemCount() {
        return items.size();
    }

    @Override
    protected int getItemViewType(int position) {
        // A null entry is logged and treated as the header type, which needs no data to bind.
        final ListItem item = items.get(position);
        if (item == null) {
            Log2.error(TAG, "getItemViewType no item", position);
            return VIEW_TYPE_SPACER;
        } else {
            return item.getViewType();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log2.verbose(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        Activity activity = getHostActivity();

        shareSiteDataStore = new ShareSiteDataStore(activity);

        WorkoutId workoutId = WorkoutId.fromBundle(getArgumentsOrNew(), "stdWorkoutId");

        if (workoutId == null) {
            Log2.error(TAG, "onCreate no stdWorkoutId");
            getWorkoutHost().onLoadFailed();
        } else {
            mWorkoutId = workoutId;
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu,
                                    final MenuInflater menuInflater) {
        Log2.verbose(TAG, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, menuInflater);
        // Clears all menu items so this screen shows none, then sets the app bar title.
        if (menu != null) {
            menu.clear();
        }

        applyAppBarTitle(R.string.UPLOAD_WORKOUT);
    }

    @Override
    public void onResume() {
        Log2.info(TAG, "onResume");

        super.onResume();

        refreshView();
    }

    @Override
    public void onStart() {
        Log2.info(TAG, "onStart");

        super.onStart();

        Activity activity = getHostActivity();

        uploadQueueListener.attach(activity);
        shareSiteDataListener.attach(activity);
        cloudSyncListener.attach(activity);
        uploadChangeListener.attach(activity);

        StdPeriodDao.observeWorkout(mWorkoutId, new StdPeriodDao.PeriodCallback() {
            @Override
            public void onResult(@Nullable StdPeriodDao stdPeriodDao) {
                Log2.verbose(TAG, "<< StdPeriodDao onComplete", stdPeriodDao);
                if (stdPeriodDao == null) {
                    Log2.error(TAG, "onCreate no stdPeriodDao");
                    getWorkoutHost().onLoadFailed();
                } else {
                    mWorkoutDao = stdPeriodDao;
                    refreshItems("onStart");
                }
            }
        });
    }

    @Override
    public void onStop() {
        Log2.info(TAG, "onStop");

        super.onStop();

        uploadQueueListener.detach();
        shareSiteDataListener.detach();
        cloudSyncListener.detach();
        uploadChangeListener.detach();
    }

    /**
     * Uses -1.0 as the "no value" default, so the workout counts as having locations only when
     * both last latitude and last longitude differ from -1.0. A real coordinate of exactly -1.0
     * therefore counts as missing.
     */
    protected boolean hasLocations() {
        if (mWorkoutDao == null) {
            Log2.error(TAG, "hasLocations no StdPeriodDao");
            return false;
        } else {
            return mWorkoutDao.getValue(CruxDataType.LAT, CruxAvgType.LAST, -1.0) != -1.0
                    && mWorkoutDao.getValue(CruxDataType.LON, CruxAvgType.LAST, -1.0) != -1.0;
        }
    }
}
