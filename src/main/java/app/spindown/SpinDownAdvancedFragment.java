/*
 * Runs a two-phase trainer spin-down calibration screen and shows its progress and result. A
 * SpinDownAdvancedProcessor, reached through the host activity's StdSensor, reports phase
 * snapshots, failures, state changes and a brake factor to processorListener. The listener stores
 * these in fields and calls refreshView, and a Poller also calls refreshView while the fragment is
 * resumed. refreshView reads the processor's TrainerState and lays out the screen for warm-up,
 * each spin-up and spin-down phase, finalizing, or the READY summary. It also starts a run itself
 * when the processor is READY with no stored result or failure. The listener is attached only
 * between onStart and onStop, and the host activity must implement SpinDownHost.
 */
package app.spindown;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.env.Poller;
import app.log.Log2;
import app.units.Speed;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.util.SharedPrefs;
import app.device.api.ErgTrainer;
import sensor.connection.SensorConnection;
import com.ralrevio.boltcompanion.R;
import app.sensor.processor.SpinDownAdvancedProcessor;
import app.sensor.std.StdSensor;

import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.view.ViewAnimations;
import com.ralrevio.support.view.ViewFinder;
import com.ralrevio.support.view.Widget;

import java.text.DecimalFormat;

/**
 * Needs a host activity that implements SpinDownHost, because getSpinDownHost casts
 * getHostActivity() to that interface without any check.
 */
public class SpinDownAdvancedFragment extends StdFragment {

    /**
     * Top of both spin bars, in miles per hour. The bars are always driven by mph speed, whatever
     * units the widget shows. It is cast to int for ProgressBar, so a fractional maximum is
     * truncated; for example, 39.8 becomes 39.
     */
    private static final double barMax = ErgTrainer.MAX_SPEED.milesPerHour();
    /**
     * These formatters are static and shared by all instances. DecimalFormat is not thread-safe,
     * so formatOneDecimal and formatTwoDecimal lock them while formatting.
     */
    private static final DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");
    private static final DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
    @NonNull
    private static final String TAG = "SpinDownAdvancedFragment";
    @NonNull
    private final Poller refreshTimer = new Poller(1000, TAG) {
        @Override
        protected void onPoll() {
            refreshView();
        }
    };
    /**
     * Last value given to onBrakeFactorCalculated. It is assigned before that handler's checks, so
     * it is kept even when a check returns early. It stays 0.0 until the first callback and is
     * shown with two decimals in the READY summary.
     */
    private double brakeFactor;
    /**
     * Created in onCreateView. refreshView only reaches it after getView() has returned a view,
     * and gotItListener assumes the view already exists.
     */
    @Nullable
    private ViewFinder views;
    /**
     * Set by onFailed and cleared by startSpindown. When it is non-null in READY, refreshView
     * shows the failure summary, stops the poller and does not auto-start a run.
     */
    @Nullable
    private ErgTrainer.ErgTrainerError spinDownFailure = null;
    /**
     * Brake-off snapshot. Both snapshots must be non-null for the success summary and for
     * onBrakeFactorCalculated to save the calibration time. startSpindown clears both.
     */
    @Nullable
    private ErgTrainer.ErgTrainerSnapshot brakeOffResult;
    @Nullable
    private ErgTrainer.ErgTrainerSnapshot brakeOnResult;
    /**
     * Passed as the force flag when Try again is pressed. It starts true and is reset by the
     * failure switch in refreshView, depending on the kind of error.
     */
    private boolean retryAllowed = true;
    @NonNull
    private View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            refreshTimer.start();
            startSpindown(retryAllowed);
        }
    };
    @NonNull
    private View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getHostActivity().finish();
        }
    };
    @NonNull
    private View.OnClickListener gotItListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Relies on views having been set by onCreateView.
            ViewAnimations.hideAll(views.findView(R.id.sf_whatsthis));
        }
    };
    /**
     * Each handler only stores what it received and calls refreshView, which reposts itself to the
     * UI thread, so the handlers work from whichever thread delivers them.
     */
    private final SpinDownAdvancedProcessor.SpinDownAdvancedReceiver processorListener =
            new SpinDownAdvancedProcessor.SpinDownAdvancedReceiver() {
                @Override
                protected void onBrakeFactorCalculated(int sensorId, double brakeFactor) {
                    Log2.info(TAG, "<< StdSpinDownAdvancedProcessor onBrakeFactorCalculated", brakeFactor);
                    // Stored before any check below, so the value is kept even if saving the
                    // timestamp is skipped.
                    SpinDownAdvancedFragment.this.brakeFactor = brakeFactor;

                    StdSensor sensor = getSpinDownHost().getStdSensor();
                    if (sensor == null) {
                        Log2.error(TAG, "onBrakeFactorCalculated StdSensor is null");
                        return;
                    }
                    SensorConnection connection = sensor.getFirstConnection();
                    if (connection == null) {
                        Log2.error(TAG, "onBrakeFactorCalculated SensorConnection is null");
                        return;
                    }
                    // Saving the calibration time needs both phase snapshots. If either is
                    // missing, only an error is logged: no timestamp is written and no redraw is
                    // requested here.
                    if (SpinDownAdvancedFragment.this.brakeOnResult == null || SpinDownAdvancedFragment.this.brakeOffResult == null) {
                        Log2.error(TAG, "onBrakeFactorCalculated spindown result(s) are null", SpinDownAdvancedFragment.this.brakeOffResult, SpinDownAdvancedFragment.this.brakeOnResult);

                    } else {
                        // Remember when this sensor was last calibrated
                        SharedPrefs advancedDataStore = SpinDownAdvancedFragment.getAdvancedDataStore(getHostActivity());
                        // The key is the connection's id, so timestamps are kept per sensor.
                        String key = connection.getInfo().getId();
                        advancedDataStore.putLong2(key, TimeInstant.currentMillis());

                        // The same key goes into a second store. currentMillis is read again, so
                        // the two stored values can differ by the time that passes between the
                        // calls.
                        SharedPrefs dataStore = SpinDownAdvancedFragment.getSpinDownDataStore(SpinDownAdvancedFragment.this.getHostActivity());
                        dataStore.putLong2(key, TimeInstant.currentMillis());

                        // Redraws so the READY summary can pick up the new brake factor.
                        SpinDownAdvancedFragment.this.refreshView();
                    }
                }

                @Override
                protected void onBrakeOffComplete(int sensorId, @NonNull ErgTrainer.ErgTrainerSnapshot stdSpinDownStats, double brakeFactor) {
                    Log2.info(TAG, "<< StdSpinDownAdvancedProcessor onBrakeOffSpinDownComplete", stdSpinDownStats);
                    // Kept for the success summary and for the both-snapshots check in
                    // onBrakeFactorCalculated.
                    brakeOffResult = stdSpinDownStats;
                    refreshView();
                }

                @Override
                protected void onBrakeOnComplete(int sensorId, @NonNull ErgTrainer.ErgTrainerSnapshot stdSpinDownStats, double brakeFactor) {
                    Log2.info(TAG, "<< StdSpinDownAdvancedProcessoronBrakeOnSpinDownComplete", stdSpinDownStats);
                    brakeOnResult = stdSpinDownStats;
                    refreshView();
                }

                @Override
                protected void onFailed(int sensorId, ErgTrainer.ErgTrainerError errType) {
                    Log2.error(TAG, "<< StdSpinDownAdvancedProcessor onSpindownFailed", errType);
                    // A non-null failure makes refreshView's READY branch show the failure summary
                    // instead of results.
                    spinDownFailure = errType;
                    refreshView();
                }

                @Override
                protected void onStateChanged(int sensorId, @NonNull ErgTrainer.TrainerState state) {
                    Log2.info(TAG, "<< StdSpinDownAdvancedProcessor onSpinDownStateChanged");
                    // The state is not stored here; refreshView reads it again from the processor.
                    refreshView();
                }
            };

    /**
     * Static, so it needs only a Context. onConfirm runs only from the Yes button, after the
     * dialog is dismissed. Cancel, or backing out of the cancelable dialog, just closes it.
     */
    public static void showConfirmExitDialog(@NonNull Context context, @NonNull final Runnable onConfirm) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        Resources resources = context.getResources();
        // With no Resources, only an error is logged: no dialog appears and onConfirm never runs.
        if (resources == null) {
            Log2.error(TAG, "confirmSpindownExit Resources are null");
        } else {
            builder.setTitle(resources.getString(R.string.dlg_spindown_confirm_exit_title));
            builder.setMessage(resources.getString(R.string.dlg_spindown_confirm_exit_desc));
            builder.setPositiveButton(resources.getString(R.string.str_spindown_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(@NonNull DialogInterface dialog, int which) {
                    dialog.dismiss();
                    onConfirm.run();
                }
            });
            builder.setCancelable(true);
            builder.setNegativeButton(resources.getString(R.string.str_spindown_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(@NonNull DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @NonNull
    private static String formatOneDecimal(double value) {
        synchronized (oneDecimalFormat) {
            return oneDecimalFormat.format(value);
        }
    }

    @NonNull
    private static String formatTwoDecimal(double value) {
        synchronized (twoDecimalFormat) {
            return twoDecimalFormat.format(value);
        }
    }

    @NonNull
    private SpinDownAdvancedFragment.SpinDownHost getSpinDownHost() {
        return (SpinDownAdvancedFragment.SpinDownHost) getHostActivity();
    }

    @NonNull
    private static SharedPrefs getAdvancedDataStore(@NonNull Context context) {
        return new SharedPrefs(context, TAG + "-" + "SpinDownAdvancedDataStore");
    }

    @NonNull
    private static SharedPrefs getSpinDownDataStore(@NonNull Context context) {
        return new SharedPrefs(context, "SpinDownFragment" + "-" + "SpinDownDataStore");
    }

    @Nullable
    private SpinDownAdvancedProcessor getSpinDownProcessor() {
        StdSensor stdSensor = getSpinDownHost().getStdSensor();
        return stdSensor != null ? stdSensor.getProcessor(SpinDownAdvancedProcessor.class) : null;
    }

    /**
     * Clears the previous failure and both snapshots before starting, so refreshView does not show
     * an earlier run's outcome. A missing processor or a false return from startSpinDown finishes
     * the host activity. force is true from refreshView's auto-start and comes from retryAllowed
     * on retry.
     */
    private void startSpindown(boolean force) {
        SpinDownAdvancedProcessor spinDownAdvancedProcessor = getSpinDownProcessor();
        if (spinDownAdvancedProcessor == null) {
            Log2.error(TAG, "startSpindown spinDownAdvancedProcessor() returned null");
            getHostActivity().finish();
        } else {
            spinDownFailure = null;
            brakeOffResult = null;
            brakeOnResult = null;
            if (spinDownAdvancedProcessor.startSpinDown(force)) {
                Log2.info(TAG, "startSpindown startSpindown OK");
            } else {
                Log2.error(TAG, "startSpindown startSpindown FAILED");
                getHostActivity().finish();
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Sets the parts of the layout that do not change per phase: unit label, bar maximums and
        // button listeners. The stop-pedalling bar, success layout and spin-down layout start
        // hidden until refreshView shows them for a phase.
        View rootView = inflater.inflate(R.layout.spindown_advanced_fragment, container, false);
        views = new ViewFinder(rootView);
        Widget speed = (Widget) views.findView(R.id.sf_speed);
        // "kph" when usesKph() is true. refreshView sets the label again on every redraw, so a
        // change in that setting is picked up.
        speed.setUnits(getSpinDownHost().usesKph() ? "kph" : "mph");
        ProgressBar spinupBar = (ProgressBar) views.findView(R.id.sf_spinup_bar);
        spinupBar.setMax((int) barMax);
        ProgressBar spindownBar = (ProgressBar) views.findView(R.id.sf_spindown_bar);
        spindownBar.setMax((int) barMax);
        views.setText(R.id.sf_spinup_text, "");
        views.setText(R.id.sf_spindown_text, "");
        ProgressBar warmupBar = (ProgressBar) views.findView(R.id.sf_warmup_bar);
        // Warm-up bar maximum in whole seconds, truncated by the cast. refreshView sets this bar's
        // progress to the seconds still remaining.
        warmupBar.setMax((int) ErgTrainer.MAX_ANGLE.toSeconds());
        views.setVisibilityForIds(View.GONE, R.id.sf_stop_pedalling, R.id.sf_success_layout, R.id.sf_spindnup_layout);
        views.setClickListener(R.id.sf_failed_tryagain, retryListener);
        views.setClickListener(R.id.sf_success_close, closeListener);
        views.setClickListener(R.id.sf_gotit, gotItListener);
        return rootView;
    }

    @Override
    public void onPause() {
        Log2.info(TAG, "onPause");
        super.onPause();
        // Stops redraws from the poller, then stops any spin-down in progress, so leaving the
        // screen ends the run.
        refreshTimer.stop();

        SpinDownAdvancedProcessor spinDownAdvancedProcessor = getSpinDownProcessor();
        if (spinDownAdvancedProcessor != null) {
            spinDownAdvancedProcessor.stopSpinDown();
        }
    }

    @Override
    public void onResume() {
        Log2.info(TAG, "onResume");
        super.onResume();
        refreshTimer.start();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Attached here and detached in onStop, so processor callbacks reach this fragment only
        // while it is started.
        processorListener.attach(getHostActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        processorListener.detach();
    }

    /**
     * The only place that maps processor state and stored results onto the views. It can be called
     * from any thread: off the main looper, it reposts itself to the UI thread.
     */
    public void refreshView() {
        Activity activity = getActivity();
        if (activity == null) {
            Log2.error(TAG, "refreshView getActivity() returned null");
        } else {
            Looper looper = Looper.myLooper();
            // A thread with no Looper is not reposted; only an error is logged and nothing is
            // redrawn.
            if (looper == null) {
                Log2.error(TAG, "refreshView Looper.myLooper() returned null");
            } else if (!looper.equals(Looper.getMainLooper())) {
                // Views may only be touched on the main thread
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshView();
                    }
                });
            } else {
                View v = getView();
                if (v == null) {
                    Log2.error(TAG, "refreshView getView() returned null");
                } else {
                    SpinDownAdvancedProcessor spinDownAdvancedProcessor = getSpinDownProcessor();
                    if (spinDownAdvancedProcessor == null) {
                        Log2.error(TAG, "refreshView stdSpinDownAdvancedProcessor is null");
                    } else {
                        ErgTrainer.TrainerState trainerState = spinDownAdvancedProcessor.getSpinDownState();
                        // Auto-start runs when the processor is idle and this fragment holds no
                        // result and no failure, as on the first redraw of a fresh fragment. Once
                        // a result or failure is stored, READY goes to the summary branch below
                        // instead.
                        if (trainerState == ErgTrainer.TrainerState.READY && brakeOffResult == null && brakeOnResult == null && spinDownFailure == null) {
                            Log2.info(TAG, "refreshView starting spindown");
                            startSpindown(true);
                        } else {
                            Resources resources = activity.getResources();
                            Speed speed = spinDownAdvancedProcessor.getCurrentBikeSpeed();
                            // A missing speed is drawn as zero, so the widget shows zero and the
                            // spin-up bar reads empty rather than the redraw being skipped.
                            if (speed == null) {
                                Log2.warn(TAG, "refreshView getCurrentBikeSpeed() returned null");
                                speed = Speed.ZERO;
                            }

                            // True when the host uses kph. The widget text then uses the [KPH1]
                            // pattern, and [MPH1] otherwise.
                            boolean isEnglish = getSpinDownHost().usesKph();
                            Widget speedWidget = (Widget) views.findView(R.id.sf_speed);
                            speedWidget.setUnits(isEnglish ? "kph" : "mph");
                            speedWidget.setValue(speed.format(isEnglish ? "[KPH1]" : "[MPH1]"));
                            // The bars use mph to match barMax, independent of the units shown in
                            // the widget.
                            double speedAmount = speed.milesPerHour();
                            double warmupRemaining;
                            TextView topLeft = (TextView) views.findView(R.id.sf_phase);
                            TextView topLeftDescription = (TextView) views.findView(R.id.sf_spindown_description);
                            LinearLayout warmupContainer = (LinearLayout) views.findView(R.id.sf_warmup_layout);
                            ProgressBar warmupProgress = (ProgressBar) views.findView(R.id.sf_warmup_bar);
                            TextView warmupProgressLabel = (TextView) views.findView(R.id.sf_warmup_text);
                            LinearLayout spindownContainer = (LinearLayout) views.findView(R.id.sf_spindnup_layout);
                            Button failedTryAgain = (Button) views.findView(R.id.sf_failed_tryagain);
                            View warmupResult;
                            ProgressBar spinupBarGraph = (ProgressBar) views.findView(R.id.sf_spinup_bar);
                            ProgressBar spindownBarGraph = (ProgressBar) views.findView(R.id.sf_spindown_bar);
                            TextView spinupProgressLabel = (TextView) views.findView(R.id.sf_spinup_text);
                            TextView spindownProgressLabel = (TextView) views.findView(R.id.sf_spindown_text);
                            TextView resultButtonBar = (TextView) views.findView(R.id.sf_stop_pedalling);
                            warmupResult = views.findView(R.id.sf_success_layout);
                            View failedResult = this.views.findView(R.id.sf_working);
                            TextView warmupResultPhaseOne = (TextView) this.views.findView(R.id.sf_spindown_results_summary);
                            TextView warmupResultPhaseTwo = (TextView) this.views.findView(R.id.sf_spindown_results_error);
                            TextView spindownResultPhaseOne = (TextView) this.views.findView(R.id.sf_spindown_results_details_sd1);
                            TextView spindownResultPhaseTwo = (TextView) this.views.findView(R.id.sf_spindown_results_details_sd2);
                            TextView brakeFactorText = (TextView) this.views.findView(R.id.sf_spindown_results_details_bf);
                            // A null state leaves every view as it was.
                            if (trainerState != null) {
                                String phaseLabel;
                                String spinupCurrentSpeed;
                                switch (trainerState) {
                                    // Warm-up shows the speed widget and warm-up bar and hides the
                                    // spin-down bars and the retry button.
                                    case WARMING_UP:
                                        speedWidget.setVisibility(View.VISIBLE);
                                        failedResult.setVisibility(View.VISIBLE);
                                        warmupContainer.setVisibility(View.VISIBLE);
                                        spindownContainer.setVisibility(View.GONE);
                                        failedTryAgain.setVisibility(View.GONE);
                                        warmupResult.setVisibility(View.GONE);
                                        topLeft.setVisibility(View.VISIBLE);
                                        topLeftDescription.setVisibility(View.VISIBLE);
                                        phaseLabel = this.getString(R.string.str_spindown_advanced_phase_warmup);
                                        topLeft.setText(phaseLabel);
                                        spinupCurrentSpeed = this.getString(R.string.str_spindown_advanced_fragment_desc_warmup);
                                        topLeftDescription.setText(spinupCurrentSpeed);
                                        resultButtonBar.setText(R.string.str_spindown_popup_stop_pedalling);
                                        resultButtonBar.setBackgroundColor(resources.getColor(R.color.color_red1));
                                        TimePeriod warmupElapsed = spinDownAdvancedProcessor.getLastReading();
                                        // A null reading counts as zero elapsed, which gives a
                                        // full bar.
                                        if (warmupElapsed == null) {
                                            warmupElapsed = TimePeriod.ZERO;
                                        }

                                        // Seconds left = MAX_ANGLE seconds minus elapsed seconds.
                                        // With a 300 s maximum and 45 s elapsed, progress is 255,
                                        // so the bar empties as warm-up goes on. The label beneath
                                        // shows elapsed time, not time left.
                                        warmupRemaining = ErgTrainer.MAX_ANGLE.toSeconds() - warmupElapsed.toSeconds();
                                        warmupProgress.setProgress((int) warmupRemaining);
                                        String elapsed = warmupElapsed.format("[m]:[ss]");
                                        warmupProgressLabel.setText(elapsed);
                                        break;
                                    // During spin-up, the left bar fills with the current speed;
                                    // for example, 12.6 mph rounds to progress 13. The coast-down
                                    // bar is held at 0, and the stop bar stays hidden.
                                    case BRAKE_OFF_SPINUP:
                                        speedWidget.setVisibility(View.VISIBLE);
                                        failedResult.setVisibility(View.VISIBLE);
                                        warmupContainer.setVisibility(View.GONE);
                                        spindownContainer.setVisibility(View.VISIBLE);
                                        failedTryAgain.setVisibility(View.GONE);
                                        warmupResult.setVisibility(View.GONE);
                                        topLeft.setVisibility(View.VISIBLE);
                                        topLeftDescription.setVisibility(View.VISIBLE);
                                        phaseLabel = this.getString(R.string.str_spindown_advanced_phase_spindown_one);
                                        topLeft.setText(phaseLabel);
                                        spinupCurrentSpeed = this.getString(R.string.str_spindown_advanced_fragment_desc_spinup);
                                        topLeftDescription.setText(spinupCurrentSpeed);
                                        resultButtonBar.setVisibility(View.GONE);
                                        spinupBarGraph.setProgress((int) Math.round(speedAmount));
                                        spinupProgressLabel.setText(this.getString(R.string.str_spindown_waiting_for_speed));
                                        spindownBarGraph.setProgress(0);
                                        spindownProgressLabel.setText(this.getString(R.string.str_spindown_waiting_for_speed));
                                        resultButtonBar.setText(R.string.str_spindown_popup_stop_pedalling);
                                        resultButtonBar.setBackgroundColor(resources.getColor(R.color.color_red1));
                                        break;
                                    case BRAKE_OFF_SPINDOWN:
                                        // Animates the stop-pedalling bar in only when it changes
                                        // from hidden to shown, so polls during this phase do not
                                        // restart the bounce. Scale 0 is the starting point for
                                        // bounceScale.
                                        if (resultButtonBar.getVisibility() != View.VISIBLE) {
                                            resultButtonBar.setScaleX(0.0F);
                                            resultButtonBar.setScaleY(0.0F);
                                            ViewAnimations.bounceScale(true, resultButtonBar);
                                        }

                                        speedWidget.setVisibility(View.GONE);
                                        failedResult.setVisibility(View.VISIBLE);
                                        warmupContainer.setVisibility(View.GONE);
                                        spindownContainer.setVisibility(View.VISIBLE);
                                        failedTryAgain.setVisibility(View.GONE);
                                        warmupResult.setVisibility(View.GONE);
                                        topLeft.setVisibility(View.VISIBLE);
                                        topLeftDescription.setVisibility(View.VISIBLE);
                                        phaseLabel = this.getString(R.string.str_spindown_advanced_phase_spindown_one);
                                        topLeft.setText(phaseLabel);
                                        spinupCurrentSpeed = this.getString(R.string.str_spindown_advanced_fragment_desc_spindown);
                                        topLeftDescription.setText(spinupCurrentSpeed);
                                        resultButtonBar.setVisibility(View.VISIBLE);
                                        spinupBarGraph.setProgress((int) barMax);
                                        spinupProgressLabel.setText(this.getString(R.string.str_spindown_done));
                                        // The coast-down bar grows as speed falls. With barMax 40
                                        // and 12.6 mph, round(27.4) gives 27. A speed above barMax
                                        // gives a negative value, which ProgressBar clamps to 0.
                                        spindownBarGraph.setProgress((int) Math.round(barMax - speedAmount));
                                        spindownProgressLabel.setText(this.getString(R.string.str_spindown_coasting_down));
                                        resultButtonBar.setText(R.string.str_spindown_popup_stop_pedalling);
                                        resultButtonBar.setBackgroundColor(resources.getColor(R.color.color_red1));
                                        break;
                                    // Same layout as BRAKE_OFF_SPINUP, under the phase-two label.
                                    case BRAKE_ON_SPINUP:
                                        speedWidget.setVisibility(View.VISIBLE);
                                        failedResult.setVisibility(View.VISIBLE);
                                        warmupContainer.setVisibility(View.GONE);
                                        spindownContainer.setVisibility(View.VISIBLE);
                                        failedTryAgain.setVisibility(View.GONE);
                                        warmupResult.setVisibility(View.GONE);
                                        topLeft.setVisibility(View.VISIBLE);
                                        topLeftDescription.setVisibility(View.VISIBLE);
                                        phaseLabel = this.getString(R.string.str_spindown_advanced_phase_spindown_two);
                                        topLeft.setText(phaseLabel);
                                        spinupCurrentSpeed = this.getString(R.string.str_spindown_advanced_fragment_desc_spinup);
                                        topLeftDescription.setText(spinupCurrentSpeed);
                                        resultButtonBar.setVisibility(View.GONE);
                                        spinupBarGraph.setProgress((int) Math.round(speedAmount));
                                        spinupProgressLabel.setText(this.getString(R.string.str_spindown_waiting_for_speed));
                                        spindownBarGraph.setProgress(0);
                                        spindownProgressLabel.setText(this.getString(R.string.str_spindown_waiting_for_speed));
                                        resultButtonBar.setText(R.string.str_spindown_popup_stop_pedalling);
                                        resultButtonBar.setBackgroundColor(resources.getColor(R.color.color_red1));
                                        break;
                                    // Second coast-down, drawn the same way as BRAKE_OFF_SPINDOWN
                                    // under the phase-two label.
                                    case BRAKE_ON_SPINDOWN:
                                        if (resultButtonBar.getVisibility() != View.VISIBLE) {
                                            resultButtonBar.setScaleX(0.0F);
                                            resultButtonBar.setScaleY(0.0F);
                                            ViewAnimations.bounceScale(true, resultButtonBar);
                                        }

                                        speedWidget.setVisibility(View.GONE);
                                        failedResult.setVisibility(View.VISIBLE);
                                        warmupContainer.setVisibility(View.GONE);
                                        spindownContainer.setVisibility(View.VISIBLE);
                                        warmupResult.setVisibility(View.GONE);
                                        topLeft.setVisibility(View.VISIBLE);
                                        topLeftDescription.setVisibility(View.VISIBLE);
                                        phaseLabel = this.getString(R.string.str_spindown_advanced_phase_spindown_two);
                                        topLeft.setText(phaseLabel);
                                        spinupCurrentSpeed = this.getString(R.string.str_spindown_advanced_fragment_desc_spindown);
                                        topLeftDescription.setText(spinupCurrentSpeed);
                                        resultButtonBar.setVisibility(View.VISIBLE);
                                        spinupBarGraph.setProgress((int) barMax);
                                        spinupProgressLabel.setText(this.getString(R.string.str_spindown_done));
                                        spindownBarGraph.setProgress((int) Math.round(barMax - speedAmount));
                                        spindownProgressLabel.setText(this.getString(R.string.str_spindown_coasting_down));
                                        failedTryAgain.setVisibility(View.GONE);
                                        resultButtonBar.setText(R.string.str_spindown_popup_stop_pedalling);
                                        resultButtonBar.setBackgroundColor(resources.getColor(R.color.color_red1));
                                        break;
                                    // While the processor finishes, hides the speed widget, both
                                    // containers, the stop bar and the retry button; only the
                                    // phase title and description remain.
                                    case FINALIZING:
                                        speedWidget.setVisibility(View.GONE);
                                        failedResult.setVisibility(View.VISIBLE);
                                        warmupContainer.setVisibility(View.GONE);
                                        spindownContainer.setVisibility(View.GONE);
                                        warmupResult.setVisibility(View.GONE);
                                        topLeft.setVisibility(View.VISIBLE);
                                        topLeftDescription.setVisibility(View.VISIBLE);
                                        resultButtonBar.setText(R.string.str_spindown_popup_stop_pedalling);
                                        topLeft.setText(this.getString(R.string.str_spindown_advanced_phase_finalizing));
                                        topLeftDescription.setText(this.getString(R.string.str_spindown_advanced_fragment_desc_finalizing));
                                        speedWidget.setVisibility(View.GONE);
                                        resultButtonBar.setVisibility(View.GONE);
                                        failedTryAgain.setVisibility(View.GONE);
                                        break;
                                    // Reached only when a failure or at least one snapshot is
                                    // stored, because the auto-start check handles READY with none
                                    // of them. A failure takes priority over results.
                                    case READY:
                                        String result;
                                        if (spinDownFailure != null) {
                                            failedResult.setVisibility(View.INVISIBLE);
                                            speedWidget.setVisibility(View.GONE);
                                            topLeft.setVisibility(View.GONE);
                                            topLeftDescription.setVisibility(View.GONE);
                                            spindownContainer.setVisibility(View.GONE);
                                            spinupBarGraph.setProgress((int) barMax);
                                            spinupProgressLabel.setText(this.getString(R.string.str_spindown_done));
                                            spindownBarGraph.setProgress((int) barMax);
                                            spindownProgressLabel.setText(this.getString(R.string.str_spindown_done));
                                            warmupResult.setVisibility(View.VISIBLE);
                                            warmupResultPhaseOne.setText(R.string.str_spindown_summary_desc_fail);
                                            spindownResultPhaseOne.setVisibility(View.GONE);
                                            spindownResultPhaseTwo.setVisibility(View.GONE);
                                            brakeFactorText.setVisibility(View.GONE);
                                            resultButtonBar.setText(R.string.str_spindown_popup_fail);
                                            resultButtonBar.setBackgroundColor(resources.getColor(R.color.color_red1));
                                            // Stops polling so the failure screen is not redrawn
                                            // on each tick; retryListener restarts it. Processor
                                            // callbacks can still trigger a redraw.
                                            refreshTimer.stop();
                                            // The retry flag decides whether the next attempt is forced
                                            switch (spinDownFailure) {
                                                // Failures before or during the warm-up request
                                                // allow a forced retry and show the unexpected-error
                                                // text.
                                                case MELNOMEX_NOT_PROVIDING_DATA:
                                                case START_WARMUP_REQUEST_FAILED:
                                                case START_WARMUP_RSP_TIMEOUT:
                                                case START_WARMUP_RSP_FAILED:
                                                    retryAllowed = true;
                                                    warmupResultPhaseTwo.setText(R.string.str_spindown_summary_desc_fail_unexpected);
                                                    break;
                                                // Brake request and response failures clear the
                                                // retry flag and set no detail text here.
                                                case START_BRAKE_OFF_REQUEST_FAILED:
                                                case START_BRAKE_ON_REQUEST_FAILED:
                                                case SET_BRAKE_STRENGTH_REQUEST_FAILED:
                                                case START_BRAKE_OFF_RSP_FAILED:
                                                case START_BRAKE_ON_RSP_FAILED:
                                                case SET_BRAKE_STRENGTH_RSP_FAILED:
                                                case READ_BRAKE_MODEL_STRENGTH_REQUEST_FAILED:
                                                case READ_BRAKE_MODEL_STRENGTH_RSP_FAILED:
                                                    retryAllowed = false;
                                                    break;
                                                // Timeouts in any brake phase clear the retry flag
                                                // and show the timeout text.
                                                case START_BRAKE_OFF_RSP_TIMEOUT:
                                                case START_BRAKE_ON_RSP_TIMEOUT:
                                                case SET_BRAKE_STRENGTH_RSP_TIMEOUT:
                                                case BRAKE_OFF_SPINUP_TIMEOUT:
                                                case BRAKE_ON_SPINUP_TIMEOUT:
                                                case BRAKE_OFF_SPINDOWN_TIMEOUT:
                                                case BRAKE_ON_SPINDOWN_TIMEOUT:
                                                    retryAllowed = false;
                                                    warmupResultPhaseTwo.setText(R.string.str_spindown_summary_desc_fail_timeout);
                                                    break;
                                                case CONTINUED_SPEEDUP_DURING_SPINDOWN:
                                                    retryAllowed = false;
                                                    warmupResultPhaseTwo.setText(R.string.str_spindown_summary_desc_fail_spindown);
                                                    break;
                                                case ABORTED:
                                                    retryAllowed = false;
                                                    warmupResultPhaseTwo.setText(R.string.str_spindown_summary_desc_fail_aborted);
                                                    break;
                                                // Any other error keeps the current retry flag and
                                                // detail text.
                                                default:
                                                    break;
                                            }

                                            // Try again is shown for every failure kind;
                                            // retryAllowed only decides the force argument it
                                            // passes.
                                            failedTryAgain.setVisibility(View.VISIBLE);
                                        } else if (brakeOffResult != null && brakeOnResult != null) {
                                            warmupContainer.setVisibility(View.GONE);
                                            spindownContainer.setVisibility(View.GONE);
                                            topLeft.setVisibility(View.GONE);
                                            topLeftDescription.setVisibility(View.GONE);
                                            failedResult.setVisibility(View.INVISIBLE);
                                            speedWidget.setVisibility(View.GONE);
                                            spinupBarGraph.setProgress((int) barMax);
                                            spinupProgressLabel.setText(this.getString(R.string.str_spindown_done));
                                            spindownBarGraph.setProgress((int) barMax);
                                            spindownProgressLabel.setText(this.getString(R.string.str_spindown_done));
                                            warmupResult.setVisibility(View.VISIBLE);
                                            resultButtonBar.setText(R.string.str_spindown_popup_ok);
                                            // The OK text and blue color mark success, in contrast
                                            // to the red used for failure and phase prompts.
                                            resultButtonBar.setBackgroundColor(resources.getColor(R.color.wahoo_blue));
                                            // Each phase block is a title, then "time label: value
                                            // units", then "temperature label: value units", with
                                            // one decimal; for example, a time of 12.34 is shown
                                            // as 12.3.
                                            result = resources.getString(R.string.str_spindown_advanced_phase_spindown_one) + "\n" +
                                                            resources.getString(R.string.str_spindown_result_time) + ": " + formatOneDecimal(brakeOffResult.getSpindownTime()) + " " +
                                                            resources.getString(R.string.str_spindown_result_time_units) + "\n" +
                                                            resources.getString(R.string.str_spindown_result_temp) + ": " + formatOneDecimal(brakeOffResult.getTemperature()) + " " +
                                                            resources.getString(R.string.str_spindown_result_temp_units);
                                            String phaseTwoResult =
                                                    resources.getString(R.string.str_spindown_advanced_phase_spindown_two) + "\n" +
                                                            resources.getString(R.string.str_spindown_result_time) + ": " + formatOneDecimal(brakeOnResult.getSpindownTime()) + " " +
                                                            resources.getString(R.string.str_spindown_result_time_units) + "\n" +
                                                            resources.getString(R.string.str_spindown_result_temp) + ": " + formatOneDecimal(brakeOnResult.getTemperature()) + " " +
                                                            resources.getString(R.string.str_spindown_result_temp_units);
                                            // Shows whatever brakeFactor holds, with two decimals;
                                            // for example, 0.987 becomes 0.99, and 0.0 before any
                                            // callback becomes 0.00.
                                            String brakeFactorResults =
                                                    getString(R.string.str_spindown_advanced_bf) +
                                                            ": " + formatTwoDecimal(brakeFactor);
                                            warmupResultPhaseOne.setText(R.string.str_spindown_summary_desc_ok);
                                            spindownResultPhaseOne.setText(result);
                                            spindownResultPhaseTwo.setText(phaseTwoResult);
                                            brakeFactorText.setText(brakeFactorResults);
                                            spindownResultPhaseOne.setVisibility(View.VISIBLE);
                                            spindownResultPhaseTwo.setVisibility(View.VISIBLE);
                                            brakeFactorText.setVisibility(View.VISIBLE);
                                            failedTryAgain.setVisibility(View.GONE);
                                        } else {
                                            // READY with only one snapshot and no failure is only
                                            // logged; the screen keeps its last layout.
                                            Log2.error(TAG, "refreshView unexpected missing results in READY");
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }

                        }
                    }
                }
            }
        }
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    /**
     * The host must implement this. usesKph drives the speed widget's label and text, and
     * getStdSensor is the only route to the processor: a null sensor makes startSpindown finish
     * the activity and makes refreshView skip drawing.
     */
    public interface SpinDownHost {
        boolean usesKph();

        @Nullable
        StdSensor getStdSensor();
    }
}
