package app.ant.control.tracker;

import com.dsi.ant.plugins.antplus.pcc.ConfigLauncher;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * This class holds the last state update until data with the same timestamp arrives, then sends
 * both to the delegate as one call.
 */
public class ChannelStateTracker implements ConfigLauncher.UpdateListener
{
    @Deprecated
    private interface TimedCallback
    {
        @Deprecated void onUpdate(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal data);
    }
    
    private ConfigLauncher.UpdateListener delegate;
    
    public ChannelStateTracker(ConfigLauncher.UpdateListener preferredDelegate)
    {
        this.delegate = preferredDelegate;
    }
    
    /**
     * Before any update arrives, only a timestamp of -1 matches, and the null flags and receiver
     * are then forwarded.
     */
    private long lastTimestamp = -1;
    private EnumSet<EventFlag> lastFlags; 
    private int lastState; 
    private long lastCount = -1;
    private ConfigLauncher.Receiver lastReceiver;
    
    /**
     * Stores the state update for input to {@link #forwardIfCurrent(long, EnumSet, BigDecimal)}
     *
     * see {@link ConfigLauncher.UpdateListener#onStateUpdate(long, EnumSet, int, long, BigDecimal, ConfigLauncher.Receiver)}
     */
    @Override
    public void onStateUpdate(long estTimestamp, EnumSet<EventFlag> eventFlags, int deviceState, long reportedCount, BigDecimal data, ConfigLauncher.Receiver sender)
    {
        lastTimestamp = estTimestamp;
        lastFlags=eventFlags;
        lastState=deviceState; 
        lastCount = reportedCount;
        lastReceiver = sender;
    }
    
    /**
     * Forwards the stored state update with the given data to the delegate
     * if the timestamp matches the last stored one
     */
    public void forwardIfCurrent(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal data)
    {
        // The timestamps must match exactly. Any other timestamp is dropped without notice.
        if(estTimestamp == lastTimestamp)
        {
            // The eventFlags argument is not used. The flags stored with the update are sent
            // together with the new data.
            delegate.onStateUpdate(lastTimestamp, lastFlags, lastState, lastCount, data, lastReceiver);
        }
    }
    

}
