package app.util2;

import androidx.annotation.Nullable;

public class MathUtils {

    @Nullable
    public static Integer addIntegers(@Nullable Integer a, @Nullable Integer b) {
        // A null argument counts as absent: both null gives null, and one null gives the other
        // value.
        if (a == null) {
            return b;
        } else if (b == null) {
            return a;
        }
        // Integer overflow wraps, e.g. MAX_VALUE + 1 gives MIN_VALUE.
        return a + b;
    }

    @Nullable
    public static Float addFloats(@Nullable Float a, @Nullable Float b) {
        if (a == null) {
            return b;
        } else if (b == null) {
            return a;
        }
        return a + b;
    }

    @Nullable
    public static Long addLongs(@Nullable Long a, @Nullable Long b) {
        if (a == null) {
            return b;
        } else if (b == null) {
            return a;
        }
        return a + b;
    }

    @Nullable
    public static Byte maxBytes(@Nullable Byte a, @Nullable Byte b) {
        if (a == null) {
            return b;
        } else if (b == null) {
            return a;
        }
        // Math.max works on ints here; the cast back cannot lose data because the result is one of
        // the inputs.
        return (byte) Math.max(a, b);
    }

    @Nullable
    public static Float maxFloats(@Nullable Float a, @Nullable Float b) {
        if (a == null) {
            return b;
        } else if (b == null) {
            return a;
        }
        // If either value is NaN the result is NaN.
        return Math.max(a, b);
    }

    @Nullable
    public static Integer maxIntegers(@Nullable Integer a, @Nullable Integer b) {
        if (a == null) {
            return b;
        } else if (b == null) {
            return a;
        }
        return Math.max(a, b);
    }

    @Nullable
    public static Short maxShorts(@Nullable Short a, @Nullable Short b) {
        if (a == null) {
            return b;
        } else if (b == null) {
            return a;
        }
        return (short) Math.max(a, b);
    }

    @Nullable
    public static Float minFloats(@Nullable Float a, @Nullable Float b) {
        if (a == null) {
            return b;
        } else if (b == null) {
            return a;
        }
        return Math.min(a, b);
    }

    @Nullable
    public static Short minShorts(@Nullable Short a, @Nullable Short b) {
        if (a == null) {
            return b;
        } else if (b == null) {
            return a;
        }
        return (short) Math.min(a, b);
    }

    /**
     * Rounds down the given value to a multiple of the given divisor.  Eg, 329 with div=100 -> 300
     *
     * @param value    The value to round.
     * @param divisor  The divisor
     * @return The value, rounded down to a multiple of the divisor.
     */
    public static int floorToMultiple(int value, int divisor) {
        // The Java % operator keeps the sign of the value, so negative values move toward zero.
        // Example: -329 with 100 gives -329 - (-29) = -300. A divisor of 0 throws
        // ArithmeticException.
        return value - (value%divisor);
    }
    public static long floorToMultipleLong(long value, long divisor) {
        return value - (value%divisor);
    }

    /**
     * Rounds up the given value to a multiple of the given divisor.  Eg, 329 with div=100 -> 400
     *
     * @param value    The value to round.
     * @param divisor  The divisor
     * @return The value, rounded up to a multiple of the divisor.
     */
    public static int ceilToMultiple(int value, int divisor) {
        // Example: 329 with 100 has remainder 29, so 329 - 29 + 100 = 400. An exact multiple is
        // returned unchanged. A divisor of 0 throws ArithmeticException.
        int remainder = value % divisor;
        if (remainder > 0) {
            value-=remainder;
            value+=divisor;
        } else if (remainder < 0) {
            value-=remainder;
        }
        return value;
    }
    public static long ceilToMultipleLong(long value, long divisor) {
        long remainder = value % divisor;
        if (remainder > 0) {
            value-=remainder;
            value+=divisor;
        } else if (remainder < 0) {
            value-=remainder;
        }
        return value;
    }

    /**
     *
     * @param val The value to clamp.
     * @return Inclusive range
     */
    public static int clampInt(int val, int lowerInclusive, int upperInclusive) {
        // The upper bound is applied first, so when lower > upper the result is always
        // lowerInclusive.
        if (val > upperInclusive) {
            val = upperInclusive;
        }
        if (val < lowerInclusive) {
            val = lowerInclusive;
        }
        return val;
    }

    /**
     *
     * @param val The value to clamp.
     * @return Inclusive range
     */
    public static long clampLong(long val, long lowerInclusive, long upperInclusive) {
        if (val > upperInclusive) {
            val = upperInclusive;
        }
        if (val < lowerInclusive) {
            val = lowerInclusive;
        }
        return val;
    }

    /**
     *
     * @param val The value to clamp.
     * @return Inclusive range.
     */
    public static float clampFloat(float val, float lowerInclusive, float upperInclusive) {
        // Comparisons with NaN are false, so a NaN val is returned unchanged.
        if (val > upperInclusive) {
            val = upperInclusive;
        }
        if (val < lowerInclusive) {
            val = lowerInclusive;
        }
        return val;
    }

    /**
     *
     * @param val The value to clamp.
     * @return Inclusive range
     */
    public static double clampDouble(double val, double lowerInclusive, double upperInclusive) {
        if (val > upperInclusive) {
            val = upperInclusive;
        }
        if (val < lowerInclusive) {
            val = lowerInclusive;
        }
        return val;
    }
}
