/*
 * Decodes the supported target power range response into a MachineReading, with the minimum as
 * current value, the maximum as target value and the step as extra.
 */
package ftms.packets;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.device.machine.FitnessMachineControl.MachineReading;
import app.device.machine.FitnessMachineControl.MachineSetting;

public class TargetPowerSettingsPacket extends ResponsePacket implements MachineReading {
  private final double min;
  private final double max;
  private final double increment;

  /**
   * Constructor
   */
  public TargetPowerSettingsPacket(int result, @NonNull ByteReader dec) {
    super(251, result);
    
    // Unsigned 16-bit values taken without scaling, so they range from 0 to 65535; raw 25, 1000
    // and 5 give 25.0, 1000.0 and 5.0. encodeTargetPower also writes its value unscaled.
    min = dec.readUnsignedShort();
    max = dec.readUnsignedShort();
    increment = dec.readUnsignedShort();
  }

  public static byte getOpCode() {
    return OpCodes.GET_SUPPORTED_TARGET_POWER;
  }

  @Override
  @NonNull
  public String toString() {
    return "GCCCPR_GetTargetPowerSettingsPacket ["+"min="+min+" max="+max+" increm="+increment+"]";
  }

  @Override
  public double getCurrentValue() {
    return min;
  }

  @Override
  public double getTargetValue() {
    return max;
  }

  @NonNull
  @Override
  public MachineSetting getSetting() {
    return MachineSetting.TARGET_POWER;
  }

  @Override
  public Double getExtra() {
    return increment;
  }
}
