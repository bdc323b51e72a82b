/*
 * Decodes the supported speed range response into a MachineReading whose current value is the
 * minimum, target value the maximum and extra the step.
 */
package ftms.packets;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.device.machine.FitnessMachineControl.MachineReading;
import app.device.machine.FitnessMachineControl.MachineSetting;

public class SpeedSettingsPacket extends ResponsePacket implements MachineReading {
  private final double min;
  private final double max;
  private final double increment;

  /**
   * Constructor
   */
  public SpeedSettingsPacket(int result, @NonNull ByteReader dec) {
    super(248, result);
    
    // Three unsigned 16-bit values in hundredths, read in payload order; raw 50, 2000 and 10 give
    // a range of 0.5 to 20.0 in steps of 0.1.
    min = dec.readUnsignedShort()/100.0;
    max = dec.readUnsignedShort()/100.0;
    increment = dec.readUnsignedShort()/100.0;
  }

  public static byte getOpCode() {
    return OpCodes.GET_SUPPORTED_SPEED;
  }

  @Override
  @NonNull
  public String toString() {
    return "GCCCPR_GetSpeedSettingsPacket ["+"min="+min+" max="+max+" increm="+increment+"]";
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
  public @NonNull MachineSetting getSetting() {
    return MachineSetting.SPEED;
  }
}
