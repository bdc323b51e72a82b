package app.sensor.std;

import androidx.annotation.Nullable;

/**
 * Implementations are used as HashMap keys, so equals and hashCode decide identity.
 */
public interface DelayProvider {

    /**
     * @return the time in milliseconds after registering at which the client is released, or null if it is never released automatically
     */
    @Nullable
    Long getDelaySeconds();

}
