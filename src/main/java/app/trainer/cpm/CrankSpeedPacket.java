/*
 * Immutable packet of type 40 holding one crank speed value, set once in the constructor and read
 * back through the getter; toString prints it with an rpm suffix.
 */
package app.trainer.cpm;

import androidx.annotation.NonNull;

import app.packet.Packet;

public class CrankSpeedPacket extends Packet {

    /**
     * No range check is made, so any double, including a negative one, is stored exactly as given.
     */
    private final double crankSpeed;

    // ---------------------------------------------------------------------------------------------
    // CrankSpeedPacket
    // ---------------------------------------------------------------------------------------------

    public CrankSpeedPacket(double crankSpeed) {
        super(40);
        this.crankSpeed = crankSpeed;
    }

    public double getCrankSpeed() {
        return crankSpeed;
    }

    @Override
    @NonNull public String toString() {
        return "CrankSpeedPacket [" + crankSpeed + "rpm]";
    }
}
