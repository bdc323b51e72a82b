/*
 * Base type and entry point for decoding eight-byte packets. decode reads the page byte: page 1
 * goes to decodePage01, and every other page goes to PpmPedalMonitorCodec. decodePage01 switches
 * on the command byte and, for grouped commands, on the sub command byte, then hands the reader to
 * the codec that owns that reply. Each codec continues from the reader's current position, so the
 * number of bytes remaining when it is called is part of the contract between them. Subclasses
 * pass a fixed packet type number to Packet, and toWireValue is the shared offset conversion used
 * by the encoders.
 */
package c.i.c.l.ppm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.Log2;
import app.packet.Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class PpmPacket extends Packet
{
    private static
    @NonNull
    final String logTag = "PPM_Packet";

    protected PpmPacket( int iType )
    {
        super( iType );
    }

    /**
     * Anything other than exactly eight bytes is rejected with null.
     */
    @Nullable
    public static PpmPacket decode( @NonNull ByteReader reader )
    {
        if( reader.remaining() != 8 )
        {
            Log2.error( logTag, "decode invalid packet" );
            return null;
        }

        int page = reader.readUnsignedByte();

        if( page != 1 ) // Other pages carry pedal monitor data
        {
            // PpmPedalMonitorCodec.decode requires eight remaining bytes, so the reader is reset
            // before being handed over with the page byte still included.
            reader.reset();
            return PpmPedalMonitorCodec.decode( reader );
        }
        else
        {
            return decodePage01( reader );
        }
    }

    /**
     * Seven bytes remain after the page byte. The codecs below check their own counts: six after
     * the command, five after a sub command.
     */
    @Nullable
    private static PpmPacket decodePage01( @NonNull ByteReader reader )
    {
        if( reader.remaining() != 7 )
        {
            Log2.error( logTag, "decodePage01 invalid packet" );
            return null;
        }

        int icCommand;

        // Commands with sub-commands
        int icSubCommand;


        icCommand = reader.readUnsignedByte();  /// CMD 
        switch( icCommand )
        {
            case PpmCommandCodes.MAGNET_CALIB_GROUP_A:
            case PpmCommandCodes.MAGNET_CALIB_GROUP_B:
                // Multiple CMD codes use the same packet
                boolean vpm = (icCommand == PpmCommandCodes.MAGNET_CALIB_GROUP_A) ? true : false;

                // Group A yields vpm true and group B false. Sub command 0x06 is magnet
                // calibration, and 0xF1 goes to SensorModeCodec.
                icSubCommand = reader.readUnsignedByte();  /// Sub CMD
                switch( icSubCommand )
                {
                    case 0x06:
                        return PpmMagnetCalibModeCodec.decodeResponse( reader, vpm );
                    case 0xF1:
                        return SensorModeCodec.decode( reader, vpm );
                    default:
                        Log2.error( logTag, "decodePage01 unexpected subCommandCode1", icSubCommand );
                        return null;
                }

            case PpmCommandCodes.AUTO_ZERO_GROUP:
                icSubCommand = reader.readUnsignedByte();  /// Sub CMD
                switch( icSubCommand )
                {
                    // Get and set share one decoder, which receives the sub command to choose the
                    // response type.
                    case PpmSubCommandCodes.AUTO_ZERO_GET:  // Get
                    case PpmSubCommandCodes.AUTO_ZERO_SET:  // Set
                        return PpmAutoZeroModeCodec.decodeResponse( reader, icSubCommand );

                    case PpmSubCommandCodes.MAGNET_STATUS:
                        return PpmMagnetStatusCodec.decodeResponse( reader, icSubCommand );

                    default:
                        Log2.error( logTag, "decodePage01 invalid subCommandCode", icSubCommand );
                        return null;
                }

            case PpmCommandCodes.MANUAL_ZERO:
            case PpmCommandCodes.MANUAL_ZERO_ALT:
            {
                // Multiple CMD codes use the same packet
                vpm = (icCommand == PpmCommandCodes.MANUAL_ZERO) ? true : false;

                // vpm here is the variable declared in the magnet calibration case, because all
                // cases share one switch scope. It is assigned on this path before use: true for
                // MANUAL_ZERO, false for MANUAL_ZERO_ALT.
                return PpmManualZeroCodec.decodeResponse( reader, vpm );
            }

            case PpmCommandCodes.CRANK_LENGTH:
                return PpmCrankLengthCodec.decodeGetRsp( reader );

            case PpmCommandCodes.FORCE_PREVIEW:
                return PpmForcePreviewCodec.decodeRsp( reader );

            // Unknown command codes are logged and return null.
            default:
                Log2.error( logTag, "decodePage01 unexpected commandCode", icCommand );
                return null;
        }
    }

    //---------------------------------------------------------------------------------

    protected static int toWireValue( double value )
    {
        // Subtracts 50000 and casts, which truncates toward zero: 50000.0 gives 0, 50250.9 gives
        // 250, 49999.5 gives 0 and 0.0 gives -50000.
        value -= 50000.0; // Shift negative
        return (int)value;
    }

    //---------------------------------------------------------------------------------

    static class PpmCommandCodes
    {
        @Retention( RetentionPolicy.SOURCE )
        public @interface CommandCodeAnnotation
        {}

        /**
         * These constants are private, yet decodePage01 can read them because members of a nested
         * class are accessible within the enclosing top-level class.
         */
        private static final int MANUAL_ZERO = 0xAC;
        private static final int MANUAL_ZERO_ALT = 0xAF;
        private static final int FORCE_PREVIEW = 0xEC;
        private static final int AUTO_ZERO_GROUP = 0x5C;
        private static final int CRANK_LENGTH = 0xDC;
        private static final int MAGNET_CALIB_GROUP_A = 0x4C;
        private static final int MAGNET_CALIB_GROUP_B = 0x4F;
    }

    static class PpmSubCommandCodes
    {
        @Retention( RetentionPolicy.SOURCE )
        public @interface SubCommandCodeAnnotation
        {}

        /**
         * Sub command values that decodePage01 compares after the command byte, and that the
         * auto-zero and magnet status encoders write.
         */
        static final int AUTO_ZERO_GET = 0x0C;
        static final int AUTO_ZERO_SET = 0x0D;
        static final int MAGNET_STATUS = 0x09;
    }
}
