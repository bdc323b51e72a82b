// Stand-in for the device's keeping of the app's preferences sent whole (a CruxBoltPrefs): each setting and POI in them is kept as the settings it is sent one by one are, and read back whole.
package device;

import androidx.annotation.NonNull;

import app.bolt.transfer.BoltDeviceApi.BikeSetting;
import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import app.bolt.transfer.BoltDeviceApi.ProfileField;
import app.protocol.config.BoltCfgPacket;
import app.protocol.config.CompCfgPacket;
import app.protocol.config.SensorCfgPacket;
import app.transport.blob.StdBlobResult;

import com.ralrevio.crux.product_specific.bolt.CruxBoltPoi;
import com.ralrevio.crux.product_specific.bolt.CruxBoltPrefs;
import com.ralrevio.crux.utility.CruxPrefs;

import java.util.Map;

/**
 * Keeps each setting of the app's preferences, decoded with the app's own prefs codecs, in the
 * stand-in's settings under the keys that ConfigAnswer keeps single settings by: a ProfileField,
 * a DeviceSetting (the profile-wide ones, profile 65535, or "profile:setting" for one profile)
 * and "sensor:setting" for a sensor's; each POI under "poi &lt;token&gt;". {@link #held} reads them
 * back into the app's preferences, as the device answers a read of the whole.
 */
final class KeptPrefs {

    private KeptPrefs() {
    }

    @NonNull
    static StdBlobResult keep(@NonNull StandInDevice device, @NonNull byte[] data) {
        CruxBoltPrefs prefs = new CruxBoltPrefs();
        if (!prefs.decode(data)) return StdBlobResult.DECODING_ERROR;
        CruxPrefs user = prefs.getUserPrefs();
        if (user != null) {
            for (int code : user.getKeys()) {
                ProfileField field = ProfileField.fromCode(code);
                if (field != null) put(device, field, CompCfgPacket.loadFromPrefs(user, field));
            }
        }
        for (int profile : prefs.getProfileIds()) {
            CruxPrefs app = prefs.getAppPrefs(profile);
            if (app == null) continue;
            for (int code : app.getKeys()) {
                DeviceSetting setting = DeviceSetting.fromCode(code);
                if (setting != null) {
                    put(device, profile == 65535 ? setting : profile + ":" + setting, BoltCfgPacket.loadFromPrefs(app, setting));
                }
            }
        }
        for (int sensor : prefs.getSensorIds()) {
            CruxPrefs sensorPrefs = prefs.getSensorPrefs(sensor);
            if (sensorPrefs == null) continue;
            for (int code : sensorPrefs.getKeys()) {
                BikeSetting setting = BikeSetting.fromCode(code);
                if (setting != null) put(device, sensor + ":" + setting, SensorCfgPacket.loadFromPrefs(sensorPrefs, setting));
            }
        }
        for (CruxBoltPoi poi : prefs.getCruxBoltPois()) {
            device.settings.put("poi " + poi.getToken(), poi);
        }
        return StdBlobResult.SUCCESS;
    }

    /** The settings it keeps (not its POIs), in the app's preferences, under the keys that keep() reads. */
    @NonNull
    static CruxBoltPrefs held(@NonNull StandInDevice device) {
        CruxBoltPrefs prefs = new CruxBoltPrefs();
        CruxPrefs user = prefs.registerUserPrefs();
        for (Map.Entry<Object, Object> kept : device.settings.entrySet()) {
            Object key = kept.getKey();
            String[] idAndName = String.valueOf(key).split(":");
            if (key instanceof ProfileField) {
                CompCfgPacket.saveToPrefs(user, (ProfileField) key, kept.getValue());
            } else if (key instanceof DeviceSetting) {
                BoltCfgPacket.saveToPrefs(prefs.registerAppPrefs(65535), (DeviceSetting) key, kept.getValue());
            } else if (idAndName.length == 2 && idAndName[0].matches("\\d+")) {
                int id = Integer.parseInt(idAndName[0]);
                for (DeviceSetting setting : DeviceSetting.VALUES) {
                    if (setting.name().equals(idAndName[1])) BoltCfgPacket.saveToPrefs(prefs.registerAppPrefs(id), setting, kept.getValue());
                }
                for (BikeSetting setting : BikeSetting.VALUES) {
                    if (setting.name().equals(idAndName[1])) SensorCfgPacket.saveToPrefs(prefs.registerSensorPrefs(id), setting, kept.getValue());
                }
            }
        }
        return prefs;
    }

    private static void put(@NonNull StandInDevice device, @NonNull Object key, Object value) {
        if (value != null) device.settings.put(key, value);
    }
}
