/*
 * Decodes the features response into eight yes/no capability flags that callers query through the
 * MachineFeatures interface. ResponsePacket.parse builds it after it has consumed the opcode and
 * result bytes, so the reader arrives positioned at the 32-bit feature mask. The constructor reads
 * that mask once, and the flags never change afterwards.
 */
package ftms.packets;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.device.machine.FitnessMachineControl.MachineFeatures;

public class ControlFeaturesPacket extends ResponsePacket implements MachineFeatures {
  private final boolean speedSupported;
  private final boolean inclinationSupported;
  private final boolean resistanceSupported;
  private final boolean powerSupported;
  private final boolean heartRateSupported;
  private final boolean simSupported;
  private final boolean repSupported;
  private final boolean conSupported;

  /**
   * Constructor
   */
  public ControlFeaturesPacket(int result, @NonNull ByteReader dec) {
    super(244, result);
    
    // The unsigned 32-bit mask is held in a long so that bit 31 tests as a plain positive mask
    // rather than as the int sign bit. Only bits 0 to 4, 25, 30 and 31 are examined; all others
    // are ignored. Example: a mask of 0x8000000A sets inclination (0x2), power (0x8) and the
    // constancy flag (bit 31), and leaves the rest false.
    long bits = dec.readUnsignedInt32();
    speedSupported = (bits & 0x1L) == 0x1L;
    inclinationSupported = (bits & 0x2L) == 0x2L;
    resistanceSupported = (bits & 0x4L) == 0x4L;
    powerSupported = (bits & 0x8L) == 0x8L;
    heartRateSupported = (bits & 0x10L) == 0x10L;
    simSupported = (bits & 0x2000000L) == 0x2000000L;
    repSupported = (bits & 0x40000000L) == 0x40000000L;
    conSupported = (bits & 0x80000000L) == 0x80000000L;
  }

  public static byte getOpCode() {
    return OpCodes.FEATURES;
  }

  @Override
  public boolean supportsSimulation() {
    return simSupported;
  }

  @Override
  public boolean supportsPower() {
    return powerSupported;
  }

  @Override
  public boolean supportsInclination() {
    return inclinationSupported;
  }

  @Override
  public boolean supportsResistance() {
    return resistanceSupported;
  }

  @Override
  public boolean supportsSpeed() {
    return speedSupported;
  }

  @Override
  public boolean supportsRepetition() {
    return repSupported;
  }

  @Override
  public boolean supportsHeartRate() {
    return heartRateSupported;
  }

  @Override
  public boolean supportsConstancy() {
    return conSupported;
  }

  @Override
  @NonNull
  public String toString() {
    // @formatter:off
    // abbrev cmd---------- response--------------
    return "GCCCPR_GetControlFeaturesPacket [" + 
           "spd="+speedSupported+
           " inc="+inclinationSupported+
           " res="+resistanceSupported+
           " pwr="+powerSupported+
           " hr="+heartRateSupported+
           " sim="+simSupported+
           " rep="+repSupported+
           " con="+conSupported+
           "]";
    // @formatter:on
  }
}
