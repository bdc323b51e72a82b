/*
 * Base of the fitness machine control packet hierarchy and the entry point for decoding incoming
 * messages. parseMessage reads a leading type byte and hands the same reader, now past that byte,
 * to the event or response parser. That parser reads an opcode and builds a concrete subclass. The
 * parsers, the subclasses' getOpCode methods and the request encoders in SetValuePacket all share
 * the nested OpCodes constants, so changing a code here changes both what is recognised and what
 * is sent.
 */
package ftms.packets;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.PrefixLogger;
import app.packet.Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class FtmsPacket extends Packet {
  @NonNull
  private static final PrefixLogger LOG = new PrefixLogger("GCCCP_Packet");

  /**
   * Constructor
   *
   * @param type this packet type code
   */
  protected FtmsPacket(int type) {
    super(type);
  }

  /**
   * Returns null rather than throwing for an unknown type byte. EventPacket.parse returns null for
   * every event code, so only a 254 response byte can produce a packet, and callers must handle
   * null.
   */
  public static @Nullable
  FtmsPacket parseMessage(@NonNull ByteReader dec) throws PacketException {
    int typeCode = dec.readUnsignedByte();
    switch (typeCode) {
    case TypeCodes.EVENT_TYPE:
      return EventPacket.parse(dec);

    case TypeCodes.RESPONSE_TYPE:
      return ResponsePacket.parse(dec);

    default:
      PrefixLogger.logStatic("Unexpected type code "+typeCode);
      return null;
    }
  }

  /**
   * Values of the first byte of a message; they are package-private, so only classes in this
   * package can refer to them.
   */
  public static class TypeCodes {
    static final int EVENT_TYPE = 253;
    static final int RESPONSE_TYPE = 254;

    @Retention(RetentionPolicy.SOURCE)
    @interface TypeCodeDef {}
    
  }

  /**
   * Opcodes serve as both request and response identifiers: the response parser switches on them,
   * and the encoders write them as the first byte of a request. Each setter is an odd code
   * followed by its getter on the next even code. All values stay at or below 127, which the
   * byte-returning getOpCode methods and the byte switch in ResponsePacket.parse rely on.
   */
  public static class OpCodes {
    //@formatter:off
    public static final int FEATURES = 1;
    public static final int RESET = 10;

    public static final int START_WORKOUT = 11;
    public static final int PAUSE_WORKOUT = 12;
    public static final int RESUME_WORKOUT = 13;
    public static final int STOP_WORKOUT = 14;

    public static final int SET_SPEED = 21;
    public static final int GET_SPEED = 22;

    public static final int SET_INCLINATION = 23;
    public static final int GET_INCLINATION = 24;

    public static final int SET_RESISTANCE = 25;
    public static final int GET_RESISTANCE = 26;

    public static final int SET_TARGET_POWER = 27;
    public static final int GET_TARGET_POWER = 28;

    public static final int SET_TARGET_HEART_RATE = 29;
    public static final int GET_TARGET_HEART_RATE = 30;

    public static final int SET_SIM_CONSTANTS = 71;
    public static final int GET_SIM_CONSTANTS = 72;

    public static final int SET_SIM_SETTINGS = 73;
    public static final int GET_SIM_SETTINGS = 74;

    public static final int GET_SUPPORTED_SPEED = 101;
    public static final int GET_SUPPORTED_INCLINATION = 102;
    public static final int GET_SUPPORTED_RESISTANCE = 103;
    public static final int GET_SUPPORTED_TARGET_POWER = 104;
    public static final int GET_SUPPORTED_TARGET_HR = 105;

    public static final int GET_SUPPORTED_SIM_SETTINGS = 125;
    //@formatter:on

    /**
     * @param opCode of the command or response packet
     * @return a descriptive name for that opCode
     */
    public static String nameOf(int opCode) {
      // Maps an opcode to a readable name for logging; every constant declared above has a case.
      switch (opCode) {
      // @formatter:off
      // opCode--------------- description------------------
      case OpCodes.FEATURES: return "GET_SUPPORTED_FEATURES";
      case OpCodes.SET_SPEED: return "SET_SPEED_SETTING";
      case OpCodes.GET_SPEED: return "GET_SPEED_SETTING";
      case OpCodes.SET_INCLINATION: return "SET_INCLINATION_SETTING";
      case OpCodes.GET_INCLINATION: return "GET_INCLINATION_SETTING";
      case OpCodes.SET_RESISTANCE: return "SET_RESISTANCE_LEVEL";
      case OpCodes.GET_RESISTANCE: return "GET_RESISTANCE_LEVEL";
      case OpCodes.SET_SIM_SETTINGS: return "SET_INDOOR_BIKE_SIM_SETTINGS";
      case OpCodes.GET_SIM_SETTINGS: return "GET_INDOOR_BIKE_SIM_SETTINGS";
      case OpCodes.SET_SIM_CONSTANTS: return "SET_INDOOR_BIKE_SIM_CONSTANTS";
      case OpCodes.GET_SIM_CONSTANTS: return "GET_INDOOR_BIKE_SIM_CONSTANTS";
      case OpCodes.GET_SUPPORTED_SIM_SETTINGS: return "GET_SUPPORTED_INDOOR_BIKE_SIM_SETTINGS";
      case OpCodes.SET_TARGET_POWER: return "SET_TARGET_POWER";
      case OpCodes.GET_TARGET_POWER: return "GET_TARGET_POWER";
      case OpCodes.SET_TARGET_HEART_RATE: return "SET_TARGET_HEART_RATE";
      case OpCodes.GET_TARGET_HEART_RATE: return "GET_TARGET_HEART_RATE";
      case OpCodes.GET_SUPPORTED_SPEED: return "GET_SUPPORTED_SPEED_SETTINGS";
      case OpCodes.GET_SUPPORTED_INCLINATION: return "GET_SUPPORTED_INCLINATION_SETTINGS";
      case OpCodes.GET_SUPPORTED_RESISTANCE: return "GET_SUPPORTED_RESISTANCE_SETTINGS";
      case OpCodes.GET_SUPPORTED_TARGET_POWER: return "GET_SUPPORTED_TARGET_POWER_SETTINGS";
      case OpCodes.GET_SUPPORTED_TARGET_HR: return "GET_SUPPORTED_TARGET_HEART_RATE_SETTINGS";
        // @formatter:on
        
      case OpCodes.RESET: return "RESET";
      case OpCodes.START_WORKOUT: return "START_WORKOUT";
      case OpCodes.STOP_WORKOUT: return "STOP_WORKOUT";
      case OpCodes.PAUSE_WORKOUT: return "PAUSE_WORKOUT";
      case OpCodes.RESUME_WORKOUT: return "RESUME_WORKOUT";
        
      // Unknown codes are logged and yield an empty string, not null, so concatenating the result
      // never inserts the text null.
      default:
        PrefixLogger.logStatic(opCode);
        return "";
      }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface OpCodeDef {}
  }

}
