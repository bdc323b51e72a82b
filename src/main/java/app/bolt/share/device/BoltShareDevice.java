/*
 * Sends share-site and rider commands to a connected device through the control-point helper, and
 * turns the device's replies into listener callbacks. Each outgoing method checks its ids, encodes
 * a packet and writes it with a numeric opcode (153, 154, 156, 189 or 190), then reports only
 * whether that write succeeded. Replies come back through processPacket, which dispatches on the
 * same opcode numbers. Auth-status replies are also stored in a per-site map that openSession
 * reads under a lock. Each notification is posted to the handler, and it walks a copy-on-write
 * listener set, so listeners may be added or removed during a callback.
 */
package app.bolt.share.device;

import androidx.annotation.NonNull;

import app.util2.SafeList;
import app.log.PrefixLogger;
import app.units.Angle;
import app.bolt.transfer.BoltDeviceService;
import app.device.api.Capability.CapabilityType;
import app.device.helper.ControlPointCommandHelper;
import app.ant.queue.DeviceFeatures;
import app.packet.Packet;
import ble.sharesite.DeleteShareSitePacket;
import ble.sharesite.GetShareSiteAuthStatusPacket;
import ble.sharesite.GetShareSiteAuthStatusPacket.GetShareSiteAuthStatusResponse;
import ble.sharesite.SetRiderLocationPacket;
import ble.sharesite.SetRiderNamePacket;
import ble.sharesite.ShareAuthDataPacket;
import ble.sharesite.ShareAuthDataPacket.ShareAuthDataResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The only per-instance state is the listener set and the auth-status map; everything else is
 * forwarded to the helper's write methods.
 */
public class BoltShareDevice
extends ControlPointCommandHelper
implements BoltDeviceService
{

    @NonNull
    private static final PrefixLogger LOG10 = new PrefixLogger("BShareHelper");

    // member data
    @NonNull
    private final CopyOnWriteArraySet<BoltDeviceListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Every read and write of its map is done while holding this object's lock, so processPacket
     * and openSession never touch the HashMap at the same time.
     */
    @NonNull
    private final AuthStore authStore = new AuthStore();


    // constructors
    public BoltShareDevice(@NonNull ControlPointProvider provider)
    {
        super(provider, 57370);
    }


    @Override
    public boolean isInitialized()
    {
        // Starts at true and is ANDed with each site's write result; &= does not short-circuit, so
        // a status query is still sent for every site after one fails, and an empty VALUES yields
        // true.
        boolean result = true;
        for (CloudService site : CloudService.VALUES)
        {
            result &= isConnected4(site);
        }
        return result;
    }

    @Override
    public boolean isConnected4(@NonNull CloudService site)
    {
        LOG10.info("sendGetAuthStatus", site);
        // Success means only that the query was written; the status itself arrives later as a 156
        // reply, is stored in authStore and is passed to onAuthChanged.
        return sendWriteCommandWithOffset(GetShareSiteAuthStatusPacket.encodeReq(site), 156, site.getId()).isSuccess();
    }

    @Override
    public boolean cancelSession(@NonNull CloudService site)
    {
        LOG10.info("sendDeleteShareSite", site);
        // The device confirms the deletion with a 154 reply, which processPacket turns into onSync
        // for that site.
        return sendWriteCommandWithOffset(DeleteShareSitePacket.encodeReq(site), 154, site.getId()).isSuccess();
    }

    // last auth state reported by the device, or null if none yet
    @Override
    public AuthState openSession(CloudService site)
    {
        // Returns null for a site that has had no 156 reply yet; the shown code never clears
        // entries, so the last reported state stays until it is overwritten.
        synchronized (authStore)
        {
            return authStore.statuses.get(site);
        }
    }

    @Override
    public boolean hasFeature(int protocol)
    {
        LOG10.info("sendClearRiderInfo", protocol);
        // 0xFFFF is excluded because it addresses all riders (see isServiceRunning); for example
        // 0xFFFF or -1 throws before anything is sent.
        if ((protocol < 0) || (protocol > 0xFFFE))
        {
            throw new IllegalArgumentException("id must be between 0 and 0xFFFE " + protocol);
        }
        // Sends an empty name with count 0, so the echoed 190 reply reaches listeners as
        // onError(protocol) rather than onMessage.
        return sendWriteCommandWithOffset(SetRiderNamePacket.encodeReq(protocol, "", 0), 190, protocol).isSuccess();
    }

    @Override
    public boolean sendMessage(int contentType, @NonNull String sendMessage, boolean working) {
        LOG10.info("sendSetAuthDataWahooCloud", contentType);
        // Sends three strings to the fixed cloud service: contentType as decimal text, the
        // message, and "P" or "S"; for example 7 with working true sends "7", the message, "P".
        return sendAuthDataStrings(CloudService.WAHOOCLOUD, contentType + "", sendMessage, working ? "P" : "S");
    }

    @Override
    public boolean authenticate(@NonNull CloudService site, String username, String password) {
        LOG10.info("sendSetAuthDataBasic", site);
        return sendAuthDataStrings(site, username, password);
    }

    @Override
    public boolean linkAccount(@NonNull CloudService site, @NonNull String userName, String password) {
        LOG10.info("sendSetAuthDataTokens", site);
        // With a null password only the user name is encoded, so the device receives one string
        // instead of two.
        if (password != null) {
            return sendAuthDataStrings(site, userName, password);
        } else {
            return sendAuthDataStrings(site, userName);
        }
    }

    // listeners
    @Override
    public void addListener(@NonNull BoltDeviceListener listener)
    {
        listeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull BoltDeviceListener listener)
    {
        listeners.remove(listener);
    }

    @Override
    protected void clearListeners()
    {
        listeners.clear();
    }

    // commands
    @Override
    public boolean isServiceRunning()
    {
        LOG10.info("sendClearAllRiderInfo");
        // Uses the reserved id 0xFFFF to address every rider; its echoed reply is routed to
        // onConnected in notifyRiderInfoChanged.
        return sendWriteCommandWithOffset(SetRiderNamePacket.encodeReq(0xFFFF, "", 0), 190, 0xFFFF).isSuccess();
    }

    @Override
    public boolean sendCommand(int protocol, @NonNull String name, int lengthInSeconds)
    {
        LOG10.info("sendSetRiderInfo", protocol, name, lengthInSeconds);
        if ((protocol < 0) || (protocol > 0xFFFE))
        {
            throw new IllegalArgumentException("id must be between 0 and 0xFFFE " + protocol);
        }
        // The count has to fit in one unsigned byte (0 to 255); a count of 0 comes back from the
        // device as onError, not onMessage.
        if ((lengthInSeconds < 0) || (lengthInSeconds > 255))
        {
            throw new IllegalArgumentException("count must be between 0 and 0xFF " + lengthInSeconds);
        }
        return sendWriteCommandWithOffset(SetRiderNamePacket.encodeReq(protocol, name, lengthInSeconds), 190, protocol).isSuccess();
    }

    @Override
    public boolean sendSensorData(int type, long timestampInMilliSeconds, float latitudeRadians, float longitudeRadians)
    {
        LOG10.info("sendSetRiderInfo", type, timestampInMilliSeconds, latitudeRadians, longitudeRadians);
        if ((type < 0) || (type > 0xFFFE))
        {
            throw new IllegalArgumentException("id must be between 0 and 0xFFFE " + type);
        }
        // Each angle goes through Angle.wrapToSigned and is cast back to float before encoding;
        // the reply arrives as opcode 189 and is passed to onSensorReading.
        return sendWriteCommandWithOffset(SetRiderLocationPacket.encodeReq(type, timestampInMilliSeconds,
                (float) Angle.wrapToSigned(latitudeRadians), (float) Angle.wrapToSigned(longitudeRadians)), 189, type).isSuccess();
    }


    private boolean sendAuthDataStrings(@NonNull CloudService site, @NonNull String... values)
    {
        LOG10.info("sendSetAuthDataStrings", site);

        SafeList<byte[]> parts;
        // Encodes all strings into one or more byte arrays sized for getMaxPacketSize(); null
        // means encoding failed, and then nothing is sent.
        parts = ShareAuthDataPacket.encodeReqParts(site, values, getMaxPacketSize());
        if (parts == null)
        {
            LOG10.error("sendSetAuthDataStrings encodeReqParts FAILED");
            return false;
        }
        boolean result = true;
        int count = parts.size();
        for (int i=0; i<count; i++)
        {
            // Each part gets key site id * 100 + part index, so site 3 part 2 gives 302. Later
            // parts are still sent after a failure, and the method returns false if any part
            // failed.
            result &= sendWriteCommandWithOffset(parts.get(i), 153, (site.getId() * 100) + i).isSuccess();
        }
        return result;
    }

    @Override
    protected void onConnected() {
        // The base class's connect handling runs first; the capability is registered only when the
        // feature check passes.
        super.onConnected();
        // 16 is the DEVICE_ELEMNT feature
        if (DeviceFeatures.isFeatureEnabled(16)) {
            registerCapability(CapabilityType.BoltShare);
        }  else {
            LOG10.error("onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }
    }

    // packets
    @Override
    public void processPacket(@NonNull Packet response)
    {
        // Each cast assumes that the opcode identifies the reply class; unknown opcodes fall
        // through to default and are ignored.
        int packetTypeId = response.getType();
        switch (packetTypeId)
        {
            default :
                break;
            case 153 :
            {
                ShareAuthDataResponse data = (ShareAuthDataResponse) response;
                notifyAuthDataSet(data.getSiteType(), data.getResult());
                break;
            }
            case 154 :
            {
                DeleteShareSitePacket data = (DeleteShareSitePacket) response;
                notifyShareSiteDeleted(data.getSiteType());
                break;
            }
            case 156 :
            {
                GetShareSiteAuthStatusResponse r = (GetShareSiteAuthStatusResponse) response;
                CloudService site = r.getSiteType();
                AuthState status = r.getStatus();
                // The store is updated before the notification is posted, so a listener that calls
                // openSession from onAuthChanged sees the new state.
                synchronized (authStore)
                {
                    authStore.statuses.put(site, status);
                }
                notifyAuthStatusChanged(site, status);
                break;
            }
            case 189 :
            {
                SetRiderLocationPacket data = (SetRiderLocationPacket) response;
                notifyRiderStats(data.getRiderId(), data.getTimestamp(), data.getLatitude(), data.getLongitude());
                break;
            }
            case 190 :
            {
                SetRiderNamePacket data = (SetRiderNamePacket) response;
                notifyRiderInfoChanged(data.getRiderId(), data.getName(), data.getCount());
                break;
            }
        }
    }

    // listener notifications
    private void notifyAuthStatusChanged(@NonNull final CloudService site, @NonNull final AuthState status)
    {
        LOG10.verbose("notifyAuthStatus", site, status);
        // Returns early so no task is posted when nobody listens; a listener added after this
        // check does not receive this event.
        if (listeners.isEmpty()) return;

        // The set is iterated when the task runs, not when it is posted, so a listener removed in
        // between is not called.
        handler.post(new Runnable()
        {
            public void run()
            {
                for (BoltDeviceListener listener : listeners)
                {
                    listener.onAuthChanged(site, status);
                }
            }
        });
    }

    private void notifyAuthDataSet(@NonNull final CloudService site, @NonNull final MessageResult result)
    {
        // Logs at error level only when the result is not ok, so failed auth writes stand out in
        // the log.
        LOG10.verboseOrError(result.isOk(), "notifySetAuthData", site, result);
        if (listeners.isEmpty()) return;

        handler.post(new Runnable()
        {
            public void run()
            {
                for (BoltDeviceListener listener : listeners)
                {
                    listener.onResult(site, result);
                }
            }
        });
    }

    private void notifyShareSiteDeleted(@NonNull final CloudService site)
    {
        LOG10.verbose("notifyDeleteShareSite", site);
        if (listeners.isEmpty()) return;

        handler.post(new Runnable()
        {
            public void run()
            {
                for (BoltDeviceListener listener : listeners)
                {
                    listener.onSync(site);
                }
            }
        });
    }

    private void notifyRiderStats(final int riderId, final long timestamp, final float latitude, final float longitude)
    {
        LOG10.verbose("notifySetRiderInfo", riderId, timestamp, latitude, longitude);
        if (listeners.isEmpty()) return;

        handler.post(new Runnable()
        {
            public void run()
            {
                for (BoltDeviceListener listener : listeners)
                {
                    listener.onSensorReading(riderId, timestamp, latitude, longitude);
                }
            }
        });
    }

    private void notifyRiderInfoChanged(final int message, final @NonNull String name, final int count)
    {
        LOG10.verbose("notifySetRiderInfo", message, name, count);
        if (listeners.isEmpty()) return;

        handler.post(new Runnable()
        {
            public void run()
            {
                for (BoltDeviceListener listener : listeners)
                {
                    // The 0xFFFF check comes first, so a clear-all reply goes to onConnected even
                    // though its count is 0. Otherwise count 0 (a single-rider clear) goes to
                    // onError with that id, and any other count, such as 5, goes to onMessage.
                    if (message == 0xFFFF)
                    {
                        listener.onConnected();
                    }
                    else
                    if (count == 0)
                    {
                        listener.onError(message);
                    }
                    else
                    {
                        listener.onMessage(message, name, count);
                    }
                }
            }
        });
    }


    // holder for the last reported auth state per site
    private static class AuthStore
    {
        /**
         * A plain HashMap is not thread-safe by itself, which is why callers lock on the enclosing
         * AuthStore.
         */
        @NonNull
        final Map<CloudService, AuthState> statuses = new HashMap<>();
    }
}
