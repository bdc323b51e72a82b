/*
 * Read access to one day's code, seconds and per-type data values.
 */
package com.ralrevio.crux._247;

public interface I247DaySummary {
    int getDayCode();
    int getDaySeconds();
    float getTotalValue(@Crux247DataType.Crux247DataTypeEnum int type);
    float getValue(@Crux247DataType.Crux247DataTypeEnum int type, int idx);
}
