/*
 * Common base for replies to control requests; it holds the result code and dispatches on the
 * opcode to build the matching subclass. parse consumes the opcode and result bytes first, then
 * passes the reader on so each payload-carrying constructor reads its own fields. Constructors
 * that take no reader read nothing more. Each subclass passes a distinct packet type from 244 to
 * 253 to the superclass.
 */
package ftms.packets;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.PrefixLogger;
import app.device.machine.FitnessMachineControl.MachineResultCode;
import ftms.packets.PacketMappings.SettingType;
import ftms.packets.PacketMappings.WorkoutStateMap;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class ResponsePacket extends FtmsPacket {
  @NonNull
  private static final PrefixLogger LOG = new PrefixLogger("GCCCPR_Packet");

  private final int param;

  /**
   * Constructor
   *
   * @param type      this packet type code
   * @param parameter the result code of the response
   */
  protected ResponsePacket(int type, int parameter) {
    super(type);

    this.param = parameter;
  }

  /**
   * Parse a response packet from a decoder
   *
   * @param dec decoder positioned at the opCode
   * @return the packet, or null if the opCode is not supported
   */
  public static
  @Nullable
  ResponsePacket parse(@NonNull ByteReader dec) throws PacketException {
    // The opcode is narrowed to a byte to match the byte-typed getOpCode methods; every opcode
    // constant is below 128, so the cast preserves it. The result byte is read before the switch
    // because every reply carries it, whether or not a payload follows.
    byte opCode = (byte)dec.readUnsignedByte();
    int result = dec.readUnsignedByte();
    switch (opCode) {
    case OpCodes.FEATURES:
      return new ControlFeaturesPacket(result, dec);

    case OpCodes.SET_SPEED:
    case OpCodes.SET_INCLINATION:
    case OpCodes.SET_RESISTANCE:
    case OpCodes.SET_TARGET_POWER:
    case OpCodes.SET_TARGET_HEART_RATE:
    case OpCodes.SET_SIM_CONSTANTS:
    case OpCodes.SET_SIM_SETTINGS:
      // The opcode is turned into a SettingType, which SetValuePacket then maps to a
      // MachineSetting. That constructor is where the declared PacketException is thrown.
      return new SetValuePacket(result, SettingType.fromOpCode(opCode));

    case OpCodes.GET_SPEED:
    case OpCodes.GET_INCLINATION:
    case OpCodes.GET_RESISTANCE:
    case OpCodes.GET_TARGET_POWER:
    case OpCodes.GET_TARGET_HEART_RATE:
    case OpCodes.GET_SIM_CONSTANTS:
    case OpCodes.GET_SIM_SETTINGS:
      // Replies to plain get requests are recognised but not decoded; they are logged and yield
      // null, leaving any payload unread.
      LOG.info("create opCode", (int) opCode, "not yet supported");
      PrefixLogger.logStatic(OpCodes.nameOf(opCode));
      return null;

    case OpCodes.GET_SUPPORTED_SPEED:
      return new SpeedSettingsPacket(result, dec);

    case OpCodes.GET_SUPPORTED_INCLINATION:
      return new InclineSettingsPacket(result, dec);

    case OpCodes.GET_SUPPORTED_RESISTANCE:
      return new ResistanceSettingsPacket(result, dec);

    case OpCodes.GET_SUPPORTED_TARGET_POWER:
      return new TargetPowerSettingsPacket(result, dec);

    case OpCodes.GET_SUPPORTED_TARGET_HR:
      return new TargetHeartRateSettingsPacket(result, dec);

    case OpCodes.GET_SUPPORTED_SIM_SETTINGS:
      return new IndoorBikeValueSettingsPacket(result, dec);

    case OpCodes.RESET:
      return new ResetPacket(result);

    case OpCodes.START_WORKOUT:
    case OpCodes.STOP_WORKOUT:
    case OpCodes.PAUSE_WORKOUT:
    case OpCodes.RESUME_WORKOUT:
      // The workout opcode is stored as a state number from WorkoutStateMap, not as the opcode
      // itself.
      int workoutState = WorkoutStateMap.toWorkoutState(opCode);
      return new WorkoutControlPacket(result, workoutState);

    default:
      PrefixLogger.logStatic(OpCodes.nameOf(opCode));
      return null;
    }
  }

  public Integer getParam() {
    return param;
  }

  /**
   * Only result code 1 counts as success.
   */
  public boolean isSuccess() {
    return ResponseCode.isSuccessCode(param);
  }

  public static class ResponseCode {
    public static final int CODE_0 = 0;
    public static final int SUCCESS = 1;
    public static final int CODE_2 = 2;
    public static final int INVALID_PARAMETER = 3;
    public static final int CODE_4 = 4;
    public static final int INVALID_STATE = 5;

    /**
     * Success maps to null, meaning no error. Codes 3 and 5 map to specific errors, and every
     * other value, including 0, 2 and 4, maps to OTHER.
     */
    public static @Nullable MachineResultCode fromStatusCode(int code) {
      switch (code) {
      case SUCCESS:           // 1
        return null;

      case INVALID_PARAMETER: // 3
        return MachineResultCode.INVALID_PARAMETER;
      
      case INVALID_STATE:     // 5
        return MachineResultCode.INVALID_STATE;
      
      default:
        return MachineResultCode.OTHER;
      }
    }

    public static boolean isSuccessCode(int code) {
      return code == ResponseCode.SUCCESS;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ResponseCodeDef {
    }
  }

}
