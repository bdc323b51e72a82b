/*
 * Holds one FIT message as a name, a message number and two lists, one of field values and one of
 * developer fields. Subclasses read and write by field name through put and the xxxOf helpers.
 * These look up the field number in EventCopier for this message's number, then call the numbered
 * getters or setFieldValue. A field enters the list only when a non-null value is first set, and
 * it is created from EventCopier, so an unset field reads as null or as a count of 0. Every
 * shorthand passes 65535 as the sub field index.
 */
package app.device;

import com.ralrevio.crux.fit.ICruxFitDeveloperField;
import com.ralrevio.crux.fit.ICruxFitMesg;

import java.util.ArrayList;

/**
 * A FIT message: its name and number, the fields that hold values and the developer fields.
 * Field values are read and written by field number; a field is added from the message profile
 * (EventCopier) the first time a value is set.
 */
public class EventBase implements ICruxFitMesg {

    protected String name;
    protected int num;
    /**
     * addField and setFieldValue keep at most one entry per field number, and getField's first
     * match relies on that.
     */
    protected ArrayList<Workout> fields = new ArrayList<>();
    protected ArrayList<DeveloperFieldData> developerFields = new ArrayList<>();

    /**
     * Copies the name, the number and the values of other.
     */
    public EventBase(EventBase other) {
        // The copy gets its own lists filled with new field objects from the copy constructors.
        // Adding or replacing fields in one message therefore leaves the other's lists unchanged.
        this.name = other.name;
        this.num = other.num;
        for (Workout field : other.fields) {
            this.fields.add(new Workout(field));
        }
        for (DeveloperFieldData field : other.developerFields) {
            this.developerFields.add(new DeveloperFieldData(field));
        }
    }

    protected EventBase(String name, int num) {
        this.name = name;
        this.num = num;
    }

    public String getName() {
        return name;
    }

    public int getNum() {
        return num;
    }

    /**
     * Adds the field, or replaces the field of the same number.
     */
    public void addField(Workout field) {
        // Fields are matched by getSportCode, the same value getField compares with a field
        // number. A match is replaced in place, so list order stays that of first insertion.
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getSportCode() == field.getSportCode()) {
                fields.set(i, field);
                return;
            }
        }
        fields.add(field);
    }

    public void addField(DeveloperFieldData field) {
        addDeveloperField(field);
    }

    /**
     * Adds the developer field, or replaces the one with the same developer data index and number.
     */
    public void addDeveloperField(DeveloperFieldData field) {
        for (int i = 0; i < developerFields.size(); i++) {
            DeveloperFieldData old = developerFields.get(i);
            // A developer field is identified by both its developer data index and its field
            // number, so equal numbers under different indexes are kept apart.
            if (old.getState().getIndex() == field.getState().getIndex()
                    && old.getFieldNumber() == field.getFieldNumber()) {
                developerFields.set(i, field);
                return;
            }
        }
        developerFields.add(field);
    }

    public Workout getField(int fieldNum) {
        for (Workout field : fields) {
            if (field.getSportCode() == fieldNum) {
                return field;
            }
        }
        return null;
    }

    public Iterable<ICruxFitDeveloperField> getCruxFitDeveloperFields() {
        // A new list is returned, so callers cannot add to or remove from this message's developer
        // fields through it.
        return new ArrayList<ICruxFitDeveloperField>(developerFields);
    }

    public void clearDeveloperFields() {
        developerFields.clear();
    }

    public int getNumFieldValues(int fieldNum, int subFieldIndex) {
        Workout field = getField(fieldNum);
        // subFieldIndex is not used here; the count is that of the whole field, and 0 when the
        // field is absent.
        return (field != null) ? field.getNumValues() : 0;
    }

    public Byte getFieldByteValue(int fieldNum, int index, int subFieldIndex) {
        Workout field = getField(fieldNum);
        return (field != null) ? field.getByteValue(index, subFieldIndex) : null;
    }

    public Byte[] getFieldByteValues(int fieldNum, int subFieldIndex) {
        Workout field = getField(fieldNum);
        if (field == null) {
            return null;
        }
        // The array has one slot per stored value, each read with the given sub field index; an
        // absent field gives null, not an empty array.
        Byte[] values = new Byte[field.getNumValues()];
        for (int i = 0; i < values.length; i++) {
            values[i] = field.getByteValue(i, subFieldIndex);
        }
        return values;
    }

    public Short getFieldShortValue(int fieldNum, int index, int subFieldIndex) {
        Workout field = getField(fieldNum);
        return (field != null) ? field.getShortValue(index, subFieldIndex) : null;
    }

    public Integer getFieldIntegerValue(int fieldNum) {
        return getFieldIntegerValue(fieldNum, 0, 65535);
    }

    public Integer getFieldIntegerValue(int fieldNum, int index, int subFieldIndex) {
        Workout field = getField(fieldNum);
        return (field != null) ? field.getIntegerValue(index, subFieldIndex) : null;
    }

    public Long getFieldLongValue(int fieldNum, int index, int subFieldIndex) {
        Workout field = getField(fieldNum);
        return (field != null) ? field.getLongValue(index, subFieldIndex) : null;
    }

    public Float getFieldFloatValue(int fieldNum, int index, int subFieldIndex) {
        Workout field = getField(fieldNum);
        return (field != null) ? field.getFloatValue(index, subFieldIndex) : null;
    }

    public Double getFieldDoubleValue(int fieldNum, int index, int subFieldIndex) {
        Workout field = getField(fieldNum);
        return (field != null) ? field.getDoubleValue(index, subFieldIndex) : null;
    }

    public String getFieldStringValue(int fieldNum) {
        return getFieldStringValue(fieldNum, 0, 65535);
    }

    public String getFieldStringValue(int fieldNum, int index, int subFieldIndex) {
        Workout field = getField(fieldNum);
        return (field != null) ? field.getStringValue(index, subFieldIndex) : null;
    }

    public void setFieldValue(int fieldNum, Object value) {
        setFieldValue(fieldNum, 0, value, 65535);
    }

    /**
     * A null value is ignored, so an unset optional value leaves the field as it was.
     */
    public void setFieldValue(int fieldNum, int index, Object value, int subFieldIndex) {
        // Returning before the lookup also keeps a null from creating an empty field.
        if (value == null) {
            return;
        }
        Workout field = getField(fieldNum);
        if (field == null) {
            // The new field comes from EventCopier for this message number and field number, and
            // it is appended after the existing ones.
            field = EventCopier.createField(num, fieldNum);
            fields.add(field);
        }
        field.setValue(index, value, subFieldIndex);
    }

    public FitDateTime timestampToDateTime(Long timestamp) {
        // A null raw timestamp gives null rather than a FitDateTime.
        return (timestamp != null) ? new FitDateTime(timestamp) : null;
    }

    /**
     * Sets a value of the field of this name; the name may also be that of a sub field.
     */
    protected void put(String fieldName, int index, Object value) {
        // The name is resolved against this message's own number, so each subclass uses the field
        // names of its own message.
        setFieldValue(EventCopier.fieldNum(num, fieldName), index, value, 65535);
    }

    protected void put(String fieldName, Object value) {
        put(fieldName, 0, value);
    }

    protected int countOf(String fieldName) {
        return getNumFieldValues(EventCopier.fieldNum(num, fieldName), 65535);
    }

    protected Byte byteOf(String fieldName) {
        return getFieldByteValue(EventCopier.fieldNum(num, fieldName), 0, 65535);
    }

    protected Short shortOf(String fieldName) {
        return getFieldShortValue(EventCopier.fieldNum(num, fieldName), 0, 65535);
    }

    protected Integer intOf(String fieldName) {
        return getFieldIntegerValue(EventCopier.fieldNum(num, fieldName), 0, 65535);
    }

    protected Long longOf(String fieldName) {
        return getFieldLongValue(EventCopier.fieldNum(num, fieldName), 0, 65535);
    }

    protected Float floatOf(String fieldName) {
        return floatOf(fieldName, 0);
    }

    protected Float floatOf(String fieldName, int index) {
        return getFieldFloatValue(EventCopier.fieldNum(num, fieldName), index, 65535);
    }

    protected String stringOf(String fieldName) {
        return getFieldStringValue(EventCopier.fieldNum(num, fieldName), 0, 65535);
    }

    /**
     * The value of the "timestamp" field in ms since the Unix epoch, or null.
     */
    protected Long timeMsOf(String fieldName) {
        Long timestamp = longOf(fieldName);
        // Seconds are scaled to ms and shifted by 631065600000 ms, moving from the FIT time base
        // to the Unix epoch; a raw value of 1 gives 631065601000.
        return (timestamp != null) ? timestamp * 1000L + 631065600000L : null;
    }

    @Override
    public String toString() {
        // Uses the runtime class name, so a subclass instance prints as that subclass with its
        // message name and number.
        return getClass().getSimpleName() + " [" + name + " " + num + "]";
    }
}
