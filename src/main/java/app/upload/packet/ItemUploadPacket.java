/*
 * Decodes upload progress events whose event code selects one of three payload layouts: an error
 * byte, an item id plus item count, or an item index. UploadEventPacket.parse3 reads the event
 * code and passes it here with the reader positioned at the payload. The constructor reads only
 * the bytes that code needs and gives every other field a default, so callers should check
 * getOpCode before trusting a getter. Codes that belong to other event packets are rejected with a
 * PacketException.
 */
package app.upload.packet;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.packet.Packet.PacketException;

/**
 * Upload event packet for item upload progress
 */
public class ItemUploadPacket extends UploadEventPacket {

    // ItemUploadPacket specific fields
    private final int opCode;
    private final int primaryValue;
    private final int itemId;
    private final int itemCount;
    private final int itemIndex;

    // constructor
    public ItemUploadPacket(@NonNull ByteReader ar, int eventCode) throws PacketException{
        // Every instance carries packet id 204, and the event code is kept separately in opCode.
        super(204);

        // parse fields
        this.opCode = eventCode;

        // Each branch assigns all four final fields exactly once; -1 marks an item field the event
        // does not carry, and primaryValue falls back to 0.
        switch (eventCode){
            // UserInfoInEffectPacket
            case EventCodes.NONE:
            // These codes are decoded by other event classes, so receiving one here is an error.
            case EventCodes.USER_INFO_IN_EFFECT:
            // UploadIssuesPacket
            case EventCodes.UPLOAD_ISSUE_FETCHED:
            case EventCodes.UPLOAD_ISSUE_FETCHING_COMPLETE:
                // unexpected opCode
                throw new PacketException("GCUDCPE_ItemUploadPacket unexpected opCode " + opCode);

            case EventCodes.UPLOAD_ERROR:
                // 0x0B
                primaryValue = ar.readUnsignedByte();
                itemId = -1;
                itemCount = -1;
                itemIndex = -1;
                break;

            // Reads two bytes in order, item id then item count; bytes 05 03 give itemId 5 and
            // itemCount 3.
            case EventCodes.UPLOAD_PROCESSING_FINISHED:
                // 0x0C
                primaryValue = 0;
                itemId = ar.readUnsignedByte();
                itemCount = ar.readUnsignedByte();
                itemIndex = -1;
                break;

            case EventCodes.UPLOAD_ITEM_PROCESSING_PROGRESS:
                // 0x0D
                primaryValue = 0;
                itemId = -1;
                itemCount = -1;
                itemIndex = ar.readUnsignedByte();
                break;

            // Event codes outside the listed ones are accepted but read nothing, so every field
            // keeps its default.
            default:
                // init unused fields
                primaryValue = 0;
                itemId = -1;
                itemCount = -1;
                itemIndex = -1;
                break;
        }

    }

    // accessors
    public int getPrimaryValue(){
        return primaryValue;
    }

    public int getOpCode(){
        return opCode;
    }

    public int getItemId() {
        return itemId;
    }

    public int getItemCount() {
        return itemCount;
    }

    public int getItemIndex() {
        return itemIndex;
    }

    @NonNull
    @Override
    public String toString() {
        return "GCUDCPE_ItemUploadPacket []";
    }
}
