/*
 * Encodes PPM sensor-mode requests as fixed frames and decodes the matching five-byte responses
 * into GetResponse or SetResponse packets. Every request starts with the same header byte and
 * fixed two-byte pair, followed by a request type byte. The set request then adds a value and two
 * padding bytes, while the others pad with four 0xFF bytes. decode reads a response type byte and
 * one more byte. The caller's rscmEnabled flag is either carried into a GetResponse or decides
 * whether a SetResponse reports the mode at all.
 */
package c.i.c.l.ppm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.Log2;
import c.i.c.g.ant.AntSensor;

/**
 * Builds PPM sensor mode requests and decodes their responses
 */
public class SensorModeCodec
{
    @NonNull
    private static final String TAG = "PPM_SensorModeCodec";


    @Nullable
    public static PpmPacket decode(@NonNull ByteReader reader, boolean rscmEnabled)
    {
        // A response must have exactly five unread bytes, yet decode itself reads only the first
        // two, so the last three stay in the reader. Any other length is logged and gives null
        // before anything is read.
        if (reader.remaining() != 5)
        {
            Log2.error(TAG, "decode invalid packet");
            return null;
        }

        // The first byte is the response type: 0x00 is a get response, and 0x01 to 0x03 are set
        // responses whose kind counts down from 2 to 0.
        switch (reader.readUnsignedByte())
        {
        case 0x00:
            // The flag is passed on unchanged and the second byte becomes the value, which
            // toString prints as an ANT sensor type name.
            return new GetResponse(rscmEnabled, reader.readUnsignedByte());
        case 0x01:
        {
            // The mode byte is always consumed, but only reported when the flag is not set
            int mode = reader.readUnsignedByte();
            return new SetResponse( ! rscmEnabled ? mode : 0, 2);
        }
        case 0x02:
        {
            int mode = reader.readUnsignedByte();
            return new SetResponse( ! rscmEnabled ? mode : 0, 1);
        }
        case 0x03:
        {
            int mode = reader.readUnsignedByte();
            // The condition is written the other way round here but, as in the two cases above, a
            // set flag reports mode 0.
            return new SetResponse(rscmEnabled ? 0 : mode, 0);
        }
        default:
            // Unknown response types give null without the log entry that the length check writes.
            return null;
        }
    }



    /**
     * Builds a request that sets the sensor mode to the given value
     *
     * @param value Mode value
     */
    public static byte[] buildSetRequest(int value)
    {
        // Set request layout: header, the fixed pair, type 0x02, the value written as an unsigned
        // short, then two 0xFF padding bytes.
        Encoder encoder = new Encoder();
        encoder.writeUnsignedByte(0x01); // Header

        encoder.writeUnsignedByte(0x4A);
        encoder.writeUnsignedByte(0xF1);

        encoder.writeUnsignedByte(0x02); // Request type

        encoder.writeUnsignedShort(value); // Value

        // Padding
        encoder.writeUnsignedByte(0xFF);
        encoder.writeUnsignedByte(0xFF);

        return encoder.toByteArray();
    }



    /**
     * Builds a mode request of type 1
     */
    public static byte[] buildRequestType1()
    {
        // Type-only requests are eight bytes: header, the fixed pair, the type byte and four 0xFF
        // padding bytes. The type 3 and type 0 builders differ from this one only in the type
        // byte.
        Encoder encoder = new Encoder();
        encoder.writeUnsignedByte(0x01); // Header

        encoder.writeUnsignedByte(0x4A);
        encoder.writeUnsignedByte(0xF1);

        encoder.writeUnsignedByte(0x01); // Request type

        // Padding
        encoder.writeUnsignedByte(0xFF);
        encoder.writeUnsignedByte(0xFF);
        encoder.writeUnsignedByte(0xFF);
        encoder.writeUnsignedByte(0xFF);

        return encoder.toByteArray();
    }



    /**
     * Builds a mode request of type 3
     */
    public static byte[] buildRequestType3()
    {
        Encoder encoder = new Encoder();
        encoder.writeUnsignedByte(0x01); // Header

        encoder.writeUnsignedByte(0x4A);
        encoder.writeUnsignedByte(0xF1);

        encoder.writeUnsignedByte(0x03); // Request type

        // Padding
        encoder.writeUnsignedByte(0xFF);
        encoder.writeUnsignedByte(0xFF);
        encoder.writeUnsignedByte(0xFF);
        encoder.writeUnsignedByte(0xFF);

        return encoder.toByteArray();
    }



    /**
     * Builds a mode request of type 0
     */
    public static byte[] buildRequestType0()
    {
        Encoder encoder = new Encoder();
        encoder.writeUnsignedByte(0x01); // Header

        encoder.writeUnsignedByte(0x4A);
        encoder.writeUnsignedByte(0xF1);

        encoder.writeUnsignedByte(0x00); // Request type

        // Padding
        encoder.writeUnsignedByte(0xFF);
        encoder.writeUnsignedByte(0xFF);
        encoder.writeUnsignedByte(0xFF);
        encoder.writeUnsignedByte(0xFF);

        return encoder.toByteArray();
    }



    /**
     * Set Mode Response
     */
    public static class SetResponse extends PpmPacket
    {
        /**
         * Mode read from the response, or 0 when decode was given rscmEnabled.
         */
        private final int mode;
        private final int kind;



        public SetResponse(int mode, int kind)
        {
            super(293);

            this.mode = mode;
            this.kind = kind;
        }



        public int getMode()
        {
            return this.mode;
        }



        /**
         * Kind of response: 2, 1 and 0 for response types 1, 2 and 3
         */
        public int getKind()
        {
            return this.kind;
        }



        @Override
        @NonNull
        public String toString()
        {
            // The mode goes through ModeLabel and the kind through PpmMonitorMode to give readable
            // names.
            return TAG + ".SetRsp [" + ModeLabel.describe(this.mode) + " " + PpmMonitorMode.getModeName(this.kind) + "]";
        }
    }



    public static class GetResponse extends PpmPacket
    {
        /**
         * Copy of the rscmEnabled argument decode was called with, not a bit read from the
         * response.
         */
        private final boolean flag;
        private final int value;



        protected GetResponse(boolean flag, int value)
        {
            super(292);

            this.flag = flag;
            this.value = value;
        }



        public int getValue()
        {
            return this.value;
        }



        public boolean getFlag()
        {
            return this.flag;
        }



        @Override
        @NonNull
        public String toString()
        {
            return TAG + ".GetRsp [" + this.flag + " " + AntSensor.SensorType.getName(this.value) + "]";
        }
    }
}
