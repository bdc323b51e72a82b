package app.firmware;

/**
 * The side of a bank.
 */
public enum BankSide {
    /**
     * The first side of a bank.
     */
    A_SIDE,

    /**
     * The second side of a bank.
     */
    B_SIDE,

    /**
     * Unknown or not available.
     */
    UNKNOWN;

    /**
     * @return A_SIDE <-> B_SIDE, or return this if unknown.
     */
    public BankSide opposite() {
        switch (this) {
            case A_SIDE:
                return B_SIDE;

            case B_SIDE:
                return A_SIDE;

            case UNKNOWN:
                return UNKNOWN;
        }

        // Unreachable for the three constants, but javac does not treat a switch over every enum
        // constant as exhaustive.
        throw new AssertionError("Unexpected enum constant " + this);
    }

}
