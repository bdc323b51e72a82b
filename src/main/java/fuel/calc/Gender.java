package fuel.calc;

/**
 * Gender. Used to adjust the heart rate profile calculation.
 */
public enum Gender {
    /**
     * M gives the heart rate formula a gender term of -6.5625, and F gives +6.5625.
     */
    M,
    F;
}
