/*
 * Serves two roles: it decodes the reply to any set request into the MachineSetting that was
 * changed, and its static encode methods build the outgoing set requests. Each encoder writes the
 * opcode byte followed by the value scaled to an integer. The (int) casts truncate toward zero, so
 * fractions finer than the scale's resolution are dropped.
 */
package ftms.packets;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.Encoder;
import app.units.Speed;
import app.device.machine.FitnessMachineControl.MachineSetting;
import ftms.packets.PacketMappings.SettingType;

/**
 * Response to requests to set various values
 */

public class SetValuePacket extends ResponsePacket {
  @NonNull
  private final MachineSetting setting;

  /**
   * Constructor
   *
   * @param result      the result code of the response
   * @param settingType the setting that was requested to change
   */
  public SetValuePacket(int result, @NonNull SettingType settingType) throws PacketException {
    super(246, result);

    // The SettingType from the parser is converted to the app-wide MachineSetting. A missing
    // mapping becomes a PacketException, so the setting field is never null.
    @Nullable MachineSetting controlType = toSettingControlType(settingType);
    if (controlType == null) {
      throw new PacketException("Invalid settingControlType " + settingType);
    }

    this.setting = controlType;
  }

  private static @Nullable
  MachineSetting toSettingControlType(@NonNull SettingType settingType) {
    switch (settingType) {
    case SPEED:
      return MachineSetting.SPEED;

    case INCLINATION:
      return MachineSetting.INCLINATION;

    case RESISTANCE:
      return MachineSetting.RESISTANCE;

    case TARGET_POWER:
      return MachineSetting.TARGET_POWER;

    case TARGET_HR:
      return MachineSetting.TARGET_HR;

    case INDOOR_BIKE_SIM_SETTINGS:
      return MachineSetting.INDOOR_BIKE_SIM_SETTINGS;

    case INDOOR_BIKE_SIM_CONSTANTS:
      return MachineSetting.INDOOR_BIKE_SIM_CONSTANTS;

    default:
      return null;
    }
  }

  /**
   * The percent is multiplied by 100 and truncated, so 2.567 becomes 256.
   */
  public static byte[] encodeInclination(double inclinePercent) {
    Encoder enc = new Encoder();
    enc.writeUInt8(OpCodes.SET_INCLINATION);
    enc.writeScaledUInt16((int)(inclinePercent * 100));
    return enc.toByteArray();
  }

  /**
   * crr is multiplied by 10 and cw by 100, and each is written as an unsigned 16-bit value; a cw
   * of 0.51 becomes 51.
   */
  public static byte[] encodeSimConstants(double crr, double cw) {
    Encoder enc = new Encoder();
    enc.writeUInt8(OpCodes.SET_SIM_CONSTANTS);
    enc.writeScaledUInt16((int)(crr * 10));
    enc.writeScaledUInt16((int)(cw * 100));
    return enc.toByteArray();
  }

  /**
   * Wind and grade go out as signed 16-bit values in thousandths and hundredths, and drag and mass
   * as unsigned bytes in ten-thousandths and hundredths. A grade of -3.5 becomes -350. These
   * scales mirror the ones IndoorBikeValueSettingsPacket reads.
   */
  public static byte[] encodeSimSettings(double wind, double grade, double drag, double mass) {
    Encoder enc = new Encoder();
    enc.writeUInt8(OpCodes.SET_SIM_SETTINGS);
    enc.writeScaledSInt16((int)(wind * 1000));
    enc.writeScaledSInt16((int)(grade * 100));
    enc.writeScaledUInt8((int)(drag * 10000));
    enc.writeScaledUInt8((int)(mass * 100));
    return enc.toByteArray();
  }

  /**
   * Whole resistance steps are multiplied by 100, so 5 becomes 500.
   */
  public static byte[] encodeResistance(int resistance) {
    Encoder enc = new Encoder();
    enc.writeUInt8(OpCodes.SET_RESISTANCE);
    enc.writeScaledUInt16(resistance * 100);
    return enc.toByteArray();
  }

  /**
   * The miles-per-hour input is converted to kilometres with Speed.milesToKilometers, then scaled
   * by 100 and truncated.
   */
  public static byte[] encodeSpeed(double speedMph) {
    Encoder enc = new Encoder();
    enc.writeUInt8(OpCodes.SET_SPEED);
    enc.writeScaledUInt16((int)(Speed.milesToKilometers(speedMph) * 100.0));
    return enc.toByteArray();
  }

  /**
   * The heart rate is written unscaled as a single unsigned byte.
   */
  public static byte[] encodeTargetHeartRate(int heartRate) {
    Encoder enc = new Encoder();
    enc.writeUInt8(OpCodes.SET_TARGET_HEART_RATE);
    enc.writeScaledUInt8(heartRate);
    return enc.toByteArray();
  }

  /**
   * The power is written unscaled as a signed 16-bit value.
   */
  public static byte[] encodeTargetPower(int power) {
    Encoder enc = new Encoder();
    enc.writeUInt8(OpCodes.SET_TARGET_POWER);
    enc.writeScaledSInt16(power);
    return enc.toByteArray();
  }

  public @NonNull MachineSetting getControlType() {
    return setting;
  }

  @Override
  @NonNull
  public String toString() {
    return "GCCCPR_SetValuePacket [" + setting + "]";
  }
}
