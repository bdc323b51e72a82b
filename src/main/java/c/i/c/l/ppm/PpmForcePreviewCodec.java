/*
 * Sends a force preview value and decodes the reply. encodeSet shifts the torque value with
 * PpmPacket.toWireValue and packs it into a page 1, command 234 request. PpmPacket.decodePage01
 * hands the answer to decodeRsp, which reads two 16-bit readings and scales them into a
 * ForcePreviewRsp.
 */
package c.i.c.l.ppm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.Log2;

public class PpmForcePreviewCodec
{
    private static
    @NonNull
    final String logTag = "PPM_ForcePreviewCodec";

    /**
     * Six bytes must remain after page and command. The sub command and parameter 3 are read only
     * to move past them.
     */
    @Nullable
    public static ForcePreviewRsp decodeRsp( @NonNull ByteReader reader )
    {
        if( reader.remaining() != 6 )
        {
            Log2.error( logTag, "decode invalid packet" );
            return null;
        }

        int radRaw;
        int tanRaw;

        int param1 = reader.readUnsignedByte();  /// Sub CMD
        int param2 = reader.readUnsignedByte();  /// Param 3
        radRaw = reader.readUnsignedShort();  /// Param 4 + 5
        tanRaw = reader.readUnsignedShort();  /// Param 6 + 7

        // 0xFFFF is treated as no reading and becomes 0.0. Any other raw value is in tenths, so
        // raw 1234 gives 123.4.
        double rad = (radRaw != 0xFFFF) ? ((double)radRaw) / 10.0 : 0.0;
        double tan = (tanRaw != 0xFFFF) ? ((double)tanRaw) / 10.0 : 0.0;

        return new ForcePreviewRsp( rad, tan );
    }

    public static byte[] encodeSet( double nm )
    {
        // Before encoding, toWireValue subtracts 50000 and truncates toward zero, so nm 50012.9 is
        // sent as 12 and nm 0 as -50000.
        Encoder encoder = new Encoder();

        // The shifted value goes out through writeScaledUInt16, unlike the writeUInt16 used by the
        // offset and manual zero encoders.
        int NmWireValue = PpmPacket.toWireValue( nm );

        encoder.writeUInt8( 1 );  // IC PAGE CMD
        encoder.writeUInt8( 234 );  // IC CMD

        // The sub command slot holds filler 255 here, so the value sits in parameter slots 3 and 4
        // directly after it.
        encoder.writeUInt8( 255 );  // IC SUB CMD (unused)
        encoder.writeScaledUInt16( NmWireValue );  // IC PARAM3+4
        encoder.writeUInt8( 255 );  // IC PARAM5
        encoder.writeUInt8( 255 );  // IC PARAM6
        encoder.writeUInt8( 255 );  // IC PARAM7

        return encoder.toByteArray();
    }

    //------------------------------------------

    public static class ForcePreviewRsp extends PpmPacket
    {
        private final double radians;
        private final double tangent;

        /**
         * Packet type 286. Both values arrive already scaled, and are 0.0 when the device sent
         * 0xFFFF.
         */
        protected ForcePreviewRsp( double radians, double tangent )
        {
            super( 286 );

            this.radians = radians;
            this.tangent = tangent;
        }

        public double getRadians() { return radians; }

        public double getTangent() { return tangent; }

        @NonNull
        @Override
        public String toString()
        {
            return "PPM_ForcePreviewCodec.Rsp [ rad=" + radians + " tan=" + tangent + "]";
        }
    }

}
