/*
 * Builds and parses the auto-zero exchange of page 1 packets. encodeGet and encodeSet produce
 * eight-byte requests whose sub command is AUTO_ZERO_GET or AUTO_ZERO_SET, with the unused
 * parameter slots filled with 255. PpmPacket.decodePage01 reads page, command and sub command
 * itself, then passes the sub command to decodeResponse, which turns the rest into an
 * AutoZeroGetRsp carrying two flags or an empty AutoZeroSetRsp. decodeGetRsp is the variant for a
 * reader positioned just before the sub command byte.
 */
package c.i.c.l.ppm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.Log2;

public class PpmAutoZeroModeCodec
{
    private static
    @NonNull
    final String logTag = "PPM_AutoZeroModeCodec";

    /**
     * Expects exactly six bytes left, which is an eight-byte packet after page and command have
     * been read. The sub command is read and must equal AUTO_ZERO_GET; otherwise an error is
     * logged and null returned.
     */
    @Nullable
    public static PpmPacket decodeGetRsp( @NonNull ByteReader reader )
    {
        if( reader.remaining() != 6 )
        {
            Log2.error( logTag, "decode invalid packet" );
            return null;
        }

        int icSubCommand = reader.readUnsignedByte();  /// 0
        if( icSubCommand != PpmPacket.PpmSubCommandCodes.AUTO_ZERO_GET )
        {
            Log2.error( logTag, "decodeRsp invalid subCommandCode", icSubCommand );
            return null;
        }

        // Bit 0 of the next byte is taken as the support flag and bit 1 as the current auto-zero
        // state.
        boolean[] bits = reader.readBits();  /// 1
        boolean bAutoZeroSupport = bits[ 0 ];
        boolean bAutoZeroGet = bits[ 1 ];

        return new AutoZeroGetRsp( bAutoZeroSupport, bAutoZeroGet );
    }

    /**
     * iCMD is the sub command the caller has already read, so five bytes remain of an eight-byte
     * packet. Any other count returns null before iCMD is looked at.
     */
    @Nullable
    public static PpmPacket decodeResponse( @NonNull ByteReader reader, int iCMD )
    {
        if( reader.remaining() != 5 )
        {
            Log2.error( logTag, "decode invalid packet" );
            return null;
        }

        switch( iCMD )
        {
            case PpmPacket.PpmSubCommandCodes.AUTO_ZERO_GET:
                boolean[] bits = reader.readBits();  /// 0
                boolean bAutoZeroSupport = bits[ 0 ];
                boolean bAutoZeroGet = bits[ 1 ];

                return new AutoZeroGetRsp( bAutoZeroSupport, bAutoZeroGet );

            // The set response has no payload to read, so the remaining bytes are left unread.
            case PpmPacket.PpmSubCommandCodes.AUTO_ZERO_SET:
                return new AutoZeroSetRsp();

            default:
                Log2.error( logTag, "decodeRsp invalid subCommandCode", iCMD );
                return null;
        }
    }

    /**
     * The request layout is page 1, command 90, the sub command, then five 255 filler bytes, eight
     * bytes in all.
     */
    public static byte[] encodeGet()
    {
        Encoder encoder = new Encoder();

        encoder.writeUInt8( 1 );  // IC PAGE
        encoder.writeUInt8( 90 );  // IC CMD
        encoder.writeUInt8( PpmPacket.PpmSubCommandCodes.AUTO_ZERO_GET ); // IC SUB CMD
        encoder.writeUInt8( 255 );  // IC PARAM3
        encoder.writeUInt8( 255 );  // IC PARAM4
        encoder.writeUInt8( 255 );  // IC PARAM5
        encoder.writeUInt8( 255 );  // IC PARAM6
        encoder.writeUInt8( 255 );  // IC PARAM7

        return encoder.toByteArray();
    }

    public static byte[] encodeSet( boolean enable )
    {
        Encoder encoder = new Encoder();

        encoder.writeUInt8( 1 );  // IC PAGE
        encoder.writeUInt8( 90 );  // IC CMD
        encoder.writeUInt8( PpmPacket.PpmSubCommandCodes.AUTO_ZERO_SET ); // IC SUB CMD

        // Parameter 3 carries the new state: true gives 1 and false gives 0. For example,
        // encodeSet(true) yields 1, 90, AUTO_ZERO_SET, 1, 255, 255, 255, 255.
        int autoZero = (enable) ? 1 : 0;
        encoder.writeUInt8( autoZero );  // IC PARAM3

        encoder.writeUInt8( 255 );  // IC PARAM4
        encoder.writeUInt8( 255 );  // IC PARAM5
        encoder.writeUInt8( 255 );  // IC PARAM6
        encoder.writeUInt8( 255 );  // IC PARAM7

        return encoder.toByteArray();
    }

    //------------------------------------------

    public static class AutoZeroGetRsp extends PpmPacket
    {
        private final boolean autoZeroSupport;
        private final boolean autoZero;

        /**
         * Packet type 287 identifies this response to Packet. The two flags come straight from the
         * decoded bit array.
         */
        protected AutoZeroGetRsp( boolean autoZeroSupport, boolean autoZero )
        {
            super( 287 );

            this.autoZeroSupport = autoZeroSupport;
            this.autoZero = autoZero;
        }

        public boolean isAutoZeroSupport() { return autoZeroSupport; }
        public boolean isAutoZero() { return autoZero; }

        @NonNull
        @Override
        public String toString()
        {
            return "PPM_AutoZeroModeCodec.GetRsp [autoZeroSupport="+ autoZeroSupport +" autoZero=" + autoZero + "]";
        }
    }

    public static class AutoZeroSetRsp extends PpmPacket
    {
        /**
         * Packet type 288, with no fields; it only signals that the set command was answered.
         */
        protected AutoZeroSetRsp()
        {
            super( 288 );
        }

        @NonNull
        @Override
        public String toString()
        {
            return "PPM_AutoZeroModeCodec.SetRsp []";
        }
    }

}
