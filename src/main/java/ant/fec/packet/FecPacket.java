/*
 * Base type for decoded pages, plus a factory. The factory reads the first byte as the data page
 * number and hands the rest of the reader to the matching parser. Pages 0x11 to 0x18 and unknown
 * page numbers yield null. Any exception thrown while reading or parsing is logged and also yields
 * null, so callers see null instead of an exception.
 */
package ant.fec.packet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.codec.ByteReader;
import app.log.PrefixLogger;
import app.packet.Packet;

public abstract class FecPacket extends Packet {

    @NonNull
    private static final PrefixLogger LOGGER = new PrefixLogger("FECPacket");

    protected FecPacket(int id) {
        super(id);
    }

    @Nullable
    public static Packet create(@NonNull final ByteReader br) {

        try {
            final int dataPageNumber = br.readUnsignedByte();

            switch (dataPageNumber) {
                // Each constructor reads the remaining page bytes itself, starting right after the
                // page number.
                case 0x01:
                    return new CalibrationResponsePacket(br);
                case 0x02:
                    return new CalibrationInProgressPacket(br);
                case 0x10:
                    return new GeneralDataPacket(br);
                // known data pages that are not parsed
                case 0x11:
                case 0x12:
                case 0x13:
                case 0x14:
                case 0x15:
                case 0x16:
                case 0x17:
                case 0x18:
                    return null;
                case 0x19:
                    return new TrainerDataPacket(br);
                case 0x1A:
                    // This case returns a CpmmPacket rather than an FecPacket, so create is
                    // declared to return Packet.
                    return WheelCalibrationPacket.parse(br);
                case 0x36:
                    return new CapabilitiesPacket(br);
                case 0x37:
                    return new UserConfigurationPacket(br);
                default:
                    LOGGER.warn("onANTDataPageDeviceSpecific unknown page", dataPageNumber);
                    return null;
            }
        } catch (Exception e) {
            LOGGER.error("create Exception", e);
            e.printStackTrace();

            return null;
        }
    }
}
