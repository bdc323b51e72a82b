/*
 * Sends a manual zero offset and decodes the resulting status. encodeSet converts the offset with
 * PpmPacket.toWireValue into a page 1, command 170 request. PpmPacket.decodePage01 routes both
 * manual zero command codes to decodeResponse, passing vpm true for MANUAL_ZERO. The reply becomes
 * a ManualZeroRsp, which also serves as an AntSensor.Status.
 */
package c.i.c.l.ppm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.Log2;
import c.i.c.g.ant.AntSensor;

import java.util.Objects;

public class PpmManualZeroCodec
{
    private static
    @NonNull
    final String logTag = "PPM_ManualZeroCodec";

    /**
     * Six bytes remain after page and command. The sub command byte is read and ignored.
     */
    @Nullable
    public static ManualZeroRsp decodeResponse( @NonNull ByteReader reader, boolean vpm )
    {
        if( reader.remaining() != 6 )
        {
            Log2.error( logTag, "decode invalid packet" );
            return null;
        }

        int radRaw;
        int tanRaw;
        int iStatus;

        int param1 = reader.readUnsignedByte();  /// Sub CMD

        int iStatusRaw = reader.readUnsignedByte();  /// Param 3

        // For vpm replies the status byte is read but replaced by 0, which makes isValid true for
        // every such response.
        iStatus = (vpm) ? 0 : iStatusRaw;

        radRaw = reader.readUnsignedShort();  /// Param 4 + 5
        tanRaw = reader.readUnsignedShort();  /// Param 6 + 7

        // The two 16-bit values are stored raw, without the tenths scaling that the force preview
        // decoder applies.
        return new ManualZeroRsp( iStatus, radRaw, tanRaw );
    }

    /**
     * The offset is shifted by toWireValue and written with writeUInt16 into the PARAM3+4 slots,
     * after sub-command filler 255.
     */
    public static byte[] encodeSet( double offset )
    {
        // For example, offset 50120.7 becomes 120 after the shift and truncation.
        int iValue = PpmPacket.toWireValue( offset );

        Encoder encoder = new Encoder();

        encoder.writeUInt8( 1 );  // IC PAGE
        encoder.writeUInt8( 170 );  // IC CMD
        encoder.writeUInt8( 255 );  // IC SUB CMD
        encoder.writeUInt16( iValue );  // IC PARAM3+4
        encoder.writeUInt8( 255 );  // IC PARAM5
        encoder.writeUInt8( 255 );  // IC PARAM6
        encoder.writeUInt8( 255 );  // IC PARAM7

        return encoder.toByteArray();
    }

    //------------------------------------------

    public static class ManualZeroRsp extends PpmPacket implements AntSensor.Status
    {
        private final int zeroMode;
        private final int radians;
        private final int tangent;

        public ManualZeroRsp( int zeroMode, int radians, int tangent )
        {
            super( 285 );

            this.zeroMode = zeroMode;
            this.radians = radians;
            this.tangent = tangent;
        }

        public int getZeroMode()
        {
            return zeroMode;
        }

        /**
         * The Status interface's status code is the raw radial value, and its mode code is the raw
         * tangential value.
         */
        @Override
        public int getStatusCode()
        {
            return radians;
        }

        @Override
        public int getModeCode()
        {
            return tangent;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals( Object o )
        {
            if( this == o )
                return true;
            // The classes must match exactly, so an instance of a subclass never equals a
            // ManualZeroRsp.
            if( o == null || !Objects.equals( ManualZeroRsp.class, o.getClass() ) )
                return false;

            ManualZeroRsp that = (ManualZeroRsp)o;

            if( zeroMode != that.zeroMode )
                return false;
            if( radians != that.radians )
                return false;
            return tangent == that.tangent;
        }

        @Override
        public boolean isValid()
        {
            // Valid only when the zero mode is 0, which every vpm response has.
            return (zeroMode == 0);
        }

        @Override
        public int hashCode()
        {
            // Combines the same three fields that equals compares, using multiplier 31: zeroMode
            // 0, radians 2 and tangent 3 give (0*31+2)*31+3 = 65.
            int result = zeroMode;
            result = 31 * result + radians;
            result = 31 * result + tangent;
            return result;
        }

        @NonNull
        @Override
        public String toString()
        {
            return "PPM_ManualZeroCodec.Rsp [ " + ModeLabel.describe( zeroMode ) + " rad=" + radians + " tan=" + tangent + "]";
        }
    }
}
