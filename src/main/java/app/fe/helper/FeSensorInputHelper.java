/*
 * Sends sensor values to the machine through the control point with code 57366. Each
 * RangeValidator method builds a command with CommandBuilder, queues it, and returns whether the
 * queue call succeeded rather than checking any range. Incoming packets are ignored and no
 * listeners are kept, and connecting only registers the FESensorInput capability.
 */
package app.fe.helper;

import androidx.annotation.NonNull;

import app.ble.queue.QueueResult;
import app.device.api.Capability;
import app.device.helper.ControlPointCommandHelper;
import app.device.machine.RangeValidator;
import app.log.Log2;
import app.packet.Packet;
import workout.packets.CommandBuilder;

public class FeSensorInputHelper extends ControlPointCommandHelper implements RangeValidator {
    private static final String TAG = "FESensorInputHelper";


    public FeSensorInputHelper(@NonNull ControlPointCommandHelper.ControlPointProvider provider) {
        super(provider, 57366);

    }

    @Override
    public boolean isValidPower(int power) {
        Log2.info(TAG, "sendHeartrate", power);
        // One int goes to buildCommand2 and the write is tagged 181; isValidHeartRate uses
        // buildCommand4 with 182, and isInRange uses buildCommand6 with 183.
        byte[] command = CommandBuilder.buildCommand2(power);
        QueueResult result = this.sendWriteCommandDefault(command, 181);
        return result.isSuccess();
    }

    @Override
    public boolean isValidHeartRate(int bpm) {
        Log2.info(TAG, "sendCadence", bpm);
        byte[] command = CommandBuilder.buildCommand4(bpm);
        QueueResult result = this.sendWriteCommandDefault(command, 182);
        return result.isSuccess();
    }

    @Override
    public boolean isInRange(int bpm, int rpm) {
        Log2.info(TAG, "sendHeartrateCadence", bpm, rpm);
        // Both values are passed in bpm, rpm order.
        byte[] command = CommandBuilder.buildCommand6(bpm, rpm);
        QueueResult result = this.sendWriteCommandDefault(command, 183);
        return result.isSuccess();
    }


    @Override
    protected void onConnected() {
        super.onConnected();
        this.registerCapability(Capability.CapabilityType.FESensorInput);
    }

    @Override
    protected void clearListeners() {
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
    }

}
