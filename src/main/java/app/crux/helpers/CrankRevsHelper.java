/*
 * Accumulates cadence from rate-accum packets into TorqueSample snapshots with running revolution
 * and time totals, and pushes each one to TorqueListeners. processPacket accepts only type 320.
 * handleCrankEvent builds a new CrankRevsData from the previous one under the holder lock and
 * stores it for getTorqueSample. It registers the CrankRevs capability on the first cadence packet
 * and posts the sample through handler. The lock guards only the holder; listener callbacks run
 * from the posted Runnable.
 */
package app.crux.helpers;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.Capability.CapabilityType;
import app.device.api.TorqueControl;
import app.device.api.TorqueControl.TorqueListener;
import app.device.api.TorqueControl.TorqueSample;
import app.device.helper.CharacteristicHelper;
import app.log.Log2;
import app.packet.Packet;
import com.app.device.packet.crux.RateAccumPacket;
import app.units.AngularSpeed;
import app.units.TimePeriod;

import com.ralrevio.crux.sensor.CruxSensor;

import java.util.concurrent.CopyOnWriteArraySet;

public class CrankRevsHelper extends CruxHelperBase implements TorqueControl {

    /**
     * Lock and store for the latest sample, null until the first cadence packet.
     */
    private final CrankDataHolder holder = new CrankDataHolder();

    @NonNull
    private final CopyOnWriteArraySet<TorqueListener> listeners = new CopyOnWriteArraySet<>();

    public CrankRevsHelper(@NonNull CruxSensor cruxSensor,
                           @NonNull CharacteristicHelper.Host host) {
        super(cruxSensor, host);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    @SuppressLint("SwitchIntDef")
    public void processPacket(@NonNull Packet e) {
        int type = e.getType();
        // Every other packet type is ignored. Type 320 is cast to RateAccumPacket, so a mismatched
        // class throws.
        if (type == 320) { // rate accum packet
            handleCrankEvent((RateAccumPacket) e);
        }
    }

    // -------------------------------------------------------------------------------------------------
    // EVENT HANDLING
    // -------------------------------------------------------------------------------------------------

    private void handleCrankEvent(@NonNull RateAccumPacket e) {
        // Only CADENCE_BIKE values are handled; other value types leave the totals unchanged.
        switch (e.getValueDataType()) {
            case CADENCE_BIKE: {
                synchronized (holder) {
                    if (holder.data == null) {
                        registerCapability(CapabilityType.CrankRevs);
                    }
                    // Chaining from holder.data is what builds the running totals, so the read and
                    // the write must stay under the same lock.
                    holder.data = new CrankRevsData(e, holder.data);
                    final CrankRevsData data = holder.data;
                    notifyCrankRevsData(data);
                }
                break;
            }

        }
    }

    // -------------------------------------------------------------------------------------------------
    // NOTIFY LISTENERS
    // -------------------------------------------------------------------------------------------------

    void notifyCrankRevsData(@NonNull final TorqueSample data) {
        Log2.verbose("notifyCrankRevsData", data);
        // With no listeners nothing is posted. The sample is still kept for getTorqueSample.
        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TorqueListener listener : listeners) {
                    listener.onSample(data);
                }
            }
        });
    }

    // -------------------------------------------------------------------------------------------------
    // TorqueControl
    // -------------------------------------------------------------------------------------------------

    @Override
    public void addListener(@NonNull TorqueListener listener) {
        listeners.add(listener);
    }

    @Override
    public void setTorqueWeight(@NonNull TimePeriod accum) {

    }

    @Override
    public void removeListener(@NonNull TorqueListener listener) {
        listeners.remove(listener);
    }

    @Override
    @Nullable
    public TorqueSample getTorqueSample() {
        synchronized (holder) {
            return holder.data;
        }
    }

    /**
     * Mutable box, so the final holder field can serve as a lock while its content changes.
     */
    private static class CrankDataHolder {

        @Nullable
        CrankRevsData data;
    }

    /**
     * Cadence snapshot. cadenceRps and deltaMs describe this packet, while cumulativeRevs and
     * cumulativeTimeMs carry totals across packets. getVector, getOffset, getTimeA and getTimeB
     * return fixed zeros.
     */
    private static class CrankRevsData implements TorqueSample {

        final long timeMs;

        final double cadenceRps;

        final long deltaMs;

        final double cumulativeRevs;

        final long cumulativeTimeMs;

        CrankRevsData(@NonNull RateAccumPacket e, @Nullable CrankRevsData p) {
            this.timeMs = e.getTimeMs();

            this.cadenceRps = e.getValue();

            this.deltaMs = e.getDeltaMs();

            // Example: a first packet with getDoubleValue 2.0 and getDeltaMs 1000 gives 2.0 revs
            // over 1000 ms. A next one with 1.5 and 1000 gives 3.5 revs over 2000 ms.
            if (p != null) {
                this.cumulativeRevs = p.getValueA() + e.getDoubleValue();
                this.cumulativeTimeMs = p.getCounter() + e.getDeltaMs();
            } else {
                this.cumulativeRevs = e.getDoubleValue();
                this.cumulativeTimeMs = e.getDeltaMs();
            }

        }

        @NonNull
        @Override
        public AngularSpeed getAngularSpeed() {
            // Narrowed to float for the AngularSpeed factory, so digits beyond float precision are
            // lost.
            return AngularSpeed.fromRevolutionsPerSecond((float) cadenceRps);
        }

        /**
         * getValueA and getCounter expose the running totals, and the constructor reads them back
         * from the previous sample to extend them.
         */
        @Override
        public double getValueA() {
            return cumulativeRevs;
        }

        @NonNull
        @Override
        public TimePeriod getVector() {
            return TimePeriod.ZERO;
        }

        @Override
        public long getCounter() {
            return cumulativeTimeMs;
        }

        @NonNull
        @Override
        public TimePeriod getOffset() {
            return TimePeriod.ZERO;
        }

        @Override
        public long getTimeMs() {
            return timeMs;
        }

        @Override
        public double getValueB() {
            // cadenceRps is a double, so nothing truncates. Example: 1.5 and deltaMs 2000 give 1.5
            // / 1000 * 2000 = 3.0.
            return cadenceRps / 1000f * deltaMs;
        }

        @Override
        public long getTimeA() {
            return 0;
        }

        @Override
        public long getTimeB() {
            return 0;
        }
    }

}
