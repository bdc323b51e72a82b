// Stand-in for the device's side of the sensors' settings in the app's preferences: keeps them and answers a request for one sensor's.
package device;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ble.queue.adapter.CharacteristicTypes;
import app.bolt.transfer.BoltDeviceApi.BikeSetting;
import app.codec.ByteReader;
import app.protocol.config.CruxBoltPrefsCodec;
import app.protocol.config.GetSensorCfgPacketV2;
import app.protocol.config.SensorCfgPacket;

import com.ralrevio.crux.product_specific.bolt.CruxBoltPrefs;
import com.ralrevio.crux.utility.CruxPrefs;

/**
 * Stand-in for the device's side of the sensors' settings in the app's preferences: the sensor
 * settings in the preferences the app sends are kept in the stand-in's settings, under the keys of
 * the one-setting requests ({@link #key}), and a request for one sensor's settings is answered with
 * those kept, as preferences, then the response.
 */
public final class PrefsAnswer {

    private PrefsAnswer() {
    }

    /** The key of a sensor's setting in the stand-in's settings. */
    @NonNull
    public static String key(int sensorId, @NonNull BikeSetting setting) {
        return sensorId + ":" + setting;
    }

    /** Keeps the sensor settings of the preferences the app sent last. */
    static void keep(@NonNull StandInDevice device, @Nullable byte[] data) {
        CruxBoltPrefs prefs = new CruxBoltPrefs();
        if (data == null || !prefs.decode(data)) return;
        for (int sensorId : prefs.getSensorIds()) {
            CruxPrefs sensorPrefs = prefs.getSensorPrefs(sensorId);
            if (sensorPrefs == null) continue;
            for (int code : sensorPrefs.getKeys()) {
                BikeSetting setting = BikeSetting.fromCode(code);
                Object value = setting != null ? SensorCfgPacket.loadFromPrefs(sensorPrefs, setting) : null;
                if (value != null) device.settings.put(key(sensorId, setting), value);
            }
        }
    }

    /** Answers a request for one sensor's settings, read after its op code. */
    static void answerGet(@NonNull StandInDevice device, @NonNull ByteReader request) {
        GetSensorCfgPacketV2.GetSensorCfgReq req = GetSensorCfgPacketV2.decodeReq(request);
        if (req == null) return;
        CruxBoltPrefs prefs = new CruxBoltPrefs();
        CruxPrefs sensorPrefs = prefs.registerSensorPrefs(req.getSensorId());
        for (BikeSetting setting : BikeSetting.VALUES) {
            Object value = device.settings.get(key(req.getSensorId(), setting));
            if (value != null) SensorCfgPacket.saveToPrefs(sensorPrefs, setting, value);
        }
        for (byte[] part : CruxBoltPrefsCodec.encodePrefsParts(req.getRequestId(), prefs, 20)) {
            device.send(CharacteristicTypes.BCFG, part);
        }
        device.send(CharacteristicTypes.BCFG, GetSensorCfgPacketV2.encodeRsp(req.getRequestId(), req.getSensorId(), true));
    }
}
