package c.i.c.l.ppm;

import app.codec.Encoder;

public class PpmLevelOffsetCodec
{
    public static byte[] encodeOffset( double dValue )
    {
        Encoder encoder = new Encoder();

        // The value is shifted by toWireValue first; writeUInt16 then fills the PARAM3 and PARAM4
        // slots.
        int iValue = PpmPacket.toWireValue( dValue );

        encoder.writeUInt8( 1 );  // IC PAGE
        encoder.writeUInt8( 250 );  // IC CMD
        encoder.writeUInt8( 17 );   // IC SUB CMD
        encoder.writeUInt16( iValue );  // IC PARAM3+4
        encoder.writeUInt8( 255 );  // IC PARAM5
        encoder.writeUInt8( 255 );  // IC PARAM6
        encoder.writeUInt8( 255 );  // IC PARAM7

        return encoder.toByteArray();
    }
}
