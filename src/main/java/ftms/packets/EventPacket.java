package ftms.packets;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.Log2;
import app.log.PrefixLogger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class EventPacket extends FtmsPacket {
    @NonNull
    private static final String TAG = "GCCCPE_Packet";

    @NonNull
    private final EventCode code;

    /**
     * Constructor
     *
     * @param type  this packet type code
     * @param code  this event code
     */
    protected EventPacket(int type, @NonNull EventCode code) {
        super(type);

        this.code = code;
    }

    /**
     * Parse an event packet from a decoder
     *
     * @param dec decoder positioned at the event code
     * @return always null, no event is supported yet
     */
    public static
    @Nullable
    EventPacket parse(@NonNull ByteReader dec) {
        // Consumes exactly one unsigned byte (0 to 255) after the type byte. Nothing after it is
        // read.
        int code = dec.readUnsignedByte();
        switch (code) {
            case EventCode.EVENT_CONNECTED:

            case EventCode.EVENT_CODE_2:
            case EventCode.EVENT_CODE_3:
            case EventCode.EVENT_CODE_4:
            case EventCode.EVENT_CODE_5:

            case EventCode.EVENT_CODE_26:
            case EventCode.EVENT_CODE_27:
                // Known codes are only logged. Every path returns null, so callers must treat null
                // as "no packet" rather than as a failure.
                Log2.info(TAG, "create eventCode", code, "not yet supported");
                return null;

            default:
                // Unknown codes go to the static logger instead of the info log.
                PrefixLogger.logStatic(code);
                return null;
        }
    }

    public @NonNull EventCode getCode() {
        return code;
    }

    public static class EventCode {
        //@formatter:off
        //code---- name
        public static final int EVENT_CONNECTED = 1;

        public static final int EVENT_CODE_2 = 2;
        public static final int EVENT_CODE_3 = 3;
        public static final int EVENT_CODE_4 = 4;
        public static final int EVENT_CODE_5 = 5;
        public static final int EVENT_CODE_26 = 26;
        public static final int EVENT_CODE_27 = 27;

        @Retention(RetentionPolicy.SOURCE)
        public @interface EventCodeDef {
        }
        //@formatter:on
    }
}
