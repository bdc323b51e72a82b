/*
 * Keeps a field's values as raw entries and converts between them and scaled values, leaving the
 * name, number, scale, offset and base type to subclasses. getValue divides a raw number by the
 * scale and subtracts the offset. toRaw, used by every setValue, adds the offset, multiplies by
 * the scale, and rounds unless the base type is float32 or float64. A missing index or a raw value
 * equal to the base type's invalid marker reads back as null. Non-numbers such as strings pass
 * through unchanged both ways.
 */
package app.device;

import java.util.ArrayList;

/**
 * The values of one field. Values are kept raw, as they are written to a FIT file; the getters
 * apply the field's scale and offset, and the setters take them off again.
 */
public abstract class FieldValue {

    /**
     * A slot can be null when setValue skipped past it; EventCopier.toSdk writes the base type's
     * invalid marker in such slots.
     */
    protected ArrayList<Object> entries;

    protected FieldValue() {
        this.entries = new ArrayList<>();
    }

    /**
     * Copies the values of other; a null other gives no values.
     */
    public FieldValue(FieldValue other) {
        // The list itself is new, so adding values on one side leaves the other alone, but both
        // lists hold the same entry objects.
        this.entries = (other == null) ? new ArrayList<>() : new ArrayList<>(other.entries);
    }

    protected abstract String getFieldName();

    public abstract int getFieldNumber();

    public abstract String getUnits();

    protected abstract double getScale();

    protected abstract double getOffset();

    protected abstract FieldDefinition getSubField(int subFieldIndex);

    protected abstract FieldDefinition getSubFieldByName(String name);

    /**
     * The FIT base type code, such as 0x84 for uint16.
     */
    public abstract short getBaseType();

    public String getName() {
        return getFieldName();
    }

    public int getNumValues() {
        return entries.size();
    }

    public Object getRawValue(int index) {
        // A negative or too-large index gives null instead of throwing.
        return (index >= 0 && index < entries.size()) ? entries.get(index) : null;
    }

    /**
     * The value at index with scale and offset applied, or null when it is missing or holds the
     * invalid marker of the base type.
     */
    public Object getValue(int index, int subFieldIndex) {
        Object raw = getRawValue(index);
        // A non-number (a string, or null for an empty slot) is returned as it is; a number equal
        // to the invalid marker gives null.
        if (!(raw instanceof Number) || isInvalid((Number) raw)) {
            return (raw instanceof Number) ? null : raw;
        }
        double scale = getScale();
        double offset = getOffset();
        if (scale != 1.0 || offset != 0.0) {
            // With scale 5 and offset 500, raw 2600 reads as 2600 / 5 - 500 = 20.0, returned as a
            // Double.
            return ((Number) raw).doubleValue() / scale - offset;
        }
        // Unscaled values keep their raw type, such as the Long that toRaw stores for whole
        // numbers.
        return raw;
    }

    public void setValue(Object value) {
        setValue(0, value, 65535);
    }

    public void setValue(int index, Object value, String subFieldName) {
        // The sub field name is not used; the value goes to the field itself.
        setValue(index, value, 65535);
    }

    public void setValue(int index, Object value, int subFieldIndex) {
        // Pads with nulls, so setting index 3 on an empty field leaves entries 0 to 2 null, which
        // read back as null.
        while (entries.size() <= index) {
            entries.add(null);
        }
        entries.set(index, toRaw(value));
    }

    private Object toRaw(Object value) {
        if (!(value instanceof Number)) {
            return value;
        }
        double number = ((Number) value).doubleValue();
        int baseType = getBaseType() & 0x1F;
        boolean isFloat = (baseType == 8) || (baseType == 9);
        double scale = getScale();
        double offset = getOffset();
        if (scale != 1.0 || offset != 0.0) {
            // Inverse of getValue: 20.0 with scale 5 and offset 500 becomes (20 + 500) * 5 = 2600.
            number = (number + offset) * scale;
        } else if (!isFloat && (value instanceof Long || value instanceof Integer
                || value instanceof Short || value instanceof Byte)) {
            // Whole-number Java types on an unscaled integer field are kept exactly as a Long,
            // without going through a double, which cannot hold every long above 2^53.
            return ((Number) value).longValue();
        }
        if (isFloat) {
            return (baseType == 8) ? (Object) (float) number : (Object) number;
        }
        // Other values are rounded to a Long, so 1.6 on an unscaled uint8 field is stored as 2.
        return Math.round(number);
    }

    private boolean isInvalid(Number raw) {
        long v = raw.longValue();
        // Only the low five bits, the base type number, are compared, so uint16's 0x84 lands on
        // case 0x04. Unsigned cases mask the value, so raw -1 and 255 both count as invalid for
        // uint8. String and byte types fall to the default and are never invalid.
        switch (getBaseType() & 0x1F) {
            case 0x00: // enum
            case 0x02: // uint8
                return (v & 0xFF) == 0xFF;
            case 0x01: // sint8
                return v == 0x7F;
            case 0x0A: // uint8z
            case 0x0B: // uint16z
            case 0x0C: // uint32z
            case 0x10: // uint64z
                return v == 0;
            case 0x03: // sint16
                return v == 0x7FFF;
            case 0x04: // uint16
                return (v & 0xFFFF) == 0xFFFF;
            case 0x05: // sint32
                return v == 0x7FFFFFFFL;
            case 0x06: // uint32
                return (v & 0xFFFFFFFFL) == 0xFFFFFFFFL;
            case 0x08: // float32
            case 0x09: // float64
                return Double.isNaN(raw.doubleValue());
            case 0x0E: // sint64
                return v == Long.MAX_VALUE;
            case 0x0F: // uint64
                return v == -1L;
            default:
                return false;
        }
    }

    public Byte getByteValue(int index, int subFieldIndex) {
        Object value = getValue(index, subFieldIndex);
        // byteValue cuts off the fraction and high bits without rounding, unlike the short,
        // integer and long getters.
        return (value instanceof Number) ? ((Number) value).byteValue() : null;
    }

    public Short getShortValue(int index, int subFieldIndex) {
        Object value = getValue(index, subFieldIndex);
        // Rounds a scaled value, so 12.6 gives 13.
        return (value instanceof Number) ? (short) Math.round(((Number) value).doubleValue()) : null;
    }

    public Integer getIntegerValue() {
        return getIntegerValue(0, 65535);
    }

    public Integer getIntegerValue(int index, int subFieldIndex) {
        Object value = getValue(index, subFieldIndex);
        return (value instanceof Number) ? (int) Math.round(((Number) value).doubleValue()) : null;
    }

    public Long getLongValue() {
        return getLongValue(0, 65535);
    }

    public Long getLongValue(int index) {
        return getLongValue(index, 65535);
    }

    public Long getLongValue(int index, int subFieldIndex) {
        Object value = getValue(index, subFieldIndex);
        if (value instanceof Double || value instanceof Float) {
            // Scaled Float or Double values are rounded; other numbers go through longValue
            // unchanged.
            return Math.round(((Number) value).doubleValue());
        }
        return (value instanceof Number) ? ((Number) value).longValue() : null;
    }

    public Float getFloatValue() {
        return getFloatValue(0, 65535);
    }

    public Float getFloatValue(int index, int subFieldIndex) {
        Object value = getValue(index, subFieldIndex);
        return (value instanceof Number) ? ((Number) value).floatValue() : null;
    }

    public Double getDoubleValue(int index, int subFieldIndex) {
        Object value = getValue(index, subFieldIndex);
        return (value instanceof Number) ? ((Number) value).doubleValue() : null;
    }

    public String getStringValue(int index, int subFieldIndex) {
        Object value = getValue(index, subFieldIndex);
        // A scaled number comes back as its Double text, such as "20.0"; strings are returned as
        // stored.
        return (value != null) ? value.toString() : null;
    }
}
