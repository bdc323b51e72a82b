/*
 * Decodes the supported target heart rate range response into a MachineReading, carrying the
 * minimum, maximum and step in the current, target and extra slots.
 */
package ftms.packets;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.device.machine.FitnessMachineControl.MachineReading;
import app.device.machine.FitnessMachineControl.MachineSetting;

public class TargetHeartRateSettingsPacket extends ResponsePacket implements MachineReading {
  private final double min;
  private final double max;
  private final double increment;

  /**
   * Constructor
   */
  public TargetHeartRateSettingsPacket(int result, @NonNull ByteReader dec) {
    super(252, result);
    
    // Each value is one unsigned byte used without scaling, so values run from 0 to 255, and raw
    // 60, 190 and 1 give exactly 60.0, 190.0 and 1.0.
    min = dec.readUnsignedByte();
    max = dec.readUnsignedByte();
    increment = dec.readUnsignedByte();
  }

  public static byte getOpCode() {
    return OpCodes.GET_SUPPORTED_TARGET_HR;
  }

  @Override
  @NonNull
  public String toString() {
    return "GCCCPR_GetTargetHeartRateSettingsPacket ["+"min="+min+" max="+max+" increm="+increment+"]";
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
    return MachineSetting.TARGET_HR;
  }

  @Override
  public Double getExtra() {
    return increment;
  }
}
