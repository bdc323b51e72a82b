/*
 * Defines a location source with two delivery paths. Any number of LocationSinks receive
 * LocationState updates and a stop signal, while a single LocationListener2 slot receives raw
 * Android Location objects. The latest state is also available through a nullable getter.
 */
package app.device.api;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface LocationProvider extends BaseDevice {

    public interface LocationSink {

        void onStop();

        void onLocation(@NonNull LocationState ls);
    }

    public interface LocationState extends Timestamped {

        double getDistance();

        double getLongitude();

        double getLatitude();

        double getSpeed();

        double getElapsedTime();

        double getBearing(double defaultValue);

        double getAccuracy(double defaultValue);

        double getAltitude(double defaultValue);

        int getSatelliteCount();

        long getTimestamp();
    }

    /**
     * Unlike sinks, only one listener is held at a time, and setLocationListener accepts null.
     */
    public interface LocationListener2 {

        void onLocationChanged(@NonNull Location l);
    }

    @Nullable
    public LocationState getState();

    public void addSink(@NonNull LocationSink sink);

    public void removeSink(@NonNull LocationSink sink);

    void setLocationListener(@Nullable LocationListener2 l);

    /**
     * Both labels are nullable, so either one can be given without the other.
     */
    void setLabels(@Nullable String series, @Nullable String session);

}
