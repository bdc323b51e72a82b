/*
 * Base class for upload events, naming the event codes and choosing the concrete event class for a
 * frame. parse3 reads the event code that follows the group byte and builds
 * UserInfoInEffectPacket, ItemUploadPacket or UploadIssuesPacket. It passes the code on to the two
 * classes that read several payload layouts. describe turns a code into a readable name and is
 * used when building error messages.
 */
package app.upload.packet;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.log.PrefixLogger;
import app.packet.Packet.PacketException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Event packet wrapper for Uploads
 */
public abstract class UploadEventPacket extends Packet {

    // EventCode defs
    public static class EventCodes {
                public static final int NONE = 0x00;
            public static final int USER_INFO_IN_EFFECT = 0x01;

            public static final int UPLOAD_ERROR = 0x0B;
            public static final int UPLOAD_PROCESSING_FINISHED = 0x0C;
            public static final int UPLOAD_ITEM_PROCESSING_PROGRESS = 0x0D;

            public static final int UPLOAD_ISSUE_FETCHED = 0x29;
            public static final int UPLOAD_ISSUE_FETCHING_COMPLETE = 0x2A;

            @IntDef({
            NONE, USER_INFO_IN_EFFECT,
                    UPLOAD_ERROR, UPLOAD_PROCESSING_FINISHED, UPLOAD_ITEM_PROCESSING_PROGRESS,
                    UPLOAD_ISSUE_FETCHED, UPLOAD_ISSUE_FETCHING_COMPLETE})
            @Retention(RetentionPolicy.SOURCE)
            public @interface EventCodeDef
            {}

            /**
             * Maps a code to its name for messages; an unknown code is logged and gives an empty
             * string.
             */
            public static String describe(int code)
                    {
                switch (code)
                {
                    case NONE: return "NONE";
                    case USER_INFO_IN_EFFECT: return "USER_INFO_IN_EFFECT_EVENT";

                    case UPLOAD_ERROR: return "UPLOAD_ERROR";
                    case UPLOAD_PROCESSING_FINISHED: return "UPLOAD_PROCESSING_FINISHED";
                    case UPLOAD_ITEM_PROCESSING_PROGRESS: return "UPLOAD_ITEM_PROCESSING_PROGRESS";

                    case UPLOAD_ISSUE_FETCHED: return "UPLOAD_ISSUE_FETCHED";
                    case UPLOAD_ISSUE_FETCHING_COMPLETE: return "UPLOAD_ISSUE_FETCHING_COMPLETE";

                    default:
                        PrefixLogger.logStatic(code);
                        return "";
                }
            }
        }

    // constructor
    protected UploadEventPacket(int packetId)
    {
        super(packetId);
    }


    // factory method
    @NonNull
    public static UploadEventPacket parse3(@NonNull ByteReader ar) throws PacketException
    {
        // The reader sits just past the group byte, so this is the frame's second byte.
        int eventCode = ar.readUnsignedByte();

        switch (eventCode)
        {
            // 0x00 is a listed code but carries no event, so it is rejected before the routing
            // cases.
            case EventCodes.NONE:
                throw new PacketException("GCUDCPE_Packet unexpected eventCode " + eventCode);

            // UserInfoInEffectPacket
            case EventCodes.USER_INFO_IN_EFFECT:
                return new UserInfoInEffectPacket(ar);

            // ItemUploadPacket
            case EventCodes.UPLOAD_ERROR:
            case EventCodes.UPLOAD_PROCESSING_FINISHED:
            case EventCodes.UPLOAD_ITEM_PROCESSING_PROGRESS:
                // The same code is passed on because ItemUploadPacket picks its payload layout
                // from it.
                return new ItemUploadPacket(ar, eventCode);

            // UploadIssuesPacket
            case EventCodes.UPLOAD_ISSUE_FETCHED:
            case EventCodes.UPLOAD_ISSUE_FETCHING_COMPLETE:
                return new UploadIssuesPacket(ar, eventCode);

            // Unknown codes throw PacketException, so handlers report them as parse failures.
            default:
                // describe returns an empty string for unlisted codes, so code 0x50 yields a
                // message that ends in 80.
                throw new PacketException("GCUDCPE_Packet unexpected eventCode " + eventCode + EventCodes.describe(eventCode));
        }
    }

}
