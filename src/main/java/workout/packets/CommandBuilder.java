/*
 * Static helpers that each encode a command as a one-byte type followed by one or two UInt16
 * fields and return the bytes. For example, buildCommand4(10) writes type 4 and then 10 as a
 * UInt16. The class is abstract and has only static methods, so it is never instantiated.
 */
package workout.packets;

import app.codec.Encoder;

public abstract class CommandBuilder  {

    private static final byte TYPE_TWO = 2;
    private static final byte TYPE_FOUR = 4;

    public static byte[] buildCommand4(int arg) {
        Encoder encoder = new Encoder();
        encoder.writeUInt8(TYPE_FOUR);
        encoder.writeUInt16(arg);
        return encoder.toByteArray();
    }


    public static byte[] buildCommand6(int command, int arg1) {
        Encoder encoder = new Encoder();
        encoder.writeUInt8(6);
        encoder.writeUInt16(command);
        encoder.writeUInt16(arg1);
        return encoder.toByteArray();
    }

    public static byte[] buildCommand2(int mode) {
        Encoder encoder = new Encoder();
        encoder.writeUInt8(2);
        encoder.writeUInt16(mode);
        return encoder.toByteArray();
    }
}
