/*
 * Declares a device contract that tracks a SportMode sensor's connection life cycle and its raw
 * data packets. Listeners added through addSensorListener receive connect, replace, disconnect,
 * data and error callbacks, and connectData hands a packet back to the device with a boolean
 * outcome.
 */
package app.device.api;

public interface ActivityControl extends BaseDevice
{
    public interface SensorData
    {
        SportMode getDevice();

        byte[] getBytes(int index);

        String serialize();
    }

    public interface SensorListener
    {
        void onConnected(boolean reconnected, SportMode device);

        void onReplaced(boolean connected, SportMode previous, SportMode current);

        void onDisconnected(boolean disconnected, SportMode device);

        void onData(boolean reloaded, SportMode device, SensorData packet);

        void onError(boolean isError, SportMode device);
    }

    void addSensorListener(SensorListener listener);

    boolean connectData(SensorData packet);
    SportMode getDevice();
    boolean isActive();
    boolean isAvailable(SportMode device);
    boolean isConnected(SportMode device);
    boolean isPaired(SportMode device);
    void removeSensorListener(SensorListener listener);

}
