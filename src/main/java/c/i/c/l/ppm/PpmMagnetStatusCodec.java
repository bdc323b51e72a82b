/*
 * Queries and decodes the magnet status. encodeGet builds a page 1, command 90 request with sub
 * command MAGNET_STATUS. PpmPacket.decodePage01 routes replies with that sub command to
 * decodeResponse, which wraps the status byte in a MagnetStatusGetRsp. The response constructor
 * replaces the device status with 0 when a configuration flag is present.
 */
package c.i.c.l.ppm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.json.FileUtils;
import app.log.Log2;
import c.i.c.g.ant.AntSensor;

public class PpmMagnetStatusCodec
{
    private static
    @NonNull
    final String logTag = "PPM_MagnetStatusCodec";

    /**
     * Called with the sub command already consumed, so five bytes remain. Only MAGNET_STATUS is
     * accepted, and of the payload only the first two bytes are read, the second being the status.
     */
    @Nullable
    public static PpmPacket decodeResponse( @NonNull ByteReader reader, int iCmd )
    {
        if( reader.remaining() != 5 )
        {
            Log2.error( logTag, "decode invalid packet" );
            return null;
        }

        switch( iCmd )
        {
            case PpmPacket.PpmSubCommandCodes.MAGNET_STATUS:
                int param2 = reader.readUnsignedByte();  /// 0
                int status = reader.readUnsignedByte();  /// 1

                return new MagnetStatusGetRsp( status );

            default:
                Log2.error( logTag, "decodeRsp invalid subCommandCode", iCmd );
                return null;
        }
    }

    public static byte[] encodeGet()
    {
        Encoder encoder = new Encoder();

        encoder.writeUInt8( 1 );  // IC PAGE
        encoder.writeUInt8( 90 );  // IC CMD
        encoder.writeUInt8( PpmPacket.PpmSubCommandCodes.MAGNET_STATUS ); // IC SUB CMD
        // Parameter 3 is 0 here, rather than the 255 filler used in the other slots.
        encoder.writeUInt8( 0 );  // IC PARAM3
        encoder.writeUInt8( 255 );  // IC PARAM4
        encoder.writeUInt8( 255 );  // IC PARAM5
        encoder.writeUInt8( 255 );  // IC PARAM6
        encoder.writeUInt8( 255 );  // IC PARAM7

        return encoder.toByteArray();
    }

    //------------------------------------------

    public static class MagnetStatusGetRsp extends PpmPacket
    {
        /**
         * Holds the raw status byte, or 0 when forced. toString renders it through
         * AntSensor.Presence.describe.
         */
        private int status;
        protected MagnetStatusGetRsp( int status )
        {
            super( 295 );

            // The check runs on every construction, so each decoded response consults FileUtils;
            // when the flag is present the received status is discarded.
            if( FileUtils.isSdRootFile( "cfg_PPM_MagnetStatusCodec_NOT_PRESENT" ) )
            {
                // A config flag forces the status to 0
                Log2.warn( logTag, "GetRsp cfg_PPM_MagnetStatusCodec_NOT_PRESENT" );
                this.status = 0;
            }
            else
            {
                this.status = status;
            }
        }

        public int getStatus()
        {
            return status;
        }

        @NonNull
        @Override
        public String toString()
        {
            return "PPM_MagnetStatusCodec.GetRsp [mStatus=" + AntSensor.Presence.describe(status) +"]";
        }
    }

}
