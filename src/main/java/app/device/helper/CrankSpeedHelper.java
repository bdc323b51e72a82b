/*
 * Turns crank speed readings into a running revolution count for torque listeners. processPacket
 * takes the speed either from a crank speed packet or from the optional cadence of a trainer data
 * packet. It passes that speed and the packet time to recordCrankRevs, which integrates rpm over
 * time, stores the newest sample and posts it to listeners. The integrator and the latest sample
 * live in one state object, and every read and write of it takes that object's lock.
 */
package app.device.helper;

import ant.fec.packet.TrainerDataPacket;
import app.device.api.Capability;
import app.device.api.TorqueControl;
import app.log.Log2;
import app.packet.Packet;
import app.trainer.cpm.CrankSpeedPacket;
import app.units.AngularSpeed;
import app.units.TimePeriod;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Derives crank revolution data from packets that report a crank speed or cadence.
 */
public class CrankSpeedHelper extends CharacteristicHelper implements TorqueControl {

    @androidx.annotation.NonNull
    private static final String TAG = "CrankSpeedHelper";

    @androidx.annotation.NonNull
    private final CrankSpeedState state = new CrankSpeedState();
    @androidx.annotation.NonNull
    private final Set<TorqueListener> listeners = new CopyOnWriteArraySet<>();

    public CrankSpeedHelper(@androidx.annotation.NonNull Host host) {
        super(host);
    }

    /**
     * The empty check skips building a Runnable that nobody would consume. Listeners are called
     * from that Runnable handed to logger.post, not directly in this method.
     */
    private void notifyCrankRevsData(@androidx.annotation.NonNull final TorqueSample sample) {

        Log2.verbose(TAG, "notifyCrankRevsData", sample);
        if (listeners.isEmpty()) {
            return;
        }

        logger.post(new Runnable() {
            @Override
            public void run() {
                for (TorqueListener listener : listeners) {
                    listener.onSample(sample);
                }
            }
        });
    }

    /**
     * Expects rpm and a millisecond time. The first call only seeds the integrator, so the
     * accumulated count and the elapsed time are measured from that sample onward.
     */
    private void recordCrankRevs(long time, double crankSpeed) {

        synchronized (state) {
            // We need to create the rate estimator from the first value
            if (state.rate == null) {

                state.rate = new RateIntegrator(RateIntegrator.RateUnit.PER_MINUTE,
                        crankSpeed, time);

                // Registered once, on the first reading, because every later call takes the else
                // branch.
                registerCapability(Capability.CapabilityType.CrankRevs);
            }
            else {

                state.rate.addSample(crankSpeed, time);
            }

            AngularSpeed speed = AngularSpeed.fromRpmValue(crankSpeed);
            // The same rounded total fills both the int counter argument and the long accumulated
            // argument of the new sample.
            long accumPulses = Math.round(state.rate.getAccumEvents());

            state.latest = new CrankRevsData(time, (int) accumPulses, speed, accumPulses, state.rate.getElapsedMs());
            notifyCrankRevsData(state.latest);
        }
    }

    @Override
    public TorqueSample getTorqueSample() {
        synchronized (state) {
            // null until the first speed has been recorded.
            return state.latest;
        }
    }

    @Override
    public void addListener(@androidx.annotation.NonNull TorqueListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    public void removeListener(@androidx.annotation.NonNull TorqueListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void processPacket(@androidx.annotation.NonNull Packet packet) {

        switch (packet.getType()) {
            case 40: {

                // The cast relies on type 40 always being a CrankSpeedPacket; any other class
                // arriving with this type would throw ClassCastException.
                CrankSpeedPacket crankPacket = (CrankSpeedPacket) packet;
                recordCrankRevs(crankPacket.getTimeMs(), crankPacket.getCrankSpeed());
                break;
            }

            case 238: {
                // Trainer data may carry an optional cadence
                TrainerDataPacket trainerPacket = (TrainerDataPacket) packet;
                if (trainerPacket.getCadence() != null) {
                    // intValue truncates the cadence to a whole number before it is recorded.
                    // Packets without a cadence leave the state untouched.
                    recordCrankRevs(trainerPacket.getTimeMs(), trainerPacket.getCadence().intValue());
                }
            }
        }
    }

    @Override
    public void setTorqueWeight(@androidx.annotation.NonNull TimePeriod autoZeroTime) {
        Log2.info(TAG, "setCrankRevsAutoZeroTime", autoZeroTime);
    }

    /**
     * Holds the crank rate integrator and the last published crank revs data.
     */
    private class CrankSpeedState {

        RateIntegrator rate;
        TorqueSample latest;
    }
}
