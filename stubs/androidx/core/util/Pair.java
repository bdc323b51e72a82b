// Stand-in for androidx.core.util.Pair (not served here): two values.
package androidx.core.util;

public class Pair<F, S> {

    public final F first;

    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
