package app.device;

/**
 * One component of a field: a run of bits that expands into another field of the message.
 */
public class ComponentDef {
    protected int fieldNum;
    protected boolean accumulate;
    protected int bits;
    protected double scale;
    protected double offset;

    protected ComponentDef(int fieldNum, boolean accumulate, int bits, double scale, double offset) {
        this.fieldNum = fieldNum;
        this.accumulate = accumulate;
        this.bits = bits;
        this.scale = scale;
        this.offset = offset;
    }
}
