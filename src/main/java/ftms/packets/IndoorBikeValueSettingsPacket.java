/*
 * Decodes the supported indoor bike simulation ranges: minimum, maximum and step for wind and
 * grade, and minimum and maximum for the crr and cw values. Each is scaled to a double once in the
 * constructor and returned unchanged by the getters. The class has no MachineReading mapping, so
 * callers read the getters directly.
 */
package ftms.packets;

import androidx.annotation.NonNull;

import app.codec.ByteReader;

public class IndoorBikeValueSettingsPacket extends ResponsePacket {
  private final double minWind;
  private final double maxWind;
  private final double incremWind;
  private final double minGrade;
  private final double maxGrade;
  private final double incremGrade;
  private final double minCrr;
  private final double maxCrr;
  private final double minCw;
  private final double maxCw;

  /**
   * Constructor
   */
  public IndoorBikeValueSettingsPacket(int result, @NonNull ByteReader dec) {
    super(253, result);
    
    // The payload is six 16-bit fields followed by four single bytes, read strictly in this order.
    // Wind uses thousandths and grade hundredths, both signed for the bounds; crr is in
    // ten-thousandths and cw in hundredths. Example: raw crr bytes 20 and 80 give 0.002 and 0.008.
    // The same four scales appear in encodeSimSettings.
    minWind = dec.readShort()/1000.0;
    maxWind = dec.readShort()/1000.0;
    incremWind = dec.readUnsignedShort()/1000.0;
    minGrade = dec.readShort()/100.0;
    maxGrade = dec.readShort()/100.0;
    incremGrade = dec.readUnsignedShort()/100.0;
    minCrr = dec.readUnsignedByte()/10000.0;
    maxCrr = dec.readUnsignedByte()/10000.0;
    minCw = dec.readUnsignedByte()/100.0;
    maxCw = dec.readUnsignedByte()/100.0;
  }

  public static byte getOpCode() {
    return OpCodes.GET_SUPPORTED_SIM_SETTINGS;
  }

  public double getMaxCrr() {
    return maxCrr;
  }

  public double getMaxCw() {
    return maxCw;
  }

  public double getMaxGrade() {
    return maxGrade;
  }

  public double getMaxWind() {
    return maxWind;
  }

  public double getMinCrr() {
    return minCrr;
  }

  public double getMinCw() {
    return minCw;
  }

  public double getIncremGrade() {
    return incremGrade;
  }

  public double getMinGrade() {
    return minGrade;
  }

  public double getIncremWind() {
    return incremWind;
  }

  public double getMinWind() {
    return minWind;
  }

  @Override
  @NonNull
  public String toString() {
    // @formatter:off
    // abbrev cmd----------------------------------------
    return "GCCCPR_GetIndoorBikeValueSettingsPacket [" + 
           "minWind="+minWind+
           " maxWind="+maxWind+
           " incremWind="+incremWind+
           " minGrd="+minGrade+
           " maxGrd="+maxGrade+
           " incremGrd="+incremGrade+
           " minCrr="+minCrr+
           " maxCrr="+maxCrr+
           " minCw="+minCw+
           " maxCw="+maxCw+
           "]";
    // @formatter:on
  }
}
