/*
 * Turns a BluetoothLeAdvertiser into the start/stop lifecycle of a GATT server and reports
 * outcomes to an AdvertiserCallback listener. start builds three pieces: advertise data holding
 * one service UUID, connectable low-power settings with no timeout, and a scan response holding
 * the device name. If all three build, it passes them with one shared AdvertiseCallback, and the
 * result comes back asynchronously through that callback. stop reuses the same callback so Android
 * can find the advertising set, and close only logs.
 */
package app.ble.queue.adapter;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.ParcelUuid;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

import java.util.UUID;

/**
 * Starts and stops BLE advertising through the Android {@link BluetoothLeAdvertiser}.
 */

class BleAdvertiser implements GattServerLifecycle
    {
    @NonNull
    private static final String LOG_TAG = "BluetoothLeAdvertiserAndroid";

    @NonNull
    private final BluetoothLeAdvertiser advertiser;

    @NonNull
    private final AdvertiserCallback listener;

    /**
     * One instance serves both calls, because stopAdvertising identifies the advertising to end by
     * the callback object that was given to startAdvertising.
     */
    @NonNull
    private final AdvertiseCallback callback = new AdvertiseCallback()
        {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect)
            {
            listener.onAdvertisingStarted();
            }

        @Override
        public void onStartFailure(int errorCode)
            {
            String description = errorCodeToString(errorCode);

            // ALREADY_STARTED is logged only at verbose level and reported to the listener as
            // onAdvertisingFailed. Every other code is logged as an error and reported as
            // onAdvertisingStopped, so the listener never hears the specific code.
            switch (errorCode)
                {
                case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED:
                    Log2.verbose(LOG_TAG, "<< AdvertiseCallback onStartFailure", description);
                    listener.onAdvertisingFailed();
                    break;

                default:
                    Log2.error(LOG_TAG, "<< AdvertiseCallback onStartFailure", description);
                    listener.onAdvertisingStopped();
                    break;
                }
            }
        };

    /**
     * Nothing is advertised until start is called.
     */
    public BleAdvertiser(@NonNull BluetoothLeAdvertiser advertiser, @NonNull AdvertiserCallback listener)
        {
        this.advertiser = advertiser;
        this.listener = listener;
        }


    /**
     * The advertisement carries only one service UUID, built by ServiceTypes.toUuid from a fixed
     * number. Leaving out the device name and TX power keeps the packet small. Any exception is
     * logged and gives null, which start treats as a reason not to advertise.
     */
    @Nullable
    private static AdvertiseData createAdvertiseData()
        {
        AdvertiseData result;
        try
            {
            UUID serviceUuid = ServiceTypes.toUuid(60934);

            AdvertiseData.Builder builder = new AdvertiseData.Builder();

            builder.addServiceUuid(new ParcelUuid(serviceUuid));
            builder.setIncludeDeviceName(false);
            builder.setIncludeTxPowerLevel(false);

            result = builder.build();
            }
        catch (Exception e)
            {
            result = null;
            Log2.error(LOG_TAG, "getAdvertiseData Exception", e);
            e.printStackTrace();
            }
        return result;
        }

    /**
     * The device name goes here instead of the main advertisement, so it is sent only to scanners
     * that request a scan response. Null on any exception, as with the other builders.
     */
    @Nullable
    private static AdvertiseData createScanResponseData()
        {
        AdvertiseData result;
        try
            {
            AdvertiseData.Builder builder = new AdvertiseData.Builder();
            builder.setIncludeDeviceName(true);
            builder.setIncludeTxPowerLevel(false);

            result = builder.build();
            }
        catch (Exception e)
            {
            result = null;
            Log2.error(LOG_TAG, "getScanRspBoltApp Exception", e);
            e.printStackTrace();
            }
        return result;
        }

    /**
     * Returns null if building throws, and start then returns without advertising.
     */
    @Nullable
    private static AdvertiseSettings createAdvertiseSettings()
        {
        AdvertiseSettings result;
        try
            {
            AdvertiseSettings.Builder builder = new AdvertiseSettings.Builder();

            //  Advertise at a middling rate.
            builder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED);

            //  Advertise at a low power.
            builder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_LOW);

            //  We will accept connections.
            builder.setConnectable(true);

            //  We are advertising indefinitely.
            builder.setTimeout(0);

            result = builder.build();
            }
        catch (Exception e)
            {
            result = null;
            Log2.error(LOG_TAG, "getAdvSettings Exception", e);
            e.printStackTrace();
            }
        return result;
        }

    /**
     * Turns a failure code into a log label. For example, ADVERTISE_FAILED_DATA_TOO_LARGE gives
     * "DATA_TOO_LARGE", and an unlisted code such as 42 gives "UNKNOWN_42".
     */
    private static String errorCodeToString(int errorCode)
        {
        String result;

        switch (errorCode)
            {
            case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED:
                result = "ALREADY_STARTED";
                break;

            case AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE:
                result = "DATA_TOO_LARGE";
                break;

            case AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                result = "FEATURE_UNSUPPORTED";
                break;

            case AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR:
                result = "INTERNAL_ERROR";
                break;

            case AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                result = "TOO_MANY_ADVERTISERS";
                break;

            default:
                result = "UNKNOWN_" + Integer.toString(errorCode);
                break;
            }

        return result;
        }

    /**
     * Data, settings and scan response must all build, or start returns after logging, without
     * calling startAdvertising or the listener. Otherwise the listener hears through the callback,
     * or hears of a stop if startAdvertising throws.
     */
    @Override
    public void start()
        {
        Log2.verbose(LOG_TAG, "startAdvertisingBoltApp");

        // The pieces are built in this order, and the first null ends the call. A settings failure
        // therefore means the scan response is never built.
        AdvertiseData advDataBoltApp = createAdvertiseData();
        if (advDataBoltApp == null)
            {
            Log2.error(LOG_TAG, "startAdvertisingBoltApp no advData");
            return;
            }

        AdvertiseSettings advSettingsBoltApp = createAdvertiseSettings();
        if (advSettingsBoltApp == null)
            {
            Log2.error(LOG_TAG, "startAdvertisingBoltApp no advSettings");
            return;
            }

        AdvertiseData scanRspBoltApp = createScanResponseData();
        if (scanRspBoltApp == null)
            {
            Log2.error(LOG_TAG, "startAdvertisingBoltApp no scanRsp");
            return;
            }

        try
            {
            // The outcome arrives later, on onStartSuccess or onStartFailure. An exception here is
            // logged and reported to the listener as advertising stopped.
            this.advertiser.startAdvertising(advSettingsBoltApp, advDataBoltApp, scanRspBoltApp, this.callback);
            }
        catch (Exception e)
            {
            Log2.error(LOG_TAG, "startAdvertisingBoltApp Exception", e);
            e.printStackTrace();
            listener.onAdvertisingStopped();
            }
        }

    /**
     * Exceptions are logged and swallowed, and the listener is not notified, so a caller cannot
     * tell whether stopping worked.
     */
    @Override
    public void stop()
        {
        Log2.verbose(LOG_TAG, "stopAdvertising");
        try
            {
            this.advertiser.stopAdvertising(this.callback);
            }
        catch (Exception e)
            {
            Log2.error(LOG_TAG, "stopAdvertising Exception", e);
            e.printStackTrace();
            }
        }

    /**
     * Does not call stop, so a caller that wants advertising ended must call stop before close.
     */
    @Override
    public void close()
        {
        Log2.verbose(LOG_TAG, "close");
        }
    }
