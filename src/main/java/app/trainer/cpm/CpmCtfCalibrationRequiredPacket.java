/*
 * Packet of type 233 that carries no fields, so its type alone is its content; its text form is a
 * fixed label that never changes between instances.
 */
package app.trainer.cpm;

import androidx.annotation.NonNull;

import app.packet.Packet;

public class CpmCtfCalibrationRequiredPacket extends Packet {

    // ---------------------------------------------------------------------------------------------
    // CpmCtfCalibrationRequiredPacket
    // ---------------------------------------------------------------------------------------------

    public CpmCtfCalibrationRequiredPacket() {
        super(233);
    }

    @Override
    @NonNull public String toString() {
        return "CpmCtfCalibrationRequiredPacket []";
    }
}
