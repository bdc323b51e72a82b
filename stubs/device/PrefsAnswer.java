package device;

import androidx.annotation.NonNull;

import app.ble.queue.adapter.CharacteristicTypes;
import app.bolt.transfer.BoltDeviceApi.BikeSetting;
import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import app.codec.ByteReader;
import app.protocol.config.BoltCfgPacket;
import app.protocol.config.CruxBoltPrefsCodec;
import app.protocol.config.GetSensorCfgPacketV2;
import app.protocol.config.SensorCfgPacket;
import app.transport.blob.StdBlobResult;

import com.ralrevio.crux.product_specific.bolt.CruxBoltPrefs;
import com.ralrevio.crux.utility.CruxPrefs;

/**
 * Stand-in for the device's side of the settings in the app's preferences: the device settings and
 * the sensor settings in the preferences the app sends are kept in the stand-in's settings, under
 * the keys of the one-setting requests (the device setting; {@link #key} for a sensor's), and a
 * request for one sensor's settings is answered with those kept, as preferences, then the response.
 */
public final class PrefsAnswer {

    private PrefsAnswer() {
    }

    /** The key of a sensor's setting in the stand-in's settings. */
    @NonNull
    public static String key(int sensorId, @NonNull BikeSetting setting) {
        return sensorId + ":" + setting;
    }

    /** Keeps the device and sensor settings of the preferences the app sent. */
    @NonNull
    static StdBlobResult keep(@NonNull StandInDevice device, @NonNull byte[] data) {
        CruxBoltPrefs prefs = new CruxBoltPrefs();
        if (!prefs.decode(data)) return StdBlobResult.DECODING_ERROR;
        for (int profileId : prefs.getProfileIds()) {
            CruxPrefs appPrefs = prefs.getAppPrefs(profileId);
            if (appPrefs == null) continue;
            for (int code : appPrefs.getKeys()) {
                DeviceSetting setting = DeviceSetting.fromCode(code);
                Object value = setting != null ? BoltCfgPacket.loadFromPrefs(appPrefs, setting) : null;
                if (value != null) device.settings.put(setting, value);
            }
        }
        for (int sensorId : prefs.getSensorIds()) {
            CruxPrefs sensorPrefs = prefs.getSensorPrefs(sensorId);
            if (sensorPrefs == null) continue;
            for (int code : sensorPrefs.getKeys()) {
                BikeSetting setting = BikeSetting.fromCode(code);
                Object value = setting != null ? SensorCfgPacket.loadFromPrefs(sensorPrefs, setting) : null;
                if (value != null) device.settings.put(key(sensorId, setting), value);
            }
        }
        return StdBlobResult.SUCCESS;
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
