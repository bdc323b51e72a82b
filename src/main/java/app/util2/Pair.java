/*
 * Bundles two nullable values in public final fields that are compared and hashed by value, so a
 * pair can serve as a map key.
 */
package app.util2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * An immutable pair of two values. Two pairs are equal when both their values are equal.
 */
public class Pair<F, S> {

    @Nullable
    public final F first;

    @Nullable
    public final S second;

    public Pair(@Nullable F first, @Nullable S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        // Null fails instanceof, so equals(null) is false; the type arguments are erased, so only
        // the two values are compared.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> p = (Pair<?, ?>) o;
        return Objects.equals(p.first, first) && Objects.equals(p.second, second);
    }

    @Override
    public int hashCode() {
        // Because XOR is symmetric, Pair(a, b) and Pair(b, a) get the same hash, while equal pairs
        // still hash equally.
        return Objects.hashCode(first) ^ Objects.hashCode(second);
    }

    @NonNull
    @Override
    public String toString() {
        return "Pair2 [" + first + " " + second + "]";
    }
}
