/*
 * Turns running packets into per-interval motion samples and, when a speed source is set, into
 * smoothness values, then pushes both to listeners. Packets of type 102 arrive as TxMacPacket;
 * packets of type 103 are MamPacket, and only their RUNNING data goes on, repacked into a
 * TxMacPacket. processRunningData compares each packet with the previous one, using wrap-aware
 * deltas of the step count, jerk sums, contact time and oscillation, and stores a RunMotionData.
 * processSmoothness then pairs that sample with the speed source's latest reading. All run data
 * lives in one RunState that also serves as the lock, and setPowerSource, resetPower and
 * calibratePower choose or clear the speed source, starting or stopping an internal GpsConnector.
 */
package app.device.helper;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ant.queue.WrapCounterTimestamp;
import app.ant.txmac.TxMacPacket;
import app.device.api.Capability.CapabilityType;
import app.device.api.HeartRateSensor;
import app.device.api.PowerSensor;
import app.device.api.SpeedProvider;
import app.device.api.SpeedProvider.SpeedProviderData;
import app.device.api.SportMode;
import app.device.api.TimestampedValue;
import app.log.Log2;
import app.mam.MamPacket;
import app.mam.MamRunningInfo;
import app.packet.Packet;
import app.units.Distance;
import app.units.Rate;
import app.units.TimeInstant;
import app.units.TimePeriod;
import sensor.gps.GpsConnector;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Implements the device motion data results
 *
 * Listen to packets, compute/synthesize running data
 */
public class DataResults extends CharacteristicHelper
        implements HeartRateSensor, PowerSensor
{
    /**
     * Smoothness result exposed through the PowerData interface: smoothness is returned by
     * getSmoothness, the color from getColor, and the motion sample it came from by getRunMotion.
     */
    private static class RunSmoothnessData extends TimestampedValue implements PowerData
    {
        private final double smoothness;
        private final int color;
        @NonNull
        private final HrData runMotion;
        public RunSmoothnessData(long atTimeMs, double smoothness, int color, @NonNull HrData runMotion)
        {
            super(atTimeMs);
            this.smoothness = smoothness;
            this.color = color;
            this.runMotion = runMotion;
        }

        @Override
        public double getSmoothness() { return smoothness; }
        @Override
        @NonNull  public HrData getRunMotion() { return runMotion; }
        @Override
        public int getColor() { return color; }

        @Override
        @NonNull
        public String toString() {
            return "RunSmoothnessData [smoothness=" + smoothness + ", color=" + color + "]";
        }
    }

    /**
     * One motion interval between two packets. x, y and z are the jerk-sum deltas divided by the
     * steps taken, or -1 when no step occurred; motionCount is the running step total since the
     * last reset.
     */
    private static class RunMotionData extends TimestampedValue implements HrData
    {
        private final double x;
        private final double y;
        private final double z;
        private final long motionCount;

        @NonNull
        private final Rate stepRate;
        @NonNull
        private final TimeInstant devTime;
        @NonNull
        private final TimePeriod gct;
        @NonNull
        private final Distance vertOcs;

        public RunMotionData(long atTimeMs, @NonNull TimeInstant devTime,
                             long motionCount, @NonNull Rate stepRate,
                             double x, double y, double z,
                             @NonNull TimePeriod gct, @NonNull Distance vertOcs)
        {
            super(atTimeMs);
            this.devTime = devTime;
            this.motionCount = motionCount;
            this.stepRate = stepRate;
            this.x = x;
            this.y = y;
            this.z = z;
            this.gct = gct;
            this.vertOcs = vertOcs;
        }

        @Override
        public double getJerkX() { return x; }
        @Override
        @NonNull public TimePeriod getGroundContactTime() { return gct; }
        @Override
        public double getJerkY() { return y; }
        @Override
        @NonNull public Distance getVerticalOscillation() { return vertOcs; }
        @Override
        public double getJerkZ() { return z; }
        @Override
        @NonNull public Rate getStepRate() { return stepRate; }
        @Override
        @NonNull  public TimeInstant getDeviceTime() { return devTime; }
        @Override
        public long getMotionCount() { return motionCount; }

        @Override
        @NonNull
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append("RunMotionData [");
            {
                sb.append("gct=").append(gct);
                sb.append(" vertOcs=").append(vertOcs);
                sb.append(" devTime=").append(devTime);
                sb.append(" motionCount=").append(motionCount);
                sb.append(" x=").append(x);
                sb.append(" y=").append(y);
                sb.append(" z=").append(z);
                sb.append(" stepRate=").append(stepRate);
            }
            sb.append("]");
            return sb.toString();
        }
    }

    // 10 seconds timeout
    private static final long SMOOTHNESS_TIMEOUT_MS = 10000;
    private static final String TAG = "MAM_Helper";
    /**
     * Passed to the GpsConnector that is started when no external speed source is given.
     */
    @NonNull
    private final Context context;
    /**
     * Holds all mutable run data and is the monitor for every access to it.
     */
    private final RunState state = new RunState();
    /**
     * Receivers of each new motion sample; adding the same listener twice is ignored.
     */
    private final CopyOnWriteArraySet<HrListener> motionListeners = new CopyOnWriteArraySet<HrListener>();
    /**
     * Receivers of each new smoothness value.
     */
    private final CopyOnWriteArraySet<PowerListener> smoothnessListeners = new CopyOnWriteArraySet<PowerListener>();


    /*
     * Constructor-ish calls
     */
    public DataResults(@NonNull Context context, @NonNull Host host)
    {
        super(host);
        this.context = context;
    }

    @Override
    public void addHrListener(@NonNull HrListener listener)
    {
        motionListeners.add(listener);
    }

    @Override
    public void removeHrListener(@NonNull HrListener listener)
    {
        motionListeners.remove(listener);
    }

    @Override
    public void addPowerListener(@NonNull PowerListener listener)
    {
        smoothnessListeners.add(listener);
    }

    @Override
    public void removePowerListener(@NonNull PowerListener listener)
    {
        smoothnessListeners.remove(listener);
    }

    private void processPacket(@NonNull MamPacket packet)
    {
        final SportMode sportMode = packet.getActivityType();
        // Packets with no activity type are dropped; only RUNNING is processed, and other modes
        // are ignored.
        if(null==sportMode){return;}
        switch (sportMode)
        {
            case RUNNING:
                processRunningPacket(packet);
                break;
            default:
                break;
        }
    }

    private void processRunningPacket(@NonNull MamPacket packet)
    {
        //--|Step 1| - gatter the relivant inforamtion.
        if(!packet.isMotionPresent())
        {
            // Packets without motion data or squared-jerk sums are logged and dropped, so they
            // never become lastPacket.
            Log2.error(TAG,"process_MAM_Packet_Running no motion count info");
            return;
        }

        // The cast assumes that a RUNNING packet carries MamRunningInfo.
        final MamRunningInfo info = (MamRunningInfo)packet.getActivityInfo();
        if(null==info||!info.hasSquaredJerk())
        {
            Log2.error(TAG, "process_MAM_Packet_Running no jerk info");
            return;
        }


        final long timeMs = packet.getTimeMs();
        final long upTimeMs = packet.getUptime();
        final int x = info.getAccumSquaredJerkX();
        final int y = info.getAccumSquaredJerkY();
        final int z = info.getAccumSquaredJerkZ();
        final int motionCount = packet.getMotionCount();
        final int motionEventTimeMs = packet.getLastMotionEventTime();

        // Contact time and oscillation are optional; null marks them as absent for the later delta
        // checks.
        final Integer gctMs = info.hasGroundContactTime()?info.getAccumGroundContactTimeMs(): null;
        final Integer vertOscMm = info.hasVerticalOscillation()? info.getAccumVerticalOscillationMm() :null;

        // Repacked into the TxMacPacket form that type 102 packets already use, so both paths
        // share processRunningData.
        final TxMacPacket _pkt = new TxMacPacket(timeMs,upTimeMs,
                x,y,z,
                motionCount,motionEventTimeMs,
                gctMs,null,vertOscMm);
        processRunningData(_pkt);
    }

    /**
     * process the already parsed running data packet
     * @param data the running data packet
     */
    private void processRunningData(@NonNull TxMacPacket data)
    {
        synchronized (state)
        {
            final long timeMs = data.getTimeMs();

            // The timestamp filter is created on the first packet, and again after resetHr clears
            // it, seeded with that packet's motion event time.
            if(null == state.speedFilter)
            {
                state.speedFilter = new WrapCounterTimestamp(64000, 1024,"MAM_Helper");
                state.speedFilter.update(data.getMotionCountTime1024(),timeMs);
            }

            // A first packet only becomes lastPacket. Samples start with the second packet, since
            // every value is a difference from the previous one.
            if(null != state.lastPacket)
            {
                state.speedFilter.update(data.getMotionCountTime1024(), timeMs);
                final TimeInstant devTime = TimeInstant.ofEpochMillis(state.speedFilter.getCurrentTimeMs());

                // The step count wraps at 8 bits: a last value of 250 and a current value of 4
                // give (4 - 250) & 0xff = 10 steps.
                int steps = unsignedDelta8(data.getMotionCount(), state.lastPacket.getMotionCount());

                // The jerk sums wrap at 24 bits and are differenced the same way.
                int deltaX = unsignedDelta24(data.getAccelX(), state.lastPacket.getAccelX());
                int deltaY = unsignedDelta24(data.getAccelY(), state.lastPacket.getAccelY());
                int deltaZ = unsignedDelta24(data.getAccelZ(), state.lastPacket.getAccelZ());

                // This running total is what getMotionCount reports; it is cleared only in
                // resetHr.
                state.motionCount += steps;

                final double deltaMs = state.speedFilter.getLastDeltaMs();
                // Steps per minute over the filter's last interval: 3 steps in 2000 ms gives 60000
                // * 3 / 2000 = 90. A zero or negative interval gives Rate.ZERO.
                final Rate stepRate = (deltaMs > 0) ? Rate.fromPerMinute( 60000.0 * steps / deltaMs) : Rate.ZERO;

                // The value -1 stays when no steps were counted, which avoids dividing by zero.
                double x = -1;
                double y = -1;
                double z = -1;

                if(steps > 0)
                {
                    // Average jerk per step: a deltaX of 3000 over 3 steps gives 1000.
                    x = deltaX / (double)steps;
                    y = deltaY / (double)steps;
                    z = deltaZ / (double)steps;
                }

                TimePeriod gct = null;
                // Needs steps and a contact time in both packets. The 16-bit delta is divided by
                // the steps and truncated to whole ms, so 750 ms over 3 steps gives 250 ms.
                if(steps > 0 && data.hasGctMs() && state.lastPacket.hasGctMs())
                {
                    gct = TimePeriod.ofMillis((long)((double)unsignedDelta16(data.getGctMs(), state.lastPacket.getGctMs()) / steps));
                }
                Distance vertOcs = null;
                // The same rule applies to oscillation, but the result keeps fractional
                // millimetres: 10 mm over 3 steps gives about 3.33 mm.
                if(steps > 0 && data.hasVerticalOsc() && state.lastPacket.hasVerticalOsc())
                {
                    vertOcs = Distance.fromMillimeters((double)unsignedDelta16(data.getVerticalOsc(), state.lastPacket.getVerticalOsc()) / steps);
                }

                // Jerk averages go out through getJerkX/getJerkY/getJerkZ, step rate through
                // getStepRate, device time through getDeviceTime and the running step total through
                // getMotionCount.
                state.runMotion = new RunMotionData(timeMs, devTime, state.motionCount, stepRate, x, y, z, gct,vertOcs);
                // Both capabilities are registered again with every sample.
                registerCapability(CapabilityType.RunMotion);
                registerCapability(CapabilityType.RunSmoothness);
                notifyRunMotion(state.runMotion);

                // RUNNING SMOOTHNESS
                processSmoothness();
            }
            // Replaced after every accepted packet, including the first.
            state.lastPacket = data;
        }
    }

    private void processSmoothness()
    {
        /*
         * Calculate Smoothness
         */
        synchronized (state)
        {
            // Three inputs are needed: a motion sample, a speed source and a reading from that
            // source. If any is missing, the attempt ends and the previously stored smoothness
            // stays.
            if(null == state.runMotion)
            {
                Log2.warn(TAG,"process_smoothness cannot calculate smoothness, no runMotionData");
            }
            else if(state.speedProvider==null)
            {
                // Unable to calculate without speed data.
            }
            else
            {
                final SpeedProviderData runSpeedData = state.speedProvider.getState();
                if(null == runSpeedData)
                {
                    Log2.warn(TAG,"process_smoothness cannot calculate smoothness, no speedData");
                }
                else
                {
                    final long runMotionTime = state.runMotion.getTimeMs();
                    final long runSpeedTime = runSpeedData.getTimestamp();
                    final TimePeriod deltaTime = TimePeriod.absDifference(runMotionTime, runSpeedTime);
                    // Readings more than SMOOTHNESS_TIMEOUT_MS apart are not combined: motion at
                    // 100000 and speed at 88000 differ by 12000 ms, so nothing is computed.
                    if(deltaTime.getMillis() > SMOOTHNESS_TIMEOUT_MS)
                    {
                        Log2.warn(TAG,"process_smoothness cannot calculate smoothness, runMotionData & speedData are too far apart. run=" + runMotionTime,"speedData=" + runSpeedTime, "delta=" + deltaTime);
                    }
                    else
                    {
                        final double speed = runSpeedData.getSpeed().kilometersPerHour();
                        final double jerkX = state.runMotion.getJerkX();
                        final double jerkY = state.runMotion.getJerkY();
                        final double jerkZ = state.runMotion.getJerkZ();
                        // Speed goes in as km/h. Jerk values of -1 from a zero-step interval are
                        // passed in unchanged.
                        final double smoothness = RunningSmoothnessCalculator.calculateSmoothness(jerkX, jerkY, jerkZ,speed);

                        // Only a positive result is stored and sent; otherwise the last stored
                        // smoothness stays.
                        if(smoothness > 0)
                        {
                            final int color = RunningSmoothnessCalculator.computeColor(smoothness);
                            // Stamped with the motion sample's time and linked to that sample.
                            state.smoothness = new RunSmoothnessData(runMotionTime,smoothness,color,state.runMotion);
                            notifySmoothness(state.smoothness);
                        }
                    }
                }
            }
        }
    }

    /**
     * Notify motion changed.
     * @param data motion data
     */
    private void notifyRunMotion(@NonNull final HrData data)
    {
        // No Runnable is posted when nobody listens. Otherwise delivery goes through logger.post,
        // and the loop reads the listener set as it is when the Runnable runs.
        if(motionListeners.isEmpty()) return;

        logger.post(new Runnable() {
            @Override
            public void run()
            {
                for(HrListener listener : motionListeners)
                {
                    listener.onHrData(data);
                }
            }
        });
    }


    /**
     * Notify smoothness calculated.
     * @param data smoothness data
     */
    private void notifySmoothness(@NonNull final PowerData data)
    {

        // Follows the same pattern as notifyRunMotion, for smoothness listeners.
        if(smoothnessListeners.isEmpty()) return;

        logger.post(new Runnable() {
            @Override
            public void run()
            {
                for(PowerListener listener : smoothnessListeners)
                {
                    listener.onPower(data);
                }
            }
        });
    }

    /**
     * Masks the difference to 24 bits, so a counter that wrapped still gives the forward distance:
     * a last value of 0xFFFFF0 and a current value of 0x10 give 32.
     */
    private static int unsignedDelta24(int nValue, int nLastValue)
    {
        return (nValue-nLastValue)&0x00ffffff;
    }

    /**
     * 16-bit version: a last value of 65530 and a current value of 6 give 12.
     */
    private static int unsignedDelta16(int nValue, int nLastValue)
    {
        return (nValue-nLastValue)&0x0ffff;
    }
    /**
     * 8-bit version, used for the step counter.
     */
    private static int unsignedDelta8(int nValue, int nLastValue)
    {
        return (nValue-nLastValue)&0x0ff;
    }

    @Override
    @Nullable
    public PowerData getPowerData()
    {
        // Null until a first smoothness value is computed; resetHr does not clear it.
        synchronized (state)
        {
            return state.smoothness;
        }
    }

    @Override
    public HrData getHrData()
    {
        // Null before the second accepted packet and after resetHr.
        synchronized (state)
        {
            return state.runMotion;
        }
    }

    @Override
    public void resetHr()
    {
        // Clears the counter, filter and previous packet together, so the next packet re-seeds the
        // filter and produces no sample. Smoothness and the speed source are kept.
        synchronized (state)
        {
            state.motionCount = 0;
            state.speedFilter = null;
            state.lastPacket = null;
            state.runMotion = null;
        }

        // Listeners hear onHrReset through logger.post, after the lock has been released.
        if(motionListeners.isEmpty()) return;

        logger.post(new Runnable() {
            @Override
            public void run()
            {
                for(HrListener listener : motionListeners)
                {
                    listener.onHrReset();
                }
            }
        });
    }

    @Override
    public void resetPower()
    {
        synchronized (state)
        {
            // An internal GPS source that is already in place is kept. With no source, or with an
            // external one, setPowerSource(null) installs a new internal GpsConnector.
            if (state.speedProvider != null && state.speedProviderInternal)
            {
                Log2.info(TAG, "enableSmoothness internal gpsSpeedProvider already setup");
            } else {
                setPowerSource(null);
            }
        }
    }

    private void stopSpeedProvider()
    {
        synchronized (state)
        {
            // Only a GpsConnector started by this class is stopped, and the reference to it is
            // left in place; external sources are never stopped here.
            if(state.speedProvider != null)
            {
                if(state.speedProviderInternal)
                {
                    ((GpsConnector)state.speedProvider).stop();
                }
            }
        }
    }

    @Override
    public void calibratePower()
    {
        Log2.info(TAG,"disableSmoothness");
        // Called before the lock is taken here, but it takes the same lock itself. Afterwards
        // isCalibrated returns false and no more smoothness is computed.
        stopSpeedProvider();
        synchronized (state)
        {
            state.speedProvider = null;
            state.speedProviderInternal = false;
        }
    }

    @Override
    public void setPowerSource(@Nullable SpeedProvider source)
    {
        Log2.info(TAG,"enableSmoothness",(source!= null?"custom":"internal"));
        synchronized (state)
        {
            // The previous internal source is stopped before it is replaced, so swapping sources
            // does not leave the old internal one running.
            stopSpeedProvider();


            if(source == null)
            {
                // A null source means the helper starts and owns its own GpsConnector, marked
                // internal so that it is stopped later.
                GpsConnector gpsSpeedProvider = new GpsConnector();
                gpsSpeedProvider.start(context, null);
                state.speedProvider = gpsSpeedProvider;
                state.speedProviderInternal = true;
            }
            else
            {
                state.speedProvider = source;
                state.speedProviderInternal = false;
            }
        }
    }

    @Override
    protected void clearListeners() {
        // Besides emptying both listener sets, this also stops an internal GPS source.
        motionListeners.clear();
        smoothnessListeners.clear();
        stopSpeedProvider();
    }

    @Override
    public boolean isCalibrated()
    {
        synchronized (state)
        {
            // True when any speed source, internal or external, is set.
            return state.speedProvider != null;
        }
    }

    @Override
    @SuppressLint("SwitchIntDef")
    public void processPacket(@NonNull Packet packet)
    {
        // Packet types other than these two are ignored.
        switch(packet.getType())
        {
            case 102:
                processRunningData((TxMacPacket)packet);
                break;
            case 103:
                processPacket((MamPacket)packet);
                break;
            default:
                break;
        }
    }

    /**
     * speedProviderInternal is true only when speedProvider is a GpsConnector created by
     * setPowerSource, which is what lets stopSpeedProvider cast it. motionCount is the step total
     * since the last resetHr.
     */
    private static final class RunState
    {
        @Nullable
        SpeedProvider speedProvider;
        boolean speedProviderInternal;

        @Nullable WrapCounterTimestamp speedFilter;
        @Nullable TxMacPacket lastPacket;
        @Nullable HrData runMotion;
        PowerData smoothness;
        int motionCount;
    }
}
