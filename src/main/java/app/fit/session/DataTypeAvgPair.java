/*
 * Pairs one CruxDataType with one CruxAvgType and gives the pair value semantics so it can be used
 * as a key. ALL_PAIRS holds every combination for which dataType.supportsAvgType returns true,
 * built once at class load.
 */
package app.fit.session;

import androidx.annotation.NonNull;

import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A data type paired with one of the average types it supports.
 */
public class DataTypeAvgPair {

    @NonNull public final CruxDataType dataType;
    @NonNull public final CruxAvgType avgType;

    public DataTypeAvgPair(@NonNull CruxDataType dataType, @NonNull CruxAvgType avgType) {
        this.dataType = dataType;
        this.avgType = avgType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The class is compared exactly, so an instance of a subclass is never equal to a plain
        // DataTypeAvgPair, even with the same fields.
        if (o == null || DataTypeAvgPair.class.equals(o.getClass()) == false)
            return false;

        DataTypeAvgPair that = (DataTypeAvgPair) o;

        if (dataType != that.dataType) return false;
        //noinspection SimplifiableIfStatement
        return avgType == that.avgType;
    }

    @Override
    public int hashCode() {
        // Combines the two hashes with the usual 31 multiplier, which matches equals because both
        // fields take part.
        return dataType.hashCode() * 31 + avgType.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return "StdDataTypeAvgTypePair [" + dataType + " " + avgType + "]";
    }

    @NonNull public static final Collection<DataTypeAvgPair> ALL_PAIRS;
    static {
        // Pairs are added with the data type in the outer loop and the average type in the inner
        // loop, both in VALUES order, and the list is then wrapped as read-only.
        List<DataTypeAvgPair> pairs = new ArrayList<>();

        for (CruxDataType dataType : CruxDataType.VALUES) {
            for (CruxAvgType avgType : CruxAvgType.VALUES) {
                if (dataType.supportsAvgType(avgType)) {
                    pairs.add(new DataTypeAvgPair(dataType, avgType));
                }
            }
        }
        ALL_PAIRS = Collections.unmodifiableList(pairs);
    }

}
