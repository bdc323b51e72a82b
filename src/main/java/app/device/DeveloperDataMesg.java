/*
 * Wraps message 80, filling its data array one byte at a time and returning the whole array.
 */
package app.device;

import com.ralrevio.crux.fit.ICruxFitAntRxMesg;

/**
 * ANT data received from a sensor (80): the eight bytes of one ANT message.
 */
public class DeveloperDataMesg extends EventBase implements ICruxFitAntRxMesg {

    public DeveloperDataMesg() {
        super(EventCopier.createMesg(80));
    }

    public DeveloperDataMesg(EventBase mesg) {
        super(mesg);
    }

    public void setTimestamp(FitDateTime timestamp) {
        put("timestamp", timestamp.getTimestamp());
    }

    public void setDataByte(int index, byte value) {
        // Masking turns the signed byte into its unsigned value before storing, so (byte) -1 is
        // stored as 255 and 0x7F as 127.
        put("data", index, value & 0xFF);
    }

    @Override
    public Byte[] getData() {
        return getFieldByteValues(EventCopier.fieldNum(num, "data"), 65535);
    }
}
