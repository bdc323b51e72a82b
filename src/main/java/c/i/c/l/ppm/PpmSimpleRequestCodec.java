package c.i.c.l.ppm;

import app.codec.Encoder;

public class PpmSimpleRequestCodec
{
    /**
     * This builds a fixed request from page 1, command 138, sub-command 2 and five 255 fillers. No
     * input is encoded.
     */
    public static byte[] encodeRequest()
    {
        Encoder encoder = new Encoder();

        encoder.writeUInt8( 1 );  // IC PAGE
        encoder.writeUInt8( 138 );  // IC CMD
        encoder.writeUInt8( 2 );  // IC SUB CMD
        encoder.writeUInt8( 255 );  // IC PARAM3
        encoder.writeUInt8( 255 );  // IC PARAM4
        encoder.writeUInt8( 255 );  // IC PARAM5
        encoder.writeUInt8( 255 );  // IC PARAM6
        encoder.writeUInt8( 255 );  // IC PARAM7

        return encoder.toByteArray();
    }
}
