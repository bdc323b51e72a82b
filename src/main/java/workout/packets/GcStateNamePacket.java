/*
 * Stores the state name taken from the reader's asString without trimming and returns it as is;
 * the toString label is GCStateNamePacket.
 */
package workout.packets;

import androidx.annotation.NonNull;

import app.codec.ByteReader;

import app.packet.Packet;

public class GcStateNamePacket extends Packet {
    private final String stateName;

    public GcStateNamePacket(ByteReader reader) {
        super(176);
        stateName = reader.asString();
    }

    public String getStateName() {
        return stateName;
    }

    @NonNull
    @Override
    public String toString() {
        return "GCStateNamePacket [stateName=" + stateName +"]";
    }

}
