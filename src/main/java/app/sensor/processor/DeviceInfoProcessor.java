/*
 * Collects device information strings read from a DeviceInformation source, forwards each read to
 * the host and broadcasts it. It also sends a delayed change notice when a value is new or differs
 * from the cached one. The nested receiver decodes both broadcasts back into callbacks that
 * subclasses override. getDeviceInfo answers queries from the source. The one exception is a
 * generic LEV device's manufacturer name, which is taken from a generic LEV source connection when
 * one offers device information. The processor supplies no data results.
 */
package app.sensor.processor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.track.CruxDefn;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import app.device.api.Capability.CapabilityType;
import app.device.api.DeviceInformation;
import app.device.api.DeviceInformation.InfoListener;
import app.device.api.DeviceInformation.InfoType;
import app.env.NamedHandler;
import app.fit.session.DataResults;
import app.log.Log2;
import app.sensor.model.DeviceType;
import broadcast.BroadcastSender;
import sensor.connection.SensorConnection;

public class DeviceInfoProcessor extends BaseProcessor {

    @NonNull
    private static final String TAG = "StdDeviceInfoProcessor";

    /**
     * Host for this processor: it receives every info read and supplies the device type and source
     * connections that getDeviceInfo consults.
     */
    public interface DeviceInfoHost extends ProcessorHost {

        void onInfoUpdate(@NonNull InfoType infoType, @NonNull String info);

        @NonNull
        DeviceType getDeviceType();

        @NonNull
        Collection<SensorConnection> getSources();
    }

    public static class DeviceInfoReceiver extends BroadcastSender {

        private static final String PREFIX = "StdDeviceInfoProcessor.";

        private static final String DEVICE_INFO_ACTION = PREFIX + "DEVICE_INFO";

        private static final String CHANGED_ACTION = PREFIX + "CHANGED";

        /**
         * Sensor id, info type and value travel as extras; the type is sent as a serializable enum
         * and read back with a cast in onIntentReceived.
         */
        private static void broadcastDeviceInfo(@NonNull Context context, int id, @NonNull InfoType infoType, @NonNull String info) {
            Intent intent = new Intent(DEVICE_INFO_ACTION);
            intent.putExtra("sensorId", id);
            intent.putExtra("type", infoType);
            intent.putExtra("value", info);
            sendIntent(context, intent);
        }

        private static void broadcastChanged(@NonNull Context context, int sensorId) {
            Intent intent = new Intent(CHANGED_ACTION);
            intent.putExtra("sensorId", sensorId);
            sendIntent(context, intent);
        }

        //region BroadcastSender

        @Override
        protected final void configureFilter(@NonNull IntentFilter intentFilter) {
            intentFilter.addAction(DEVICE_INFO_ACTION);
            intentFilter.addAction(CHANGED_ACTION);
        }

        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            switch (action) {
                case DEVICE_INFO_ACTION: {
                    // -1 is the missing-extra default; an intent lacking the id, type or value is
                    // dropped without calling onDeviceInfo.
                    int sensorId = intent.getIntExtra("sensorId", -1);
                    InfoType infoType = (InfoType) intent.getSerializableExtra("type");
                    String info = intent.getStringExtra("value");
                    if ((sensorId != -1) && (infoType != null) && (info != null)) {
                        onDeviceInfo(sensorId, infoType, info);
                    }
                    break;
                }
                case CHANGED_ACTION: {
                    int sensorId = intent.getIntExtra("sensorId", -1);
                    if (sensorId == -1) return;

                    onChanged(sensorId);
                    break;
                }
            }
        }

        //endregion

        protected void onDeviceInfo(int id, @NonNull InfoType infoType, @NonNull String info) {}

        protected void onChanged(int id) {}

    }

    /**
     * Latest value per info type, used only to detect whether a read changed anything.
     */
    private static class DeviceInfoCache {

        @NonNull
        final Map<InfoType, String> values = new EnumMap<>(InfoType.class);

    }

    @NonNull
    private final DeviceInfoCache infoCache = new DeviceInfoCache();

    @NonNull
    private final DeviceInformation deviceInfo;

    @NonNull
    private final NamedHandler handler = NamedHandler.createOnMainLooper(TAG);

    public DeviceInfoProcessor(@NonNull DeviceInfoHost host, @NonNull DeviceInformation deviceInfo) {
        super(host);
        this.deviceInfo = deviceInfo;

        deviceInfo.addListener(new InfoListener() {

            @Override
            public void onInfoRead(@NonNull InfoType type, @NonNull String value) {
                Log2.debug(TAG, "<< DeviceInfo onDeviceInfo", type, value);

                // The put and the rescheduling happen under one lock, so the comparison against
                // the prior value and the posted notice stay consistent.
                synchronized (infoCache) {
                    String prior = infoCache.values.put(type, value);

                    if ((prior == null) || !prior.equals(value)) {
                        // Debounce: any pending notice is cancelled and a new one posted 5000 ms
                        // out, so changed reads at 0, 1 and 2 s yield a single CHANGED broadcast
                        // near 7 s.
                        handler.removeCallbacksAndMessages(null);
                        Log2.verbose(TAG, ">> DelayChangedHandler postDelayed in onDeviceInfo");
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log2.verbose(TAG, "<< DelayChangedHandler run in onDeviceInfo");
                                DeviceInfoReceiver.broadcastChanged(getContext(), getSensorId());
                            }
                        }, 5000);
                    }
                }

                // The host update and the DEVICE_INFO broadcast happen on every read, even when
                // the value equals the cached one.
                getHost().onInfoUpdate(type, value);
                DeviceInfoReceiver.broadcastDeviceInfo(getContext(), getSensorId(), type, value);
            }

        });
    }

    @Nullable
    public String getDeviceInfo(@NonNull InfoType infoType) {
        if (infoType == InfoType.MANUFACTURER_NAME) {
            DeviceInfoHost host = getHost();

            // The first generic LEV source with a DeviceInfo capability decides the answer, even
            // if its value is null; the processor's own source is used only when none qualifies.
            if (host.getDeviceType() == DeviceType.GENERIC_LEV) {
                // For LEV devices, prefer the manufacturer name reported by a generic LEV source
                for (SensorConnection sensor : host.getSources()) {
                    DeviceType profile = sensor.getDeviceType();

                    if (profile == DeviceType.GENERIC_LEV) {
                        DeviceInformation di = (DeviceInformation) sensor.findCapability(CapabilityType.DeviceInfo);
                        if (di != null) {
                            return di.getInfo(infoType);
                        }
                    }
                }
            }
        }

        return deviceInfo.getInfo(infoType);
    }

    //region BaseProcessor

    @Nullable
    @Override
    public DataResults create(@NonNull CruxDefn cruxDefn) {
        // Returns null for every definition, because this processor supplies no data.
        return null;
    }

    @Override
    @NonNull
    protected String getName2() {
        return TAG;
    }

    //endregion

    //region Overrides

    @NonNull
    @Override
    protected DeviceInfoHost getHost() {
        // The cast holds because the constructor passes a DeviceInfoHost to the base class.
        return (DeviceInfoHost) super.getHost();
    }

    //endregion

    //region Accessors

    @Nullable
    public String getSerialNumber() {
        return getDeviceInfo(InfoType.SERIAL_NUMBER);
    }

    //endregion


}
