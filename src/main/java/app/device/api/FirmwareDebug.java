/*
 * Exposes timestamped raw byte packets from a device, either pushed to registered DataListeners or
 * fetched with getData2, alongside the hasData and isReady flags.
 */
package app.device.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface FirmwareDebug extends BaseDevice
{

    public interface DataPacket extends BaseDevice.Timestamped
    {
        @NonNull
        byte[] getData();
    }

    public interface DataListener
    {
        void onData(@NonNull DataPacket packet);
    }

    void addDataListener(@NonNull DataListener listener);

    /**
     * May return null; a returned packet always has a non-null byte array.
     */
    @Nullable
    DataPacket getData2();

    boolean hasData();

    boolean isReady();

    void removeDataListener(@NonNull DataListener listener);

}
