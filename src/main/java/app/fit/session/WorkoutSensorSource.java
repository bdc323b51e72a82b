/*
 * Declares what a workout reads from a sensor: identity numbers and types, profile, optional
 * crank-length, gear and snapshot data, text info by type, and a setter for its FIT device index.
 */
package app.fit.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.DeviceInformation;
import app.device.api.ValueSource;
import app.sensor.std.SensorProfile;
import hardware.connector.DeviceConstants;

import com.ralrevio.crux.data_types.CruxElvaRexCfg;

public interface WorkoutSensorSource {

    @NonNull String getName();

    int getDeviceNumber();

    int getAntSensorType();

    int getSportType();

    @NonNull SensorProfile getDeviceProfile();

    @Nullable Float getCrankLengthMm();

    @Nullable CruxElvaRexCfg getGearConfig(int i);

    /**
     * The only mutator here; it lets the caller store an index assigned to this sensor.
     */
    void setFitDeviceIndex(int i);

    @NonNull DeviceConstants.Transport getUnitSystem();

    @Nullable ValueSource.ValueSnapshot getSensorInfo();

    @Nullable String getStringFor(@NonNull DeviceInformation.InfoType infoType);

}
