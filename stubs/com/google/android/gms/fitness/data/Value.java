// Stand-in for Google Fit Value: one field value of a data point.
package com.google.android.gms.fitness.data;

public final class Value {
    private final int format;
    private boolean set;
    private float floatValue;
    private int intValue;
    private String activity;

    Value(int format) {
        this.format = format;
    }

    public void setFloat(float value) {
        floatValue = value;
        set = true;
    }

    public void setInt(int value) {
        intValue = value;
        set = true;
    }

    /** Sets an activity field by the activity name. */
    public void setActivity(String activity) {
        this.activity = activity;
        set = true;
    }

    @Override
    public String toString() {
        if (!set) return "unset";
        if (activity != null) return activity;
        return format == Field.FORMAT_FLOAT ? Float.toString(floatValue) : Integer.toString(intValue);
    }
}
