/*
 * Reuses the workout history list as a picker for creating a route from a past workout, with a
 * custom header, no long press, no summary card and an emptied options menu. A click runs
 * onWorkoutSelectedForRouteImport, which checks for an activity and a current CloudId, asks for a
 * route name, and finds the workout's FIT file in the FIT directory. It then imports the route
 * asynchronously behind a progress dialog. The outcome goes through notifyRouteImportSuccess or
 * notifyRouteImportFailed, which show a toast and forward to the host's RouteFromWorkoutListener,
 * or to a listener that does nothing.
 */
package app.routes;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.log.LogFormat;
import app.cloud.CloudId;
import app.config2.FileManager;
import app.fit.session.FitFile;
import app.fit.session.StdPeriodDao;
import app.fit.session.WorkoutTransferStateManager;
import app.routes2.RouteImportUtils;
import app.route.sync.RouteImpl;
import com.ralrevio.boltcompanion.R;

import com.ralrevio.crux.route.CruxRouteId;
import com.ralrevio.support.ui.workouthistory.WorkoutListFragment;
import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.view.StdProgressDialog;

import java.io.File;

public class RouteFromWorkoutFragment extends WorkoutListFragment {

    @NonNull
    private static final String TAG94 = "UIRouteFromWorkoutFragment";

    @Nullable
    @Override
    protected View getHeaderView() {
        View container = getView();

        LayoutInflater inflater = getHostActivity().getLayoutInflater();
        // The fragment's current root view only supplies layout parameters, and passing false
        // leaves attaching the header to the caller.
        View view = inflater.inflate(R.layout.ui_routes_create_from_history_header, (ViewGroup) container, false);

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    protected boolean isLongPressEnabled() {
        // User not allowed to long press
        return false;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    // RouteFromWorkoutListener
    //
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean isSummaryCardEnabled() {
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater recreatorId) {
        super.onCreateOptionsMenu(menu, recreatorId);

        // Clears items added by the superclass or others so this screen shows no menu actions,
        // only the title set next.
        if (menu != null) {
            menu.clear();
        }

        applyAppBarTitle(R.string.CREATE_FROM_HISTORY);
    }

    public interface RouteFromWorkoutListener {

        void onRouteImportSuccess(@NonNull CruxRouteId cruxRouteId);

        void onRouteImportFailed();
    }

    /**
     * Falls back to a listener that does nothing, so import results are only toasted when the
     * activity does not implement RouteFromWorkoutListener.
     */
    @NonNull
    private RouteFromWorkoutListener getListener() {
        Activity activity = getLiveActivity();

        if (activity instanceof RouteFromWorkoutListener) {
            return (RouteFromWorkoutListener) activity;
        }

        Log2.error(TAG94, "getParent no parent");
        return new RouteFromWorkoutListener() {

            @Override
            public void onRouteImportSuccess(@NonNull CruxRouteId cruxRouteId) {

            }

            @Override
            public void onRouteImportFailed() {

            }
        };
    }

    /**
     * Both notify methods show the toast before calling the listener, so the message is queued
     * even if the listener then navigates away.
     */
    private void notifyRouteImportFailed(int _errorMessage) {
        Log2.error(TAG94, "notifyRouteImportFailed");
        showToast(_errorMessage);
        getListener().onRouteImportFailed();
    }

    private void notifyRouteImportSuccess(@NonNull CruxRouteId newRouteId) {
        Log2.infoArgs(TAG94, "notifyRouteImportSuccess", newRouteId);
        showToast(R.string.route_created);
        getListener().onRouteImportSuccess(newRouteId);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Route imports
    //
    //////////////////////////////////////////////////////////////////////////////////////////////

    private void onWorkoutSelectedForRouteImport(@NonNull final StdPeriodDao _finalRideSummaryDao) {
        final Activity activity = getActivity();

        // getActivity is null while the fragment is detached, and the failure is reported before
        // any dialog is shown.
        if (activity == null) {
            Log2.error(TAG94, "onWorkoutSelectedForRouteImport no activity");
            notifyRouteImportFailed(R.string.route_create_failed);
            return;
        }

        // Creating a route needs a signed-in account, which is checked up front so the user is not
        // asked for a name in vain.
        if (CloudId.getCurrent() == null) {
            Log2.error(TAG94, "onWorkoutSelectedForRouteImport no cloudId");
            notifyRouteImportFailed(R.string.route_must_be_logged_in);
            return;
        }

        Dialogs.showTextInputWithType(
                activity,
                0,
                R.string.route_enter_name,
                null,
                null,
                null,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, new Dialogs.TextInputCallback() {
                    @Override
                    protected void onSubmit(@NonNull String _routeName) {

                        // The dialog can be submitted after the fragment has been detached. In
                        // that case nothing is reported and the import is abandoned silently.
                        final Activity activity = getActivity();
                        if (activity == null) {
                            Log2.error(TAG94, "onWorkoutSelectedForRouteImport no activity");
                            return;
                        }

                        // Example: an input of "  " trims to "", which shows a toast and reopens
                        // the dialog by calling the outer method again, repeating its activity and
                        // CloudId checks.
                        final String routeName = _routeName.trim();

                        if (routeName.length() == 0) {
                            Log2.error(TAG94, "onWorkoutSelectedForRouteImport bad route name");
                            showToast(R.string.route_name_required);
                            onWorkoutSelectedForRouteImport(_finalRideSummaryDao);
                            return;
                        }

                        FileManager fileMgr = FileManager.getInstance();
                        File fitDir = fileMgr.getFitDir();

                        if (fitDir == null) {
                            Log2.error(TAG94, "onWorkoutSelectedForRouteImport FS error");
                            notifyRouteImportFailed(R.string.route_create_failed);
                            return;
                        }

                        // A null result means no FIT file was found in the directory for this
                        // workout, which is reported as a failure.
                        FitFile fitFile = FitFile.queryFirstFor(fitDir, _finalRideSummaryDao);

                        if (fitFile == null) {
                            Log2.errorArgs(TAG94, "onWorkoutSelectedForRouteImport FIT not found",
                                    _finalRideSummaryDao);
                            notifyRouteImportFailed(R.string.route_create_failed);
                            return;
                        }

                        final StdProgressDialog progressDialog = new StdProgressDialog(R.string.route_creating_route);
                        progressDialog.show(activity, 60 * 1000);

                        Log2.info(TAG94, ">> StdRouteManager importRouteFromWorkout in onWorkoutSelectedForRouteImport");
                        RouteImportUtils.importRouteFromFitAsync(activity, fitFile, routeName, new RouteImportUtils.ImportCallback() {
                            @Override
                            public void onImported(@Nullable RouteImpl route) {
                                // If the view is gone when the import finishes, this returns
                                // before cancelling the dialog or notifying the listener.
                                if (!isViewReady()) {
                                    return;
                                }

                                // A null route from the import callback is the only failure
                                // signal.
                                boolean isSuccess = route != null;

                                Log2.infoArgs(TAG94, "<< StdRouteManager importRouteFromWorkout onComplete in onWorkoutSelectedForRouteImport", LogFormat.okOrFailed(isSuccess));

                                progressDialog.cancel();

                                if (isSuccess) {
                                    notifyRouteImportSuccess(route.getCruxRouteId());
                                } else {
                                    notifyRouteImportFailed(R.string.route_create_failed);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * The transfer state is ignored, so every clicked workout starts the route import flow.
     */
    @Override
    protected void onWorkoutClick(@NonNull StdPeriodDao finalRideSummaryDao,
                                  @NonNull WorkoutTransferStateManager.UiSummaryState _ignored) {
        Log2.infoArgs(TAG94, "onWorkoutClick", finalRideSummaryDao);

        onWorkoutSelectedForRouteImport(finalRideSummaryDao);
    }

}
