package device.protocol.dcpr;

import androidx.annotation.NonNull;

import app.codec.ByteUtils;

/**
 * Command used to determine if the device should go to sleep when it is disconnected from its associated client
 * application.
 */
public class SleepOnDisconnectPacket extends Packet {

    private final int sleepOnDisconnect;

    /**
     * Byte 2 holds the setting. A failed response leaves 0, which reads as not sleeping.
     */
    public SleepOnDisconnectPacket(@NonNull byte data[], @NonNull RspCode rspCode) {
        super(82, rspCode);
        int sleepOnDisconnect = 0;
        if (isSuccess()) {
            sleepOnDisconnect = ByteUtils.unsignedByte(data[2]);
        }
        this.sleepOnDisconnect = sleepOnDisconnect;
    }

    /**
     * Encodes the set command.
     *
     * @param sleepOnDisconnect whether the device should sleep when disconnected
     * @return the encoded packet data
     */
    public static byte[] encodeSet(boolean sleepOnDisconnect) {
        byte b0 = DcpOpCode.SET_SLEEP_ON_DISCONNECT.getCode();
        // True is sent as 1, the only value isSleepOnDisconnect treats as true.
        byte b1 = (byte) (sleepOnDisconnect ? 1 : 0);

        return new byte[]{b0, b1};
    }

    public int getSleepOnDisconnect() {
        return sleepOnDisconnect;
    }

    /**
     * Other nonzero bytes read back false here but stay visible through getSleepOnDisconnect.
     */
    public boolean isSleepOnDisconnect() {
        return (sleepOnDisconnect == 1);
    }

    @NonNull
    @Override
    public String toString() {
        return "DCPR_SleepOnDisconnectPacket" +
                " [sleepOnDisconnect=" + sleepOnDisconnect +
                ", getRspCode()=" + getRspCode() +
                "]";
    }

}
