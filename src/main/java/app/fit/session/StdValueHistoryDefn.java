package app.fit.session;

import com.ralrevio.crux.track.CruxDefn;

/**
 * Pairs a CruxDefn with a sampling interval in seconds. equals and hashCode use both, so it serves
 * as a key in a tracker's histories map, and the same CruxDefn at two intervals yields two
 * separate histories.
 */
public class StdValueHistoryDefn {

    @androidx.annotation.NonNull
    private final CruxDefn defn;

    /**
     * Package-private so StdValueHistory.isDue can read it directly; it is compared against whole
     * elapsed seconds.
     */
    final int sampleTimeSec;

    public StdValueHistoryDefn(@androidx.annotation.NonNull CruxDefn defn, int sampleTimeSec) {
        this.defn = defn;
        this.sampleTimeSec = sampleTimeSec;
    }

    @androidx.annotation.NonNull
    public CruxDefn getDefn() {
        return defn;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StdValueHistoryDefn that = (StdValueHistoryDefn) o;

        if (!defn.equals(that.defn)) return false;
        return sampleTimeSec == that.sampleTimeSec;

    }

    @Override
    public int hashCode() {
        int result = 31 + defn.hashCode();
        result = 31 * result + sampleTimeSec;
        return result;
    }

    @Override
    public String toString() {
        return "StdValueHistoryDefn [" +
                "defn=" + defn +
                ", sampleTimeSec=" + sampleTimeSec +
                ']';
    }
}
