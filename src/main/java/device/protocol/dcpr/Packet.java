/*
 * Base class for DCPR packets: it holds the response code and turns a raw response into the
 * matching subclass. parse reads the op code from byte 0 and the response code from byte 1. It
 * then passes the whole buffer to the subclass constructor, which reads its payload from index 2
 * only when isSuccess holds. An op code missing from the switch is logged, and parse returns null.
 */
package device.protocol.dcpr;

import android.util.SparseArray;

import app.log.PrefixLogger;
import com.app.device.packet.dcp.DcpPacket;

/**
 * Base class used to represent a DCPR packet.
 */
public abstract class Packet extends DcpPacket {

    private static final String LOG_TAG = "DCPR_Packet";

    protected static final byte ZERO_BYTE = 0;
    protected static final byte ONE_BYTE = 1;
    protected static final byte TWO_BYTE = 2;

    private static final PrefixLogger LOG = new PrefixLogger(LOG_TAG);

    /**
     * Assigned here before any subclass constructor body runs, so subclasses can call isSuccess
     * while parsing their payload.
     */
    private final RspCode rspCode;

    protected Packet(int opCode, RspCode rspCode) {
        super(opCode);
        this.rspCode = rspCode;
    }

    /**
     * The buffer needs at least two bytes. Callers must handle a null result for unhandled op
     * codes.
     */
    public static Packet parse(byte[] data) {
        Packet packet = null;

        DcpOpCode opCode = DcpOpCode.fromCode(data[0]);
        RspCode rspCode = RspCode.fromValue(data[1]);

        switch (opCode) {
            case SET_BACKLIGHT:
            case GET_BACKLIGHT:
                packet = new BacklightPacket(data, rspCode);
                break;
            case SET_COLOR_INVERTED:
            case GET_COLOR_INVERTED:
                packet = new InvertedPacket(data, rspCode);
                break;
            case SET_PAGE:
            case GET_PAGE:
                // Index 2 tells the page packet to read the first payload byte.
                packet = new PageIndexPacket(data, 2, rspCode);
                break;
            case SET_DATE:
            case GET_DATE:
                packet = new DatePacket(data, rspCode);
                break;
            case SET_DATE_DISPLAY_OPTIONS:
            case GET_DATE_DISPLAY_OPTIONS:
                packet = new DateDisplayOptionsPacket(data, rspCode);
                break;
            // Only the get form is routed here. For auto page scroll, sleep on disconnect and play
            // sound, only one op code each is routed below.
            case GET_CONFIG_VERSIONS:
                packet = new ConfigVersionsPacket(data, rspCode);
                break;
            case SET_AUTO_PAGE_SCROLL:
                packet = new AutoPageScrollPacket(data, rspCode);
                break;
            case SET_SLEEP_ON_DISCONNECT:
                packet = new SleepOnDisconnectPacket(data, rspCode);
                break;
            case PLAY_SOUND:
                packet = new PlaySoundPacket(data, rspCode);
                break;
            case SET_NOTIFICATION_DISPLAY:
            case GET_NOTIFICATION_DISPLAY:
                packet = new NotificationDisplayPacket(data, rspCode);
                break;
            default:
                // packet stays null, and that null is returned.
                LOG.error("create unexpected DCPR op code", opCode);
        }

        return packet;
    }

    public RspCode getRspCode() {
        return rspCode;
    }

    public boolean isSuccess() {
        // Only SUCCESS counts. Every other code, including RESERVED, makes the subclasses skip the
        // payload and keep their default values.
        return rspCode == RspCode.SUCCESS;
    }

    public enum RspCode {
        NOT_SUPPORTED(3),
        RESERVED(0),
        SUCCESS(1),
        UNKNOWN_OPCODE(2),
        UNSPECIFIED_ERROR(4);

        private static final SparseArray<RspCode> BY_VALUE = new SparseArray<>();

        static {
            for (RspCode e : RspCode.values()) {
                BY_VALUE.put(e.getValue(), e);
            }
        }

        private final byte value;

        RspCode(int value) {
            this.value = (byte) value;
        }

        /**
         * An unmapped byte gives UNSPECIFIED_ERROR instead of null, so parse never passes a null
         * response code. For example, byte 9, or any byte at 0x80 or above (negative once widened
         * to int), has no entry and becomes UNSPECIFIED_ERROR.
         */
        public static RspCode fromValue(byte value) {
            RspCode action = BY_VALUE.get(value);

            if (action != null) {
                return action;
            }

            return UNSPECIFIED_ERROR;
        }

        public byte getValue() {
            return value;
        }

    }

}
