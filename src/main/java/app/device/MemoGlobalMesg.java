/*
 * Typed wrapper for message number 145, whose four fields are described once in a shared static
 * template and then read or written by field number on each instance. An instance is either
 * created empty from EventCopier.createMesg(145) or wraps an existing EventBase, and each getter
 * and setter passes the field number, a value index and 65535 to the inherited field accessors.
 */
package app.device;

/**
 * Implements the MemoGlobal profile message.
 */
public class MemoGlobalMesg extends EventBase {
    public static final int PART_INDEX = 250;
    public static final int MEMO = 0;
    public static final int MESSAGE_NUMBER = 1;
    public static final int MESSAGE_INDEX = 2;

    /**
     * Shared template for message 145; the static block gives each field a name, a field number, a
     * type code, scale 1.0, offset 0.0 and a base type.
     */
    protected static final EventBase memoGlobal = new EventBase("memo_glob", 145);

    static {
        memoGlobal.addField(new Workout("part_index", 250, 134, 1.0, 0.0, "", false, FieldType.BaseType.UINT32));
        memoGlobal.addField(new Workout("memo", 0, 13, 1.0, 0.0, "", false, FieldType.BaseType.BYTE));
        memoGlobal.addField(new Workout("message_number", 1, 132, 1.0, 0.0, "", false, FieldType.BaseType.UINT16));
        memoGlobal.addField(new Workout("message_index", 2, 132, 1.0, 0.0, "", false, FieldType.BaseType.MESSAGE_INDEX));
    }

    public MemoGlobalMesg() {
        super(EventCopier.createMesg(145));
    }

    /**
     * Memo is a multi-valued byte field, so i selects one element; the other fields are only ever
     * read and written at index 0.
     */
    public Byte getMemoAt(int i) {
        return getFieldByteValue(0, i, 65535);
    }

    public Byte[] getMemo() {
        return getFieldByteValues(0, 65535);
    }

    public Integer getMessageNumber() {
        return getFieldIntegerValue(1, 0, 65535);
    }

    /**
     * Reports how many values field 0 holds, giving the valid range of i for getMemoAt and
     * setMemoAt.
     */
    public int getMemoCount() {
        return getNumFieldValues(0, 65535);
    }

    public Long getPartIndex() {
        return getFieldLongValue(250, 0, 65535);
    }

    public Integer getMessageIndex() {
        return getFieldIntegerValue(2, 0, 65535);
    }

    public void setMemoAt(int i, Byte value) {
        setFieldValue(0, i, value, 65535);
    }

    public void setMessageIndex(Integer value) {
        setFieldValue(2, 0, value, 65535);
    }

    public void setMessageNumber(Integer value) {
        setFieldValue(1, 0, value, 65535);
    }

    public void setPartIndex(Long value) {
        setFieldValue(250, 0, value, 65535);
    }

    /**
     * Wraps an existing message rather than creating a fresh one for number 145.
     */
    public MemoGlobalMesg(EventBase base) {
        super(base);
    }
}
