/*
 * Names a period, such as a lap, session or whole workout, as a CruxPeriodType plus an integer
 * index code. Non-negative codes are absolute indexes, and negative codes count back from the
 * current position passed to getIndex. Integer.MAX_VALUE and Integer.MAX_VALUE - 1 are the LOWEST
 * and HIGHEST markers. Instances never change after construction and round-trip through a small
 * binary layout (encode and createStdPeriod(ByteReader)) and through JSON (toJson and
 * createStdPeriod(JSONObject)).
 */
package com.ralrevio.crux.track;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.Log2;

import org.json.JSONException;
import org.json.JSONObject;

public class CruxPeriodDefn {

    /**
     * -1 and -2 are relative codes that getIndex turns into now - 1 and now - 2.
     */
    public static final CruxPeriodDefn CURRENT_LAP = new CruxPeriodDefn(CruxPeriodType.LAP, -1);
    public static final CruxPeriodDefn LAST_LAP = new CruxPeriodDefn(CruxPeriodType.LAP, -2);
    public static final CruxPeriodDefn WORKOUT = new CruxPeriodDefn(CruxPeriodType.WORKOUT, 0);

    public static final CruxPeriodDefn CURRENT_SESSION = new CruxPeriodDefn(CruxPeriodType.SESSION, -1);
    public static final CruxPeriodDefn TOTAL = new CruxPeriodDefn(CruxPeriodType.TOTAL, 0);
    /**
     * These use the same numbers as LOWEST and HIGHEST below. Because they are non-negative,
     * getIndex returns them unchanged.
     */
    public static final CruxPeriodDefn LOWEST_LAP = new CruxPeriodDefn(CruxPeriodType.LAP, Integer.MAX_VALUE);
    public static final CruxPeriodDefn HIGHEST_LAP = new CruxPeriodDefn(CruxPeriodType.LAP, Integer.MAX_VALUE - 1);

    public static final CruxPeriodDefn CURRENT_LENGTH = new CruxPeriodDefn(CruxPeriodType.LENGTH, -1);
    public static final CruxPeriodDefn LAST_LENGTH = new CruxPeriodDefn(CruxPeriodType.LENGTH, -2);

    public static final int LOWEST = Integer.MAX_VALUE;
    public static final int HIGHEST = Integer.MAX_VALUE - 1;

    private final @NonNull CruxPeriodType periodType;
    private final int indexCode;

    public CruxPeriodDefn(@NonNull CruxPeriodType periodType, int index) {
        this.periodType = periodType;
        this.indexCode = index;
    }

    public int getIndexCode() {
        return indexCode;
    }

    public @NonNull CruxPeriodType getStdPeriodType() {
        return periodType;
    }

    /**
     * Reads the layout encode writes, in this order: a format byte (only 0 is accepted), the
     * period type code byte, a sign flag, then the magnitude as an unsigned 32-bit value. For
     * example, flag false with magnitude 2 rebuilds LAST_LAP's code -2. An unknown format or type
     * code throws.
     */
    public static CruxPeriodDefn createStdPeriod(@NonNull ByteReader reader) throws Exception {
        int format = reader.readUnsignedByte();

        if (format != 0) {
            throw new Exception("Invalid format " + format);
        }

        int periodTypeCode = reader.readUnsignedByte();
        CruxPeriodType periodType = CruxPeriodType.fromCode(periodTypeCode);

        if (periodType == null) {
            throw new Exception("Invalid periodTypeCode " + periodTypeCode);
        }

        // encode writes true only for codes above 0, so a code of 0 arrives as false with
        // magnitude 0, and negating it still gives 0.
        boolean isPositive = reader.readBoolean();

        long index = reader.readUnsignedInt32();

        if (!isPositive) {
            index = -index;
        }

        return new CruxPeriodDefn(periodType, (int) index);
    }

    /**
     * Writes the fields in the order createStdPeriod(ByteReader) reads them, so the two must
     * change together.
     */
    public void encode(@NonNull Encoder encoder) {
        encoder.writeUInt8(0); // Format code

        encoder.writeUInt8(periodType.getCode());

        encoder.writeBoolean(indexCode > 0);
        encoder.writeUInt32(Math.abs(indexCode));
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // Requires exactly the same class, so an instance of a subclass never equals a
        // CruxPeriodDefn. hashCode below uses the same two fields to stay consistent with this.
        if (!CruxPeriodDefn.class.equals(o.getClass())) return false;

        final CruxPeriodDefn other = (CruxPeriodDefn) o;

        return (indexCode == other.indexCode) && (periodType == other.periodType);
    }

    /**
     * @param now the current lap/interval etc
     * @return the actual index given the current now
     */
    public int getIndex(int now) {
        // Negative codes are offsets from now. With now = 5, CURRENT_LAP (-1) gives 4 and LAST_LAP
        // (-2) gives 3.
        return indexCode >= 0 ? indexCode : now + indexCode;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + indexCode;
        result = prime * result + periodType.hashCode();
        return result;
    }

    public @NonNull JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("periodType", periodType.getCode());
        json.put("indexCode", indexCode);
        return json;
    }

    @Override
    public @NonNull
    String toString() {
        // Only LAP and SESSION print the index. The other types print just the type even when
        // their code is relative, so CURRENT_LENGTH prints as StdPeriod [LENGTH], while LAST_LAP
        // prints StdPeriod [LAP 2 from end].
        switch (periodType) {
            case TOTAL:
            case WORKOUT:
            case LENGTH:
            case DAY:
                return "StdPeriod [" + periodType + "]";
            case LAP:
            case SESSION:
                if (indexCode == HIGHEST) {
                    return "StdPeriod [" + periodType + " HIGHEST]";
                }
                else if (indexCode == LOWEST) {
                    return "StdPeriod [" + periodType + " LOWEST]";
                }
                else if (indexCode >= 0) {
                    return "StdPeriod [" + periodType + " " + indexCode + "]";
                }
                else {
                    return "StdPeriod [" + periodType + " " + -indexCode + " from end]";
                }
            // All six CruxPeriodType constants appear in the cases above, so this branch runs only
            // for a constant the switch does not list.
            default:
                Log2.reportAssertion(periodType);
                return "StdPeriod [" + periodType + "]";
        }
    }

    public static CruxPeriodDefn createStdPeriod(@NonNull JSONObject json) throws JSONException {
        // getInt throws JSONException when the key is missing or not numeric; an unknown type code
        // below is reported with the same exception type.
        int periodTypeCode = json.getInt("periodType");
        CruxPeriodType periodType = CruxPeriodType.fromCode(periodTypeCode);

        if (periodType == null) {
            throw new JSONException("Invalid periodTypeCode " + periodTypeCode);
        }

        int indexCode = json.getInt("indexCode");

        return new CruxPeriodDefn(periodType, indexCode);
    }

}
