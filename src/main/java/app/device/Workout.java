/*
 * Holds a workout's settings, namely label, sport code, rank, device base type, scale, offset,
 * note and active flag, together with its lists of components and field definitions, and looks up
 * those definitions by position or by name. Two constructors fill this state: a copy constructor
 * that sets fixed defaults when given null and otherwise copies another workout, and a protected
 * constructor that takes each value and starts with empty lists.
 */
package app.device;

import java.util.ArrayList;

/**
 * Workout definition with a label, sport code, rank, scale/offset pair, a note, an active flag and
 * lists of components and records.
 */
public class Workout extends WorkoutBase {
    protected String label;
    protected int sportCode;
    protected int rank;

    private FieldType.BaseType deviceType;
    protected double scale;
    protected double offset;
    protected String note;
    protected boolean active;
    protected ArrayList<ComponentDef> components;
    protected ArrayList<FieldDefinition> records;

    public Workout(Workout other) {
        super(other);
        // A null source gives default values instead of failing, and only this branch resets the
        // entries list.
        if (other == null) {
            this.label = "unknown";
            this.sportCode = 255;
            this.rank = 0;
            this.deviceType = FieldType.BaseType.ENUM;
            this.scale = 1.0D;
            this.offset = 0.0D;
            this.note = "";
            this.active = false;
            this.entries = new ArrayList();
            this.components = new ArrayList();
            this.records = new ArrayList();
        } else {
            // Copying label and note needs both to be non-null in the source, because new String
            // throws NullPointerException on null.
            this.label = new String(other.label);
            this.sportCode = other.sportCode;
            this.rank = other.rank;
            this.deviceType = other.deviceType;
            this.scale = other.scale;
            this.offset = other.offset;
            this.note = new String(other.note);
            this.active = other.active;
            // The component and record lists are shared with the source, not copied, so adding to one
            // workout's list changes the other's too.
            this.components = other.components;
            this.records = other.records;
        }

    }

    @Override
    protected String getLabel() {
        return this.label;
    }

    @Override
    protected FieldDefinition getRecord(int index) {
        // An out-of-range index returns null instead of throwing: with three records, indexes 0 to
        // 2 succeed, while 3 or -1 give null.
        return index >= 0 && index < this.records.size() ? this.records.get(index) : null;
    }

    @Override
    protected FieldDefinition findRecord(String name) {
        // A linear scan returns the first record whose name matches exactly, or null if none does,
        // and every stored record's name must be non-null.
        int size = this.records.size();
        for(int i = 0; i < size; ++i) {
            if(this.records.get(i).name.equals(name)) {
                return this.records.get(i);
            }
        }

        return null;
    }

    @Override
    public int getRank() {
        return this.rank;
    }

    @Override
    public String getNote() {
        return this.note;
    }

    @Override
    protected double getOffset() {
        return this.offset;
    }

    public boolean isActive() {
        return this.active;
    }

    @Override
    protected double getScale() {
        return this.scale;
    }

    public int getSportCode() {
        return this.sportCode;
    }

    public FieldType.BaseType getDeviceType() {
        return this.deviceType;
    }

    protected Workout(String label, int sportCode, int rank, double scale, double offset, String note, boolean active, FieldType.BaseType deviceType) {
        // label and note must be non-null here, and both lists start empty and belong to this
        // workout alone, unlike the copy constructor's.
        this.label = new String(label);
        this.sportCode = sportCode;
        this.rank = rank;
        this.deviceType = deviceType;
        this.scale = scale;
        this.offset = offset;
        this.note = new String(note);
        this.active = active;
        this.components = new ArrayList();
        this.records = new ArrayList();
    }

}
