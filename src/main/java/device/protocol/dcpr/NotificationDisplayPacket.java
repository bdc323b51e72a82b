package device.protocol.dcpr;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import app.display2.DisplayConfig;
import app.display2.DisplayElement;
import app.display2.DisplayPage;

import java.util.ArrayList;
import java.util.List;

/**
 * Command used to manage how notification data is displayed on the device.
 */
public class NotificationDisplayPacket extends Packet {

    private final byte enabled;

    /**
     * Creates a new instance of this class parsing the necessary notification display fields from the specified byte
     * array.
     *
     * @param data    a byte array containing the notification display fields
     * @param rspCode the current response code
     */
    public NotificationDisplayPacket(byte[] data, RspCode rspCode) {
        super(192, rspCode);
        byte enabled = 0;

        if (isSuccess()) {
            // Byte 2 holds the enabled flag. Any nonzero value counts as enabled, and a failed
            // response reads as disabled.
            enabled = data[2];
        }

        this.enabled = enabled;
    }

    /**
     * Encodes the get command.
     *
     * @return the encoded packet data
     */
    public static byte[] encodeGet() {
        byte b0 = DcpOpCode.GET_NOTIFICATION_DISPLAY.getCode();

        return new byte[]{b0};
    }

    /**
     * Encodes the set command.
     *
     * @param enabled whether to enable the notification popup and unread count features
     * @param config  the display configuration holding the pages
     * @return the encoded packet data
     */
    public static byte[] encodeSet(boolean enabled, DisplayConfig config) {
        // Layout is op code, page count, flags, then three bytes per counted page: page number,
        // unread value, icon value.
        byte b0 = DcpOpCode.SET_NOTIFICATION_DISPLAY.getCode();
        byte b1 = 0;
        // The popup flag is bit 0 and is set only when enabled.
        if (enabled) {
            b1 |= NotificationFlag.DCPR_Notification_Popup.getValue();
        }

        List<Byte> unreadAccumulator = new ArrayList<>();
        unreadAccumulator.add(b0);

        byte count = 0;
        List<DisplayPage> pages = config.getPages();
        // When disabled, no page bytes are added and count stays 0, so the count flag is never
        // set.
        if (enabled) {
            for (DisplayPage page : pages) {
                List<DisplayElement> unreadGenerators =
                        page.getElementsByType("ANCS_NOTIF_COUNT.value");
                List<DisplayElement> iconGenerators =
                        page.getElementsByType("ANCS_NOTIF_COUNT.icon");

                // Pages without an unread-count element are skipped and not counted.
                if (unreadGenerators == null || unreadGenerators.isEmpty()) {
                    continue;
                }

                count += 1;

                byte pageNumber = (byte) page.getPageIndex();
                unreadAccumulator.add(pageNumber);
                // Only the first element of each type is used, and every value is cut to one byte.
                int unreadCount = unreadGenerators.get(0).getIndex();
                unreadAccumulator.add((byte) unreadCount);
                if (iconGenerators != null && !iconGenerators.isEmpty()) {
                    int icon = iconGenerators.get(0).getIndex();
                    unreadAccumulator.add((byte) icon);
                } else {
                    // With no icon element, the unread value is repeated so each page still takes
                    // three bytes.
                    unreadAccumulator.add((byte) unreadCount);
                }
            }
        }

        // The count flag (bit 1) is set only when at least one page was written.
        if (count > 0) {
            b1 |= NotificationFlag.DCPR_Notification_Count.getValue();
        }
        // Resulting header: op code, page count, flags
        unreadAccumulator.add(1, b1);
        // This insert at index 1 pushes the flags to index 2. Swapping the two calls would swap
        // count and flags.
        unreadAccumulator.add(1, count);


        // Worked example: enabled, with one page 3 whose unread value is 5 and no icon, gives {op,
        // 1, 3, 3, 5, 5}. The flags are 1 | 2 = 3.
        byte[] array = new byte[unreadAccumulator.size()];
        int i = 0;
        for (Byte o : unreadAccumulator) {
            array[i] = o;
            i++;
        }
        return array;
    }

    public boolean isEnabled() {
        return enabled != 0;
    }

    @NonNull
    @Override
    public String toString() {
        return "DCPR_NotificationDisplayPacket [enabled=" + enabled
                + ", getRspCode()=" + getRspCode() + "]";
    }

    /**
     * Flags are ORed into one byte. fromValue maps only single flags, so the combined value 3
     * returns null.
     */
    public enum NotificationFlag {
        DCPR_Notification_Popup(1),
        DCPR_Notification_Count(2);

        private static final SparseArray<NotificationFlag> BY_VALUE = new SparseArray<>();

        static {
            for (NotificationFlag e : NotificationFlag.values()) {
                BY_VALUE.put(e.getValue(), e);
            }
        }

        private final byte value;

        NotificationFlag(int value) {
            this.value = (byte) value;
        }

        public static NotificationFlag fromValue(int value) {
            return BY_VALUE.get(value);
        }

        public byte getValue() {
            return value;
        }
    }

}
