/*
 * Decodes event messages, the ones whose type byte is 0xFD, by reading one event code byte and
 * building the matching subclass, and stores that code for callers. HEALTH_DATA is the only code
 * mapped; every other code, NO_EVENT included, is logged and returns null.
 */
package bike.packet;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.Log2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class EventPacket extends BasePacket {

    @NonNull
    private static final String TAG = "BCPE_Packet";

    private final int eventCode;

    protected EventPacket(int packetType, @EventCodes.EventCodeDef int eventCode) {
        super(packetType);

        this.eventCode = eventCode;
    }


    /**
     * Parse the packet readers event code.
     *
     * @param br packet byte reader set to read event code.
     * @return event packet object from data, or null for an unknown event code
     */
    @Nullable
    public static EventPacket parseEvent(@NonNull ByteReader br) {
        // Consumes the event code; the subclass constructor reads its own payload from the
        // following bytes.
        int eventCode = br.readUnsignedByte();
        switch (eventCode) {
            case EventCodes.HEALTH_DATA:
                return new EventHealthDataPacket(EventCodes.HEALTH_DATA, br);
            default:
                Log2.logValue(TAG, "create invalid eventCode", eventCode);
                return null;
        }
    }



    @EventCodes.EventCodeDef
    public int getEventCode() {
        return eventCode;
    }


    public static class EventCodes {

        /**
         * NO_EVENT is listed for the annotation, but parseEvent has no case for it.
         */
        public static final int NO_EVENT                = 0x00;
        public static final int HEALTH_DATA             = 0x02;

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({
                NO_EVENT,
                HEALTH_DATA,
        })
        public @interface EventCodeDef {}
    }
}
