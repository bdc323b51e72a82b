/*
 * Contract for cloud-backed profile settings: check supports for a key, read or write it with
 * getValue and setValue, then push changes with save.
 */
package app.cloud;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config2.ProfileSettingKey;
import app.http.NetResult;

public interface CloudSettings {
    boolean supports(@NonNull ProfileSettingKey key);

    @Nullable
    Object getValue(@NonNull ProfileSettingKey key);

    boolean setValue(@NonNull ProfileSettingKey key, @NonNull Object value);

    void save(@NonNull NetResult.ResultHandler handler);

    long getVersion();
}
