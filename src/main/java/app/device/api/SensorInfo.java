/*
 * Declares access to sensor metadata keyed by DeviceInfoKey, plus firmware and update version
 * strings; unlike the other device contracts it does not extend BaseDevice, and its listener
 * reports added and removed entries by string key.
 */
package app.device.api;

import java.util.Map;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface SensorInfo
{
    public interface InfoChangeListener
    {
        void onInfoAdded(@NonNull String key, @NonNull String value);

        void onInfoRemoved(@NonNull String key);
    }

    void addInfoListener(@NonNull InfoChangeListener listener);

    @NonNull
    Map<DeviceInfoKey, String> getAllInfo();

    @Nullable
    String getInfoFor(@NonNull DeviceInfoKey key);

    @Nullable
    String getUpdateVersion();

    @Nullable
    String getFirmwareVersion();

    @Nullable
    String getNameOf(String key);

    boolean isUpdateAvailable();

    void removeInfoListener(@NonNull InfoChangeListener listener);
}
