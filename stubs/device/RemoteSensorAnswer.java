// Stand-in for the sensors that the device itself connects to: those in its reach, their status, its pairs and forgets.
package device;

import androidx.annotation.NonNull;

import app.ble.queue.adapter.CharacteristicTypes;
import app.bolt.transfer.BoltSensorManager.LookupResult;
import app.codec.ByteReader;
import app.sensor.model.DeviceType;
import app.discovery.DiscoveryResult.DiscoveryStatus;

import ble.discovery.PairSensorPacket;
import ble.discovery.SensorPacket.OpCodes;
import ble.discovery.SensorStatusPacket;
import ble.discovery.StopDiscoveryPacket;

import com.ralrevio.crux.codecs.bolt.CruxBoltSensorStatus;

import hardware.connector.DeviceStatus.ConnectionState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the sensors that the device itself connects to, on the sensor characteristic: it
 * holds a list of sensors in its reach (a sensor may carry others, such as a pedal pair), reports
 * the status of the paired ones when the app asks for it, of all while the app searches, and keeps
 * pairs and forgets. A paired sensor is reported connected. No radio.
 */
public class RemoteSensorAnswer implements StandInDevice.Answer {

    /** One sensor in the device's reach. */
    public static class Sensor {
        final int[] id;
        @NonNull
        public final DeviceType type;
        public volatile boolean paired;
        @NonNull
        public volatile String hardwareVersion = "";
        @NonNull
        public volatile String firmwareVersion = "";
        /** Battery level in percent, -1 when not known. */
        public volatile int battery = -1;
        @NonNull
        final List<Sensor> children = new CopyOnWriteArrayList<>();

        Sensor(@NonNull int[] id, @NonNull DeviceType type) {
            this.id = id;
            this.type = type;
        }

        /** Adds a sensor that this one carries, paired with it. */
        @NonNull
        public Sensor add(int childId, @NonNull DeviceType type) {
            int[] path = new int[id.length + 1];
            System.arraycopy(id, 0, path, 0, id.length);
            path[id.length] = childId;
            Sensor child = new Sensor(path, type);
            child.paired = true;
            children.add(child);
            return child;
        }

        @NonNull
        CruxBoltSensorStatus status(boolean carrierPaired) {
            boolean on = paired && carrierPaired;
            CruxBoltSensorStatus status = new CruxBoltSensorStatus(id[0], type,
                    on ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED, paired, true, -60,
                    hardwareVersion, firmwareVersion, "SN" + id[id.length - 1], Collections.emptyList(),
                    Collections.emptyList(), battery, false);
            for (int i = 1; i < id.length; i++) status.insertSensorId(id[i]);
            return status;
        }
    }

    /** The sensors in its reach, each by its own id. */
    @NonNull
    public final List<Sensor> sensors = new CopyOnWriteArrayList<>();

    /** Whether it is searching for sensors (between the app's start and stop). */
    public volatile boolean discovering;

    private int blobId;

    /** Adds a sensor in its reach, not paired. */
    @NonNull
    public Sensor add(int id, @NonNull DeviceType type) {
        Sensor sensor = new Sensor(new int[]{id}, type);
        sensors.add(sensor);
        return sensor;
    }

    @Override
    public void answer(@NonNull StandInDevice device, @NonNull byte[] request) {
        ByteReader r = new ByteReader(request);
        int op = r.readUnsignedByte();
        switch (op) {
            case OpCodes.START_DISCOVERY:
                discovering = true;
                device.send(CharacteristicTypes.BSENSOR, new byte[]{OpCodes.START_DISCOVERY, DiscoveryStatus.SUCCESS.getCode(),
                        DiscoveryStatus.SUCCESS.getCode()});
                sendAll(device);
                break;
            case OpCodes.STOP_DISCOVERY:
                discovering = false;
                device.send(CharacteristicTypes.BSENSOR, StopDiscoveryPacket.encodeReq());
                break;
            case OpCodes.SENSOR_STATUS:
                sendAll(device);
                break;
            case OpCodes.PAIR_SENSOR: {
                PairSensorPacket.PairSensorReq req = PairSensorPacket.decodeReq(r);
                if (req == null) break;
                Sensor sensor = null;
                for (Sensor s : sensors) {
                    if (s.id[0] == req.getSensorId()) sensor = s;
                }
                if (sensor != null) sensor.paired = req.isPair();
                device.send(CharacteristicTypes.BSENSOR, PairSensorPacket.encodeRsp(req.getSensorId(), req.isPair(),
                        sensor != null ? LookupResult.OK : LookupResult.NOT_FOUND));
                if (sensor != null) send(device, sensor, true);
                break;
            }
            default:
                app.log.Log2.warn("StandInDevice-RemoteSensor", "answer not answered", op);
                break;
        }
    }

    /** Sends the status of its paired sensors, and of the others while it searches. */
    private void sendAll(@NonNull StandInDevice device) {
        for (Sensor sensor : new ArrayList<>(sensors)) {
            if (sensor.paired || discovering) send(device, sensor, true);
        }
    }

    /** Sends the sensor's status, then those of the sensors it carries. */
    private void send(@NonNull StandInDevice device, @NonNull Sensor sensor, boolean carrierPaired) {
        for (byte[] part : SensorStatusPacket.encode(blobId++ & 0xFF, sensor.status(carrierPaired), 20)) {
            device.send(CharacteristicTypes.BSENSOR, part);
        }
        for (Sensor child : sensor.children) {
            send(device, child, carrierPaired && sensor.paired);
        }
    }
}
