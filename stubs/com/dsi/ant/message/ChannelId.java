// Stand-in for the ANT radio SDK's ChannelId (not served; the phone has no ANT radio): device number, device type and transmission type of a channel.
package com.dsi.ant.message;

/** The id of an ANT channel: device number, device type and transmission type. */
public final class ChannelId {

    private final int deviceNumber;
    private final int deviceType;
    private final int transmissionType;

    public ChannelId(int deviceNumber, int deviceType, int transmissionType) {
        this.deviceNumber = deviceNumber;
        this.deviceType = deviceType;
        this.transmissionType = transmissionType;
    }

    /** Device number. */
    public int getDeviceNumber() {
        return deviceNumber;
    }

    /** Device type. */
    public int getDeviceType() {
        return deviceType;
    }

    /** Transmission type. */
    public int getTransmissionType() {
        return transmissionType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChannelId)) {
            return false;
        }
        ChannelId other = (ChannelId) o;
        return deviceNumber == other.deviceNumber && deviceType == other.deviceType
                && transmissionType == other.transmissionType;
    }

    @Override
    public int hashCode() {
        return (deviceNumber * 31 + deviceType) * 31 + transmissionType;
    }

    @Override
    public String toString() {
        return "ChannelId [deviceNumber=" + deviceNumber + " deviceType=" + deviceType
                + " transmissionType=" + transmissionType + "]";
    }
}
