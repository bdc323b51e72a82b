package com.dsi.ant.plugins.antplus.pcc;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController.AsyncScanResultReceiver;
import com.dsi.ant.plugins.antplus.pccbase.ExportCallbacks;
import com.dsi.ant.plugins.antplus.pccbase.ExportCallbacks.AccessResultReceiver;
import com.dsi.ant.plugins.antplus.pccbase.ExportCallbacks.DeviceStateReceiver;
import com.dsi.ant.plugins.antplus.pccbase.LiveTrackLinksManager;
import com.dsi.ant.plugins.antplus.pccbase.RequestHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Handles communication with an Environment device.  Typical use:
 * <br>1.) Call {@link #requestAccess(Activity, Context, com.dsi.ant.plugins.antplus.pccbase.ExportCallbacks.AccessResultReceiver, com.dsi.ant.plugins.antplus.pccbase.ExportCallbacks.DeviceStateReceiver)} or 
 * {@link #requestAccessWithOptions(Activity, Context, boolean, int, com.dsi.ant.plugins.antplus.pccbase.ExportCallbacks.AccessResultReceiver, com.dsi.ant.plugins.antplus.pccbase.ExportCallbacks.DeviceStateReceiver)} 
 * <br>2.) In the {@link com.dsi.ant.plugins.antplus.pccbase.ExportCallbacks.AccessResultReceiver} callback, call {@link #setEventListener(EnvironmentDataListener)} 
 * <br>3.) In {@link EnvironmentDataListener#onEnvironmentData(long, EnumSet, BigDecimal, long, BigDecimal, BigDecimal)} You will receive measurement data and state through this callback 
 */
public class EnvironmentPcc extends LiveTrackLinksManager
{
    /**
     * Callback to receive data from the sensor
     */
    public interface EnvironmentDataListener
    {
        /**
         * Receives new broadcasts from the Environment device
         * @param estTimestamp Roughly when this broadcast was sent
         * @param eventFlags Additional status information from the device.  Use the {@link EventFlag} to check which
                                flags are set.
         * @param currentTemperature Current temperature
         * @param eventCount Event count reported by the device
         * @param lowLast24Hours Low temperature over the last 24 hours
         * @param highLast24Hours High temperature over the last 24 hours
         */
        void onEnvironmentData(long estTimestamp,
                        EnumSet<EventFlag> eventFlags,
                        BigDecimal currentTemperature,
                        long eventCount,
                        BigDecimal lowLast24Hours,
                        BigDecimal highLast24Hours);
    }
    
    /**
     * The constructor is private, so instances come only from the static request and scan methods
     * below. Each of those passes a new, unconnected instance to ExportCallbacks.
     */
    private EnvironmentPcc()
    {
        super();
    }
    
    @Override
    protected String getPluginName()
    {
        return "ANT+ Plugin: Environment";
    }

    @Override
    protected Intent createServiceIntent()
    {
        Intent serviceIntent = new Intent();
        // The intent names the plugin package and service class explicitly. Both strings must
        // match the installed service, or the bind has no target.
        serviceIntent.setComponent(new ComponentName(EnvironmentConstants.PACKAGE_NAME, EnvironmentConstants.SERVICE_CLASS_NAME));
        return serviceIntent;
    }

    @Override
    protected int getDeviceTypeId()
    {
        return 25;
    }

    /**
     * Read in handleServiceMessage. While it is null, incoming data messages are dropped rather
     * than queued.
     */
    EnvironmentDataListener listener;
    /**
     * Subscribe to or unsubscribe from data receipt events.
     * @param eventListener The callback object that will receive sensor data broadcasts, or null to unsubscribe.
     */
    public void setEventListener(EnvironmentDataListener eventListener)
    {
        // The field is stored before start or stop is sent. A message that arrives after a stop
        // then meets the null check and is discarded. A message that arrives right after a start
        // finds the new listener already in place.
        listener = eventListener;
        // Start is sent on every non-null call, including when one listener replaces another. Stop
        // is sent only when clearing.
        if(eventListener != null)
            sendStart(EnvironmentConstants.MSG_ENVIRONMENT_DATA);
        else
            sendStop(EnvironmentConstants.MSG_ENVIRONMENT_DATA);
    }

    @Override
    protected void handleServiceMessage(Message msg)
    {
        // Dispatch is on arg1, not on what. Any id this class does not recognise falls through to
        // the base class.
        switch(msg.arg1)
        {
            case EnvironmentConstants.MSG_ENVIRONMENT_DATA:
            {
                EnvironmentDataListener currentListener = listener;
                if(currentListener != null)
                {
                    Bundle b = msg.getData();
                    // These two keys are literals rather than EnvironmentConstants entries, but
                    // they must still match what the service writes. If a long key is absent,
                    // Bundle.getLong returns 0.
                    long estTimestamp = b.getLong("long_EstTimestamp");
                    EnumSet<EventFlag> eventFlags = EventFlag.parseFlags(b.getLong("long_EventFlags"));
                    // If a decimal key is absent, getSerializable returns null, and the cast
                    // passes null through. Listeners should therefore expect a null temperature.
                    BigDecimal currentTemperature = (BigDecimal)b.getSerializable(EnvironmentConstants.KEY_CURRENT_TEMPERATURE);
                    long eventCount = b.getLong(EnvironmentConstants.KEY_EVENT_COUNT);
                    BigDecimal lowLast24Hours = (BigDecimal)b.getSerializable(EnvironmentConstants.KEY_LOW_LAST_24_HOURS);
                    BigDecimal highLast24Hours = (BigDecimal)b.getSerializable(EnvironmentConstants.KEY_HIGH_LAST_24_HOURS);
                    
                    // The listener is called on whatever thread delivers the service message.
                    currentListener.onEnvironmentData(estTimestamp, eventFlags, currentTemperature, eventCount, lowLast24Hours, highLast24Hours);
                }
                break;
            }
            default:
            {
                // Messages other than environment data, including connection and state messages,
                // are left to LiveTrackLinksManager.
                super.handleServiceMessage(msg);
                break;
            }
        }
    }
    
    /**
     * Constants used to communicate with the plugin service.
     */
    public class EnvironmentConstants
    {
        public static final String PACKAGE_NAME = "com.dsi.ant.plugins.antplus";
        public static final String SERVICE_CLASS_NAME = "com.dsi.ant.plugins.antplus.environment.EnvironmentService";
        /**
         * Message identifier for receiving data from the plugin
         */
        public static final int MSG_ENVIRONMENT_DATA = 201;
        /**
         * Each key's prefix names the type stored under it: "decimal_" is read as a serialized
         * BigDecimal and "long_" with getLong. Changing the type means changing the read in
         * handleServiceMessage as well.
         */
        public static final String KEY_CURRENT_TEMPERATURE = "decimal_currentTemperature";
        public static final String KEY_EVENT_COUNT = "long_eventCount";
        public static final String KEY_LOW_LAST_24_HOURS = "decimal_lowLast24Hours";
        public static final String KEY_HIGH_LAST_24_HOURS = "decimal_highLast24Hours";
    }
    
    /**
     * Asynchronously attempts to open a channel with an Environment sensor, using the default options.
     * @param activity    Forwarded from your Activity for the adapter's potential use.
     * @param context     Your current context.
     * @param resultReceiver    Receives the opened EnvironmentPcc instance.
     * @param deviceStateChangeReceiver Receives state information about the paired device.
     * @return The async request.
     */
    @SuppressWarnings("unused")
    public static RequestHandle<EnvironmentPcc> requestAccess(Activity activity, Context context,
            AccessResultReceiver<EnvironmentPcc> resultReceiver, DeviceStateReceiver deviceStateChangeReceiver)
    {
        // The defaults are a single client and a search timeout of -1, both passed through
        // unchanged.
        return requestAccessWithOptions(activity, context, false, -1, resultReceiver, deviceStateChangeReceiver);
    }
    
    /**
     * Asynchronously attempts to open a channel with an Environment sensor.
     * @param activity    Forwarded from your Activity for the adapter's potential use.
     * @param context     Your current context.
     * @param allowMultipleClients      Set to true to allow multiple clients.
     * @param requestedSearchTimeout    Requested search timeout; {@link #requestAccess} passes -1.
     * @param resultReceiver    Receives the opened EnvironmentPcc instance.
     * @param deviceStateChangeReceiver Receives state information about the paired device.
     * @return The async request.
     */
    public static RequestHandle<EnvironmentPcc> requestAccessWithOptions(Activity activity, Context context, boolean allowMultipleClients, int requestedSearchTimeout,
            AccessResultReceiver<EnvironmentPcc> resultReceiver, DeviceStateReceiver deviceStateChangeReceiver)
    {
        // A fresh EnvironmentPcc is built for each request. The caller receives the instance
        // through resultReceiver, not from this return value.
        return ExportCallbacks.requestAccessInternal(activity, context, allowMultipleClients, requestedSearchTimeout, new EnvironmentPcc(), resultReceiver, deviceStateChangeReceiver);
    }

    /**
     * Asynchronously attempts to open a channel with a specific Environment sensor.
     * @param context     Your current context.
     * @param deviceNumber  Device number of the Environment device to request access to.
     * @param requestedSearchTimeout    Requested search timeout.
     * @param resultReceiver    Receives the opened EnvironmentPcc instance.
     * @param deviceStateChangeReceiver Receives state information about the paired device.
     * @return The async request.
     */
    @SuppressWarnings("unused")
    public static RequestHandle<EnvironmentPcc> requestAccessForSearch(Context context, int deviceNumber, int requestedSearchTimeout,
            AccessResultReceiver<EnvironmentPcc> resultReceiver, DeviceStateReceiver deviceStateChangeReceiver)
    {
        // Targets the given device number only. There is no Activity argument here, unlike
        // requestAccessWithOptions.
        return ExportCallbacks.requestAccessForSearchInternal(context, deviceNumber, requestedSearchTimeout, new EnvironmentPcc(), resultReceiver, deviceStateChangeReceiver);
    }
    
    /**
     * Asynchronously scan for available Environment sensors to connect to.
     * @param context     Your current context.
     * @param requestedSearchTimeout    Scan setting forwarded to the scan controller.
     * @param searchResultReceiver    Receives the scan results.
     * @return The scan controller.
     */
    public static AsyncScanController<EnvironmentPcc> scanForDevices(Context context, int requestedSearchTimeout,
            AsyncScanResultReceiver searchResultReceiver)
    {
        // The scan gets its own new instance. It is not shared with any instance obtained through
        // a request method.
        return ExportCallbacks.scanForDevicesInternal(context, requestedSearchTimeout, new EnvironmentPcc(), searchResultReceiver);
    }
}
