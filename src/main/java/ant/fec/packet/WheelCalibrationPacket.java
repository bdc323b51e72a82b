/*
 * Builds a CpmmPacket from a wheel-torque page. After one skipped byte it reads wheel revolutions,
 * wheel period and a torque value, then passes them with fixed constants to the packet's wheel and
 * torque setters.
 */
package ant.fec.packet;

import androidx.annotation.NonNull;
import app.codec.ByteReader;
import app.device.api.Drivetrain;
import cycling.power.cpmm.CpmmPacket;

public class WheelCalibrationPacket {

    public static CpmmPacket parse(@NonNull ByteReader br) {
        CpmmPacket packet = new CpmmPacket();

        br.readUnsignedByte();

        int wheelRev = br.readUnsignedByte();
        int wheelPeriod = br.readUnsignedShort();
        int powerTorqueFrequency = br.readUnsignedShort();

        packet.setWheel(wheelRev, wheelPeriod, 32000, 2048);
        // The torque value is tagged with the wheel as its speed source.
        packet.setTorque32(powerTorqueFrequency, Drivetrain.SpeedSource.WHEEL);

        return packet;
    }
}
