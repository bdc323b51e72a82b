/*
 * Chooses the connection class for an ANT sensor. Claimed sensors always get a CruxDevice.
 * Unclaimed sensors are chosen by sensor type: 6 gives a FecDevice, and 0 to 5 and 7 to 14 give a
 * CruxDevice. Any other type reports an assertion and still returns a CruxDevice, so this method
 * never returns null.
 */
package ant.antplus.session;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;

import app.log.Log2;
import app.sensor.model.AntConnectionParams;
import app.sensors.connector.device.driver.BaseDevice;

import com.ralrevio.crux.track.CruxTrackCfg;

public class DeviceFactory
{
    @SuppressLint("SdCardPath")
    public static @NonNull
    AntPluginConnection create(@NonNull Context applicationContext,
                               @NonNull AntConnectionParams connectionParams,
                               @NonNull CruxTrackCfg trackCfg,
                               int activityType,
                               @NonNull final BaseDevice.DeviceListener listener)
    {
        int sensorType = connectionParams.getAntSensorType();
        boolean sensorTypeSupported = connectionParams.isSensorTypeSupported();
        if (connectionParams.isClaimed())
        {
            // The device name is passed as the CruxDevice userCode, which becomes part of its log
            // tag and name.
            return new CruxDevice(applicationContext, connectionParams, trackCfg, activityType, connectionParams.getDeviceName(), sensorTypeSupported, listener);
        }
        else
        {
            switch (sensorType)
            {
                case 6:
                    return new FecDevice(applicationContext, connectionParams, listener);


                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    return new CruxDevice(applicationContext, connectionParams, trackCfg, activityType, connectionParams.getDeviceName(), sensorTypeSupported, listener);
            }
        }

        // Only unclaimed, unlisted types reach this point; the fallback passes true for
        // sensorTypeSupported instead of the value read from connectionParams.
        Log2.reportAssertion(sensorType);
        return new CruxDevice(applicationContext, connectionParams, trackCfg, activityType, connectionParams.getDeviceName(), true, listener);
    }
}
