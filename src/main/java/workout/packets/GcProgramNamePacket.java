/*
 * Keeps the program name taken from the reader's asString, untrimmed unlike DeviceNamePacket, and
 * returns it through getProgramName; toString labels it GCProgramNamePacket.
 */
package workout.packets;

import androidx.annotation.NonNull;

import app.codec.ByteReader;

import app.packet.Packet;

public class GcProgramNamePacket extends Packet {

    private final String programName;

    public GcProgramNamePacket(ByteReader reader) {
        super(177);
        programName = reader.asString();
    }

    @NonNull
    @Override
    public String toString() {
        return "GCProgramNamePacket [programName=" + programName + "]";
    }

    public String getProgramName() {
        return programName;
    }
}
