/*
 * Heart rate zone message whose fields are written with put and read with shortOf by their profile
 * names.
 */
package app.device;

import com.ralrevio.crux.fit.ICruxFitHrZoneMesg;

/**
 * A heart rate zone (8): its index and upper limit in bpm.
 */
public class HrZoneMesg extends EventBase implements ICruxFitHrZoneMesg {

    /**
     * Builds a new message from EventCopier.createMesg(8); the other constructor wraps a message
     * that already exists.
     */
    public HrZoneMesg() {
        super(EventCopier.createMesg(8));
    }

    public HrZoneMesg(EventBase mesg) {
        super(mesg);
    }

    public void setMessageIndex(int index) {
        put("message_index", index);
    }

    public void setHighBpm(short highBpm) {
        put("high_bpm", highBpm);
    }

    @Override
    public Short getHighBpm() {
        return shortOf("high_bpm");
    }
}
