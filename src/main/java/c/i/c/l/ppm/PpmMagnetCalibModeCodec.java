/*
 * Handles magnet calibration mode requests and their answers. All three encoders build eight-byte
 * page 1 packets with command 74 and sub command 6, and they differ only in parameter 3: 0 to
 * query, 1 or 2 to enter, 3 to exit. Replies reach decodeResponse from PpmPacket.decodePage01
 * after it has read page, command and the 0x06 sub command, and after it has derived vpm from
 * which of two command codes arrived. The next byte then selects an enter, exit or get response.
 */
package c.i.c.l.ppm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.Log2;

public class PpmMagnetCalibModeCodec
{
    private static
    @NonNull
    final String logTag = "PPM_MagnetCalibModeCodec";

    /**
     * Five bytes must remain. The first is a second-level code (0x00 enter, 0x01 or 0x02 exit,
     * 0x03 get) and the one after it is the mode byte, so the last three bytes are not read.
     */
    @Nullable
    public static PpmPacket decodeResponse( @NonNull ByteReader reader, boolean vpm )
    {
        if( reader.remaining() != 5 )
        {
            Log2.error( logTag, "decode invalid packet" );
            return null;
        }

        int icSubCommand;

        icSubCommand = reader.readUnsignedByte();  /// 0
        switch( icSubCommand )
        {
            // The vpm flag taken from the command code is stored as the first constructor
            // argument, next to the raw mode byte.
            case 0x00:
                int mode = reader.readUnsignedByte();
                return new MagnetCalibEnterRsp( vpm, mode );

            case 0x01:
            case 0x02:
                mode = reader.readUnsignedByte();
                // 0x01 marks an exit with save and 0x02 one without. For example, bytes 0x02, 5
                // give an exit response with mode 5 and saved false.
                boolean saved = (icSubCommand == 0x01) ? true : false;
                return new MagnetCalibExitRsp( vpm, mode, saved );

            case 0x03:
                mode = reader.readUnsignedByte();
                // Only a mode byte of exactly 1 counts as being in calibration mode; 0, 2 or any
                // other value gives false.
                boolean inMagCalMode = (mode == 1) ? true : false;
                return new MagnetCalibGetRsp( vpm, inMagCalMode );

            default:
                // Any other second-level code is logged and yields null.
                Log2.error( logTag, "decodeRsp invalid subCommandCode2", icSubCommand, "expect 0x00" );
                return null;
        }
    }

    /**
     * Query request: parameter 3 is 0 and the remaining parameter slots are 255.
     */
    public static byte[] encodeGet()
    {
        Encoder encoder = new Encoder();

        encoder.writeUInt8( 1 );  // IC PAGE
        encoder.writeUInt8( 74 );  // IC CMD
        encoder.writeUInt8( 6 );   // IC SUB CMD
        encoder.writeUInt8( 0 );  // IC PARAM3
        encoder.writeUInt8( 255 );  // IC PARAM4
        encoder.writeUInt8( 255 );  // IC PARAM5
        encoder.writeUInt8( 255 );  // IC PARAM6
        encoder.writeUInt8( 255 );  // IC PARAM7

        return encoder.toByteArray();
    }

    public static byte[] encodeEnter( boolean vpm )
    {
        Encoder encoder = new Encoder();

        encoder.writeUInt8( 1 );  // IC PAGE
        encoder.writeUInt8( 74 );  // IC CMD
        encoder.writeUInt8( 6 );   // IC SUB CMD
        // vpm true sends 1 in parameter 3; false sends 2.
        int param3 = (vpm) ? 1 : 2;  // Enable/Disable
        encoder.writeUInt8( param3 );  // IC PARAM3
        encoder.writeUInt8( 255 );  // IC PARAM4
        encoder.writeUInt8( 255 );  // IC PARAM5
        encoder.writeUInt8( 255 );  // IC PARAM6
        encoder.writeUInt8( 255 );  // IC PARAM7

        return encoder.toByteArray();
    }

    public static byte[] encodeExit()
    {
        Encoder encoder = new Encoder();

        encoder.writeUInt8( 1 );  // IC PAGE
        encoder.writeUInt8( 74 );  // IC CMD
        encoder.writeUInt8( 6 );   // IC SUB CMD
        // The exit request uses 3 in parameter 3.
        encoder.writeUInt8( 3 );  // IC PARAM3
        encoder.writeUInt8( 255 );  // IC PARAM4
        encoder.writeUInt8( 255 );  // IC PARAM5
        encoder.writeUInt8( 255 );  // IC PARAM6
        encoder.writeUInt8( 255 );  // IC PARAM7

        return encoder.toByteArray();
    }

    //------------------------------------------

    public static class MagnetCalibEnterRsp extends PpmPacket
    {
        private final boolean entered;
        private final int magnetMode;

        /**
         * Packet type 289. magnetMode keeps the raw mode byte, which toString renders through
         * ModeLabel.describe.
         */
        protected MagnetCalibEnterRsp( boolean entered, int magnetMode )
        {
            super( 289 );

            this.entered = entered;
            this.magnetMode = magnetMode;
        }

        public int getMagnetMode() { return magnetMode; }

        public boolean isEntered() { return entered; }

        @NonNull
        @Override
        public String toString()
        {
            return "PPM_MagnetCalibModeCodec.EnterRsp [" + entered + " " + ModeLabel.describe(magnetMode) + "]";
        }
    }

    public static class MagnetCalibExitRsp extends PpmPacket
    {
        private final boolean exited;
        private final int magnetMode;
        private final boolean saved;

        /**
         * Packet type 290. saved reflects whether the second-level code was 0x01.
         */
        protected MagnetCalibExitRsp( boolean exited, int magnetMode, boolean saved )
        {
            super( 290 );

            this.exited = exited;
            this.magnetMode = magnetMode;
            this.saved = saved;
        }

        public int getMagnetMode() { return magnetMode; }

        public boolean isExited() { return exited; }

        public boolean isSaved() { return saved; }

        @NonNull
        @Override
        public String toString()
        {
            return "PPM_MagnetCalibModeCodec.ExitRsp [" + exited + " " + ModeLabel.describe(magnetMode) + " saved=" + saved + "]";
        }
    }

    public static class MagnetCalibGetRsp extends PpmPacket
    {
        private final boolean magCalSupported;
        private final boolean inMagCalMode;

        /**
         * Packet type 291. Unlike the other two responses, this constructor is public.
         */
        public MagnetCalibGetRsp( boolean magCalSupported, boolean inMagCalMode )
        {
            super( 291 );

            this.magCalSupported = magCalSupported;
            this.inMagCalMode = inMagCalMode;
        }

        public boolean isInMagCalMode() { return inMagCalMode; }

        public boolean isMagCalSupported() { return magCalSupported; }

        @NonNull
        @Override
        public String toString()
        {
            return "PPM_MagnetCalibModeCodec.GetRsp [" + magCalSupported + " inMagCalMode=" + inMagCalMode + "]";
        }
    }

}
