/*
 * Sorts sensors strongest first by maximum RSSI. A zero reading counts as weaker than any real
 * one. Rounding to the nearest 10 dBm makes readings that are close together tie.
 */
package app.sensor.std;

import androidx.annotation.NonNull;

import java.util.Comparator;

public class ScanOrdering {

    public static class RssiComparator implements Comparator<StdSensor> {
        @Override
        public int compare(@NonNull StdSensor lhs, @NonNull StdSensor rhs) {
            int rssi1 = lhs.getMaxRssi();
            if (rssi1 == 0) {
                rssi1 = Integer.MIN_VALUE;
            }
            int rssi2 = rhs.getMaxRssi();
            if (rssi2 == 0) {
                rssi2 = Integer.MIN_VALUE;
            }

            // Round to nearest 10
            rssi1 = (int) (Math.round(rssi1 / 10.0) * 10.0);
            rssi2 = (int) (Math.round(rssi2 / 10.0) * 10.0);

            // The arguments are swapped so that higher values come first. For example, -44 rounds
            // to -40 and -47 to -50, so -44 sorts ahead of -47. Both -52 and -48 round to -50 and
            // tie.
            return Integer.compare(rssi2, rssi1);
        }
    }

}
