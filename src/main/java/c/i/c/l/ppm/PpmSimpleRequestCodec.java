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

        encoder.writeInt32( 1 );  // IC PAGE
        encoder.writeInt32( 138 );  // IC CMD
        encoder.writeInt32( 2 );  // IC SUB CMD
        encoder.writeInt32( 255 );  // IC PARAM3
        encoder.writeInt32( 255 );  // IC PARAM4
        encoder.writeInt32( 255 );  // IC PARAM5
        encoder.writeInt32( 255 );  // IC PARAM6
        encoder.writeInt32( 255 );  // IC PARAM7

        return encoder.toByteArray();
    }
}
