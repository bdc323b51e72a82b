/*
 * Keeps a single service state in step with live workouts and connected sensors, and asks
 * StdAppService to run whenever that state becomes non-null. On start it attaches receivers for
 * workout, sensor, pairing, discovery and debug intents; on stop it detaches them and clears the
 * state. Each workout, sensor, pairing or discovery event calls refreshState, which recomputes the
 * state from scratch in priority order, while the intent receiver forces a given state directly.
 * All changes funnel through setState, which ignores repeats, and the remaining methods supply
 * notification text, icon, title and tap intent for a state.
 */
package com.ralrevio.support.managers;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.CallSuper;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.fit.session.WorkoutId;
import app.fit.session.WorkoutLiveStateManager;
import app.log.Log2;
import app.receiver.SimpleReceiver;
import app.sensor.std.SensorQuery;
import app.sensor.std.StdDiscoveryManager;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorManager;
import app.sensor.std.StdSensorProfileManager;
import hardware.connector.DeviceConstants;
import hardware.connector.DeviceStatus;
import com.ralrevio.boltcompanion.R;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Obtained through StdApp. Subclasses may override the notification title and content text for
 * each state.
 */
public class StdAppServiceManager extends StdManager {
    
    private static final String LOG_TAG = "StdAppServiceManager";
    
    /**
     * Also used as the notification channel id created in onStart3.
     */
    @NonNull
    public static final String SERVICE_NAME = LOG_TAG;
    
    //*********************************************************************************************
    // Intents 
    //*********************************************************************************************
    
    static class StdAppServiceIntents {
        /**
         * Every debug action starts with this prefix, built from the package and LOG_TAG, so the
         * toggle action reads com.ralrevio.support.managers.StdAppServiceManager.TOGGLE.
         */
        private static final String ACTION_PREFIX = "com.ralrevio.support.managers." + LOG_TAG + ".";
        
        static final String WORKOUT_IN_PROGRESS_ACTION = ACTION_PREFIX + "WORKOUT_IN_PROGRESS";
        static final String FWU_INSTALLING_ACTION = ACTION_PREFIX + "FWU_INSTALLING";
        static final String ONE_CONNECTING_ACTION = ACTION_PREFIX + "ONE_CONNECTING";
        static final String ALL_CONNECTED_ACTION = ACTION_PREFIX + "ALL_CONNECTED";
        /**
         * TOGGLE has no state of its own: the receiver maps it to ALL_CONNECTED followed by null.
         */
        static final String TOGGLE_ACTION = ACTION_PREFIX + "TOGGLE";
        static final String NULL_ACTION = ACTION_PREFIX + "NULL";
    }
    
    //*********************************************************************************************
    // Fields
    //*********************************************************************************************
    
    @NonNull
    private static final SensorQuery SUPPORTED_TYPES = new SensorQuery()
            .allowNetworkTypes(DeviceConstants.Transport.ANT, DeviceConstants.Transport.ANT_SHIMANO,
                    DeviceConstants.Transport.ANT_PIONEER, DeviceConstants.Transport.BTLE);
    
    /**
     * Activity that the notification's content intent opens.
     */
    @NonNull
    private final Class<? extends BaseActivity> activityClass;
    
    
    //*********************************************************************************************
    // Enums
    //*********************************************************************************************
    
    public enum ServiceState {
        
        // Priority order 
        
        WORKOUT_IN_PROGRESS,
        
        /**
         * refreshState applies this same order: a live workout wins over firmware installing,
         * which wins over connecting, which wins over all connected.
         */
        FWU_INSTALLING,
        ONE_CONNECTING,
        ALL_CONNECTED,
        ;
        
    }
    
    //*********************************************************************************************
    // Singleton
    //*********************************************************************************************
    
    @SuppressLint("StaticFieldLeak")
    private static StdAppServiceManager instance;
    
    /**
     * Fetched lazily from StdApp on first use and cached in a static field. While the field is
     * still null, each call asks StdApp again.
     */
    @NonNull
    public static StdAppServiceManager getInstance() {
        if (instance == null)
            instance = StdApp.getManager(StdAppServiceManager.class);
        
        return instance;
    }
    
    /**
     * Stores the activity class for createContentIntent; no receivers are attached until onStart3.
     */
    public StdAppServiceManager(@NonNull Context context, @NonNull Class<? extends BaseActivity> activityClass) {
        super(context);
        this.activityClass = activityClass;
    }
    
    //*********************************************************************************************
    // State
    //*********************************************************************************************
    
    @Nullable
    private ServiceState state;
    
    /**
     * Receivers are registered against the application context, so they stay attached until
     * onStop. No refresh runs here, so the state stays as it was until the first event arrives.
     */
    @CallSuper
    @Override
    protected void onStart3() {
        Log2.verbose(LOG_TAG, "onStart");
        
        Context appContext = getAppContext();
        
        workoutListener.attach(appContext);
        sensorListener.attach(appContext);
        profileListener.attach(appContext);
        discoveryListener.attach(appContext);
        intentReceiver.attach(appContext);
        
        // Notification channels exist only from API 26, so older devices skip this; the channel id
        // is SERVICE_NAME and its importance is low.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.createNotificationChannel(new NotificationChannel(
                                                     SERVICE_NAME,
                                                     "Acme Training",
                                                     NotificationManager.IMPORTANCE_LOW));
            }
        }
    }
    
    /**
     * Detaching all five receivers stops further refreshes. Resetting the state to null means that
     * after a restart the first non-null state starts the service again, even if it matches the
     * state held before stop.
     */
    @CallSuper
    @Override
    protected void onStop() {
        Log2.verbose(LOG_TAG, "onStop");
        
        workoutListener.detach();
        sensorListener.detach();
        profileListener.detach();
        discoveryListener.detach();
        intentReceiver.detach();
        
        setState(null);
    }
    
    /**
     * Returns the same title for every state; subclasses can override it.
     */
    @NonNull
    protected CharSequence getNotificationTitle(@NonNull ServiceState serviceState) {
        return "Acme Training";
    }
    
    /**
     * Each of the four states has a string resource. The default branch logs and returns empty
     * text, and is reached only by a value outside these four.
     */
    @NonNull
    protected CharSequence getNotificationContentText(@NonNull ServiceState serviceState) {
        switch (serviceState) {
        case WORKOUT_IN_PROGRESS:
            return getAppContext().getString(R.string.Workout_in_progress);
        case ALL_CONNECTED:
            return getAppContext().getString(R.string.Connected);
        case FWU_INSTALLING:
            return getAppContext().getString(R.string.Installing);
        case ONE_CONNECTING:
            return getAppContext().getString(R.string.Connecting);
        default:
            Log2.error(LOG_TAG, "getNotifContentText std app service state unknown state: " + serviceState);
            return "";
        }
    }
    
    /**
     * Builds a launcher-style intent for activityClass. FLAG_ACTIVITY_NEW_TASK is required because
     * the intent is started from the application context rather than an activity. Request code 0
     * makes every call refer to the same PendingIntent slot.
     */
    @Nullable
    public PendingIntent createContentIntent() {
        Context appContext = getAppContext();
        
        Intent intent = new Intent(appContext, activityClass);
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        return PendingIntent.getActivity(appContext, 0, intent, 0);
    }
    
    @Override
    @NonNull
    protected String getLogTag() {
        return LOG_TAG;
    }
    
    /**
     * Workout-in-progress and all-connected share the connected icon, and an unexpected state is
     * logged and also gets that icon.
     */
    @DrawableRes
    public int getNotificationSmallIcon(@NonNull ServiceState serviceState) {
        
        switch (serviceState) {
        case WORKOUT_IN_PROGRESS:
            return R.drawable.ic_bluetooth_connected_white_48dp;
        case ONE_CONNECTING:
            return R.drawable.ic_bluetooth_searching_white_48dp;
        case ALL_CONNECTED:
            return R.drawable.ic_bluetooth_connected_white_48dp;
        case FWU_INSTALLING:
            return R.drawable.ic_system_update_white_48dp;
        default:
            Log2.error(LOG_TAG, "getNotifSmallIcon std app service state unknown state: " + serviceState);
            return R.drawable.ic_bluetooth_connected_white_48dp;
        }
        
    }
    
    @Nullable
    public ServiceState getState() {
        return state;
    }
    
    /**
     * Example: with no live workout, sensor A connecting and sensor B installing firmware, the
     * result is FWU_INSTALLING, because installing is checked before connecting. A live workout
     * returns early without querying sensors, and an empty sensor list clears the state to null.
     */
    protected void refreshState() {
        if (WorkoutLiveStateManager.getInstance().getWorkoutCount() > 0) {
            setState(ServiceState.WORKOUT_IN_PROGRESS);
            return;
        }
        
        // Only sensors on the transports allowed by SUPPORTED_TYPES are considered.
        ArrayList<StdSensor> sensors = StdSensorManager.getInstance().getSensorsMatching(SUPPORTED_TYPES);
        
        if (sensors.isEmpty()) {
            setState(null);
        } else {
            boolean isFwuInstalling = false;
            boolean isSensorConnecting = false;
            
            // The flags are ORed over every sensor with no early exit, so a single installing or
            // connecting sensor is enough to set each one.
            for (StdSensor sensor : sensors) {
                isFwuInstalling |= sensor.getFwuStatus().isInstalling();
                isSensorConnecting |= sensor.getConnectionState().isConnecting();
            }
            
            if (isFwuInstalling) {
                setState(ServiceState.FWU_INSTALLING);
            } else if (isSensorConnecting) {
                setState(ServiceState.ONE_CONNECTING);
            } else {
                setState(ServiceState.ALL_CONNECTED);
            }
        }
    }
    
    /**
     * An equal state, including null to null, returns before logging, so frequent refreshes do not
     * restart the service.
     */
    protected void setState(@Nullable ServiceState newState) {
        if (Objects.equals(state, newState))
            return;
        
        Log2.verbose(LOG_TAG, "setState", state, "to", newState);
        
        state = newState;
        
        // Only non-null states reach StdAppService; setting null just records it and makes no call
        // to the service.
        if (newState != null) {
            StdAppService.startService(getAppContext(), state);
        }
    }

    //*********************************************************************************************
    // Monitors attached sensors
    //*********************************************************************************************
    
    @NonNull
    private final StdSensor.StdSensorReceiver sensorListener = new StdSensor.StdSensorReceiver() {
        
        // Sensor callbacks use their arguments only for logging and recompute the whole state
        // through refreshState.
        @Override
        protected void onConnectionStateChanged(int sensorId,
                                                @NonNull DeviceStatus.ConnectionState oldValue) {
            Log2.verbose(LOG_TAG, "<< StdSensor onConnectionStateChanged", sensorId, oldValue);
            refreshState();
        }
        
        @Override
        protected void onFwuStatusChanged(int sensorId) {
            Log2.verbose(LOG_TAG, "<< StdSensor onFwuStatusChanged", sensorId);
            refreshState();
        }
        
    };
    
    //*********************************************************************************************
    // Monitors workouts 
    //*********************************************************************************************
    
    @NonNull
    private final WorkoutLiveStateManager.LiveStateReceiver workoutListener = new WorkoutLiveStateManager.LiveStateReceiver() {
        
        // newValue and workoutSource are only logged; refreshState reads the live workout count
        // itself.
        @Override
        protected void onLiveStateChanged(@NonNull WorkoutId workoutId,
                                          @NonNull WorkoutLiveStateManager.LiveState newValue,
                                          @NonNull WorkoutLiveStateManager.WorkoutSource workoutSource) {
            Log2.info(LOG_TAG, "<< StdWorkoutLiveStateManager onLiveWorkoutStateChanged", workoutId, workoutSource);
            refreshState();
        }
        
        @Override
        protected void onNotLive(@NonNull WorkoutId workoutId) {
            Log2.info(LOG_TAG, "<< StdWorkoutLiveStateManager onNotLive", workoutId);
            refreshState();
        }
        
    };

    //*********************************************************************************************
    // Monitors discovery
    //*********************************************************************************************

    @NonNull
    private final StdDiscoveryManager.DiscoveryBroadcastReceiver discoveryListener = new StdDiscoveryManager.DiscoveryBroadcastReceiver() {

        // A discovery change triggers a refresh even though the discovering flag is not part of
        // the computed state.
        @Override
        protected void onDiscoveringChanged(boolean isDiscovering) {
            Log2.verbose(LOG_TAG, "<< StdDiscoveryManager onDiscoveryStateChanged isDiscovering=" + isDiscovering);
            refreshState();
        }
    };

    //*********************************************************************************************
    // Monitors paired sensors 
    //*********************************************************************************************

    @NonNull
    private final StdSensorProfileManager.ProfileBroadcasts profileListener = new StdSensorProfileManager.ProfileBroadcasts() {

        // Pairing and unpairing both trigger a full recompute; profileId and broadcastType are
        // only logged.
        @Override
        protected void onPaired(int profileId, @Nullable String broadcastType) {
            Log2.verbose(LOG_TAG, "<< StdSensorProfileManager onSensorPaired", profileId, broadcastType);
            refreshState();
        }

        @Override
        protected void onUnpaired(int profileId, @Nullable String broadcastType) {
            Log2.verbose(LOG_TAG, "<< StdSensorProfileManager onSensorUnpaired", profileId, broadcastType);
            refreshState();
        }
    };
    
    //*********************************************************************************************
    // Intent Receiver  
    //*********************************************************************************************

    @NonNull
    private final SimpleReceiver intentReceiver = new SimpleReceiver() {
        
        // The filter accepts just the six debug actions defined in StdAppServiceIntents.
        @Override
        protected void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(StdAppServiceIntents.WORKOUT_IN_PROGRESS_ACTION);
            filter.addAction(StdAppServiceIntents.FWU_INSTALLING_ACTION);
            filter.addAction(StdAppServiceIntents.ONE_CONNECTING_ACTION);
            filter.addAction(StdAppServiceIntents.ALL_CONNECTED_ACTION);
            filter.addAction(StdAppServiceIntents.TOGGLE_ACTION);
            filter.addAction(StdAppServiceIntents.NULL_ACTION);
        }
        
        // Maps the action to a code, then the code to a state change. An unknown action gets -1,
        // which matches no case and changes nothing. A forced state lasts only until the next
        // listener event runs refreshState.
        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            Log2.warn(LOG_TAG, "onReceive", action);
            
            int actionCode;
            
            switch (action) {
            case StdAppServiceIntents.WORKOUT_IN_PROGRESS_ACTION:
                actionCode = 0;
                break;
            case StdAppServiceIntents.FWU_INSTALLING_ACTION:
                actionCode = 1;
                break;
            case StdAppServiceIntents.ONE_CONNECTING_ACTION:
                actionCode = 2;
                break;
            case StdAppServiceIntents.ALL_CONNECTED_ACTION:
                actionCode = 3;
                break;
            case StdAppServiceIntents.TOGGLE_ACTION:
                actionCode = 4;
                break;
            case StdAppServiceIntents.NULL_ACTION:
                actionCode = 5;
                break;
            default:
                actionCode = -1;
                break;
            }
            
            switch (actionCode) {
            case 0:
                setState(ServiceState.WORKOUT_IN_PROGRESS);
                break;
            case 1:
                setState(ServiceState.FWU_INSTALLING);
                break;
            case 2:
                setState(ServiceState.ONE_CONNECTING);
                break;
            case 3:
                setState(ServiceState.ALL_CONNECTED);
                break;
            // Example: from null, the first call starts the service with ALL_CONNECTED and the
            // second sets the field back to null without a service call. From ALL_CONNECTED, the
            // first call does nothing and only the reset happens.
            case 4:
                setState(ServiceState.ALL_CONNECTED);
                setState(null);
                break;
            case 5:
                setState(null);
                break;
            }
        }
    };
    
    
}
