package app.upload.packet;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteUtils;
import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.PrefixLogger;
import app.units.Weight;
import app.util2.SafeList;
import user.profile.UserProfile.Gender;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

/**
 * Response packet for user data input
 */
public class UserDataInputPacket extends ResponsePacket {

    // format-flags
    // always set
    private static final int FLAG_1 = 0x01;
    // chunk has spare room
    private static final int FLAG_SPARE_ROOM = 0x02;
    // contains crc
    private static final int FLAG_CRC = 0x04;
    // weight
    private static final int FLAG_WEIGHT = 0x10;
    // age
    private static final int FLAG_AGE = 0x20;
    // gender
    private static final int FLAG_GENDER = 0x40;
    // name; alone it marks a follow-up chunk
    private static final int FLAG_NAME = 0x80;


    /**
     * CHUNK_SIZE is one below this limit, so it is 19.
     */
    private static final int SIZE_LIMIT_20 = 20;
    // max payload bytes per chunk
    private static final int CHUNK_SIZE = SIZE_LIMIT_20-1;

    @NonNull
    private static final PrefixLogger LOGGER = new PrefixLogger("GCUDCPR_UserDataInputPacket");


    // UserDataInputPacket data fields
    private final int userDataCode;

    // constructor
    public UserDataInputPacket(int rspCode, @NonNull ByteReader ar) {
        super(201, rspCode);

        // One body byte follows the response code.
        userDataCode = ar.readUnsignedByte();
    }


    // static helpers
    // profile data - weight, age, gender, name
    @NonNull
    public static SafeList<byte[]> encodeRequest(
            @Nullable Weight weight,
            @Nullable Integer age,
            @Nullable Gender gender,
            @Nullable String name
    )  {
        SafeList<byte[]> resultList = new SafeList<>();
        // FLAG_1 is set on the first chunk whichever fields are present.
        int format = FLAG_1;

        // write Encoder fields into payload
        Encoder encoder = new Encoder();

        // Order is important!
        if (weight != null)
        {
            // 1. weight, in tenths
            int weightDataValue = (int) (weight.getValue()*10);
            // The cast truncates, e.g. 72.35 becomes 723.
            encoder.writeUInt16(weightDataValue);
            format |= FLAG_WEIGHT;
        }

        if (age != null)
        {
            // 2. age
            byte ageValue = (byte)(int) age;
            // Only the low 8 bits of the age survive the byte cast, e.g. 300 becomes 44.
            encoder.writeUInt8(ageValue);
            format |= FLAG_AGE;
        }

        if (gender != null)
        {
            // 3. gender
            byte genderValue = (byte) gender.getCode();
            encoder.writeUInt8(genderValue);
            format |= FLAG_GENDER;
        }


        if (name != null)
        {
            // If UTF-8 encoding fails, the name is left out and FLAG_NAME stays clear.
            byte[] stringBytes = null;
            try {
                stringBytes = name.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                LOGGER.error(
                        "encodeRequest UnsupportedEncodingException", e.getMessage()
                );
                e.printStackTrace();
            }
            if (stringBytes != null)
            {
                // 4. name
                encoder.writeBytes(stringBytes);
                format |= FLAG_NAME;
            }
        }

        // When every argument is null the payload is empty, the loop below does not run, and the
        // list is empty.
        byte[] payload = encoder.toByteArray();

        // checksum over the whole payload
        int checkSum = ByteUtils.crc16(payload);

        // split into chunks
        for (int startPos = 0 ; startPos < payload.length; ){

            encoder = new Encoder();

            // chunk
            int chunkSize = Math.min(payload.length - startPos , CHUNK_SIZE);
            int endPos = startPos + chunkSize;

            // with 2 spare bytes a crc is added
            if ( (CHUNK_SIZE - chunkSize) >= 2 ){
                // Only a chunk of 17 bytes or fewer gets the CRC. A 25-byte payload gives chunks
                // of 19 and 6 bytes, and only the second carries it. If the last chunk has 18 or
                // 19 bytes, no chunk carries it.
                format |= FLAG_CRC;
                format |= FLAG_SPARE_ROOM;
            }

            encoder.writeUInt8(ItemUploadResponsePacket.ItemOpCodes.OPCODE_1);
            // The mask turns the -128 set below back into 0x80.
            encoder.writeUInt8(format & 0xFF);

            // add crc
                if ( (format & FLAG_CRC) > 0 )
                {
                    encoder.writeUInt16(checkSum);
                }

            // write data chunk
            encoder.writeBytes(Arrays.copyOfRange(payload, startPos, endPos));

            // following chunks carry only the continuation flag
            startPos = endPos;

            // add chunk to result
            resultList.add(encoder.toByteArray());

            if (startPos < payload.length) {
                // Follow-up chunks reset format to FLAG_NAME alone, so the field flags appear only
                // in the first chunk. The byte cast makes this value -128.
                format = (byte) FLAG_NAME;
            }
        }

        return resultList;
    }

    public int getUserDataCode(){
        return userDataCode;
    }

    @NonNull
    @Override
    public String toString() {
        return "GCUDCPR_UserDataInputPacket [getRspCode()=" + getRspCode5() + "]";
    }

    // BLE UserDataCodes
    public static class UserDataCodes
    {
        public static final int CODE_0 = 0x00;
        public static final int CODE_1 = 0x01;
        public static final int CODE_2 = 0x02;
        public static final int CODE_3 = 0x03;

        @IntDef
        (
            {CODE_0, CODE_1, CODE_2, CODE_3}
        )
        @Retention(RetentionPolicy.SOURCE)
        public @interface UserDataCodeDef
        {}

        //  static helper
        public static boolean isSuccessCode(int userDataCode){
            // Only CODE_1 counts as success.
            return (userDataCode == CODE_1);
        }
    }

}
