/*
 * Integrates torque over uptime and reports the running total through onAccumTorque. onTorque and
 * onTimestamp each record a crank event time, and the total advances only when the second call for
 * the same crank event arrives, so a torque value is always paired with a packet uptime before it
 * is used. All state lives in accumulator and is changed only while holding its lock.
 */
package ant.antplus.session;

import androidx.annotation.NonNull;

import app.device.api.Drivetrain;
import app.log.PrefixLogger;

abstract class PowerTorqueAccumulator
{
    //
    // Accumulating torque ...
    //

    @NonNull
    private final static PrefixLogger LOG = new PrefixLogger("ANTDevicePowerTorqueAccumulator");

    private @NonNull
    final AccumState accumulator = new AccumState();

    private class AccumState
    {
        /**
         * Torque accumulator.
         */
        double accumTorque = 0;

        /**
         * Uptime ms of last torque update.
         */
        long lastTime = -1;

        /**
         * Crank event time of the last update.
         */
        long lastEventTime = -1;

        /**
         * Last torque value.
         */
        double torque = 0;

        /**
         * The uptime of this packet. Used to update the accumulator.
         */
        long currentTime;
    }

    private void updateAccumTorque()
    {
        synchronized (accumulator)
        {
            // The same uptime seen twice, such as a repeated call for an already paired event,
            // returns without adding to the total or reporting it.
            if (accumulator.lastTime == accumulator.currentTime)
            {
                return;
            }
            // Worked example: onTorque(5, 2.0) then onTimestamp(5, 1000) sets lastTime to 1000 and
            // the total to 2.0; onTorque(6, 3.0) then onTimestamp(6, 1500) adds 3.0 × 500, for a
            // total of 1502.0.
            if (accumulator.lastTime == -1)
            {
                accumulator.lastTime = accumulator.currentTime;
                accumulator.accumTorque = accumulator.torque;
            }
            else
            {
                long msDelta = accumulator.currentTime - accumulator.lastTime;
                accumulator.lastTime = accumulator.currentTime;
                accumulator.accumTorque += accumulator.torque * msDelta;
                LOG.verbose("updateAccumTorque", accumulator.torque, msDelta);
            }
            onAccumTorque(accumulator.accumTorque, Drivetrain.SpeedSource.CRANK);
        }
    }

    /**
     * Update accumulator with new timestamp.
     *
     * @param currentTime = upTimeMs of this packet.
     */
    void onTimestamp(long crankEventTime, long currentTime)
    {
        synchronized (accumulator)
        {
            // The uptime is stored even when the event time differs, so the later onTorque for
            // this event uses it.
            accumulator.currentTime = currentTime;
            if (crankEventTime == accumulator.lastEventTime)
            {
                updateAccumTorque();
            }
            else
            {
                accumulator.lastEventTime = crankEventTime;
            }
        }
    }

    /**
     * Update accumulator with new torque.
     */
    void onTorque(long crankEventTime, double torqueNmS)
    {
        synchronized (accumulator)
        {
            accumulator.torque = torqueNmS;
            if (crankEventTime == accumulator.lastEventTime)
            {
                updateAccumTorque();
            }
            else
            {
                accumulator.lastEventTime = crankEventTime;
            }
        }
    }

    abstract void onAccumTorque(double nmS, @NonNull Drivetrain.SpeedSource speedSource);
}
