/*
 * Shows the progress and outcome of a firmware update, either for one sensor directly or for
 * remote sensors reached through a proxy sensor, and starts that update when its view is created.
 * The factory methods pack the target ids into the argument bundle; onViewCreated unpacks them,
 * binds the views, calls FirmwareUpdateManager to start the update and wires a retry button that
 * repeats the same start call. Between onStart and onStop a broadcast listener forwards state,
 * progress, failure, success and proxy-turnoff events to refreshView, showError and
 * showFirmwareComplete, which switch the visible texts, image and progress bars. onResume rebuilds
 * the screen from the manager's last result or current state, so events missed while stopped still
 * show. The main button hands control to the host activity through FwuCallback.
 */
package com.ralrevio.support.ui.setupdevices.fwu;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import app.log.Log2;
import app.sensor.model.DeviceType;
import app.sensor.processor.FirmwareUpgradeProcessor;
import app.sensor.processor.RemoteSensor;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorManager;
import app.config2.StdDeviceIdManager;
import app.resources.SensorResources;
import com.ralrevio.boltcompanion.R;
import app.ui.dialog.ProductAssets;

import com.ralrevio.crux.codecs.bolt.CruxBoltSensorId;
import com.ralrevio.support.managers.FirmwareUpdateManager;
import com.ralrevio.support.managers.StdFragment;

import java.util.ArrayList;
import java.util.List;

public class FwuFragment extends StdFragment {

    /**
     * Used for every log line in this class and returned from getLogTag.
     */
    @NonNull
    protected static final String TAG = "UIFwuFragment";

    /**
     * All view fields are bound in onViewCreated. The display methods use them directly, so they
     * must only run after a view has been created.
     */
    @Nullable
    private AppCompatTextView titleView;

    @Nullable
    private AppCompatTextView descText;

    @Nullable
    private AppCompatTextView descLine2;

    @Nullable
    private ProgressBar determinateProgress;

    @Nullable
    private ProgressBar indeterminateProgress;

    @Nullable
    private View button;

    @Nullable
    private AppCompatTextView errorDesc;

    @Nullable
    private View errorButton;

    /**
     * Only assigned in onViewCreated. The retry button and all display methods set it to a product
     * image chosen from the device type and whether more than one sensor is involved.
     */
    @Nullable
    AppCompatImageView sensorImage;

    /**
     * Bound to the same layout id as titleView, so both fields point at one view. The title set
     * through this field in onViewCreated can later be hidden by refreshView or replaced by
     * showFirmwareComplete.
     */
    @Nullable
    AppCompatTextView titleText;

    /**
     * Notified when the fragment's button is tapped.
     */
    public interface FwuCallback {
        void onFwuAction();
    }

    public static @NonNull FwuFragment newInstance(int id) {
        // A null firmware version is stored as-is and read back as null in onViewCreated.
        return newInstanceWithVersion(id, null);
    }

    @SuppressWarnings("WeakerAccess")
    public static @NonNull FwuFragment newInstanceWithRemoteSensor(int proxySensorId,
                                                                  @NonNull CruxBoltSensorId remoteCruxBoltSensorId,
                                                                  boolean updateProxy,
                                                                  @Nullable String firmwareVersion) {
        // Wraps the single remote id in a one-element list so the proxy factory can encode it
        // under index 0.
        List<CruxBoltSensorId> remoteCruxBoltSensorIds = new ArrayList<CruxBoltSensorId>();
        remoteCruxBoltSensorIds.add(remoteCruxBoltSensorId);
        return newInstanceWithProxy(proxySensorId, remoteCruxBoltSensorIds, updateProxy, firmwareVersion);
    }

    @SuppressWarnings("WeakerAccess")
    public static @NonNull FwuFragment newInstanceWithVersion(int sensorId, @Nullable String firmwareVersion) {
        FwuFragment fwuFragment = new FwuFragment();

        Bundle bundle = new Bundle();
        // onViewCreated treats -1 under this key as absent. Passing -1 here would therefore send
        // it down the proxy branch, where the proxy id defaults to 0.
        bundle.putInt("sensorId", sensorId);
        bundle.putString("firmwareVersion", firmwareVersion);
        fwuFragment.setArguments(bundle);
        
        return fwuFragment;
    }

    public static @NonNull FwuFragment newInstanceWithProxy(int proxySensorId,
                                                           @NonNull List<CruxBoltSensorId> remoteCruxBoltSensorIds,
                                                           boolean updateProxy,
                                                           @Nullable String firmwareVersion) {
        FwuFragment fwuFragment = new FwuFragment();
        
        Bundle bundle = new Bundle();
        // No "sensorId" key is written, so onViewCreated reads the default -1 and takes the proxy
        // branch.
        bundle.putInt("proxySensorId", proxySensorId);
        bundle.putBoolean("updateProxy", updateProxy);
        int arraySize = remoteCruxBoltSensorIds.size();
        // Each id is stored under an index-prefixed key. For two ids this gives "0-remoteSensorId"
        // and "1-remoteSensorId". A null entry is skipped but still uses up its index.
        for (int lc = 0; lc < arraySize; lc++) {
            CruxBoltSensorId sensorId = remoteCruxBoltSensorIds.get(lc);
            if (sensorId != null) {
                sensorId.populateBundle(bundle, lc + "-remoteSensorId");
            }
        }

        // The stored size is the full list length, null entries included. onViewCreated uses it as
        // the loop bound when decoding the ids and to choose between singular and plural search
        // text.
        bundle.putInt("remoteSensorIds_size", arraySize);
        bundle.putString("firmwareVersion", firmwareVersion);

        fwuFragment.setArguments(bundle);
        
        return fwuFragment;
    }

    @NonNull
    private FwuCallback getFwuCallback() {
        // Falls back to a no-op callback when the host activity does not implement FwuCallback. A
        // button tap is then logged as having no parent and otherwise ignored, instead of failing
        // on a cast.
        Activity parent = getActivity();
        if (parent instanceof FwuCallback) {
            return (FwuCallback) parent;
        } else {
            Log2.e(TAG, "getParent no parent");
            return new FwuCallback() {
                @Override
                public void onFwuAction() {
                }
            };
        }
    }
    
    // ////////////////////////////////////////////////////////////////////////////////
    // STDFRAGMENT
    // ////////////////////////////////////////////////////////////////////////////////

    @Override
    protected @NonNull String getLogTag() {
        return TAG;
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // FRAGMENT
    // ////////////////////////////////////////////////////////////////////////////////

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.ui_fwu_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        FirmwareUpdateManager fum = FirmwareUpdateManager.getInstance();

        // A stored result takes precedence over an update still in progress. A result of 0 means
        // success. Any other value is passed on as the error code for showError. With neither a
        // result nor an update in progress, the screen keeps what onViewCreated set.
        FirmwareUpdateManager.FwuResult fwuResult = fum.getLastResult();
        if (fwuResult != null) {
            int errorCode = fwuResult.getResult();
            if (errorCode == 0) {
                showFirmwareComplete(fwuResult.getProductType(), fwuResult.getFirmwareVersion(),
                        fwuResult.getNumberUpdates());
            } else {
                showError(fwuResult.getProductType(), errorCode, fwuResult.getNumberUpdates());
            }
        } else if (fum.isFwuInProgress()) {
            DeviceType deviceType = fum.getCurrentProductType();
            // The update count goes in as the progress argument, which refreshView only reads in
            // the transferring state.
            refreshView(fum.getCurrentSensorId(), deviceType, fum.getState(), fum.getUpdateCount());
        }
    }

    @Override
    public void onStart() {
        // The listener is attached here and detached in onStop, so events arrive only while the
        // fragment is started. onResume, which runs after this, catches up on anything sent while
        // it was stopped.
        super.onStart();
        Activity activity = getActivity();
        if ((activity != null) && !isDetached()) {
            fwuListener.attach(activity);
        } else {
            Log2.e(TAG, "onViewCreated activity is null or fragment is detached");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        fwuListener.detach();
    }

    @UiThread
    private void onFwuStateChanged(int remoteId, @NonNull DeviceType deviceType, int state) {
        // State events carry no percentage, so 0 is passed. In the transferring state this resets
        // the bar to 0 until the next onProgress event.
        refreshView(remoteId, deviceType, state, 0);
    }

    @UiThread
    private void refreshView(int remoteId, @NonNull DeviceType deviceType, int state, int progress) {
        // Also reached from listener callbacks, which can arrive once the fragment has lost its
        // activity. In that case the view is left unchanged.
        Activity activity = getActivity();
        if ((activity == null) || isDetached()) {
            Log2.e(TAG, "refreshView activity is null or fragment is detached");
            return;
        }

        StdSensorManager ssm = StdSensorManager.getInstance();

        StdSensor sensor = ssm.getSensorById(remoteId);
        // A missing sensor is tolerated only while searching for remotes, since they may not be
        // registered yet. In every other state the method returns without touching the view.
        if ((sensor == null) && (state != 1)) {
            Log2.e(TAG, "refreshView sensor is null for Id: " + remoteId);
            return;
        }

        FirmwareUpdateManager fum = FirmwareUpdateManager.getInstance();

        switch (state) {
        case 0: // ready
            Log2.e(TAG, "refreshView unexpected state READY");
            break;
        case 1: // looking for remotes
            descText.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
            button.setVisibility(View.GONE);
            // Wording depends on how many sensors the manager is updating. A count of 1 gives the
            // singular text, and 2 gives the plural.
            if (fum.getSensorCount() == 1) {
                descText.setText(R.string.Remote_FWU_Searching_for_sensor);
            } else {
                descText.setText(R.string.Remote_FWU_Searching_for_sensors);
            }
            determinateProgress.setVisibility(View.GONE);
            indeterminateProgress.setVisibility(View.VISIBLE);
            // The second argument to getProductImage is true when more than one sensor is
            // involved, for example a sensor count of 2.
            sensorImage.setImageResource(ProductAssets.getProductImage(deviceType, fum.getSensorCount() > 1));
            break;
        case 2: // opening remote connections
            descText.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
            button.setVisibility(View.GONE);
            
            // Picks one of three messages. A connected sensor shows the preparing text. The right
            // power-pedal type during a later device's update shows "updating". Anything else
            // shows a pairing message with the product name formatted in.
            if ((sensor != null) && sensor.isConnectedState()) {
                descText.setText(R.string.Remote_FWU_Preparing_to_update);
                indeterminateProgress.setVisibility(View.VISIBLE);
            } else if (deviceType == DeviceType.WAHOO_POWER_PEDALS_RIGHT && sensorUpdating) {
                descText.setText(R.string.settings_updating_elipsis);
                // INVISIBLE rather than GONE keeps the spinner's space in the layout, so the text
                // does not shift.
                indeterminateProgress.setVisibility(View.INVISIBLE);
            } else {
                // An app id of 5 picks the first pairing string; any other id picks the second.
                // Both are format templates that take the product name.
                int msgId = (StdDeviceIdManager.getInstance().getAppId() == 5) ? //
                        R.string.Remote_FWU_Pairing_remote_to_Companion : // 
                        R.string.Remote_FWU_Pairing_remote_to_Uber;
                descText.setText(String.format(getStringRes(msgId), SensorResources.getProductName(activity, deviceType)));
                indeterminateProgress.setVisibility(View.VISIBLE);
            }
            
            descLine2.setVisibility(View.GONE);
            // The determinate bar stays visible in the earlier states only after some device has
            // reached verifying, which sets sensorUpdating.
            if (sensorUpdating) {
                determinateProgress.setVisibility(View.VISIBLE);
            } else {
                determinateProgress.setVisibility(View.GONE);
            }
            
            sensorImage.setImageResource(ProductAssets.getProductImage(deviceType, fum.getSensorCount() > 1));
            break;
        case 5: // preparing for update
            descText.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
            descLine2.setVisibility(View.GONE);
            button.setVisibility(View.GONE);
            if (deviceType == DeviceType.WAHOO_POWER_PEDALS_RIGHT && sensorUpdating) {
                descText.setText(R.string.settings_updating_elipsis);
                indeterminateProgress.setVisibility(View.INVISIBLE);
            } else {
                descText.setText(R.string.Remote_FWU_Preparing_to_update);
                indeterminateProgress.setVisibility(View.VISIBLE);
            }
            sensorImage.setImageResource(ProductAssets.getProductImage(deviceType, fum.getSensorCount() > 1));
            if (sensorUpdating) {
                determinateProgress.setVisibility(View.VISIBLE);
            } else {
                determinateProgress.setVisibility(View.GONE);
            }
            break;
        case 4: // downloading file
            descText.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
            descText.setText(R.string.settings_downloading_elipsis);
            descLine2.setVisibility(View.GONE);
            button.setVisibility(View.GONE);
            indeterminateProgress.setVisibility(View.VISIBLE);
            sensorImage.setImageResource(ProductAssets.getProductImage(deviceType, fum.getSensorCount() > 1));
            if (sensorUpdating) {
                determinateProgress.setVisibility(View.VISIBLE);
            } else {
                determinateProgress.setVisibility(View.GONE);
            }
            break;
        case 6: // transferring file
            descText.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
            descLine2.setVisibility(View.GONE);
            button.setVisibility(View.GONE);
            descText.setText(R.string.settings_updating_elipsis);
            determinateProgress.setVisibility(View.VISIBLE);
            // The bar shows the raw percentage. At 50 the bar shows 50 and the spinner is hidden.
            // At 99 or more the bar is forced to 100 and the spinner is shown again while the
            // transfer finishes.
            determinateProgress.setProgress(progress);
            indeterminateProgress.setVisibility(View.GONE);
            sensorImage.setImageResource(ProductAssets.getProductImage(deviceType, fum.getSensorCount() > 1));
            if (progress >= 99) {
                determinateProgress.setVisibility(View.VISIBLE);
                determinateProgress.setProgress(100);
                indeterminateProgress.setVisibility(View.VISIBLE);
            }
            break;
        case 7: // verifying firmware
            descText.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
            descLine2.setVisibility(View.GONE);
            button.setVisibility(View.GONE);
            // For the left power-pedal type, when more than one sensor is being updated, the text
            // shows "updating" instead of "verifying".
            if (deviceType == DeviceType.WAHOO_POWER_PEDALS_LEFT && fum.getSensorCount() > 1) {
                descText.setText(R.string.settings_updating_elipsis);
                indeterminateProgress.setVisibility(View.INVISIBLE);
            } else {
                descText.setText(R.string.Remote_FWU_Verifying);
                indeterminateProgress.setVisibility(View.VISIBLE);
            }
            descLine2.setVisibility(View.GONE);
            determinateProgress.setVisibility(View.VISIBLE);
            button.setVisibility(View.GONE);
            sensorImage.setImageResource(ProductAssets.getProductImage(deviceType, fum.getSensorCount() > 1));
            // Only this line sets the flag to true, and nothing in this class clears it. From here
            // on, states 2, 4 and 5 keep the determinate bar visible and use the pedal-specific
            // texts.
            sensorUpdating = true;
            break;
        default:
            break;
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // FWU
    // ////////////////////////////////////////////////////////////////////////////////

    private boolean proxyOffRequested = false;

    /**
     * Set in the proxy branch of onViewCreated, and replaced in onProxyTurnoff when a turn-off
     * request is shown.
     */
    @Nullable
    private StdSensor proxySensor;

    private boolean sensorUpdating = false;

    /**
     * Attached in onStart and detached in onStop. Each callback only forwards to the matching
     * display method of the fragment.
     */
    private @NonNull FirmwareUpdateManager.FwuBroadcasts fwuListener = new FirmwareUpdateManager.FwuBroadcasts() {

        @Override
        @UiThread
        protected void onStateChanged(int remoteId, @NonNull DeviceType deviceType, int state) {
            FwuFragment.this.onFwuStateChanged(remoteId, deviceType, state);
        }

        @Override
        @UiThread
        protected void onFailed(int remoteId, @NonNull DeviceType deviceType, int errorCode, int remoteProduct, @Nullable Object extraData) {
            // remoteProduct fills showError's remoteProduct parameter, where a value above 1
            // selects the multi-sensor image.
            showError(deviceType, errorCode, remoteProduct);
        }

        @Override
        @UiThread
        protected void onSuccess(int remoteId, @NonNull DeviceType deviceType, @Nullable String fwuDescription, int remoteProduct, @Nullable Object extraData) {
            showFirmwareComplete(deviceType, fwuDescription, remoteProduct);
        }

        @Override
        protected void onProgress(int proxyId, @NonNull DeviceType proxyDeviceType, int percent) {
            // Progress events reuse the transferring-state layout of refreshView, with the proxy's
            // id and device type.
            refreshView(proxyId, proxyDeviceType, 6, percent);
        }

        @Override
        @UiThread
        protected void onProxyTurnoff(int proxyId) {
            Activity activity = getActivity();
            if ((activity == null) || isDetached()) {
                Log2.e(TAG, "<< onFwuRequestProxyTurnoff activity is null");
                return;
            }

            // The flag is set before the state check. Completion can then offer the turn-back-on
            // message even when no turn-off text was shown here, as long as proxySensor is known
            // and disconnected.
            proxyOffRequested = true;

            FirmwareUpdateManager fum = FirmwareUpdateManager.getInstance();
            int state = fum.getState();

            // still looking for remotes
            if (state == 1) {
                StdSensorManager ssm = StdSensorManager.getInstance();
                StdSensor sensor = ssm.getSensorById(proxyId);
                if (sensor == null) {
                    Log2.e(TAG, "<< onFwuRequestProxyTurnoff proxy sensor is null for id: " + proxyId);
                    return;
                }
                if (!sensor.getSensorType().isElemnt()) {
                    return;
                }
                // The proxy that asked to be turned off becomes proxySensor. showFirmwareComplete
                // later checks this sensor's connection state.
                proxySensor = sensor;
                descLine2.setVisibility(View.VISIBLE);
                descLine2.setText(String.format(getStringRes(R.string.Remote_FWU_Please_turn_off_proxy), SensorResources
                        .getProductName(activity, proxySensor.getSensorType())));
            }
        }

    };
    
    @UiThread
    private void showError(@NonNull DeviceType deviceType, int errorCode, int remoteProduct) {
        if ((getActivity() == null) || isDetached()) {
            return;
        }

        Resources resources = getResources();

        sensorImage.setImageResource(ProductAssets.getProductImage(deviceType, remoteProduct > 1));
        titleView.setVisibility(View.GONE);
        descText.setVisibility(View.GONE);
        descLine2.setVisibility(View.GONE);
        determinateProgress.setVisibility(View.GONE);
        indeterminateProgress.setVisibility(View.GONE);
        button.setVisibility(View.GONE);

        // The message text comes from the error code, resolved against this fragment's resources.
        errorDesc.setText(FirmwareUpgradeProcessor.getErrorMessage(errorCode, resources));
        errorDesc.setVisibility(View.VISIBLE);
        errorButton.setVisibility(View.VISIBLE);
    }

    @UiThread
    private void showFirmwareComplete(@NonNull DeviceType deviceType, @Nullable String fwuDescription,
            int remoteProduct) {
        Activity activity = getActivity();
        if ((activity == null) || isDetached()) {
            return;
        }

        sensorImage.setImageResource(ProductAssets.getProductImage(deviceType, remoteProduct > 1));

        if (fwuDescription != null) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(R.string.UPDATE_COMPLETE);
            descText.setText(String.format(getStringRes(R.string.Remote_FWU_firmware_version_v), fwuDescription));
        } else {
            titleView.setVisibility(View.GONE);
            descText.setText(R.string.Firmware_update_complete);
        }

        determinateProgress.setVisibility(View.GONE);
        indeterminateProgress.setVisibility(View.GONE);

        // The turn-back-on message needs all three conditions: a known proxy, an earlier turn-off
        // request, and the proxy now reported as disconnected.
        if ((proxySensor != null) && proxyOffRequested && !proxySensor.getConnectionState().isConnected()) {
            descLine2.setVisibility(View.VISIBLE);
            descLine2.setText(String.format(getStringRes(R.string.Remote_FWU_You_may_turn_on_proxy),
                    SensorResources.getProductName(activity, proxySensor.getSensorType())));
        } else {
            descLine2.setVisibility(View.GONE);
        }

        // Nowhere else in this class is the main button made visible. Tapping it forwards to the
        // host activity through getFwuCallback.
        button.setVisibility(View.VISIBLE);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (view == null) {
            Log2.e(TAG, "onViewCreated view is null");
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            Log2.e(TAG, "onViewCreated activity is null");
            return;

        }

        sensorImage = (AppCompatImageView) findView(view, R.id.ui_fwuf_sensor_image);
        titleText = (AppCompatTextView) findView(view, R.id.ui_fwuf_title);

        titleView = (AppCompatTextView) findView(view, R.id.ui_fwuf_title);
        descText = (AppCompatTextView) findView(view, R.id.ui_fwuf_desc);
        descLine2 = (AppCompatTextView) findView(view, R.id.ui_fwuf_desc_line2);
        determinateProgress = (ProgressBar) findView(view, R.id.ui_fwuf_progress_determinate);
        indeterminateProgress = (ProgressBar) findView(view, R.id.ui_fwuf_progress_indeterminate);
        button = findView(view, R.id.ui_fwuf_button);

        errorDesc = (AppCompatTextView) findView(view, R.id.ui_fwuf_desc_error);
        errorButton = findView(view, R.id.ui_fwuf_button_error);

        // Looks up the callback on each tap rather than caching it, so the current host activity
        // is used.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFwuCallback().onFwuAction();
            }
        });

        Bundle args = getArgumentsOrNew();

        // -1 is the marker for "no direct sensor". Only the proxy factory omits this key.
        final int sensorId = args.getInt("sensorId", -1);
        final String firmwareVersion = args.getString("firmwareVersion");

        DeviceType deviceType;

        if (sensorId != -1) {
            StdSensor sensor = StdSensorManager.getInstance().getSensorById(sensorId);
            if (sensor == null) {
                Log2.e(TAG, "onViewCreated std sensor is null");
                return;
            }

            deviceType = sensor.getSensorType();

            // The update starts each time this line is reached, so a recreated view starts it
            // again.
            FirmwareUpdateManager.getInstance().startFwuOnProxy(sensorId, firmwareVersion);

            // Retry captures the same id and version and repeats the exact start call, after
            // hiding the error views.
            errorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    errorDesc.setVisibility(View.GONE);
                    errorButton.setVisibility(View.GONE);
                    FirmwareUpdateManager.getInstance().startFwuOnProxy(sensorId, firmwareVersion);
                }
            });            

            descText.setText(R.string.Remote_FWU_Preparing_to_update);            
        } else {
            // Defaults to 0 when the key is missing. An unknown id makes the lookup below return
            // null and ends setup.
            final int proxySensorId = args.getInt("proxySensorId", 0);

            StdSensorManager ssm = StdSensorManager.getInstance();
            proxySensor = ssm.getSensorById(proxySensorId);
            if (proxySensor == null) {
                Log2.e(TAG, "onViewCreated proxy sensor is null");
                return;
            }


            int remoteSensorIds_size = args.getInt("remoteSensorIds_size", 0);
            final List<RemoteSensor> remoteSensors = new ArrayList<RemoteSensor>();
            for (int lc = 0; lc < remoteSensorIds_size; lc++) {
                // Reads the ids back using the same index-prefixed keys the factory wrote. Null
                // results are skipped, so remoteSensors can be shorter than the stored size. The
                // entry returned by getBoltEntry is added whether or not it is null.
                CruxBoltSensorId remoteSensorId = CruxBoltSensorId.fromBundle(args, lc + "-remoteSensorId");
                if (remoteSensorId != null) {
                    RemoteSensor remoteSensor = proxySensor.getBoltEntry(remoteSensorId);
                    remoteSensors.add(remoteSensor);
                }
            }

            final boolean updateProxy = args.getBoolean("updateProxy"); 
            // When the proxy itself is updated, the screen shows the proxy's type. Otherwise it
            // shows the product type of the first remote entry.
            if (updateProxy) {
                deviceType = proxySensor.getSensorType();
            } else {
                // This branch needs at least one decoded remote id, because get(0) on an empty
                // list throws.
                RemoteSensor remoteSensor = remoteSensors.get(0);
                if (remoteSensor == null) {
                    Log2.e(TAG, "onViewCreated remoteSensor is null");
                    return;
                }
                deviceType = remoteSensor.getProductType();
            }
            // The same proxy, remote list, flag and version are captured by the retry handler
            // below, so a retry repeats this exact request.
            FirmwareUpdateManager.getInstance().startFwuWithSensorObjects(proxySensor, remoteSensors, updateProxy, firmwareVersion);

            errorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    errorDesc.setVisibility(View.GONE);
                    errorButton.setVisibility(View.GONE);
                    FirmwareUpdateManager.getInstance().startFwuWithSensorObjects(proxySensor, remoteSensors, updateProxy, firmwareVersion);
                }
            });

            // Uses the stored slot count, not the number of ids actually decoded, to choose
            // singular or plural text.
            if (remoteSensorIds_size == 1) {
                descText.setText(R.string.Remote_FWU_Searching_for_sensor);
            } else {
                descText.setText(R.string.Remote_FWU_Searching_for_sensors);
            }
        }

        final FirmwareUpdateManager fum = FirmwareUpdateManager.getInstance();
        // Reads the manager's sensor count after the update has been started, so the multi-sensor
        // image reflects the request just made.
        sensorImage.setImageResource(ProductAssets.getProductImage(deviceType, fum.getSensorCount() > 1));

        String deviceName = SensorResources.getProductName(activity, deviceType);
        // The title template takes the product name of the chosen device type, for example the
        // proxy's name when updateProxy is true.
        String title = String.format(getStringRes(R.string.device_firmware_update), deviceName);
        titleText.setText(title);
    }
}
