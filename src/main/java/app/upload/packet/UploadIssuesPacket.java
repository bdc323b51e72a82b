/*
 * Decodes the two upload issue events: one carries a single issue record, and the other ends the
 * fetch with a result code. For a fetched issue the constructor reads the issue id and hands every
 * remaining byte to IssueData. IssueData parses a fixed header, derives a category from the data
 * code and reads an optional bound or length limit. For the completion event the code byte is
 * stored as the issue type, with TYPE_2 kept for fetched issues. Any other event code ends in a
 * PacketException.
 */
package app.upload.packet;

import android.util.SparseArray;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.device.machine.RecordingControl.RecordingSample;
import app.log.PrefixLogger;
import app.packet.Packet.PacketException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Upload event packet for upload issues
 */
public class UploadIssuesPacket extends UploadEventPacket {

    // UploadIssuesPacket specific fields
    private final int eventCode;
    private final int issueId;
    private final int issueType;
    @Nullable
    private final RecordingSample issueData;

    // constructor
    public UploadIssuesPacket(@NonNull ByteReader ar, int eventCode) throws PacketException{
        // Packet id 205 identifies issue events; the event code is stored separately.
        super(205);

        // parse fields
        this.eventCode = eventCode;

        // issueType starts as null so that the check after the switch can tell whether any branch
        // chose a type.
        int issueId = -1;
        @IssueTypes.IssueTypeDef
        Integer issueType = null;
        IssueData issueData = null;

        switch (eventCode){
            // UserInfoInEffectPacket
            case EventCodes.NONE:
            case EventCodes.USER_INFO_IN_EFFECT:
            // ItemUploadPacket
            case EventCodes.UPLOAD_ERROR:
            case EventCodes.UPLOAD_PROCESSING_FINISHED:
            case EventCodes.UPLOAD_ITEM_PROCESSING_PROGRESS:
                // unexpected opCode
                throw new PacketException("GCUDCPE_UploadIssuesPacket unexpected eventCode " + eventCode);

            // Layout is an issue id byte followed by the issue record in the rest of the frame;
            // the type is fixed to TYPE_2.
            case EventCodes.UPLOAD_ISSUE_FETCHED:
                // 0x29
                issueId = ar.readUnsignedByte();
                issueType = IssueTypes.TYPE_2;

                // Taking all remaining bytes limits the record's parse to this frame.
                byte[] bytes = ar.readRemainingBytes();
                issueData = new IssueData(bytes);
                break;

            // Completion carries one code byte only, so issueId stays -1 and issueData stays null.
            // Code 0 or 1 is stored as the type, while code 2 throws.
            case EventCodes.UPLOAD_ISSUE_FETCHING_COMPLETE:
                // 0x2A
                int fetchErrorCode = ar.readUnsignedByte();

                // fetch error code is the issue type
                issueType = fetchErrorCode;

                // TYPE_2 is reserved for fetched issues
                if (issueType == IssueTypes.TYPE_2)
                {
                    throw new PacketException("GCUDCPE_UploadIssuesPacket invalid fetchErrorCode " + fetchErrorCode);
                }
                break;

            // Unlisted codes read nothing and leave issueType null, which the check below turns
            // into an exception.
            default:
                break;
        }

        // validate issue type
        if (issueType == null)
        {
            // Only the default branch reaches this point, since both issue branches either set a
            // type or throw.
            throw new PacketException("GCUDCPE_UploadIssuesPacket invalid UploadIssuesPacketTypeEnum");
        }

        // assign logic fields
        this.issueId = issueId;
        // Unboxes issueType; the null check above guarantees a value.
        this.issueType = issueType;
        this.issueData = issueData;
    }

    // static helper-decoders
    // issue category (0..3) from data code
    private static int issueCategory(int dataCode){
        // Groups data codes into categories 0 to 3; for example, 0x0C gives 2 and 0x20 gives 3.
        switch (dataCode){
            case 0x00:
                return 0;

            case 0x01:
            case 0x02:
                return 1;

            case 0x0b:
            case 0x0c:
            case 0x0d:
                return 2;

            case 0x15:
            case 0x16:
            case 0x17:
            case 0x18:
            case 0x1f:
            case 0x20:
            case 0x21:
            case 0x22:
            case 0x23:
            case 0x24:
            case 0x25:
            case 0x26:
            case 0x27:
            case 0x28:
            case 0x33:
            case 0x34:
            case 0x35:
               return 3;

            default:
                // An unknown code is logged and maps to 0, the same category as 0x00.
                PrefixLogger.logStatic(dataCode);
                return 0;
        }
    }

    // accessors
    public int getEventCode(){
        return eventCode;
    }

    @Nullable
    public RecordingSample getIssueData() {
        return issueData;
    }

    public int getIssueId() {
        return issueId;
    }

    /**
     * TYPE_2 for fetched issues; for completion events, the received code byte.
     */
    public int getIssueType() {
        return issueType;
    }

    @NonNull
    @Override
    public String toString() {
        return "GCUDCPE_UploadIssuesPacket []";
    }

    // Issue Types
    public static class IssueTypes {
        public static final int TYPE_0 = 0x00;
        public static final int TYPE_1 = 0x01;
        public static final int TYPE_2 = 0x02;

        @IntDef({TYPE_0, TYPE_1, TYPE_2})
        @Retention(RetentionPolicy.SOURCE)
        public @interface IssueTypeDef
        {}
    }

    // Data Additional information-type
    public enum AdditionalInfoType
    {
        /**
         * Codes run from 0x00 to 0x06 and must stay unique, which the static block checks.
         */
        NULL(0x00),
        MIN_VAL(0x01),
        MAX_VAL(0x02),
        VAL_RANGE(0x03),
        MIN_LEN(0x04),
        MAX_LEN(0x05),
        LEN_RANGE(0x06);

        /**
         * Maps each wire code to its constant and is filled once by the static block below.
         */
        @NonNull
        private static SparseArray<AdditionalInfoType> codeMap = new SparseArray<>();
        static
        {
            // Runs after all constants exist; a repeated code fails class initialisation with an
            // AssertionError.
            AdditionalInfoType[] values = AdditionalInfoType.values();
            for(AdditionalInfoType infoType: values)
            {
                if (codeMap.indexOfKey(infoType.code) >= 0)
                {
                    throw new AssertionError("Non unique code " + infoType.code);
                }
                codeMap.put(infoType.code, infoType);
            }
        }
        // value
        private final int code;

        AdditionalInfoType(int code){
            this.code = code;
        }

        @Nullable
        public static AdditionalInfoType fromCode(int code)
        {
            // SparseArray.get returns null for an absent key, so a code such as 0x07 gives null.
            return codeMap.get(code);
        }

        public int getCode(){
            return code;
        }
    }

    /**
     * One issue record, read from the bytes after the issue id and exposed through
     * RecordingSample.
     */
    private static class IssueData
            implements RecordingSample
    {
        // field
        private final int recordId;
        private final int kind;
        private final int dataCode;
        private final int category;
        private final int flags;
        @Nullable
        private final Integer minValue;
        @Nullable
        private final Integer maxValue;
        @Nullable
        private final Integer minLen;
        @Nullable
        private final Integer maxLen;

        // constructor
        public IssueData(@NonNull byte[] input) throws PacketException
        {
            ByteReader reader = new ByteReader(input);

            // The fixed header is five bytes: a 2-byte record id, then kind, data code and flags.
            recordId = reader.readUnsignedShort();
            kind = reader.readUnsignedByte();
            dataCode = reader.readUnsignedByte();
            // The category is derived from the data code, not read from the frame.
            category = issueCategory(dataCode);
            flags = reader.readUnsignedByte();


            // optional additional info follows when data remains
            int remainingSize = reader.remaining();
            Integer minValue = null;
            Integer maxValue = null;
            Integer minLen = null;
            Integer maxLen = null;
            // Exactly five bytes means no additional info; anything longer starts with an
            // info-type byte.
            if (remainingSize > 0)
            {
                int additionalInfo = reader.readUnsignedByte();
                AdditionalInfoType additionalType = AdditionalInfoType.fromCode(additionalInfo);

                if (additionalType == null)
                {
                    // An info-type byte outside 0x00 to 0x06 rejects the whole packet.
                    throw new PacketException("GCUDCPE_UploadIssuesPacket incorrect additionalInfo " + additionalInfo);
                }

                // values are read in thousandths
                switch (additionalType) {
                    case MIN_VAL:
                        // Integer division truncates, so a raw 2999 becomes 2 and 3000 becomes 3.
                        minValue = (int) (reader.readUnsignedInt32() / 1000);
                        break;

                    case MAX_VAL:
                        maxValue = (int) (reader.readUnsignedInt32() / 1000);
                        break;

                    case VAL_RANGE:
                        // A range carries two 4-byte values, minimum first.
                        minValue = (int) (reader.readUnsignedInt32() / 1000);
                        maxValue = (int) (reader.readUnsignedInt32() / 1000);
                        break;

                    // Lengths are 2-byte raw values and are not scaled.
                    case MIN_LEN:
                        minLen = reader.readUnsignedShort();
                        break;

                    case MAX_LEN:
                        maxLen = reader.readUnsignedShort();
                        break;

                    case LEN_RANGE:
                        minLen = reader.readUnsignedShort();
                        maxLen = reader.readUnsignedShort();
                        break;

                    // NULL lands here: no further bytes are read, and all four limits stay null.
                    default:
                        break;
                }
            }else{
                minValue = null;
                maxValue = null;
                minLen = null;
                maxLen = null;
            }

            // assign logic fields
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.minLen = minLen;
            this.maxLen = maxLen;
        }

        // accessors
        @Override
        public int getKind(){
            return kind;
        }
        @Override
        public int getRecordId(){
            return recordId;
        }
        @Override
        public int getFlags(){
            return flags;
        }

        /**
         * Null unless the info type was MIN_VAL or VAL_RANGE.
         */
        @Nullable
        @Override
        public Integer getMinValue(){
            return minValue;
        }
        /**
         * Null unless the info type was MAX_LEN or LEN_RANGE.
         */
        @Nullable
        @Override
        public Integer getMaxLen(){
            return maxLen;
        }

        @Override
        public int getDataCode(){
            return dataCode;
        }

        @Override
        public int getCategory(){
            return category;
        }

        /**
         * Null unless the info type was MIN_LEN or LEN_RANGE.
         */
        @Nullable
        @Override
        public Integer getMinLen(){
            return minLen;
        }
        /**
         * Null unless the info type was MAX_VAL or VAL_RANGE.
         */
        @Nullable
        @Override
        public Integer getMaxValue(){
            return maxValue;
        }
    }
}
