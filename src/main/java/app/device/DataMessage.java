package app.device;

/**
 * A message definition met while decoding: the local message number and the message it defines.
 */
public class DataMessage {

    private final int mesgNum;
    private final int localNum;

    DataMessage(int mesgNum, int localNum) {
        this.mesgNum = mesgNum;
        this.localNum = localNum;
    }

    @Override
    public String toString() {
        return "DataMessage [" + localNum + " -> " + mesgNum + "]";
    }
}
