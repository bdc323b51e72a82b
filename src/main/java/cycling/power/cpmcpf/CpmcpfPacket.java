/*
 * Decodes a feature-flags value from a byte reader into twenty boolean fields, one per bit
 * position 0 to 19. The constructor checks how many bytes remain before reading. If more than two
 * remain, it reads a 32-bit value; otherwise it reads a 16-bit value. Bits 16 to 19 are tested
 * only in the 32-bit case and are set to false in the other. toString reports all twenty flags,
 * and only bits 9 and 12 have getters.
 */
package cycling.power.cpmcpf;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.packet.Packet;

import java.math.BigInteger;

public class CpmcpfPacket extends Packet {
    /**
     * Each flag field holds one bit of the flags value, and its trailing comment gives the bit
     * index the constructor tests for it.
     */
    private final boolean pedalPowerBalance; //	0
    private final boolean accumulatedTorque; //	1
    private final boolean wheelRevData; //	2
    private final boolean crankRevData; //	3
    private final boolean extremeMagnitude; // 4
    private final boolean extremeAngle; // 5
    private final boolean topBottomDeadSpot; // 6
    private final boolean accumulatedEnergy; //	7
    private final boolean offsetCompIndicator; //	8
    private final boolean offsetComp; //	9
    private final boolean cpmmMasking; //	10
    private final boolean multipleLocations; //	11
    private final boolean crankLengthAdjust; //	12
    private final boolean chainLengthAdjust; //	13
    private final boolean chainWeightAdjust; //	14
    private final boolean spanLengthAdjust; //	15
    private final boolean measurementContext; // 16
    private final boolean measurementDirection; //	17
    private final boolean calibrationDate; //	18
    private final boolean offsetCompAlt; //	19

    public CpmcpfPacket(@NonNull ByteReader reader) {
        super(220);
        // The byte count is taken before any read, because the read consumes bytes and this count
        // chooses the width. With 4 remaining, readUnsignedInt32 runs; with 2, readUnsignedShort
        // runs; any count above two selects the 32-bit read.
        final int bytes = reader.remaining();
        // Both branches widen to long for BigInteger.valueOf, so an unsigned 32-bit value with its
        // top bit set stays positive, and testBit checks bits in plain binary order.
        final BigInteger flags = BigInteger.valueOf(bytes > 2 ? reader.readUnsignedInt32() : reader.readUnsignedShort());
        this.pedalPowerBalance = flags.testBit(0);
        this.accumulatedTorque = flags.testBit(1);
        this.wheelRevData = flags.testBit(2);
        this.crankRevData = flags.testBit(3);
        this.extremeMagnitude = flags.testBit(4);
        this.extremeAngle = flags.testBit(5);
        this.topBottomDeadSpot = flags.testBit(6);
        this.accumulatedEnergy = flags.testBit(7);
        this.offsetCompIndicator = flags.testBit(8);
        this.offsetComp = flags.testBit(9);
        this.cpmmMasking = flags.testBit(10);
        this.multipleLocations = flags.testBit(11);
        this.crankLengthAdjust = flags.testBit(12);
        this.chainLengthAdjust = flags.testBit(13);
        this.chainWeightAdjust = flags.testBit(14);
        this.spanLengthAdjust = flags.testBit(15);
        // The flags are final, so both branches must assign them. For example, a 16-bit value
        // 0x0201 gives pedalPowerBalance and offsetComp true, while bits 16 to 19 are false.
        if (bytes > 2) {
            this.measurementContext = flags.testBit(16);
            this.measurementDirection = flags.testBit(17);
            this.calibrationDate = flags.testBit(18);
            this.offsetCompAlt = flags.testBit(19);
        }
        else {
            this.measurementContext = false;
            this.measurementDirection = false;
            this.calibrationDate = false;
            this.offsetCompAlt = false;
        }
    }

    @NonNull
    @Override
    public String toString() {
        // The label for offsetCompAlt repeats the one used for offsetComp, so in the output the
        // two can only be told apart by their position.
        return "CPMCPF_Packet ["
                + "pedPwrBal=" + pedalPowerBalance
                + " accumTorque=" + accumulatedTorque
                + " wheelRevData=" + wheelRevData
                + " crankRevData=" + crankRevData
                + " extremeMag=" + extremeMagnitude
                + " extremeAng=" + extremeAngle
                + " topBottDeadSpot=" + topBottomDeadSpot
                + " accumEnergy=" + accumulatedEnergy
                + " offsetCompIndic=" + offsetCompIndicator
                + " offsetComp=" + offsetComp
                + " cpmmMasking=" + cpmmMasking
                + " multiLoc=" + multipleLocations
                + " crankLenAdj=" + crankLengthAdjust
                + " chainLenAdj=" + chainLengthAdjust
                + " chainWeightAdj=" + chainWeightAdjust
                + " spanLenAdj=" + spanLengthAdjust
                + " measContext=" + measurementContext
                + " measDir=" + measurementDirection
                + " calibDate=" + calibrationDate
                + " offsetComp=" + offsetCompAlt
                + "]";
    }
    
    /**
     * Bits other than 9 and 12 have no getter here and appear only through toString.
     */
    public boolean getOffsetComp() {
        return this.offsetComp;
    }
    
    public boolean getCrankLengthAdjust() {
        return this.crankLengthAdjust;
    }
}
