package app.util2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * An immutable pair of two values. Two pairs are equal when both their values are equal.
 */
public class Pair2<F, S> {

    @Nullable
    public final F first;

    @Nullable
    public final S second;

    public Pair2(@Nullable F first, @Nullable S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (!(o instanceof Pair2)) {
            return false;
        }
        Pair2<?, ?> p = (Pair2<?, ?>) o;
        return Objects.equals(p.first, first) && Objects.equals(p.second, second);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(first) ^ Objects.hashCode(second);
    }

    @NonNull
    @Override
    public String toString() {
        return "Pair2 [" + first + " " + second + "]";
    }
}
