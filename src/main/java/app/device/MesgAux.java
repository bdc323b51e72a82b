package app.device;

import com.ralrevio.crux.fit.ICruxFitAntTxMesg;

/**
 * ANT data sent to a sensor (81): the eight bytes of one ANT message.
 */
public class MesgAux extends EventBase implements ICruxFitAntTxMesg {

    public MesgAux() {
        super(EventCopier.createMesg(81));
    }

    public MesgAux(EventBase mesg) {
        super(mesg);
    }

    public void setTimestamp(FitDateTime timestamp) {
        put("timestamp", timestamp.getTimestamp());
    }

    public void setDataByte(int index, byte value) {
        put("data", index, value & 0xFF);
    }

    @Override
    public Byte[] getData() {
        return getFieldByteValues(EventCopier.fieldNum(num, "data"), 65535);
    }
}
