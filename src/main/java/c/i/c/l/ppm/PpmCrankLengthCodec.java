/*
 * Requests and decodes the crank length reading. encodeGet builds an eight-byte page 1 request
 * with command 218 and sub command 2. PpmPacket.decodePage01 routes the reply here on the crank
 * length command code, and decodeGetRsp converts its last byte into millimetres held in a
 * CrankLengthGetRsp.
 */
package c.i.c.l.ppm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.Log2;

public class PpmCrankLengthCodec
{
    private static
    @NonNull
    final String logTag = "PPM_CrankLengthCodec";

    /**
     * Needs six bytes left, since page and command are already consumed. Only the sixth byte, the
     * raw length, is used; the five before it are read just to advance the reader.
     */
    @Nullable
    public static PpmPacket decodeGetRsp( @NonNull ByteReader reader )
    {
        if( reader.remaining() != 6 )
        {
            Log2.error( logTag, "decode invalid packet" );
            return null;
        }

        int icSubCommand = reader.readUnsignedByte();
        int param2 = reader.readUnsignedByte();
        int param3 = reader.readUnsignedByte();
        int param4 = reader.readUnsignedByte();
        int param5 = reader.readUnsignedByte();
        int lengthRaw = reader.readUnsignedByte();

        // The raw byte is an offset from 1600 in tenths of a millimetre: raw 125 gives 1725, i.e.
        // 172.5 mm. The byte range 0 to 255 covers 160.0 to 185.5 mm.
        int length = lengthRaw + 1600;

        double lengthMm = (double)length / 10.0;

        return new CrankLengthGetRsp( lengthMm );
    }

    public static byte[] encodeGet()
    {
        Encoder encoder = new Encoder();

        encoder.writeUInt8( 1 );  // IC PAGE
        encoder.writeUInt8( 218 );  // IC CMD
        encoder.writeUInt8( 2 );  // IC SUB CMD
        encoder.writeUInt8( 255 );  // IC PARAM3
        encoder.writeUInt8( 255 );  // IC PARAM4
        encoder.writeUInt8( 255 );  // IC PARAM5
        encoder.writeUInt8( 255 );  // IC PARAM6
        encoder.writeUInt8( 255 );  // IC PARAM7

        return encoder.toByteArray();
    }

    //------------------------------------------

    public static class CrankLengthGetRsp extends PpmPacket
    {
        private final double lengthMm;

        /**
         * Packet type 294. The length is stored already converted to millimetres.
         */
        protected CrankLengthGetRsp( double lengthMm )
        {
            super( 294 );

            this.lengthMm = lengthMm;
        }

        public double getLengthMm()
        {
            return lengthMm;
        }

        @NonNull
        @Override
        public String toString()
        {
            return "PPM_CrankLengthCodec.GetRsp [" + lengthMm + "mm]";
        }
    }

}
