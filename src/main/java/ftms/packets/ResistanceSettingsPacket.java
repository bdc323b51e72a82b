/*
 * Decodes the supported resistance range response and reports it as a MachineReading. The current
 * value carries the minimum, the target value the maximum and the extra the step.
 */
package ftms.packets;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.device.machine.FitnessMachineControl.MachineReading;
import app.device.machine.FitnessMachineControl.MachineSetting;

public class ResistanceSettingsPacket extends ResponsePacket implements MachineReading {
  private final double min;
  private final double max;
  private final double increment;

  /**
   * Constructor
   */
  public ResistanceSettingsPacket(int result, @NonNull ByteReader dec) {
    super(250, result);
    
    // All three fields are unsigned 16-bit values in hundredths, so raw 200, 1000 and 100 give a
    // range of 2.0 to 10.0 in steps of 1.0. This matches encodeResistance multiplying by 100.
    min = dec.readUnsignedShort()/100.0;
    max = dec.readUnsignedShort()/100.0;
    increment = dec.readUnsignedShort()/100.0;
  }

  public static byte getOpCode() {
    return OpCodes.GET_SUPPORTED_RESISTANCE;
  }

  @Override
  @NonNull
  public String toString() {
    // @formatter:off
    // abbrev cmd-----------------------
    return "GCCCPR_GetResistanceSettingsPacket [" + 
           "min="+min+
           " max="+max+
           " increm="+increment+
           "]";
    // @formatter:on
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

  @NonNull
  @Override
  public MachineSetting getSetting() {
    return MachineSetting.RESISTANCE;
  }
}
