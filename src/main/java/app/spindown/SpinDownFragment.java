/*
 * Runs a trainer spindown calibration screen. refreshView reads the host's sensor connection,
 * starts the spindown on its first call, and redraws two progress bars, a speed readout and a
 * result panel to match a four-value state. The state moves from SPINUP to SPINDN inside
 * refreshView once wheel speed reaches 23 mph, and to COMPLETE or FAILED through the trainer
 * listener callbacks, each of which redraws the screen. A poller started in onResume and stopped
 * in onPause repeats refreshView so the bars follow the speed between callbacks. Per-device
 * completion times and an advanced-spindown notice flag live in a shared-preferences store, which
 * the static helpers also read to decide whether a spindown is due.
 */
package app.spindown;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import app.device.api.Capability;
import app.device.api.Trainer;
import app.device.api.TrainerFeatures;
import app.device.api.WorkoutControl;
import app.env.Poller;
import app.log.Log2;
import app.sensor.model.ConnectionParams;
import app.sensor.model.DeviceType;
import app.units.Circle;
import app.units.Distance;
import app.units.Speed;
import app.units.TimeInstant;
import app.util.SharedPrefs;
import app.util.TimedAsyncTask;
import sensor.connection.SensorConnection;
import com.ralrevio.boltcompanion.R;

import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.view.ViewAnimations;
import com.ralrevio.support.view.ViewFinder;
import com.ralrevio.support.view.Widget;

import java.text.DecimalFormat;

/**
 * The fragment that manages the standard SpinDown UI.
 */
public class SpinDownFragment extends StdFragment {

    /**
     * Used both as the maximum of the two progress bars and as the mph threshold that ends
     * spin-up, so a bar value maps one-to-one onto whole miles per hour.
     */
    private static final int maxProgress = 23;

    /**
     * Fixed wheel size used to turn the wheel's angular speed into road speed in refreshView.
     */
    @NonNull
    private static final Circle wheelCircumference = Circle.fromCircumference(Distance.ofMeters(2.096));

    @NonNull
    private static final String logTag = "SpinDownFragment";

    /**
     * Formats results to one decimal place, so 12.345 becomes "12.3". DecimalFormat is not
     * thread-safe, which is why refreshView formats inside a block synchronized on this instance.
     */
    @NonNull
    private static final DecimalFormat resultFormat = new DecimalFormat("0.0");

    /**
     * Implemented by the host activity.
     */
    public interface SpinDownHost {

        SensorConnection getConnection();

        boolean usesMetric();

        void finishSpindown();

        void onSpindownDone();
    }

    /**
     * SPINUP and SPINDN are in-progress phases. COMPLETE and FAILED are terminal results that
     * refreshView renders as the result panel.
     */
    private enum SpinDownState {
        SPINUP, SPINDN, COMPLETE, FAILED
    }

    @Nullable
    private ViewFinder views;

    /**
     * 0 means no fail reason.
     */
    private int failReasonRes = 0;

    /**
     * Null means the spindown has not been started yet. The first refreshView that finds the
     * trainer capability sends the start command and moves the state out of null, so the start is
     * sent at most once per fragment instance.
     */
    @Nullable
    private SpinDownState state = null;

    @NonNull
    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getHostListener().finishSpindown();
        }
    };

    @NonNull
    private View.OnClickListener gotItClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hide the message...
            ViewAnimations.hideAll(views.findView(R.id.sf_whatsthis));
        }
    };

    /**
     * Listens to spindown events.
     */
    @NonNull
    private final Trainer.TrainerSnapshotListener spindownListener = new Trainer.TrainerSnapshotListener() {

        // Runs only after a completed spindown whose offset has bit 0x8000 set and is not -1. It
        // builds a background task that decides whether the trainer's brake strength factor calls
        // for an advanced spindown.
        @SuppressLint("StaticFieldLeak")
        private void checkAdvancedSpindown(@NonNull Trainer.TrainerSnapshot snapshot) {
            int level = snapshot.getOffset();

            if (level != -1 && (level & 0x8000) == 0x8000) {
                new TimedAsyncTask<Void, Void, Boolean>(logTag, "checkAdvancedSpindownNeeded") {
                    @Override
                    protected Boolean onBackground(@NonNull Void[] params) {

                        // If the connection has no MelnomexCfg capability, the check ends with
                        // false and the host is not notified.
                        TrainerFeatures melnomexCfg = getMelnomexConfig();
                        if (melnomexCfg == null) {
                            Log2.verbose(TAG(), "checkAdvancedSpindownNeeded no melnomexCfg");
                            return false;
                        }

                        // The return value is discarded here. The factor is read after the
                        // one-second sleep below.
                        melnomexCfg.isReady();

                        // advanced spindown is needed when the brake strength factor is non-zero
                        try {
                            Thread.sleep(1000);
                            Double brakeStrengthFactor = melnomexCfg.getDoubleValue();
                            // True only for a non-null factor that is strictly below or above
                            // zero. 0.0 gives false, and so does NaN, because both comparisons
                            // with NaN are false.
                            return brakeStrengthFactor != null && (brakeStrengthFactor < 0 || brakeStrengthFactor > 0) ;
                        } catch (Throwable t) {
                            Log2.error(logTag, "checkAdvancedSpindownNeeded onBackground error getBrakeStrengthFactor", t);
                            return false;
                        }
                    }

                    @Override
                    protected void onComplete(@Nullable Boolean result, boolean cancelled) {
                        // A null result (for example, when the task did not finish normally) is
                        // treated as false. The notice flag is stored only after the host is told,
                        // so a detached fragment leaves the flag unset and the check can run again
                        // on a later completion.
                        if (result != null && result) {
                            if (!isDetached()) {
                                notifyHostComplete();
                                markAdvancedNotified(getHostActivity());
                            }
                        }
                    }
                };
            }
        }

        // Called when the trainer reports a finished spindown. The completion time is recorded
        // before the advanced check so that isSpindownNeeded sees the new time even if that check
        // fails.
        @Override
        @MainThread
        public void onSnapshot(@NonNull Trainer.TrainerSnapshot snapshot) {
            Log2.info(logTag, "<< SpinDown onSpindownComplete", snapshot);
            state = SpinDownState.COMPLETE;
            SensorConnection connection = getSensorConnection2();
            Activity activity = getHostActivity();

            // Stores the current time under the connection's id. isSpindownNeeded and
            // getLastSpindownTime read this same key, and a value of 0 means no spindown has been
            // recorded.
            getDataStore(activity).putLong2(connection.getInfo().getId(), TimeInstant.currentMillis());
            refreshView();
            
            // Once markAdvancedNotified has run, later completions skip the advanced check
            // entirely.
            if (!hasNotifiedAdvanced(activity)) {
                checkAdvancedSpindown(snapshot);
            }
        }

        @Override
        @MainThread
        public void onStarted() {
            Log2.info(logTag, "<< SpinDown onSpindownStarted");
            // Moves the state back to SPINUP so the bars restart from the speed-driven spin-up
            // view.
            state = SpinDownState.SPINUP;
            refreshView();
        }

        @Override
        @MainThread
        public void onSpindownStateChanged() {
            Log2.info(logTag, "<< SpinDown onSpindownStateChanged");
        }

        // Every error ends the spindown as FAILED. failReasonRes picks the extra reason text that
        // the FAILED branch of refreshView shows, and it stays 0 for errors not listed.
        @Override
        @MainThread
        public void onError(@NonNull Trainer.TrainerError error) {
            // trigger a final update
            Log2.error(logTag, "<< SpinDown onSpindownStarted", error);
            state = SpinDownState.FAILED;

            switch (error) {
                case CONTINUED_SPEEDUP_DURING_SPINDOWN:
                    failReasonRes = R.string.str_spindown_summary_desc_fail_spindown;
                    break;
                case BLUETOOTH_CONNECTIVITY_ERROR:
                    failReasonRes = R.string.str_spindown_summary_desc_fail_unexpected;
                    break;
                // These cases fall through into default after setting the unexpected-failure text,
                // which only reaches the break.
                case WAIT_TARGET_SPEED_TIMEOUT:
                case SPIN_UP_TIMEOUT:
                case SPIN_DOWN_TIMEOUT: 
                case CONNECTION_ERROR:
                    failReasonRes = R.string.str_spindown_summary_desc_fail_unexpected;
                default:
                    break;
            }

            refreshView();
        }
    };

    /**
     * Redraws on each poll so the speed and bars track the wheel between listener callbacks. It
     * runs only between onResume and onPause.
     */
    @NonNull
    private final Poller timer = new Poller(1000, logTag) {
        @Override
        @UiThread
        protected void onPoll() {
            refreshView();
        }
    };

    /**
     * Utility methods to support fragment.
     */
    private void notifyHostComplete() {
        getHostListener().onSpindownDone();
    }

    /**
     * Casts the host activity directly, so an activity that does not implement SpinDownHost raises
     * ClassCastException on first use.
     */
    @NonNull
    private SpinDownHost getHostListener() {
        return (SpinDownHost) getHostActivity();
    }

    @Nullable
    private SensorConnection getSensorConnection2() {
        return getHostListener().getConnection();
    }

    private boolean hasNotifiedAdvanced(@NonNull Context context) {
        return getDataStore(context).getBoolean("notifAdvSpindown", false);
    }

    /**
     * Each call opens the same named preference store, keyed by logTag, so the static helpers and
     * the fragment share data without holding any instance.
     */
    @NonNull
    private static SharedPrefs getDataStore(@NonNull Context context) {
        return new SharedPrefs(context, logTag+"-SpinDownDataStore");
    }

    /**
     * Returns false when the device lacks the SpinDown capability, and true when it has never been
     * spun down. Otherwise it compares the time since the last spindown with 7 days (604,800,000
     * ms) for WAHOO_MELNOMEX_SNAP and 14 days (1,209,600,000 ms) for all other devices.
     */
    public static boolean isSpindownNeeded(@NonNull Context context, @NonNull ConnectionParams cxnParams) {
        boolean retValue = false;

        if (cxnParams.getCapabilities(context).contains(Capability.CapabilityType.SpinDown)) {
            long lastSpindown = getDataStore(context).getLong(cxnParams.getId(), 0L);
            // 0 is the default from getLong and is the store's marker for no recorded spindown.
            if (lastSpindown == 0) return true;

            long elapsedTime = TimeInstant.currentMillis() - lastSpindown;
            if (cxnParams.getDeviceKind() == DeviceType.WAHOO_MELNOMEX_SNAP) {
                return (elapsedTime >= (7 * 24 * 60 * 60 * 1000L));
            } else {
                return (elapsedTime >= (14 * 24 * 60 * 60 * 1000L));
            }
        }
        return retValue;
    }

    /**
     * Shows a three-button dialog. Advanced runs onAdvanced, standard runs onStandard, and cancel
     * or a back press runs neither. If resources are null, the method logs and shows nothing.
     */
    public static void requestSpindownType(@NonNull Context context, @NonNull final Runnable onStandard, @NonNull final Runnable onAdvanced) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        Resources resources = context.getResources();
        if (resources == null) {
            Log2.error(logTag, "requestSelectSpinownType resources are null");
            return;
        }

        builder.setTitle(resources.getString(R.string.dlg_spindown_title_select));
        builder.setMessage(resources.getString(R.string.dlg_spindown_desc_select));
        // Each button dismisses the dialog before running its callback, so the callback can safely
        // open another dialog.
        builder.setPositiveButton(resources.getString(R.string.str_spindown_advanced_spindown), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which) {
                dialog.dismiss();
                onAdvanced.run();
            }
        });
        builder.setNeutralButton(resources.getString(R.string.str_spindown_standard_spindown), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which) {
                dialog.dismiss();
                onStandard.run();
            }
        });
        builder.setNegativeButton(resources.getString(R.string.str_spindown_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(true);
        builder.create().show();        
    }

    /**
     * Exactly one of the two callbacks is expected. If both are given, the method logs and returns
     * without prompting.
     */
    public static void promptForSpindown(@NonNull Context context, @Nullable final Runnable onStandard, @Nullable final Runnable onAdvanced) {
        if (onStandard != null && onAdvanced != null) {
            Log2.error(logTag, "promptForSpindown was passed in both types of spindown but can only handle one");
            return;
        }

        // Prefers onAdvanced when it is set. If both callbacks are null, action is null and
        // tapping the positive button would throw NullPointerException.
        final Runnable action = onAdvanced != null ? onAdvanced : onStandard;

        // Ask for permission first...
        Dialogs.showConfirmDialog(context,
                0,
                R.string.dlg_spindown_title,
                R.string.dlg_spindown_perform,
                R.string.str_spindown_yes,
                R.string.str_spindown_close,
                new Dialogs.ButtonCallback() {
                    @Override
                    protected void onPositive() {
                        action.run();
                    }
                });
    }

    /**
     * Only the positive button runs onOk. Cancel, or dismissing with back, leaves the caller's
     * state unchanged.
     */
    public static void showConfirmExitDialog(@NonNull Context context, @NonNull final Runnable onOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        Resources resources = context.getResources();
        if (resources == null) {
            Log2.error(logTag, "confirmSpindownExit resources are null");
            return;
        }
        builder.setTitle(resources.getString(R.string.dlg_spindown_confirm_exit_title));
        builder.setMessage(resources.getString(R.string.dlg_spindown_confirm_exit_desc));
        builder.setPositiveButton(resources.getString(R.string.str_spindown_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which) {
                dialog.dismiss();
                onOk.run();
            }
        });
        builder.setCancelable(true);
        builder.setNegativeButton(resources.getString(R.string.str_spindown_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Nullable
    public static TimeInstant getLastSpindownTime(@NonNull Context context, @NonNull ConnectionParams info) {
        long lastSpindown = getDataStore(context).getLong(info.getId(), 0L);
        // Converts the stored 0 marker into null, so callers can tell "never" apart from a real
        // epoch time.
        return (lastSpindown == 0) ? null : TimeInstant.ofEpochMillis(lastSpindown);
    }

    /**
     * This and the two lookups below return null when the host has no connection. Otherwise they
     * cast whatever capability the connection returns for the type.
     */
    @Nullable
    private WorkoutControl getWheelRevsCapability() {
        SensorConnection sensorConnection = getSensorConnection2();
        if (sensorConnection != null) {
            return (WorkoutControl) sensorConnection.findCapability(Capability.CapabilityType.WheelRevs);
        }
        return null;
    }

    @Nullable
    private Trainer getSpinDownCapability() {
        SensorConnection sensorConnection = getSensorConnection2();
        if (sensorConnection != null) {
            return (Trainer) sensorConnection.findCapability(Capability.CapabilityType.SpinDown);
        }
        return null;
    }

    @Nullable
    private TrainerFeatures getMelnomexConfig() {
        SensorConnection sensorConnection = getSensorConnection2();
        if (sensorConnection != null) {
            return (TrainerFeatures) sensorConnection.findCapability(Capability.CapabilityType.MelnomexCfg);
        }
        return null;
    }

    /**
     * Sets the flag that hasNotifiedAdvanced reads, so the advanced check runs at most once per
     * installation store.
     */
    private void markAdvancedNotified(@NonNull Context context) {
        getDataStore(context).putBoolean2("notifAdvSpindown", true);
    }

    /**
     * Update the view
     */
    @UiThread
    private void refreshView() {

        // The early returns below leave the screen as it was, while the poller keeps calling, so a
        // missing view, connection or capability only pauses updates.
        if (getLiveActivity() == null) {
            Log2.error(logTag, "refreshView no activity");
            return;
        }

        View root = getView();
        if (root == null) {
            Log2.error(logTag, "refreshView getView() returned null");
            return;
        }

        SensorConnection sensorConnection = getSensorConnection2();
        if (sensorConnection == null) {
            Log2.error(logTag, "refreshView getSensorConnection() returned null");
            return;
        }
        // A disconnect forces FAILED but does not return, so the failure panel is still drawn
        // below if the capabilities can be found.
        if (!sensorConnection.isConnected()) {
            Log2.error(logTag, "refreshView connection lost");
            state = SpinDownState.FAILED;
        }

        Trainer sdCap = getSpinDownCapability();
        if (sdCap == null) {
            Log2.error(logTag, "refreshView SpinDown capability not found");
            return;
        }

        // The listener is added only when the start command succeeds. A refused start goes
        // straight to FAILED with no reason text.
        if (state == null) {
            if (sdCap.sendStartSpinDown()) {
                sdCap.addListener(spindownListener);
                state = SpinDownState.SPINUP;
            } else {
                state = SpinDownState.FAILED;
            }
        }

        WorkoutControl wheelRevsCapability = getWheelRevsCapability();
        if (wheelRevsCapability == null) {
            Log2.error(logTag, "refreshView WheelRevs capability not found");
            return;
        }

        WorkoutControl.WorkoutSample wheelRevs = wheelRevsCapability.getSample();
        if (wheelRevs == null) {
            Log2.error(logTag, "refreshView WheelRevs.Data not found");
            return;
        }

        // The return values of these feature calls are discarded here.
        TrainerFeatures melnomexCfg = getMelnomexConfig();
        if (melnomexCfg != null) {
            Boolean powerFromStrainGauge = melnomexCfg.getFeatureValue(TrainerFeatures.ErgFeature.POWER_FROM_STRAIN_GAUGE);
            if (powerFromStrainGauge == null) {
                melnomexCfg.isFeatureEnabled(TrainerFeatures.ErgFeature.POWER_FROM_STRAIN_GAUGE);
            } else if (!powerFromStrainGauge) {
                Double brakeStrengthFactor = melnomexCfg.getDoubleValue();
                // Matches only the exact values -1 and 0. Any other factor, or null, skips the
                // isReady call.
                if (brakeStrengthFactor != null && (brakeStrengthFactor == -1 || brakeStrengthFactor == 0)) {
                    melnomexCfg.isReady();
                }
            }
        }

        Resources resources = getHostActivity().getResources();

        // Speed comes from angular wheel speed and the fixed circumference. The mph value drives
        // both the bars and the phase change, whatever the user's unit setting.
        final Speed instantSpeed = Speed.fromJourney(wheelRevs.getAngularSpeed(), wheelCircumference);
        final double instantSpeedMPH = instantSpeed.milesPerHour();

        final boolean usesMetric = getHostListener().usesMetric();

        ProgressBar barSpinUp = (ProgressBar) views.findView(R.id.sf_spinup_bar);
        ProgressBar barSpinDn = (ProgressBar) views.findView(R.id.sf_spindown_bar);
        TextView textSpinUp = (TextView) views.findView(R.id.sf_spinup_text);
        TextView textSpinDn = (TextView) views.findView(R.id.sf_spindown_text);
        TextView textStopPedaling = (TextView) views.findView(R.id.sf_stop_pedalling);
        View layoutSuccess = views.findView(R.id.sf_success_layout);
        View spinInProgress = views.findView(R.id.sf_working);

        TextView textResultsSummary = (TextView) views.findView(R.id.sf_spindown_results_summary);
        TextView textResultsDetails = (TextView) views.findView(R.id.sf_spindown_results_details);
        TextView textResultsFailReason = (TextView) views.findView(R.id.sf_spindown_results_summary_fail_reason);

        Widget speedWidget = (Widget) views.findView(R.id.sf_speed);

        // If state is null at this point, the switch throws NullPointerException. The earlier
        // start block leaves it non-null whenever the trainer capability is found.
        switch (state) {

            case SPINUP:

                spinInProgress.setVisibility(View.VISIBLE);

                barSpinUp.setProgress((int) Math.round(instantSpeedMPH));
                textSpinUp.setText(resources.getString(R.string.str_spindown_waiting_for_speed));
                barSpinDn.setProgress(0);
                textSpinDn.setText(resources.getString(R.string.str_spindown_waiting_for_speed));

                // Example: at 15 mph the spin-up bar shows 15 and the speed stays visible. At 23
                // mph or more the speed widget hides, the stop-pedaling text bounces in from zero
                // scale, and the next refresh draws the coast-down phase.
                if (instantSpeedMPH < maxProgress) {
                    speedWidget.setVisibility(View.VISIBLE);
                    speedWidget.setUnits(usesMetric ? "kph" : "mph");
                    speedWidget.setValue(instantSpeed.format(usesMetric ? "[KPH1]" : "[MPH0]"));
                } else {
                    speedWidget.setVisibility(View.GONE);
                    textStopPedaling.setScaleX(0);
                    textStopPedaling.setScaleY(0);
                    ViewAnimations.bounceScale(true, textStopPedaling);
                    state = SpinDownState.SPINDN;
                }
                break;

            case SPINDN:

                spinInProgress.setVisibility(View.VISIBLE);
                speedWidget.setVisibility(View.GONE);

                barSpinUp.setProgress(maxProgress);
                textSpinUp.setText(resources.getString(R.string.str_spindown_done));
                // Fills as the wheel slows. 20 mph shows 3 and 5 mph shows 18. Above 23 mph the
                // value is negative, and ProgressBar clamps it to 0.
                barSpinDn.setProgress((int) Math.round(maxProgress - instantSpeedMPH));
                textSpinDn.setText(resources.getString(R.string.str_spindown_coasting_down));

                break;

            case COMPLETE: {
                spinInProgress.setVisibility(View.INVISIBLE);
                speedWidget.setVisibility(View.GONE);

                barSpinUp.setProgress(maxProgress);
                textSpinUp.setText(resources.getString(R.string.str_spindown_done));
                barSpinDn.setProgress(maxProgress);
                textSpinDn.setText(resources.getString(R.string.str_spindown_done));
                layoutSuccess.setVisibility(View.VISIBLE);

                textStopPedaling.setText(R.string.str_spindown_popup_ok);

                // Results are read from the trainer's latest snapshot, not from the snapshot
                // passed to onSnapshot.
                Trainer.TrainerSnapshot snapshot = sdCap.getSnapshot();

                final float ratio = snapshot.getSpindownTime();
                final float temp = snapshot.getTemperature();
                String sRatio;
                String sTemp;
                synchronized (resultFormat) {
                    sRatio = resultFormat.format(ratio);
                    sTemp = resultFormat.format(temp);
                }
                String result = "";
                // -1 marks a value the trainer did not supply. Each line is added only when its
                // value is present, so the details text can be empty.
                if (ratio != -1) {
                    result = resources.getString(R.string.str_spindown_result_time) + ": " + sRatio + " "
                            + resources.getString(R.string.str_spindown_result_time_units) + "\n";
                }
                if (temp != -1) {
                    result += resources.getString(R.string.str_spindown_result_temp) + ": " + sTemp + " "
                            + resources.getString(R.string.str_spindown_result_temp_units);
                }

                textResultsSummary.setText(R.string.str_spindown_summary_desc_ok);
                textResultsDetails.setText(result);
                textResultsDetails.setVisibility(View.VISIBLE);
            }
            break;

            case FAILED: {
                spinInProgress.setVisibility(View.INVISIBLE);
                speedWidget.setVisibility(View.GONE);

                barSpinUp.setProgress(maxProgress);
                textSpinUp.setText(resources.getString(R.string.str_spindown_done));
                barSpinDn.setProgress(maxProgress);
                textSpinDn.setText(resources.getString(R.string.str_spindown_done));
                // With no mapped reason, the fail-reason view keeps its layout visibility and its
                // previous text.
                if (failReasonRes != 0) {
                    textResultsFailReason.setVisibility(View.VISIBLE);
                    textResultsFailReason.setText(failReasonRes);
                }
                layoutSuccess.setVisibility(View.VISIBLE);

                textResultsSummary.setText(R.string.str_spindown_summary_desc_fail);
                textResultsDetails.setVisibility(View.GONE);
                textStopPedaling.setText(R.string.str_spindown_popup_fail);
            }
        }
    }

    /*
     * Fragment methods
     */

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // views is set here and is used unchecked by refreshView and the click listeners, so they
        // rely on onCreateView having run first.
        View root = inflater.inflate(R.layout.spindown_fragment, container, false);

        views = new ViewFinder(root);

        Widget speedWidget = (Widget) views.findView(R.id.sf_speed);
        speedWidget.setUnits(getHostListener().usesMetric() ? "kph" : "mph");

        ProgressBar barSpinUp = (ProgressBar) views.findView(R.id.sf_spinup_bar);
        ProgressBar barSpinDn = (ProgressBar) views.findView(R.id.sf_spindown_bar);

        // Both bars share the 0 to maxProgress range, which matches the mph values that
        // refreshView writes into them.
        barSpinUp.setMax(maxProgress);
        barSpinDn.setMax(maxProgress);

        views.setText(R.id.sf_spinup_text, "");
        views.setText(R.id.sf_spindown_text, "");

        // The stop-pedaling prompt and the result panel start hidden. refreshView reveals them
        // once spin-up ends or a final result arrives.
        views.setVisibility(View.GONE, R.id.sf_stop_pedalling, R.id.sf_success_layout);
        views.setOnClickListener(R.id.sf_success_close, closeClickListener);
        views.setOnClickListener(R.id.sf_gotit, gotItClickListener);

        return root;
    }

    /**
     * The poller stops with the fragment, so no redraw runs while it is paused.
     */
    @Override
    public void onPause() {
        Log2.info(logTag, "onPause");
        super.onPause();        
        timer.stop();
        Trainer sdCap = getSpinDownCapability();
        if (sdCap != null) {
            sdCap.addListener(spindownListener);
        }
    }

    @Override
    public void onResume() {
        Log2.info(logTag, "onResume");
        super.onResume();
        // Starting the poller is what triggers the first refreshView, and that call sends the
        // spindown start command.
        timer.start();
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return logTag;
    }
}
