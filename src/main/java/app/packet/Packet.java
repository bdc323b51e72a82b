/*
 * Base for parsed packets: each one records a type code and two timestamps when it is built. The
 * static createPacket switches on a type code to pick the matching parser and feeds most parsers a
 * per-thread ByteReader that is pointed at the incoming bytes. Empty input, codes with no parser
 * and parser exceptions all end in a logged null rather than a thrown exception, so callers must
 * check for null. Power-meter measurement bytes go through createCpmmPacket instead, which needs a
 * flag to choose the basic or the extended reader. PacketTypes holds plain int constants named
 * after their own values.
 */
package app.packet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.Log2;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.util2.TypeConverter;

import app.ble.queue.adapter.CharacteristicTypes;
import app.ble.deviceinfo.FirmwareRevisionPacket;
import app.ble.deviceinfo.HardwareRevisionPacket;
import app.ble.deviceinfo.ManufacturerNamePacket;
import app.ble.deviceinfo.ModelNumberPacket;
import app.ble.deviceinfo.SerialNumberPacket;
import app.ble.deviceinfo.SoftwareRevisionPacket;
import app.ble.deviceinfo.SystemIdPacket;
import app.ble.dfu.DfuPacket;
import app.ble.dfu4.Dfu4Packet;
import app.protocol.config.ConfigPacket;
import app.notif.codec.NotifMessage;
import app.workout.status.WorkoutPacket;
import app.hcp.HcpPacket;
import app.hrm.HrmPacket;
import app.mam.MamPacket;
import app.ant.txmac.TxMacPacket;
import app.fcp.FcpPacket;
import bike.packet.BasePacket;
import ble.discovery.SensorPacket;
import ble.sharesite.SharePacket;
import wifi.protocol.WifiPacket;
import weightscale.WeightScaleControlPointPacket;
import atcp.AtcpPacket;
import wccp.WccpPacket;
import bfile.codec.FilePacket;
import battery.status.BatteryLevelPacket;
import battery.status.LevelStatePacket;
import battery.status.PowerStatePacket;
import wsdr.clm.WsdrPacket;
import device.packets.AppearancePacket;
import device.packets.DeviceNamePacket;
import device.packets.PeriphPrefConnParamPacket;
import device.packets.SensorLocationPacket;
import dtcp.packet.DtcpPacket;
import pressure.packet.PressureTemperaturePacket;
import file.packet.FileDataPacket;
import workout.packets.GcMeasurementPacket;
import workout.packets.GcProgramNamePacket;
import workout.packets.GcStateNamePacket;
import workout.packets.GcStatePacket;
import workout.packets.GcTypePacket;
import device.trainer.packet.TrainerPacket;
import cycling.power.cpmcpf.CpmcpfPacket;
import cycling.power.cpmm.CpmmBasicReader;
import cycling.power.cpmm.CpmmExtendedReader;
import cycling.power.cpmm.CpmmPacket;
import c.i.c.l.g.cscmeasure.CscMeasurementPacket;
import c.i.c.l.g.cpmcontrol.ControlPointPacket;
import com.app.device.packet.dcp.DcpPacket;
import c.i.c.l.rscm.RscmPacket;
import c.i.c.l.txcp.TxcpPacket;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class Packet {

   private static final @NonNull String TAG = "Packet";
   /**
    * Each thread gets one ByteReader, created empty and pointed at new data with setData on every
    * createPacket call, so a packet does not cost a new reader. A parser handed this reader must
    * be done with it before it returns, because the next createPacket call on the same thread
    * points it at other bytes.
    */
   private static final @NonNull ThreadLocal<ByteReader> BUFFER = new ThreadLocal<ByteReader>() {
      @Override
      protected ByteReader initialValue() {
         return new ByteReader(new byte[0]);
      }
   };

   /**
    * Set once by the constructor; getType returns it and isType compares against it.
    */
   private final int type;
   /**
    * Comes from TimeInstant.currentMillis unless a constructor supplies it; getDate builds its
    * TimeInstant from this value.
    */
   private final long timeMs;
   /**
    * Comes from TimePeriod.upTimeMs unless a constructor supplies it; the (type, uptime)
    * constructor sets it from the caller while still reading the current time for timeMs.
    */
   private final long uptime;

   /**
    * Lazy cache for getDate: null until the first call, then set under that method's lock.
    */
   private TimeInstant cachedDate;

   /**
    * Reads both stamps at construction, so a packet built by createPacket carries the time its
    * subclass constructor ran.
    */
   protected Packet(int type) {
      this.type = type;
      timeMs = TimeInstant.currentMillis();
      uptime = TimePeriod.upTimeMs();
   }

   // Builds the packet for a characteristic type code; null when the type has no packet or parsing fails.
   @Nullable
   public static Packet createPacket(int type, @Nullable byte[] bytes) {
      // Null and zero-length input are refused before the shared reader is touched, and the log
      // records the requested type code.
      if (bytes == null || bytes.length == 0) {
         Log2.errorValues(TAG,"create", type, "empty data");
         return null;
      }
      // setData points the thread's reader at this call's bytes and replaces whatever an earlier
      // call on this thread left in it.
      ByteReader d = BUFFER.get();
      d.setData(bytes);
      // Any Exception a parser below throws on malformed data is caught at the bottom and turned
      // into a logged null; Errors are not caught and still propagate.
      try {
         // Each case does one of three things: builds a packet, returns null silently, or logs and
         // returns null. Every case value is distinct, so moving cases around changes nothing.
         switch (type) {
            // Example: createPacket(10752, bytes) points the reader at bytes and returns a new
            // DeviceNamePacket that reads from it. If that constructor throws, the catch below
            // logs type 10752 with the bytes and returns null.
            case 10752:
               return new DeviceNamePacket(d);
            case 10753:
               return new AppearancePacket(d);
            case 10778:
               return new PowerStatePacket(d);
            case 10787:
               return new SystemIdPacket(d);
            case 10788:
               return new ModelNumberPacket(d);
            case 10789:
               return new SerialNumberPacket(d);
            case 10790:
               return new FirmwareRevisionPacket(d);
            case 10791:
               return new HardwareRevisionPacket(d);
            case 10792:
               return new SoftwareRevisionPacket(d);
            case 10793:
               return new ManufacturerNamePacket(d);
            case 10777:
               return new BatteryLevelPacket(d);
            case 10779:
               return new LevelStatePacket(d);
            // HrmPacket, and RscmPacket further down, receive the raw array instead of the shared
            // reader and parse from it themselves.
            case 10807:
               return new HrmPacket(bytes);
            case 10845:
               return SensorLocationPacket.decode(d);
            case 10756:
               return PeriphPrefConnParamPacket.decode(d);
            case 10853:
               return new CpmcpfPacket(d);
            case 5425:
               return DfuPacket.fromPacket(d);
            case 57350:
               return DcpPacket.parse(d);
            case 57351:
               return DtcpPacket.parse(d);
            // This code is refused and reported rather than parsed, because its bytes belong to
            // createCpmmPacket, which takes the basic/extended flag that this method lacks.
            case 10851:
               Log2.report("Wrong function, use create_CPMM_Packet");
               return null;
            // These codes return null silently with no log entry, unlike the unsupported group
            // further down, which logs each request.
            case 10757:
            case 10904:
            case 10956:
            case 10962:
            case 10966:
            case 10968:
            case 10969:
            case 10970:
               return null;
            case 57361:
               return TxcpPacket.decode(d);
            case 57360:
               return new MamPacket(d);
            // Type 0 only logs a warning. A nonzero code that matches no case reaches default and
            // is reported as an assertion instead.
            case 0:
               Log2.warn(TAG,"create UNKNOWN");
               return null;
            case 57355:
               return new PressureTemperaturePacket(d);
            case 57349:
               return TrainerPacket.parse(d);
            case 57346:
               return FcpPacket.parsePacket(d);
            case 57347:
               return new WeightScaleControlPointPacket(d);
            case 57401:
               return BasePacket.parse(d);
            case 57375:
               return GcTypePacket.decode(d);
            case 57371:
               return new GcProgramNamePacket(d);
            case 57376:
               return new GcStateNamePacket(d);
            case 57374:
               return new GcStatePacket(d);
            case 57373:
               return new GcMeasurementPacket(d);
            case 57358:
               return new TxMacPacket(d);
            case 57348:
               return new FileDataPacket(d);
            // Known codes with no parser here: each request is logged under the name
            // CharacteristicTypes.toName gives for the code, and then null is returned.
            case 4621:
            case 5426:
            case 50921:
            case 55539:
            case 57366:
            case 57384:
            case 57391:
               Log2.errorValue(TAG,"create packet not supported", CharacteristicTypes.toName(type));
               return null;
            case 57368:
               return WifiPacket.decode(d);
            case 57353:
               return WccpPacket.parse(d);
            case 57399:
               return AtcpPacket.decode(d);
            case 57398:
              return FilePacket.decodePacket(d);
            case 10843:
               return new CscMeasurementPacket(d);
            case 57392:
               return Dfu4Packet.parse(d);
            case 57370:
               return SharePacket.decodePacket(d);
            case 57403:
               return WsdrPacket.decode(d);
            case 57400:
               return HcpPacket.parse(d);
            case 57372:
               return WorkoutPacket.decode(d);
            case 57369:
               return ConfigPacket.decode(d);
            // Written fully qualified because the simple name Packet here means this class. That
            // other class's parse result must be a Packet subtype for this return to compile.
            case 57380:
               return app.upload.packet.Packet.parse(d);
            case 10835:
               return new RscmPacket(bytes);
            case 10854:
               return ControlPointPacket.parse(d);
            case 57379:
               return SensorPacket.decode(d);
            case 57378:
               return NotifMessage.parse(d);
            // Example: createPacket(12345, bytes) matches no case, so Log2.reportAssertion(12345)
            // runs and null is returned, the same outcome callers see for a parse failure.
            default:
               Log2.reportAssertion(type);
               return null;
         }
      }catch (Exception e) {
         // Logs the type code, the exception message and a display form of the input bytes, then
         // prints the stack trace. A malformed payload therefore reaches the caller only as null,
         // never as an exception.
         Log2.errorFailure(TAG,"create", type , e.getMessage(), TypeConverter.toDisplayString(bytes));
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Parses power-meter measurement bytes: basic set to true uses CpmmBasicReader and false uses
    * CpmmExtendedReader. Empty data, or any Exception from the chosen reader, gives null.
    */
   @Nullable
   public static CpmmPacket createCpmmPacket(@NonNull byte[] data, boolean basic) {
      // Only zero length is handled here; data is not checked for null, so a null array throws
      // NullPointerException on this line.
      if (data.length == 0) {
         Log2.error(TAG,"create_CPMM_Packet CYC_POWER_METER_MEASUREMENT empty data");
         return null;
      }
      // Builds a new reader on each call rather than using createPacket's per-thread one, so this
      // path never changes the thread's shared reader.
      ByteReader d = new ByteReader(data);
      try {
         // Returns whatever the chosen reader returns, so a null from CpmmBasicReader.read or
         // CpmmExtendedReader.read also reaches the caller as null.
         return (basic ? CpmmBasicReader.read(d) : CpmmExtendedReader.read(d));
      }catch (Exception e) {
         // The failure log carries the message and the bytes but no type code, because only the
         // one measurement type comes through this method.
         Log2.errorValues(TAG,"create_CPMM_Packet", e.getMessage(), TypeConverter.toDisplayString(data));
         e.printStackTrace();
         return null;
      }
   }

   public long getTimeMs() {
      return timeMs;
   }

   public long getUptime() {
      return uptime;
   }

   public int getType() {
      return type;
   }

   @Deprecated
   @NonNull
   public synchronized TimeInstant getDate() {
      // Synchronized, so if two threads race on the first call only one TimeInstant is built and
      // both get the same object; later calls return the cached instance.
      if (cachedDate == null)
         cachedDate = TimeInstant.ofEpochMillis(timeMs);
      return cachedDate;
   }

   /**
    * Compares only the stored code: a packet built with type 57372 answers true for isType(57372)
    * and false for every other value.
    */
   public boolean isType(int type) {
      return (this.type == type);
   }
   /**
    * Takes uptime from the caller but still reads TimeInstant.currentMillis now, so timeMs
    * reflects construction while uptime can be an earlier reading.
    */
   protected Packet(int type, long uptime) {
      this.type = type;
      this.timeMs = TimeInstant.currentMillis();
      this.uptime = uptime;
   }
   /**
    * Both stamps come from the caller and no clock is read, so the packet can carry times from
    * before the moment it was built.
    */
   protected Packet(int type, long timeMs, long uptime) {
      this.type = type;
      this.timeMs = timeMs;
      this.uptime = uptime;

   }

   /**
    * Declared abstract again so every concrete subclass has to supply its own toString instead of
    * inheriting Object's.
    */
   @NonNull
   abstract public String toString();

   /**
    * A checked exception that carries only a message. If a parser inside createPacket throws it,
    * the catch of Exception there absorbs it into a logged null.
    */
   public static class PacketException extends Exception {
      public PacketException(String message) {
         super(message);
      }
   };

   /**
    * Each constant is named after its own value, PACKET_TYPE_n equal to n, running from 0 to 330;
    * 50, 51, 56, 63, 69, 160 to 162 and 210 have no constant. All of them are far below the large
    * codes that createPacket switches on; 0 is the only value both use.
    */
   public static class PacketTypes {

      /**
       * SOURCE retention means the compiler discards this annotation, so reflection cannot see it
       * at run time.
       */
      @Retention(RetentionPolicy.SOURCE)
      public @interface SourceOnly {}

      /**
       * Same value that createPacket treats as unknown, logging a warning and returning null.
       */
      public static final int PACKET_TYPE_0 = 0;
      public static final int PACKET_TYPE_1 = 1;
      public static final int PACKET_TYPE_2 = 2;
      public static final int PACKET_TYPE_3 = 3;
      public static final int PACKET_TYPE_4 = 4;
      public static final int PACKET_TYPE_5 = 5;
      public static final int PACKET_TYPE_6 = 6;
      public static final int PACKET_TYPE_7 = 7;
      public static final int PACKET_TYPE_8 = 8;
      public static final int PACKET_TYPE_9 = 9;
      public static final int PACKET_TYPE_10 = 10;
      public static final int PACKET_TYPE_11 = 11;
      public static final int PACKET_TYPE_12 = 12;
      public static final int PACKET_TYPE_13 = 13;
      public static final int PACKET_TYPE_14 = 14;
      public static final int PACKET_TYPE_15 = 15;
      public static final int PACKET_TYPE_16 = 16;
      public static final int PACKET_TYPE_17 = 17;
      public static final int PACKET_TYPE_18 = 18;
      public static final int PACKET_TYPE_19 = 19;
      public static final int PACKET_TYPE_20 = 20;
      public static final int PACKET_TYPE_21 = 21;
      public static final int PACKET_TYPE_22 = 22;
      public static final int PACKET_TYPE_23 = 23;
      public static final int PACKET_TYPE_24 = 24;
      public static final int PACKET_TYPE_25 = 25;
      public static final int PACKET_TYPE_26 = 26;
      public static final int PACKET_TYPE_27 = 27;
      public static final int PACKET_TYPE_28 = 28;
      public static final int PACKET_TYPE_29 = 29;
      public static final int PACKET_TYPE_30 = 30;
      public static final int PACKET_TYPE_31 = 31;
      public static final int PACKET_TYPE_32 = 32;
      public static final int PACKET_TYPE_33 = 33;
      public static final int PACKET_TYPE_34 = 34;
      public static final int PACKET_TYPE_35 = 35;
      public static final int PACKET_TYPE_36 = 36;
      public static final int PACKET_TYPE_37 = 37;
      public static final int PACKET_TYPE_38 = 38;
      public static final int PACKET_TYPE_39 = 39;
      public static final int PACKET_TYPE_40 = 40;
      public static final int PACKET_TYPE_41 = 41;
      public static final int PACKET_TYPE_42 = 42;
      public static final int PACKET_TYPE_43 = 43;
      public static final int PACKET_TYPE_44 = 44;
      public static final int PACKET_TYPE_45 = 45;
      public static final int PACKET_TYPE_46 = 46;
      public static final int PACKET_TYPE_47 = 47;
      public static final int PACKET_TYPE_48 = 48;
      public static final int PACKET_TYPE_49 = 49;
      public static final int PACKET_TYPE_52 = 52;
      public static final int PACKET_TYPE_53 = 53;
      public static final int PACKET_TYPE_54 = 54;
      public static final int PACKET_TYPE_55 = 55;
      public static final int PACKET_TYPE_57 = 57;
      public static final int PACKET_TYPE_58 = 58;
      public static final int PACKET_TYPE_59 = 59;
      public static final int PACKET_TYPE_60 = 60;
      public static final int PACKET_TYPE_61 = 61;
      public static final int PACKET_TYPE_62 = 62;
      public static final int PACKET_TYPE_64 = 64;
      public static final int PACKET_TYPE_65 = 65;
      public static final int PACKET_TYPE_66 = 66;
      public static final int PACKET_TYPE_67 = 67;
      public static final int PACKET_TYPE_68 = 68;
      public static final int PACKET_TYPE_70 = 70;
      public static final int PACKET_TYPE_71 = 71;
      public static final int PACKET_TYPE_72 = 72;
      public static final int PACKET_TYPE_73 = 73;
      public static final int PACKET_TYPE_74 = 74;
      public static final int PACKET_TYPE_75 = 75;
      public static final int PACKET_TYPE_76 = 76;
      public static final int PACKET_TYPE_77 = 77;
      public static final int PACKET_TYPE_78 = 78;
      public static final int PACKET_TYPE_79 = 79;
      public static final int PACKET_TYPE_80 = 80;
      public static final int PACKET_TYPE_81 = 81;
      public static final int PACKET_TYPE_82 = 82;
      public static final int PACKET_TYPE_83 = 83;
      public static final int PACKET_TYPE_84 = 84;
      public static final int PACKET_TYPE_85 = 85;
      public static final int PACKET_TYPE_86 = 86;
      public static final int PACKET_TYPE_87 = 87;
      public static final int PACKET_TYPE_88 = 88;
      public static final int PACKET_TYPE_89 = 89;
      public static final int PACKET_TYPE_90 = 90;
      public static final int PACKET_TYPE_91 = 91;
      public static final int PACKET_TYPE_92 = 92;
      public static final int PACKET_TYPE_93 = 93;
      public static final int PACKET_TYPE_94 = 94;
      public static final int PACKET_TYPE_95 = 95;
      public static final int PACKET_TYPE_96 = 96;
      public static final int PACKET_TYPE_97 = 97;
      public static final int PACKET_TYPE_98 = 98;
      public static final int PACKET_TYPE_99 = 99;
      public static final int PACKET_TYPE_100 = 100;
      public static final int PACKET_TYPE_101 = 101;
      public static final int PACKET_TYPE_102 = 102;
      public static final int PACKET_TYPE_103 = 103;
      public static final int PACKET_TYPE_104 = 104;
      public static final int PACKET_TYPE_105 = 105;
      public static final int PACKET_TYPE_106 = 106;
      public static final int PACKET_TYPE_107 = 107;
      public static final int PACKET_TYPE_108 = 108;
      public static final int PACKET_TYPE_109 = 109;
      public static final int PACKET_TYPE_110 = 110;
      public static final int PACKET_TYPE_111 = 111;
      public static final int PACKET_TYPE_112 = 112;
      public static final int PACKET_TYPE_113 = 113;
      public static final int PACKET_TYPE_114 = 114;
      public static final int PACKET_TYPE_115 = 115;
      public static final int PACKET_TYPE_116 = 116;
      public static final int PACKET_TYPE_117 = 117;
      public static final int PACKET_TYPE_118 = 118;
      public static final int PACKET_TYPE_119 = 119;
      public static final int PACKET_TYPE_120 = 120;
      public static final int PACKET_TYPE_121 = 121;
      public static final int PACKET_TYPE_122 = 122;
      public static final int PACKET_TYPE_123 = 123;
      public static final int PACKET_TYPE_124 = 124;
      public static final int PACKET_TYPE_125 = 125;
      public static final int PACKET_TYPE_126 = 126;
      public static final int PACKET_TYPE_127 = 127;
      public static final int PACKET_TYPE_128 = 128;
      public static final int PACKET_TYPE_129 = 129;
      public static final int PACKET_TYPE_130 = 130;
      public static final int PACKET_TYPE_131 = 131;
      public static final int PACKET_TYPE_132 = 132;
      public static final int PACKET_TYPE_133 = 133;
      public static final int PACKET_TYPE_134 = 134;
      public static final int PACKET_TYPE_135 = 135;
      public static final int PACKET_TYPE_136 = 136;
      public static final int PACKET_TYPE_137 = 137;
      public static final int PACKET_TYPE_138 = 138;
      public static final int PACKET_TYPE_139 = 139;
      public static final int PACKET_TYPE_140 = 140;
      public static final int PACKET_TYPE_141 = 141;
      public static final int PACKET_TYPE_142 = 142;
      public static final int PACKET_TYPE_143 = 143;
      public static final int PACKET_TYPE_144 = 144;
      public static final int PACKET_TYPE_145 = 145;
      public static final int PACKET_TYPE_146 = 146;
      public static final int PACKET_TYPE_147 = 147;
      public static final int PACKET_TYPE_148 = 148;
      public static final int PACKET_TYPE_149 = 149;
      public static final int PACKET_TYPE_150 = 150;
      public static final int PACKET_TYPE_151 = 151;
      public static final int PACKET_TYPE_152 = 152;
      public static final int PACKET_TYPE_153 = 153;
      public static final int PACKET_TYPE_154 = 154;
      public static final int PACKET_TYPE_155 = 155;
      public static final int PACKET_TYPE_156 = 156;
      public static final int PACKET_TYPE_157 = 157;
      public static final int PACKET_TYPE_158 = 158;
      public static final int PACKET_TYPE_159 = 159;
      public static final int PACKET_TYPE_163 = 163;
      public static final int PACKET_TYPE_164 = 164;
      public static final int PACKET_TYPE_165 = 165;
      public static final int PACKET_TYPE_166 = 166;
      public static final int PACKET_TYPE_167 = 167;
      public static final int PACKET_TYPE_168 = 168;
      public static final int PACKET_TYPE_169 = 169;
      public static final int PACKET_TYPE_170 = 170;
      public static final int PACKET_TYPE_171 = 171;
      public static final int PACKET_TYPE_172 = 172;
      public static final int PACKET_TYPE_173 = 173;
      public static final int PACKET_TYPE_174 = 174;
      public static final int PACKET_TYPE_175 = 175;
      public static final int PACKET_TYPE_176 = 176;
      public static final int PACKET_TYPE_177 = 177;
      public static final int PACKET_TYPE_178 = 178;
      public static final int PACKET_TYPE_179 = 179;
      public static final int PACKET_TYPE_180 = 180;
      public static final int PACKET_TYPE_181 = 181;
      public static final int PACKET_TYPE_182 = 182;
      public static final int PACKET_TYPE_183 = 183;
      public static final int PACKET_TYPE_184 = 184;
      public static final int PACKET_TYPE_185 = 185;
      public static final int PACKET_TYPE_186 = 186;
      public static final int PACKET_TYPE_187 = 187;
      public static final int PACKET_TYPE_188 = 188;
      public static final int PACKET_TYPE_189 = 189;
      public static final int PACKET_TYPE_190 = 190;
      public static final int PACKET_TYPE_191 = 191;
      public static final int PACKET_TYPE_192 = 192;
      public static final int PACKET_TYPE_193 = 193;
      public static final int PACKET_TYPE_194 = 194;
      public static final int PACKET_TYPE_195 = 195;
      public static final int PACKET_TYPE_196 = 196;
      public static final int PACKET_TYPE_197 = 197;
      public static final int PACKET_TYPE_198 = 198;
      public static final int PACKET_TYPE_199 = 199;
      public static final int PACKET_TYPE_200 = 200;
      public static final int PACKET_TYPE_201 = 201;
      public static final int PACKET_TYPE_202 = 202;
      public static final int PACKET_TYPE_203 = 203;
      public static final int PACKET_TYPE_204 = 204;
      public static final int PACKET_TYPE_205 = 205;
      public static final int PACKET_TYPE_206 = 206;
      public static final int PACKET_TYPE_207 = 207;
      public static final int PACKET_TYPE_208 = 208;
      public static final int PACKET_TYPE_209 = 209;
      public static final int PACKET_TYPE_211 = 211;
      public static final int PACKET_TYPE_212 = 212;
      public static final int PACKET_TYPE_213 = 213;
      public static final int PACKET_TYPE_214 = 214;
      public static final int PACKET_TYPE_215 = 215;
      public static final int PACKET_TYPE_216 = 216;
      public static final int PACKET_TYPE_217 = 217;
      public static final int PACKET_TYPE_218 = 218;
      public static final int PACKET_TYPE_219 = 219;
      public static final int PACKET_TYPE_220 = 220;
      public static final int PACKET_TYPE_221 = 221;
      public static final int PACKET_TYPE_222 = 222;
      public static final int PACKET_TYPE_223 = 223;
      public static final int PACKET_TYPE_224 = 224;
      public static final int PACKET_TYPE_225 = 225;
      public static final int PACKET_TYPE_226 = 226;
      public static final int PACKET_TYPE_227 = 227;
      public static final int PACKET_TYPE_228 = 228;
      public static final int PACKET_TYPE_229 = 229;
      public static final int PACKET_TYPE_230 = 230;
      public static final int PACKET_TYPE_231 = 231;
      public static final int PACKET_TYPE_232 = 232;
      public static final int PACKET_TYPE_233 = 233;
      public static final int PACKET_TYPE_234 = 234;
      public static final int PACKET_TYPE_235 = 235;
      public static final int PACKET_TYPE_236 = 236;
      public static final int PACKET_TYPE_237 = 237;
      public static final int PACKET_TYPE_238 = 238;
      public static final int PACKET_TYPE_239 = 239;
      public static final int PACKET_TYPE_240 = 240;
      public static final int PACKET_TYPE_241 = 241;
      public static final int PACKET_TYPE_242 = 242;
      public static final int PACKET_TYPE_243 = 243;
      public static final int PACKET_TYPE_244 = 244;
      public static final int PACKET_TYPE_245 = 245;
      public static final int PACKET_TYPE_246 = 246;
      public static final int PACKET_TYPE_247 = 247;
      public static final int PACKET_TYPE_248 = 248;
      public static final int PACKET_TYPE_249 = 249;
      public static final int PACKET_TYPE_250 = 250;
      public static final int PACKET_TYPE_251 = 251;
      public static final int PACKET_TYPE_252 = 252;
      public static final int PACKET_TYPE_253 = 253;
      public static final int PACKET_TYPE_254 = 254;
      public static final int PACKET_TYPE_255 = 255;
      public static final int PACKET_TYPE_256 = 256;
      public static final int PACKET_TYPE_257 = 257;
      public static final int PACKET_TYPE_258 = 258;
      public static final int PACKET_TYPE_259 = 259;
      public static final int PACKET_TYPE_260 = 260;
      public static final int PACKET_TYPE_261 = 261;
      public static final int PACKET_TYPE_262 = 262;
      public static final int PACKET_TYPE_263 = 263;
      public static final int PACKET_TYPE_264 = 264;
      public static final int PACKET_TYPE_265 = 265;
      public static final int PACKET_TYPE_266 = 266;
      public static final int PACKET_TYPE_267 = 267;
      public static final int PACKET_TYPE_268 = 268;
      public static final int PACKET_TYPE_269 = 269;
      public static final int PACKET_TYPE_270 = 270;
      public static final int PACKET_TYPE_271 = 271;
      public static final int PACKET_TYPE_272 = 272;
      public static final int PACKET_TYPE_273 = 273;
      public static final int PACKET_TYPE_274 = 274;
      public static final int PACKET_TYPE_275 = 275;
      public static final int PACKET_TYPE_276 = 276;
      public static final int PACKET_TYPE_277 = 277;
      public static final int PACKET_TYPE_278 = 278;
      public static final int PACKET_TYPE_279 = 279;
      public static final int PACKET_TYPE_280 = 280;
      public static final int PACKET_TYPE_281 = 281;
      public static final int PACKET_TYPE_282 = 282;
      public static final int PACKET_TYPE_283 = 283;
      public static final int PACKET_TYPE_284 = 284;
      public static final int PACKET_TYPE_285 = 285;
      public static final int PACKET_TYPE_286 = 286;
      public static final int PACKET_TYPE_287 = 287;
      public static final int PACKET_TYPE_288 = 288;
      public static final int PACKET_TYPE_289 = 289;
      public static final int PACKET_TYPE_290 = 290;
      public static final int PACKET_TYPE_291 = 291;
      public static final int PACKET_TYPE_292 = 292;
      public static final int PACKET_TYPE_293 = 293;
      public static final int PACKET_TYPE_294 = 294;
      public static final int PACKET_TYPE_295 = 295;
      public static final int PACKET_TYPE_296 = 296;
      public static final int PACKET_TYPE_297 = 297;
      public static final int PACKET_TYPE_298 = 298;
      public static final int PACKET_TYPE_299 = 299;
      public static final int PACKET_TYPE_300 = 300;
      public static final int PACKET_TYPE_301 = 301;
      public static final int PACKET_TYPE_302 = 302;
      public static final int PACKET_TYPE_303 = 303;
      public static final int PACKET_TYPE_304 = 304;
      public static final int PACKET_TYPE_305 = 305;
      public static final int PACKET_TYPE_306 = 306;
      public static final int PACKET_TYPE_307 = 307;
      public static final int PACKET_TYPE_308 = 308;
      public static final int PACKET_TYPE_309 = 309;
      public static final int PACKET_TYPE_310 = 310;
      public static final int PACKET_TYPE_311 = 311;
      public static final int PACKET_TYPE_312 = 312;
      public static final int PACKET_TYPE_313 = 313;
      public static final int PACKET_TYPE_314 = 314;
      public static final int PACKET_TYPE_315 = 315;
      public static final int PACKET_TYPE_316 = 316;
      public static final int PACKET_TYPE_317 = 317;
      public static final int PACKET_TYPE_318 = 318;
      public static final int PACKET_TYPE_319 = 319;
      public static final int PACKET_TYPE_320 = 320;
      public static final int PACKET_TYPE_321 = 321;
      public static final int PACKET_TYPE_322 = 322;
      public static final int PACKET_TYPE_323 = 323;
      public static final int PACKET_TYPE_324 = 324;
      public static final int PACKET_TYPE_325 = 325;
      public static final int PACKET_TYPE_326 = 326;
      public static final int PACKET_TYPE_327 = 327;
      public static final int PACKET_TYPE_328 = 328;
      public static final int PACKET_TYPE_329 = 329;
      /**
       * Last and highest constant; no value above 330 has a name here.
       */
      public static final int PACKET_TYPE_330 = 330;
   }
}
