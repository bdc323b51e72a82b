/*
 * Translates opcodes into the two intermediate values the response parser needs: a small workout
 * state number for workout control replies, and a SettingType for set-value replies. On an unknown
 * opcode, both mappings log it and fall back to a fixed value instead of failing. A bad code
 * therefore yields a plausible but wrong result rather than an exception.
 */
package ftms.packets;

import androidx.annotation.NonNull;

import app.log.PrefixLogger;
import ftms.packets.FtmsPacket.OpCodes;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Various mappings between common attributes and their device-specific values
 */

public class PacketMappings {
  
  public static class WorkoutStateMap {
    //@formatter:off
    public static final int START = 0;
    public static final int STOP = 1;
    public static final int PAUSE = 2;
    public static final int RESUME = 3;
    //@formatter:on

    @Retention(RetentionPolicy.SOURCE)
    public @interface WorkoutStateDef {}

    /**
     * The state numbers do not follow opcode order: opcode 11 gives 0 (START), 12 gives 2 (PAUSE),
     * 13 gives 3 (RESUME) and 14 gives 1 (STOP). WorkoutControlPacket.getCommand relies on these
     * same numbers to rebuild the command.
     */
    public static int toWorkoutState(int opCode) {
      switch (opCode) {
      // @formatter:off
      case OpCodes.START_WORKOUT: return START;
      case OpCodes.STOP_WORKOUT: return STOP;
      case OpCodes.PAUSE_WORKOUT: return PAUSE;
      case OpCodes.RESUME_WORKOUT: return RESUME;
      // @formatter:on
      default:
        PrefixLogger.logStatic(opCode);
        return START;
      }
    }
  }

  protected enum SettingType {
    // @formatter:off
    SPEED,
    INCLINATION,
    RESISTANCE,
    TARGET_POWER,
    TARGET_HR,
    INDOOR_BIKE_SIM_SETTINGS,
    INDOOR_BIKE_SIM_CONSTANTS;
    // @formatter:on

    public static @NonNull
    SettingType fromOpCode(int opCode) {
      // The set, get and supported-range opcodes for one setting all collapse to the same type, so
      // 23, 24 and 102 all give INCLINATION.
      switch (opCode) {
      // @formatter:off
      //  opCode----------------------------------------------------------type
      case OpCodes.SET_SPEED: case OpCodes.GET_SPEED: return SPEED;
      case OpCodes.SET_INCLINATION: case OpCodes.GET_INCLINATION: return INCLINATION;
      case OpCodes.SET_RESISTANCE: case OpCodes.GET_RESISTANCE: return RESISTANCE;
      case OpCodes.SET_SIM_SETTINGS: case OpCodes.GET_SIM_SETTINGS: return INDOOR_BIKE_SIM_SETTINGS;
      case OpCodes.SET_SIM_CONSTANTS: case OpCodes.GET_SIM_CONSTANTS: return INDOOR_BIKE_SIM_CONSTANTS;
      case OpCodes.SET_TARGET_POWER: case OpCodes.GET_TARGET_POWER: return TARGET_POWER;
      case OpCodes.GET_SUPPORTED_SPEED: return SPEED;
      case OpCodes.GET_SUPPORTED_INCLINATION: return INCLINATION;
      case OpCodes.GET_SUPPORTED_RESISTANCE: return RESISTANCE;
      case OpCodes.GET_SUPPORTED_TARGET_POWER: return TARGET_POWER;
      case OpCodes.GET_SUPPORTED_TARGET_HR: return TARGET_HR;
      case OpCodes.GET_SUPPORTED_SIM_SETTINGS: return INDOOR_BIKE_SIM_SETTINGS;
      // @formatter:on
      
      case OpCodes.SET_TARGET_HEART_RATE: case OpCodes.GET_TARGET_HEART_RATE: return TARGET_HR;

      // Unmapped opcodes, such as FEATURES or RESET, are logged and treated as
      // INDOOR_BIKE_SIM_CONSTANTS.
      default:
        PrefixLogger.logStatic(opCode);
        return INDOOR_BIKE_SIM_CONSTANTS;
      }
    }
  }
}
