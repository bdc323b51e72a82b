// Stand-in for the device's side of the sensor characteristic: its sensor manager's status with the battery level.
package device;

import androidx.annotation.NonNull;

import app.ble.queue.adapter.CharacteristicTypes;
import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import app.codec.ByteReader;

import ble.discovery.SensorManagerStatusPacket;
import hardware.connector.DeviceStatus.HardwareState;

/**
 * Stand-in for the device's side of the sensor characteristic: its sensor manager's status, with
 * the battery level that the stand-in holds, searching while it searches for sensors; the rest is
 * about the sensors in its reach ({@link RemoteSensorAnswer}).
 */
class SensorAnswer implements StandInDevice.Answer {

    @Override
    public void answer(@NonNull StandInDevice device, @NonNull byte[] request) {
        int op = new ByteReader(request).readUnsignedByte();
        if (op == SensorManagerStatusPacket.getOpCode()) {
            Object battery = device.settings.get(DeviceSetting.BOLT_BATTERY);
            boolean discovering = device.remoteSensors.discovering;
            device.send(CharacteristicTypes.BSENSOR, SensorManagerStatusPacket.encode(HardwareState.HARDWARE_READY, discovering,
                    HardwareState.HARDWARE_READY, discovering, battery instanceof Integer ? (Integer) battery : -1, false));
        } else {
            device.remoteSensors.answer(device, request);
        }
    }
}
