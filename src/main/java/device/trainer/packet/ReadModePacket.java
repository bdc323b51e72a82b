/*
 * Response packet of type 55 that reads one mode byte and maps it through TrainerMode.fromCode;
 * its request is the opcode byte alone.
 */
package device.trainer.packet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.device.api.TrainerControl.TrainerMode;

public class ReadModePacket extends CpmPacket {

    @Nullable private final TrainerMode mode;

    // ---------------------------------------------------------------------------------------------
    // ReadModePacket
    // ---------------------------------------------------------------------------------------------

    public ReadModePacket(@NonNull ResponseCode responseCode, @NonNull ByteReader reader) {
        super(55, responseCode);
        // The mode byte is read whatever the response code, and the field is nullable, so callers
        // of getBikeTrainerMode must handle a null mode.
        mode = TrainerMode.fromCode(reader.readUnsignedByte());
    }

    public static byte encodeRequest() {
        return Opcode.TRAINER_READ_MODE.getCode();
    }

    @Nullable
    public TrainerMode getBikeTrainerMode() {
        return mode;
    }

    @Override
    @NonNull
    public String toString() {
        return "CPMCPWR_ReadModePacket [bikeTrainerMode=" + mode + ", getResponseCode()=" + getResponseCode2() + "]";
    }
}
