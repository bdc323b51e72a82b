package app.device;

/**
 * Base of the profile fields: a field described by a label, a number, a base type code and units.
 */
public abstract class WorkoutBase extends FieldValue {

    protected WorkoutBase() {
    }

    protected WorkoutBase(WorkoutBase other) {
        super(other);
    }

    protected abstract String getLabel();

    protected abstract FieldDefinition getRecord(int index);

    protected abstract FieldDefinition findRecord(String name);

    /**
     * The FIT base type code.
     */
    public abstract int getRank();

    public abstract String getNote();

    public abstract int getSportCode();

    @Override
    protected String getFieldName() {
        return getLabel();
    }

    @Override
    public int getFieldNumber() {
        return getSportCode();
    }

    @Override
    public String getUnits() {
        return getNote();
    }

    @Override
    public short getBaseType() {
        return (short) getRank();
    }

    @Override
    protected FieldDefinition getSubField(int subFieldIndex) {
        return getRecord(subFieldIndex);
    }

    @Override
    protected FieldDefinition getSubFieldByName(String name) {
        return findRecord(name);
    }
}
