/*
 * Reads one unsigned short from a ByteReader and keeps it as an appearance code, alongside a table
 * of named codes that the value can be compared against. The constructor consumes exactly one
 * short from the reader's current position and stores it unchanged. Nothing maps or checks the
 * value against the table, so an unlisted code is kept and returned as read.
 */
package device.packets;

import androidx.annotation.NonNull;

import app.codec.ByteReader;

import app.packet.Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AppearancePacket extends Packet {

    /**
     * Appearance code values.
     */
    public static class Appearances {

        /**
         * SOURCE retention drops this annotation at compile time, so only source-level tools can
         * see it and it carries no runtime meaning.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface AppearanceCodeType {
        }

        public static final int APPEARANCE_0 = 0;

        public static final int APPEARANCE_64 = 64;

        public static final int APPEARANCE_128 = 128;

        public static final int APPEARANCE_192 = 192;

        public static final int APPEARANCE_193 = 193;

        public static final int APPEARANCE_256 = 256;

        public static final int APPEARANCE_320 = 320;

        public static final int APPEARANCE_384 = 384;

        public static final int APPEARANCE_448 = 448;

        public static final int APPEARANCE_512 = 512;

        public static final int APPEARANCE_576 = 576;

        public static final int APPEARANCE_640 = 640;

        public static final int APPEARANCE_704 = 704;

        public static final int APPEARANCE_768 = 768;

        public static final int APPEARANCE_769 = 769;

        public static final int APPEARANCE_832 = 832;

        public static final int APPEARANCE_833 = 833;

        public static final int APPEARANCE_896 = 896;

        public static final int APPEARANCE_897 = 897;

        public static final int APPEARANCE_898 = 898;

        public static final int APPEARANCE_960 = 960;

        public static final int APPEARANCE_961 = 961;

        public static final int APPEARANCE_962 = 962;

        public static final int APPEARANCE_963 = 963;

        public static final int APPEARANCE_964 = 964;

        public static final int APPEARANCE_965 = 965;

        public static final int APPEARANCE_966 = 966;

        public static final int APPEARANCE_967 = 967;

        public static final int APPEARANCE_968 = 968;

        public static final int APPEARANCE_1024 = 1024;

        public static final int APPEARANCE_1088 = 1088;

        public static final int APPEARANCE_1089 = 1089;

        public static final int APPEARANCE_1090 = 1090;

        public static final int APPEARANCE_1091 = 1091;

        public static final int APPEARANCE_1152 = 1152;

        public static final int APPEARANCE_1153 = 1153;

        public static final int APPEARANCE_1154 = 1154;

        public static final int APPEARANCE_1155 = 1155;

        public static final int APPEARANCE_1156 = 1156;

        public static final int APPEARANCE_1157 = 1157;

        public static final int APPEARANCE_3136 = 3136;

        public static final int APPEARANCE_3137 = 3137;

        public static final int APPEARANCE_3138 = 3138;

        public static final int APPEARANCE_3200 = 3200;

        public static final int APPEARANCE_5184 = 5184;

        public static final int APPEARANCE_5185 = 5185;

        public static final int APPEARANCE_5186 = 5186;

        public static final int APPEARANCE_5187 = 5187;

        public static final int APPEARANCE_5188 = 5188;
    }

    /**
     * The code is held as an int so that unsigned values above Short.MAX_VALUE stay positive.
     */
    private final int appearance;

    /**
     * Consumes one unsigned short from the reader. Nothing is caught here, so whatever the reader
     * does on short input propagates to the caller.
     */
    public AppearancePacket(@NonNull ByteReader reader) {
        super(0);
        this.appearance = reader.readUnsignedShort();
    }

    @NonNull
    @Override
    public String toString() {
        // Prints the raw number rather than a constant name, so log output must be matched against
        // the table by value.
        return "AppearancePacket [" + appearance + "]";
    }

    public int getAppearance() {
        return appearance;
    }
}
