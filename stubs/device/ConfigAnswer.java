package device;

import androidx.annotation.NonNull;

import app.bolt.transfer.BoltDeviceApi.BikeSetting;
import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import app.bolt.transfer.BoltDeviceApi.ProfileField;
import app.ble.queue.adapter.CharacteristicTypes;
import app.codec.ByteReader;
import app.log.Log2;
import app.protocol.config.BoltCfgPacket;
import app.protocol.config.CompCfgPacket;
import app.protocol.config.ConfigPacket;
import app.protocol.config.SensorCfgPacket;

import java.util.Arrays;

/**
 * Stand-in for the device's side of the configuration characteristic: a request that carries a
 * value sets it, and every request is answered with the value kept, in the app's own wire form
 * (the request and the answer share it). A setting never set is not answered.
 */
class ConfigAnswer implements StandInDevice.Answer {

    @NonNull
    private static final String TAG = "StandInDevice-Config";

    @Override
    public void answer(@NonNull StandInDevice device, @NonNull byte[] request) {
        ConfigPacket packet = ConfigPacket.decode(new ByteReader(request));
        if (packet instanceof BoltCfgPacket) {
            BoltCfgPacket p = (BoltCfgPacket) packet;
            DeviceSetting key = p.getCode();
            Object value = keep(device, key, p.getValue());
            if (value != null) reply(device, BoltCfgPacket.encode(key, value));
        } else if (packet instanceof CompCfgPacket) {
            CompCfgPacket p = (CompCfgPacket) packet;
            ProfileField key = p.getKey();
            Object value = keep(device, key, p.getValue());
            if (value != null) reply(device, CompCfgPacket.encode(key, value, p.getExtra()));
        } else if (packet instanceof SensorCfgPacket) {
            SensorCfgPacket p = (SensorCfgPacket) packet;
            BikeSetting setting = p.getSensorCfgCode();
            Object value = keep(device, p.getSeq() + ":" + setting, p.getValue());
            if (value != null) reply(device, SensorCfgPacket.encodeCfgPacket(setting, p.getSeq(), value));
        } else {
            Log2.warn(TAG, "answer not answered", packet, Arrays.toString(request));
        }
    }

    private static Object keep(@NonNull StandInDevice device, @NonNull Object key, Object value) {
        if (value != null) device.settings.put(key, value);
        return device.settings.get(key);
    }

    private static void reply(@NonNull StandInDevice device, @NonNull byte[] bytes) {
        device.send(CharacteristicTypes.BCFG, bytes);
    }
}
