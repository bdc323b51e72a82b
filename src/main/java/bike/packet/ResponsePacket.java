package bike.packet;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.Log2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Response packets contain a response code, so this class is the parent class to all response
 * packets.  This class includes a static parseResponse() method to read any response packet off of
 * the byte reader.
 */
public abstract class ResponsePacket extends BasePacket {

    @NonNull
    private static final String TAG = "BCPR_Packet";

    private final int responseCode;

    protected ResponsePacket(int packetType, @ResponseCodes.ResponseCodeDef int responseCode) {
        super(packetType);
        this.responseCode = responseCode;
    }


    @Nullable
    public static ResponsePacket parseResponse(@NonNull ByteReader br) {
        // Byte order is op code, then response code. Both are consumed before dispatch, so the
        // subclass constructors start reading at the payload.
        int opCode = br.readUnsignedByte();
        int responseCode = br.readUnsignedByte();

        // The op code alone picks the class. The response code is passed on unchecked, so values
        // outside ResponseCodes still reach the constructors, and isSuccess() reports false for
        // them.
        switch (opCode) {
            case OpCodes.READ_HEALTH:
                return new GetHealthDataPacket(responseCode, br);
            case OpCodes.READ_CONFIG:
            case OpCodes.WRITE_CONFIG:
                return new BikeConfigPacket(opCode, responseCode, br);
            default:
                // For an unknown op code the remaining payload bytes stay unread and null is
                // returned.
                Log2.error(TAG, "create invalid op code" + opCode);
                return null;
        }
    }

    /**
     * The response code returned from the bike.
     *
     * @return {@link ResponseCodes} value read right after the op code
     */
    @ResponseCodes.ResponseCodeDef
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Wether the response code returned from the bike == successful.
     *
     * @return true/false
     */
    public boolean isSuccess() {
        return responseCode == ResponseCodes.SUCCESS;
    }

    @NonNull
    protected static String describeResponse(@ResponseCodes.ResponseCodeDef int responseCode) {
        // Used only for log text. Codes outside 1-5 give "invalid rsp code" rather than throwing.
        switch (responseCode) {
            case ResponseCodes.SUCCESS:
                return "Success";
            case ResponseCodes.OPCODE_NOT_SUPPORTED:
                return "OpCode_Not_Supported";
            case ResponseCodes.INVALID_PARAMETER:
                return "Invalid_Parameter";
            case ResponseCodes.OPERATION_FAILED:
                return "Operation_Failed";
            case ResponseCodes.INVALID_STATE:
                return "Invalid_State";                
            default:
                return "invalid rsp code";
        }
    }


    public static class ResponseCodes {
        public static final int SUCCESS               = 1;
        public static final int OPCODE_NOT_SUPPORTED  = 2;
        public static final int INVALID_PARAMETER     = 3;
        public static final int OPERATION_FAILED      = 4;
        public static final int INVALID_STATE         = 5;

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({
                SUCCESS,
                OPCODE_NOT_SUPPORTED,
                INVALID_PARAMETER,
                OPERATION_FAILED,
                INVALID_STATE,
        })
        public @interface ResponseCodeDef {}
    }
}
