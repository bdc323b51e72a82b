// Stand-in for the ANT radio SDK's ExtendedData (not served; the phone has no ANT radio): the flagged extended data after a data message's payload.
package com.dsi.ant.message;

/**
 * Flagged extended data of a received data message: a flag byte, then the channel id (flag 0x80,
 * 4 bytes), the RSSI (flag 0x40, 3 bytes) and the timestamp (flag 0x20, 2 bytes) that it announces.
 */
public final class ExtendedData {

    private final ChannelId channelId;
    private final Rssi rssi;

    /** Reads the extended data that starts with the flag byte at offset. */
    public ExtendedData(byte[] content, int offset) {
        int flags = content[offset] & 0xFF;
        int pos = offset + 1;
        ChannelId id = null;
        if ((flags & 0x80) != 0 && pos + 4 <= content.length) {
            int deviceNumber = (int) MessageUtils.numberFromBytes(content, pos, 2);
            // bit 7 of the device type byte is the pairing bit
            int deviceType = content[pos + 2] & 0x7F;
            int transmissionType = content[pos + 3] & 0xFF;
            id = new ChannelId(deviceNumber, deviceType, transmissionType);
            pos += 4;
        }
        Rssi measured = null;
        if ((flags & 0x40) != 0 && pos + 3 <= content.length) {
            measured = new Rssi(content[pos] & 0xFF, content[pos + 1], content[pos + 2]);
        }
        this.channelId = id;
        this.rssi = measured;
    }

    /** The channel id, or null if the message has none. */
    public ChannelId getChannelId() {
        return channelId;
    }

    /** The RSSI, or null if the message has none. */
    public Rssi getRssi() {
        return rssi;
    }

    @Override
    public String toString() {
        return "ExtendedData [" + channelId + " " + rssi + "]";
    }
}
