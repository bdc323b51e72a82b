/*
 * Decodes the supported inclination range response and exposes it as a MachineReading. The minimum
 * goes in the current-value slot, the maximum in the target-value slot and the step in the extra
 * slot.
 */
package ftms.packets;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.device.machine.FitnessMachineControl.MachineReading;
import app.device.machine.FitnessMachineControl.MachineSetting;

public class InclineSettingsPacket extends ResponsePacket implements MachineReading {
  private final double min;
  private final double max;
  private final double increment;

  /**
   * Constructor
   */
  public InclineSettingsPacket(int result, @NonNull ByteReader dec) {
    super(249, result);
    
    // Minimum and maximum are signed 16-bit values so that they can be negative, while the step is
    // unsigned. All three are in hundredths, the same scale encodeInclination uses, so a raw -500
    // becomes -5.0. The read order must match the payload layout.
    min = dec.readShort()/100.0;
    max = dec.readShort()/100.0;
    increment = dec.readUnsignedShort()/100.0;
  }

  @NonNull
  @Override
  public MachineSetting getSetting() {
    return MachineSetting.INCLINATION;
  }

  public static byte getOpCode() {
    return OpCodes.GET_SUPPORTED_INCLINATION;
  }

  @Override
  public double getCurrentValue() {
    return min;
  }

  @Override
  public double getTargetValue() {
    return max;
  }

  @Override
  public Double getExtra() {
    return increment;
  }

  @Override
  @NonNull
  public String toString() {
    // @formatter:off
    // abbrev cmd-----------------------
    return "GCCCPR_GetInclineSettingsPacket [" + 
           "min="+min+
           " max="+max+
           " increm="+increment+
           "]";
    // @formatter:on
  }
}
