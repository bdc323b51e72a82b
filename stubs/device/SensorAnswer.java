package device;

import androidx.annotation.NonNull;

import app.ble.queue.adapter.CharacteristicTypes;
import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import app.codec.ByteReader;
import app.log.Log2;

import ble.discovery.SensorManagerStatusPacket;
import hardware.connector.DeviceStatus.HardwareState;

/**
 * Stand-in for the device's side of the sensor characteristic: its sensor manager's status, with
 * the battery level that the stand-in holds. It has no sensors of its own to report.
 */
class SensorAnswer implements StandInDevice.Answer {

    @Override
    public void answer(@NonNull StandInDevice device, @NonNull byte[] request) {
        int op = new ByteReader(request).readUnsignedByte();
        if (op == SensorManagerStatusPacket.getOpCode()) {
            Object battery = device.settings.get(DeviceSetting.BOLT_BATTERY);
            device.send(CharacteristicTypes.BSENSOR, SensorManagerStatusPacket.encode(HardwareState.HARDWARE_READY, false,
                    HardwareState.HARDWARE_READY, false, battery instanceof Integer ? (Integer) battery : -1, false));
        } else {
            Log2.warn("StandInDevice-Sensor", "answer not answered", op);
        }
    }
}
