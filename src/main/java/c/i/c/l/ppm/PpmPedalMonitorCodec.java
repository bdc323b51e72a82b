/*
 * Decodes packets whose page byte is not 1. The page selects both the pedal index and one of three
 * payload layouts, while 0xF9 is a coasting marker with no payload. Each payload decoder reads the
 * seven bytes after the page: layout 0 extracts torque, cadence and a percentage, and layouts 1
 * and 2 keep the seven bytes raw. The resulting packets keep the pedal index as their channel.
 */
package c.i.c.l.ppm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.Log2;

public class PpmPedalMonitorCodec
{
    private static
    @NonNull
    final String logTag = "PPM_PedalMonitorCodec";

    /**
     * Reached from PpmPacket.decode after it has reset the reader. The eight-byte check here is
     * made before the second reset.
     */
    @Nullable
    public static PpmPacket decode( @NonNull ByteReader reader )
    {
        if( reader.remaining() != 8 )
        {
            Log2.error( logTag, "decode invalid packet" );
            return null;
        }

        // Rewind so the page byte is read again
        reader.reset();

        int page = reader.readUnsignedByte();
        // Pages 0xF0 to 0xF8 form three groups of three. The offset from 0xF0 divided by 3 is the
        // pedal index, and the remainder is the layout. For example, 0xF4 is offset 4, giving
        // index 1 and layout 1, and 0xF8 is offset 8, giving index 2 and layout 2.
        switch( page )
        {
            case 0xF0:
                return decodePayload0( 0, reader );

            case 0xF1:
                return decodePayload1( 0, reader );

            case 0xF2:
                return decodePayload2( 0, reader );

            case 0xF3:
                return decodePayload0( 1, reader );

            case 0xF4:
                return decodePayload1( 1, reader );

            case 0xF5:
                return decodePayload2( 1, reader );

            case 0xF6:
                return decodePayload0( 2, reader );

            case 0xF7:
                return decodePayload1( 2, reader );

            case 0xF8:
                return decodePayload2( 2, reader );

            // Coasting carries no data, so the remaining seven bytes are not read.
            case 0xF9:
                return new CoastingPacket();

            default:
                break;
        }

        // Any other page, including values below 0xF0 or above 0xF9, gives null without logging.
        return null;
    }

    /**
     * After the page byte exactly seven bytes must remain; otherwise null is returned.
     */
    @Nullable
    private static PayloadPacket0 decodePayload0( int pedalIndex, @NonNull ByteReader reader )
    {
        if( reader.remaining() != 7 )
        {
            Log2.error( logTag, "decode invalid packet" );
            return null;
        }

        int param0 = reader.readUnsignedByte();
        int param1 = reader.readUnsignedByte();
        int param2 = reader.readUnsignedByte();
        int param3 = reader.readUnsignedByte();
        int param4 = reader.readUnsignedByte();
        int param5 = reader.readUnsignedByte();
        int param6 = reader.readUnsignedByte();

        // Params 0 and 1 hold the torque as a 16-bit value in 1/256 Nm.
        double torqueNm = (double)( ( param0 & 0xFF ) + ( ( param1 & 0xFF ) << 8 ) )/ 256.0;

        // Param 2 is the cadence in rpm.
        int cadenceRpm = param2;

        // Param 3 is a percentage.
        int percent = param3;

        // Torque is low byte first: param0 0x80 and param1 0x02 give 640/256 = 2.5 Nm, and the
        // largest value is 65535/256, just under 256 Nm. param4 to param6 become value1 to value3,
        // and the torque high byte param1 is also kept as value4.
        return new PayloadPacket0( pedalIndex, torqueNm, cadenceRpm, percent, param4, param5, param6, param1 );
    }

    /**
     * Layout 1 keeps all seven bytes in order, param0 as value1 through param6 as value7, without
     * interpreting them.
     */
    @Nullable
    private static PayloadPacket1 decodePayload1( int pedalIndex, @NonNull ByteReader reader )
    {
        if( reader.remaining() != 7 )
        {
            Log2.error( logTag, "decode invalid packet" );
            return null;
        }

        int param0 = reader.readUnsignedByte();
        int param1 = reader.readUnsignedByte();
        int param2 = reader.readUnsignedByte();
        int param3 = reader.readUnsignedByte();
        int param4 = reader.readUnsignedByte();
        int param5 = reader.readUnsignedByte();
        int param6 = reader.readUnsignedByte();

        return new PayloadPacket1( pedalIndex, param0, param1, param2, param3, param4, param5, param6 );
    }

    /**
     * Layout 2 reads the bytes exactly as layout 1 does; the two differ only in the packet type
     * they produce.
     */
    @Nullable
    private static PayloadPacket2 decodePayload2( int pedalIndex, @NonNull ByteReader reader )
    {
        if( reader.remaining() != 7 )
        {
            Log2.error( logTag, "decode invalid packet" );
            return null;
        }

        int param0 = reader.readUnsignedByte();
        int param1 = reader.readUnsignedByte();
        int param2 = reader.readUnsignedByte();
        int param3 = reader.readUnsignedByte();
        int param4 = reader.readUnsignedByte();
        int param5 = reader.readUnsignedByte();
        int param6 = reader.readUnsignedByte();

        return new PayloadPacket2( pedalIndex, param0, param1, param2, param3, param4, param5, param6 );
    }

    //-----------------------------------------------------------------------------------------------

    public static class CoastingPacket extends PpmPacket // 0xF9
    {
        /**
         * Packet type 299.
         */
        public CoastingPacket()
        {
            super( 299 );
        }

        @NonNull
        @Override
        public String toString()
        {
            return "PPM_CoastingPacket []";
        }
    }

    //-----------------------------------------------------------------------------------------------

    public static class PayloadPacket2 extends PpmPacket // 0xF2 1F5 2F8
    {
        /**
         * channel holds the pedal index 0, 1 or 2 taken from the page byte. value1 to value7 are
         * the seven payload bytes in order.
         */
        private final int channel;
        private final int value1;
        private final int value2;
        private final int value3;
        private final int value4;
        private final int value5;
        private final int value6;
        private final int value7;

        public PayloadPacket2( int channel, int value1, int value2, int value3, int value4, int value5, int value6, int value7 )
        {
            // Packet type 298.
            super( 298 );

            this.channel = channel;

            this.value1 = value1;
            this.value2 = value2;
            this.value3 = value3;
            this.value4 = value4;
            this.value5 = value5;
            this.value6 = value6;
            this.value7 = value7;
        }

        public int getChannel()
        {
            return channel;
        }

        public int getValue7()
        {
            return value7;
        }

        public int getValue1()
        {
            return value1;
        }

        public int getValue2()
        {
            return value2;
        }

        public int getValue3()
        {
            return value3;
        }

        public int getValue4()
        {
            return value4;
        }

        public int getValue5()
        {
            return value5;
        }

        public int getValue6()
        {
            return value6;
        }

        @NonNull
        @Override
        public String toString()
        {
            // Shows the channel and the layout number; for example, page 0xF5 prints "[1.2]".
            return "PPM_PayloadPacket2 [" + channel + ".2]";
        }
    }

    //-----------------------------------------------------------------------------------------------

    public static class PayloadPacket1 extends PpmPacket // 0xF1 1F4 2F7
    {
        /**
         * Same field layout as PayloadPacket2: the pedal index, then the seven payload bytes.
         */
        private final int channel;
        private final int value1;
        private final int value2;
        private final int value3;
        private final int value4;
        private final int value5;
        private final int value6;
        private final int value7;

        public PayloadPacket1( int channel, int value1, int value2, int value3, int value4, int value5, int value6, int value7 )
        {
            // Packet type 297.
            super( 297 );

            this.channel = channel;

            this.value1 = value1;
            this.value2 = value2;
            this.value3 = value3;
            this.value4 = value4;
            this.value5 = value5;
            this.value6 = value6;
            this.value7 = value7;
        }

        public int getChannel()
        {
            return channel;
        }

        public int getValue1()
        {
            return value1;
        }

        public int getValue2()
        {
            return value2;
        }

        public int getValue3()
        {
            return value3;
        }

        public int getValue4()
        {
            return value4;
        }

        public int getValue5()
        {
            return value5;
        }

        public int getValue6()
        {
            return value6;
        }

        public int getValue7()
        {
            return value7;
        }

        @NonNull
        @Override
        public String toString()
        {
            // For example, page 0xF7 prints "[2.1]".
            return "PPM_PayloadPacket1 [" + channel + ".1]";
        }
    }

    //-----------------------------------------------------------------------------------------------

    public static class PayloadPacket0 extends PpmPacket // 0xF0 1F3 2F6
    {
        private final int channel;
        /**
         * torqueNm, cadenceRpm and percent are not final because update can overwrite them after
         * construction; channel and the raw values stay fixed.
         */
        private double torqueNm;
        private int cadenceRpm;
        private int percent;
        private final int value1;
        private final int value2;
        private final int value3;
        private final int value4;

        public PayloadPacket0( int channel, double torqueNm, int cadenceRpm, int percent, int value1, int value2, int value3, int value4 )
        {
            // Packet type 296. value4 receives the torque high byte from decodePayload0.
            super( 296 );

            this.channel = channel;

            this.torqueNm = torqueNm;
            this.cadenceRpm = cadenceRpm;
            this.percent = percent;
            this.value1 = value1;
            this.value2 = value2;
            this.value3 = value3;
            this.value4 = value4;
        }

        public int getChannel()
        {
            return channel;
        }

        public int getCadenceRpm()
        {
            return cadenceRpm;
        }

        public int getPercent()
        {
            return percent;
        }

        public int getValue1()
        {
            return value1;
        }

        public int getValue2()
        {
            return value2;
        }

        public int getValue3()
        {
            return value3;
        }

        public int getValue4()
        {
            return value4;
        }

        /**
         * Replaces the three decoded measurements in place, leaving channel and the raw values
         * untouched.
         */
        public void update( double torqueNm, int cadenceRpm, int percent )
        {
            this.torqueNm = torqueNm;
            this.cadenceRpm = cadenceRpm;
            this.percent = percent;
        }

        public double getTorqueNm()
        {
            return torqueNm;
        }

        @NonNull
        @Override
        public String toString()
        {
            // Prints the current field values, so after update it shows the new measurements, for
            // example "[0.0 2.5Nm 90rpm 50%]".
            return "PPM_PayloadPacket0 [" + channel + ".0 " +
                    torqueNm + "Nm " + cadenceRpm + "rpm " + percent + "%]";
        }
    }
}
