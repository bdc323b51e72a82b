/*
 * Posts "upgrade required" notifications for sensors, turns the tapped notification's intent back
 * into a confirmation dialog, and acts on the user's confirmation. All state is static and set by
 * the app: setNotificationConfig must run before either show method, or nothing is posted, and
 * setListener supplies the callback that remote requests depend on. Notification ids are derived
 * from sensor ids, so confirming a dialog can cancel the matching notification. A confirmed local
 * upgrade is started directly on the StdSensor, with the listener told afterwards. A confirmed
 * remote upgrade is handed entirely to the listener.
 */
package app.sensor.std;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import app.log.Log2;
import app.resources.SensorResources;
import com.ralrevio.boltcompanion.R;
import app.sensor.model.DeviceType;
import app.sensor.processor.FirmwareUpgradeProcessor;
import app.sensor.processor.FirmwareVersionProcessor;
import app.sensor.processor.RemoteSensor;

import com.ralrevio.crux.codecs.bolt.CruxBoltSensorId;
import com.ralrevio.support.view.Dialogs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Allows the UI layer to prompt and handle the FWU of a local or remote sensor.
 * <p>
 * NORMAL FLOW:
 * 1/ When a fwu is required a post notification is triggered and the user taps it to open the app. (showLocalFwuNotification / showRemoteFwuNotification)
 * 2/ The activity receives the intent and calls handleFwuIntent (handleLocalFwuIntent / handleRemoteFwuIntent)
 * 3/ handleFwuIntent calls requestLocalFwu / requestRemoteFwu to prompt the user.
 * 4/ The onConfirmation may call the FwuListener for further action.
 */
public class SensorFwuUserRequest {

    @NonNull
    private static final String LOG_TAG = "StdSensorFwuUserRequest";

    /**
     * Local ids are this base plus 100 per sensor id, which keeps them apart from the remote range
     * for small sensor ids.
     */
    private static final int LOCAL_NOTIFICATION_ID_BASE = 30000;
    /**
     * Remote ids are this base plus 1000 per proxy id, plus the remote id's hash.
     */
    private static final int REMOTE_NOTIFICATION_ID_BASE = 20000;

    /**
     * Int extra read by handleLocalFwuIntent; -1 in the intent is treated as absent.
     */
    private static final String EXTRA_LOCAL_SENSOR_ID = "LOCAL_SENSOR_ID";
    /**
     * Int extra that, together with EXTRA_REMOTE_SENSOR_ID, marks an intent as a remote upgrade
     * request.
     */
    private static final String EXTRA_PROXY_SENSOR_ID = "PROXY_SENSOR_ID";
    /**
     * Key under which CruxBoltSensorId writes and reads the remote sensor id in the intent.
     */
    private static final String EXTRA_REMOTE_SENSOR_ID = "REMOTE_SENSOR_ID";

    /**
     * Returns true if the intent was a local or remote FWU intent.
     */
    public static boolean handleFwuIntent(@NonNull Activity activity, @NonNull Intent intent) {
        // The remote check runs first, so an intent carrying both local and remote extras is
        // handled as remote only.
        if (handleRemoteFwuIntent(activity, intent)) return true;
        if (handleLocalFwuIntent(activity, intent)) return true;
        return false;
    }

    /////////////////////////////////////////////////////////////////////////////
    // NORMAL FLOW
    /////////////////////////////////////////////////////////////////////////////

    private static boolean handleLocalFwuIntent(@NonNull Activity activity, @NonNull Intent intent) {
        // A missing extra yields the -1 default, so the intent is reported as not ours and the
        // caller can handle it another way.
        int localSensorId = intent.getIntExtra(EXTRA_LOCAL_SENSOR_ID, -1);
        if (localSensorId == -1) {
            return false;
        }
        // The sensor must still be known to the manager when the intent arrives; if not, the
        // intent is declined after logging.
        StdSensor sensor = StdSensorManager.getInstance().getSensorById(localSensorId);
        if (sensor == null) {
            Log2.vValues(LOG_TAG, "checkIntentForLocalFwu no sensor", localSensorId);
            return false;
        }
        Log2.vValues(LOG_TAG, "checkIntentForLocalFwu", sensor);
        requestLocalFwu(activity, sensor);
        return true;
    }

    private static boolean handleRemoteFwuIntent(@NonNull Activity activity, @NonNull Intent intent) {
        int proxySensorId = intent.getIntExtra(EXTRA_PROXY_SENSOR_ID, -1);
        // Both the proxy id and the remote id must be present; either one missing means the intent
        // is not a remote upgrade request.
        CruxBoltSensorId remoteSensorId = CruxBoltSensorId.fromIntent(intent, EXTRA_REMOTE_SENSOR_ID);
        if ((proxySensorId == -1) || (remoteSensorId == null)) {
            return false;
        }
        // Both extras are removed before the dialog is shown, so passing the same intent again,
        // such as on a later handleFwuIntent call, no longer matches as remote.
        intent.removeExtra(EXTRA_PROXY_SENSOR_ID);
        intent.removeExtra(EXTRA_REMOTE_SENSOR_ID);
        Log2.vValues(LOG_TAG, "checkIntentForRemoteFwu proxySensorId=" + proxySensorId, "remoteSensorId=" + remoteSensorId);
        requestRemoteFwu(activity, proxySensorId, remoteSensorId);
        return true;
    }

    /////////////////////////////////////////////////////////////////////////////
    // Post Notifications
    /////////////////////////////////////////////////////////////////////////////

    /**
     * Called to show a fwu notification for a local sensor (that needs a fwu).
     * Tapping the notification opens the update activity with the sensor id extra, which handleFwuIntent picks up.
     */
    public static void showLocalFwuNotification(@NonNull Context context, @NonNull StdSensor sensor) {
        // With no update activity configured there is nothing for the notification to open, so it
        // is not posted.
        if (updateActivityClass == null) {
            return;
        }
        final int sensorId = sensor.getSensorId();
        final DeviceType deviceType = sensor.getSensorType();
        final String displayName = sensor.getDisplayName();

        // A left pedal whose sensor-entry list is empty gets no notification, matching the same
        // check in requestLocalFwu.
        if (sensor.getSensorType() == DeviceType.WAHOO_POWER_PEDALS_LEFT) {
            if (sensor.getSensorEntries(true).size() == 0) {
                // Nothing to show for a left pedal without sensor entries
                return;
            }
        }

        // Only the sensor id travels in the intent; the sensor is looked up again when the intent
        // comes back, so the notification holds no sensor object.
        Intent intent = new Intent(context, updateActivityClass);
        intent.putExtra(EXTRA_LOCAL_SENSOR_ID, sensorId);

        // For example, sensor id 3 posts under id 30000 + 300 = 30300, the same id requestLocalFwu
        // cancels on confirmation.
        postNotification(context, localNotificationId(sensorId), intent, deviceType, displayName);
    }

    /**
     * Called to show a fwu notification for a remote sensor (that needs a fwu).
     * Tapping the notification opens the update activity with the sensor id extras, which handleFwuIntent picks up.
     */
    public static void showRemoteFwuNotification(@NonNull Context context, int proxySensorId, @NonNull CruxBoltSensorId remoteSensorId) {
        if (updateActivityClass == null) {
            return;
        }
        // The proxy and its remote entry are resolved now only to get the device type and display
        // name for the notification; each failure logs an error and posts nothing.
        StdSensor proxySensor = StdSensorManager.getInstance().getSensorById(proxySensorId);
        if (proxySensor == null) {
            Log2.eValue(LOG_TAG, "checkShowRemoteFwuNotif no proxySensor", proxySensorId);
            return;
        }
        RemoteSensor remoteSensor = proxySensor.getBoltEntry(remoteSensorId);
        if (remoteSensor == null) {
            Log2.eValues(LOG_TAG, "checkShowRemoteFwuNotif no remoteSensor", remoteSensorId, "in", proxySensor);
            return;
        }

        final DeviceType deviceType = remoteSensor.getProductType();
        final String displayName = remoteSensor.getDisplayName(context);

        Intent intent = new Intent(context, updateActivityClass);
        intent.putExtra(EXTRA_PROXY_SENSOR_ID, proxySensorId);
        // The remote id is written under EXTRA_REMOTE_SENSOR_ID so CruxBoltSensorId.fromIntent can
        // read it back in handleRemoteFwuIntent.
        remoteSensorId.populateIntent(intent, EXTRA_REMOTE_SENSOR_ID);

        postNotification(context, remoteNotificationId(proxySensorId, remoteSensorId), intent, deviceType, displayName);
    }

    private static int localNotificationId(int sensorId) {
        // For example, sensorId 5 gives 30000 + 500 = 30500.
        return LOCAL_NOTIFICATION_ID_BASE + (100 * sensorId);
    }

    private static int remoteNotificationId(int proxySensorId, @NonNull CruxBoltSensorId remoteSensorId) {
        // For example, proxy id 2 gives 20000 + 2000 = 22000 plus the remote id's hashCode;
        // requestRemoteFwu recomputes this from the same two ids to cancel the notification.
        return REMOTE_NOTIFICATION_ID_BASE + (1000 * proxySensorId) + remoteSensorId.hashCode();
    }

    /////////////////////////////////////////////////////////////////////////////
    // Callback Interface
    /////////////////////////////////////////////////////////////////////////////

    public interface FwuListener {

        /**
         * Called after a confirmed local upgrade, once startFwu (and beginAutoFwu, where it
         * applies) has run.
         */
        void onLocalUpgradeConfirmed(int sensorId);

        /**
         * Called on confirmation for any remote device type other than a left pedal; the listener
         * is expected to perform the upgrade.
         */
        void onRemoteUpgradeConfirmed(int proxyId, @NonNull CruxBoltSensorId remoteSensorId);

        /**
         * Receives the left pedal id first and the right pedal id second.
         */
        void onPedalUpgradeConfirmed(int proxyId, @NonNull List<CruxBoltSensorId> remoteSensorIds);
    }

    /////////////////////////////////////////////////////////////////////////////
    // App overrides
    /////////////////////////////////////////////////////////////////////////////

    private static @Nullable
    FwuListener listener;

    private static @Nullable
    Class<? extends Activity> updateActivityClass;// no notification is posted while this is null

    private static @androidx.annotation.DrawableRes
    int notificationIconResId;// 0 means no large icon is set on the notification

    /**
     * Provide a callback to be notified of an upgrade confirmation.
     */
    public static void setListener(@Nullable FwuListener listener) {
        // The value is read again inside dialog callbacks, so clearing it while a dialog is open
        // stops the confirmation from reaching any listener.
        SensorFwuUserRequest.listener = listener;
    }

    /**
     * Provide the activity used to deal with firmware upgrade.
     * The activity is opened from a notification and should pass its intent to handleFwuIntent.
     */
    public static void setNotificationConfig(@androidx.annotation.DrawableRes int notificationIconResId, @NonNull Class<? extends Activity> updateActivityClass) {
        // Both values are read each time a notification is posted, so changes apply to the next
        // post only.
        SensorFwuUserRequest.notificationIconResId = notificationIconResId;
        SensorFwuUserRequest.updateActivityClass = updateActivityClass;
    }

    private static @Nullable
    String getSupportUrl(@NonNull DeviceType deviceType) {
        // A non-null result only decides whether the dialogs offer an Info button; the four listed
        // device types share three entries, and every other type gets none.
        switch (deviceType) {
            case WAHOO_ELEMNT_BOLT2:
            case WAHOO_ELEMNT_BOLT:
                return "https://support.example/hc/en-us/articles/bolt-software-updates";

            case WAHOO_ELEMNT_ROAM:
                return "https://support.example/hc/en-us/articles/roam-software-updates";

            case WAHOO_ELEMNT:
                return "http://support.example/hc/en-us/articles/software-updates";

            default:
                return null;
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    // Notifications
    /////////////////////////////////////////////////////////////////////////////

    private static void postNotification(@NonNull Context context, int notificationId, @NonNull Intent intent, @NonNull DeviceType deviceType, @NonNull String displayName) {
        // Notifications are built on the channel id "StdAppServiceManager", with a small icon
        // chosen per device type.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "StdAppServiceManager");
        builder.setSmallIcon(SensorResources.getIcon(deviceType, true));
        // A resource id of 0 skips decoding, so no large icon is set.
        if (notificationIconResId != 0) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), notificationIconResId);
            builder.setLargeIcon(bitmap);
        }
        String title = context.getString(R.string.Sensor_Upgrade_Required);
        builder.setContentTitle(title);
        builder.setContentText(displayName);
        builder.setTicker(title);
        // A fixed time of 0 is set instead of the posting time.
        builder.setWhen(0);
        // The notification is dismissed when tapped.
        builder.setAutoCancel(true);

        // Action, category and FLAG_ACTIVITY_NEW_TASK are added to the caller's intent; the
        // new-task flag is needed because the activity is started from outside any existing
        // activity.
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The notification id doubles as the request code, so each sensor gets its own
        // PendingIntent rather than one that differs only by extras and would be shared.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, 0);
        builder.setContentIntent(pendingIntent);

        final Notification notification = builder.build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with the same id replaces the earlier notification for that sensor instead
        // of adding a second one.
        notificationManager.notify(notificationId, notification);
    }

/////////////////////////////////////////////////////////////////////////////
    // REQUEST LOCAL
/////////////////////////////////////////////////////////////////////////////

    public static void requestLocalFwu(@NonNull final Activity activity, @NonNull final StdSensor sensor) {
        final SensorFwuStatus status = sensor.getFwuStatus();
        // Only status state 4 leads to a prompt; any other state is logged and ignored.
        if (status.getState() != 4) {
            Log2.i(LOG_TAG, "requestFwu", status, "nothing to do");
            return;
        }

        // Health state 4: battery too low for an update
        if (sensor.getHealthCheckState() == 4) {
            Log2.v(LOG_TAG, "requestFwu sensor's battery is too low for an update");
            return;
        }

        // A left pedal with no sensor entries is skipped here too, so a notification that was
        // posted earlier can still end with no dialog.
        if (sensor.getSensorType() == DeviceType.WAHOO_POWER_PEDALS_LEFT) {
            if (sensor.getSensorEntries(true).size() == 0) {
                // Nothing to show for a left pedal without sensor entries
                return;
            }
        }

        final DeviceType deviceType = sensor.getSensorType();

        // A null firmware name becomes "", so the formatted line never shows the text "null".
        final String currentVersion = String.format(activity.getString(R.string.Current_Version), status.getFirmwareName() != null ? status.getFirmwareName() : "");

        final String availableVersion = String.format(activity.getString(R.string.Available_Version), status.getFirmwareVersion() != null ? status.getFirmwareVersion() : "");

        final String title = sensor.getDisplayName();
        final String message = currentVersion + "\n\n" + availableVersion;
        // The Info button appears only for device types that have a support entry; a null neutral
        // value leaves it out.
        final @Nullable Integer neutral = (getSupportUrl(deviceType) != null) ? R.string.Info : null;
        final int positive = R.string.Update;
        final int negative = R.string.Cancel;
        Log2.v(LOG_TAG, ">> UserRequest confirm in userRequestLocalFwu");
        // Only the positive button is handled here, so choosing Cancel or Info does not start an
        // upgrade.
        Dialogs.showDialogWithNeutral(activity, 0, title, message, positive, neutral, negative, new Dialogs.ButtonCallback() {
            @Override
            protected void onPositive() {
                Log2.v(LOG_TAG, "<< UserRequest onConfirmation in userRequestLocalFwu");

                // ELEMNT devices don't fall back to automatic FWU when the manual start fails
                boolean canStartFwuManually;
                switch (deviceType) {
                    case WAHOO_ELEMNT_BOLT2:
                    case WAHOO_ELEMNT_BOLT:
                    case WAHOO_ELEMNT_ROAM:
                    case WAHOO_ELEMNT:
                        canStartFwuManually = true;
                        break;

                    default:
                        canStartFwuManually = false;
                        break;
                }

                Log2.vValues(LOG_TAG, "onConfirmation", deviceType);

                // The notification is cancelled by recomputing localNotificationId, which works
                // because it derives from the same sensor id used when posting.
                final NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(localNotificationId(sensor.getSensorId()));
                }
                Log2.v(LOG_TAG, "userRequestLocalFwu using in-app FWU");
                // If startFwu returns false, the four device types listed above are left as they
                // are; every other type falls back to beginAutoFwu.
                if (sensor.startFwu()) {
                    Log2.v(LOG_TAG, "userRequestLocalFwu startFwu OK");
                } else if (!canStartFwuManually) {
                    Log2.v(LOG_TAG, "userRequestLocalFwu startFwu FAILED, setAutoFwu");
                    sensor.beginAutoFwu();
                }
                // The listener is told after every confirmation, whether the start succeeded or
                // not.
                if (listener != null) {
                    listener.onLocalUpgradeConfirmed(sensor.getSensorId());
                }
            }
        });
    }

    /**
     * Asks the user to upgrade the sensor to the given firmware version.
     */
    public static void requestFirmwareVersionFwu(@NonNull final Activity activity, @NonNull final StdSensor sensor, @NonNull final String firmwareVersion) {
        // Both processors must be present on the sensor before any dialog is shown; a missing one
        // is logged as an error and the request is dropped.
        final FirmwareVersionProcessor fwVersionProcessor = sensor.getProcessor(FirmwareVersionProcessor.class);
        if (fwVersionProcessor == null) {
            Log2.e(LOG_TAG, "userRequestLocalFwu(" + firmwareVersion + ") version processor is null");
            return;
        }

        final FirmwareUpgradeProcessor upgradeFw = sensor.getProcessor(FirmwareUpgradeProcessor.class);
        if (upgradeFw == null) {
            Log2.e(LOG_TAG, "userRequestLocalFwu(" + firmwareVersion + ") upgrade processor is null");
            return;
        }

        // The current version comes from the version processor, not from the FWU status, and null
        // becomes "".
        final String currentVersion = String.format(activity.getString(R.string.Current_Version), fwVersionProcessor.getFirmwareVersion() != null ? fwVersionProcessor.getFirmwareVersion() : "");

        // The target version is shown exactly as the caller passed it.
        final String availableVersion = String.format(activity.getString(R.string.Available_Version), firmwareVersion);

        final String title = sensor.getDisplayName();
        final String message = currentVersion + "\n\n" + availableVersion;
        final @Nullable Integer neutral = (getSupportUrl(sensor.getSensorType()) != null) ? R.string.Info : null;
        final int positive = R.string.Update;
        final int negative = R.string.Cancel;
        Log2.v(LOG_TAG, ">> UserRequest confirm in userRequestLocalFwu");
        Dialogs.showDialogWithNeutral(activity, 0, title, message, positive, neutral, negative, new Dialogs.ButtonCallback() {
            @Override
            protected void onPositive() {
                Log2.v(LOG_TAG, "<< UserRequest onConfirmation in userRequestLocalFwu");
                final NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(localNotificationId(sensor.getSensorId()));
                }
                Log2.v(LOG_TAG, "userRequestLocalFwu using in-app FWU: firmwareVersion");
                // Unlike requestLocalFwu, a failed start always falls back to beginAutoFwu,
                // whatever the device type, and no listener is called.
                if (sensor.startFwuWith(firmwareVersion)) {
                    Log2.v(LOG_TAG, "userRequestLocalFwu startFwu OK: firmwareVersion");
                } else {
                    Log2.v(LOG_TAG, "userRequestLocalFwu startFwu FAILED: firmwareVersion, setAutoFwu");
                    sensor.beginAutoFwu();
                }

            }
        });
    }


    /////////////////////////////////////////////////////////////////////////////
    // REQUEST REMOTE
    /////////////////////////////////////////////////////////////////////////////

    public static void requestRemoteFwu(@NonNull final Activity activity, int proxySensorId, @NonNull final CruxBoltSensorId remoteSensorId) {
        // A remote upgrade is performed only through the listener, so without one the dialog would
        // have nothing to act on and is not shown.
        if (listener == null) {
            Log2.v(LOG_TAG, "userRequestRemoteFwu no listener.. cannot do anything with user response to this request");
            return;
        }

        StdSensor proxySensor = StdSensorManager.getInstance().getSensorById(proxySensorId);
        if (proxySensor == null) {
            Log2.v(LOG_TAG, "userRequestRemoteFwu no proxy sensor");
            return;
        }
        final StdSensor finalProxySensor = proxySensor;

        final RemoteSensor remoteSensor = proxySensor.getBoltEntry(remoteSensorId);
        if (remoteSensor == null) {
            Log2.v(LOG_TAG, "userRequestRemoteFwu no remote sensor");
            return;
        }
        final RemoteSensor finalRemoteSensor = remoteSensor;

        final int batteryPercent = remoteSensor.getBatteryPercent();
        // -1 skips the battery check; any other value below 20 blocks the prompt, for example 15
        // is blocked while 20 is allowed.
        if ((batteryPercent != -1) && (batteryPercent < 20)) {
            Log2.v(LOG_TAG, "userRequestRemoteFwu sensor's battery is too low for an update");
            return;
        }

        final DeviceType deviceType = remoteSensor.getProductType();

        // A right pedal never prompts on its own; it is included in the left pedal's confirmation
        // instead.
        if (deviceType == DeviceType.WAHOO_POWER_PEDALS_RIGHT) {
            // Pedals are updated through the left pedal
            return;
        }

        // The connected sensors are captured now and searched for the right pedal when the user
        // confirms.
        final Collection<RemoteSensor> children = remoteSensor.getAllConnected();

        if (deviceType == DeviceType.WAHOO_POWER_PEDALS_LEFT) {
            if (children.size() == 0) {
                // Nothing to show for a left pedal without connected sensors
                return;
            }
        }

        // The remote firmware version is formatted as returned, while a null upgrade name is
        // replaced by "".
        final String currentVersion = String.format(
                activity.getString(R.string.Current_Version),
                remoteSensor.getFirmwareVersion());

        final String availableVersion = String.format(
                activity.getString(R.string.Available_Version),
                (remoteSensor.getUpgradeName() != null) ? remoteSensor.getUpgradeName() : "");

        final String title = remoteSensor.getDisplayName(activity);
        final String message = currentVersion + "\n\n" + availableVersion;
        final @Nullable Integer neutral = getSupportUrl(deviceType) != null ? R.string.Info : null;
        final int positive = R.string.Update;
        final int negative = R.string.Cancel;
        Log2.v(LOG_TAG, ">> UserRequest confirm in userRequestLocalFwu");
        Dialogs.showDialogWithNeutral(activity, 0, title, message, positive, neutral, negative, new Dialogs.ButtonCallback() {
            @Override
            protected void onPositive() {
                Log2.vValues(LOG_TAG, "onConfirmation", deviceType);

                final NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    // The cancel id is recomputed from the proxy's and the remote entry's own ids,
                    // so it matches the posted id when those equal the ids used in
                    // showRemoteFwuNotification.
                    notificationManager.cancel(remoteNotificationId(finalProxySensor.getSensorId(), finalRemoteSensor.getSensorId()));
                }

                // The listener is checked again because it may have been changed through
                // setListener while the dialog was open.
                if (listener != null) {
                    if (deviceType == DeviceType.WAHOO_POWER_PEDALS_LEFT) {
                        RemoteSensor rhs = null;
                        // The first connected child whose type is right pedal is used; if none is
                        // found, the confirmation is dropped after logging and the notification
                        // stays cancelled.
                        for (RemoteSensor child : children) {
                            if (child.getProductType() == DeviceType.WAHOO_POWER_PEDALS_RIGHT) {
                                rhs = child;
                                break;
                            }
                        }
                        if (rhs == null) {
                            Log2.v(LOG_TAG, "userRequestRemoteFwu no right pedal among connected sensors");
                            return;
                        }
                        // The list always holds exactly two ids, left pedal first and right pedal
                        // second.
                        List<CruxBoltSensorId> remoteSensorIds = new ArrayList<>();
                        remoteSensorIds.add(remoteSensor.getSensorId());
                        remoteSensorIds.add(rhs.getSensorId());
                        listener.onPedalUpgradeConfirmed(finalProxySensor.getSensorId(), remoteSensorIds);
                    } else {
                        // For every other remote type, only the single remote id is passed.
                        listener.onRemoteUpgradeConfirmed(finalProxySensor.getSensorId(), finalRemoteSensor.getSensorId());
                    }
                }
            }
        });
    }

}
