/*
 * Reads one unsigned byte as a state code and maps it through WorkoutRunState.fromCode. What an
 * unknown code yields depends on fromCode. toString prints the state's own text rather than the
 * numeric code.
 */
package workout.packets;

import androidx.annotation.NonNull;

import app.codec.ByteReader;

import app.device.machine.WorkoutControl;

import app.packet.Packet;

public class GcStatePacket extends Packet {

    @NonNull
    private final WorkoutControl.WorkoutRunState state;

    public GcStatePacket(@NonNull ByteReader reader) {
        super(175);
        int code = reader.readUnsignedByte();
        state = WorkoutControl.WorkoutRunState.fromCode(code);
    }

    @NonNull
    @Override
    public String toString() {
        return "GCStatePacket [stateCode=" + state.toString() + "]";
    }

    @NonNull
    public WorkoutControl.WorkoutRunState getState() {
        return state;
    }
}
