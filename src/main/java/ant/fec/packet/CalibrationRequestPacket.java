/*
 * Reads a calibration request body and discards it, and encode builds a fixed request frame whose
 * content does not depend on what was read.
 */
package ant.fec.packet;

import androidx.annotation.NonNull;
import app.codec.ByteReader;
import app.codec.ByteWriter;
import app.codec.Encoder;

public class CalibrationRequestPacket {

    /**
     * Consumes three bytes and two 16-bit fields so the reader moves past the body; no value is
     * stored.
     */
    public CalibrationRequestPacket(@NonNull ByteReader br) {
        // fields are read and discarded
        br.readUnsignedByte();
        br.readUnsignedByte();
        br.readUnsignedByte();
        br.readUnsignedShort();
        br.readUnsignedShort();
    }

    /**
     * The output is fixed: id 1, flags 0x80, two zero bytes and two zero 16-bit fields. Nothing
     * read by the constructor affects it.
     */
    public byte[] encode() {
        int flags = 0;
        flags = ByteWriter.withBitSet(flags, 7, true); // magic value : 0x80

        Encoder encoder = new Encoder();
        encoder.writeUInt8(0x01); // id
        encoder.writeUInt8(flags);
        encoder.writeUInt8(0x00);
        encoder.writeUInt8(0x00);
        encoder.writeUInt16(0x00);
        encoder.writeUInt16(0x00);

        return encoder.toByteArray();
    }
}
