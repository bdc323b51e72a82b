/*
 * Exposes one fixed Speed through the SpeedProvider interface: each getState call pairs that same
 * value with the current time in milliseconds, so the reported speed never changes.
 */
package app.workout.data;

import androidx.annotation.NonNull;

import app.units.Speed;
import app.units.TimeInstant;
import app.device.api.SpeedProvider;

public class WorkoutDataProvider implements SpeedProvider {

    @NonNull
    private final Speed dataSource;

    public WorkoutDataProvider(@NonNull Speed dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public SpeedProviderData getState() {
        return new SpeedProviderData(TimeInstant.currentMillis(), dataSource);
    }

    @Override
    public void addListener(@NonNull SpeedProviderListener listener) {

    }

    @Override
    public void removeListener(@NonNull SpeedProviderListener listener) {

    }

}
