/*
 * Defines 257 int constants, where each VALUE_n equals n from 0 to 255 and VALUE_0_ALT repeats 0.
 * It also defines three immutable holder types that link to each other. An Item carries an id,
 * level, count and an int array. A Segment views an Item array through an offset and points to a
 * parent Segment. A Block records row and column bounds, counts, a base index, a width, a height
 * and one Segment. Every field is final and is set once in a constructor, and nothing checks that
 * the fields agree with each other.
 */
package com.ralrevio.support.rflkt.font;

/**
 * The class is package-private and none of its own code creates an instance, so callers in the
 * package reach the constants and nested types through the class name only.
 */
class LookupTables {

    /**
     * Each VALUE_n constant equals n, and together they cover every value from 0 through 255, the
     * full range of an unsigned byte. They are compile-time constants, so javac copies their
     * values into the classes that use them, and changing one needs those classes to be
     * recompiled.
     */
    static final int VALUE_0 = 0;
    static final int VALUE_1 = 1;
    static final int VALUE_2 = 2;
    static final int VALUE_3 = 3;
    static final int VALUE_4 = 4;
    static final int VALUE_5 = 5;
    static final int VALUE_6 = 6;
    static final int VALUE_7 = 7;
    static final int VALUE_8 = 8;
    static final int VALUE_9 = 9;
    static final int VALUE_10 = 10;
    static final int VALUE_11 = 11;
    static final int VALUE_12 = 12;
    static final int VALUE_13 = 13;
    static final int VALUE_14 = 14;
    static final int VALUE_15 = 15;
    static final int VALUE_16 = 16;
    static final int VALUE_17 = 17;
    static final int VALUE_18 = 18;
    static final int VALUE_19 = 19;
    static final int VALUE_20 = 20;
    static final int VALUE_21 = 21;
    static final int VALUE_22 = 22;
    static final int VALUE_23 = 23;
    static final int VALUE_24 = 24;
    static final int VALUE_25 = 25;
    static final int VALUE_26 = 26;
    static final int VALUE_27 = 27;
    static final int VALUE_28 = 28;
    static final int VALUE_29 = 29;
    static final int VALUE_30 = 30;
    static final int VALUE_31 = 31;
    static final int VALUE_32 = 32;
    static final int VALUE_33 = 33;
    static final int VALUE_34 = 34;
    static final int VALUE_35 = 35;
    static final int VALUE_36 = 36;
    /**
     * VALUE_0_ALT sits between VALUE_36 and VALUE_37 but holds 0, the same value as VALUE_0. A
     * switch cannot use both as case labels, and a 0 read back cannot show which of the two
     * constants produced it.
     */
    static final int VALUE_0_ALT = 0;
    static final int VALUE_37 = 37;
    static final int VALUE_38 = 38;
    static final int VALUE_39 = 39;
    static final int VALUE_40 = 40;
    static final int VALUE_41 = 41;
    static final int VALUE_42 = 42;
    static final int VALUE_43 = 43;
    static final int VALUE_44 = 44;
    static final int VALUE_45 = 45;
    static final int VALUE_46 = 46;
    static final int VALUE_47 = 47;
    static final int VALUE_48 = 48;
    static final int VALUE_49 = 49;
    static final int VALUE_50 = 50;
    static final int VALUE_51 = 51;
    static final int VALUE_52 = 52;
    static final int VALUE_53 = 53;
    static final int VALUE_54 = 54;
    static final int VALUE_55 = 55;
    static final int VALUE_56 = 56;
    static final int VALUE_57 = 57;
    static final int VALUE_58 = 58;
    static final int VALUE_59 = 59;
    static final int VALUE_60 = 60;
    static final int VALUE_61 = 61;
    static final int VALUE_62 = 62;
    static final int VALUE_63 = 63;
    static final int VALUE_64 = 64;
    static final int VALUE_65 = 65;
    static final int VALUE_66 = 66;
    static final int VALUE_67 = 67;
    static final int VALUE_68 = 68;
    static final int VALUE_69 = 69;
    static final int VALUE_70 = 70;
    static final int VALUE_71 = 71;
    static final int VALUE_72 = 72;
    static final int VALUE_73 = 73;
    static final int VALUE_74 = 74;
    static final int VALUE_75 = 75;
    static final int VALUE_76 = 76;
    static final int VALUE_77 = 77;
    static final int VALUE_78 = 78;
    static final int VALUE_79 = 79;
    static final int VALUE_80 = 80;
    static final int VALUE_81 = 81;
    static final int VALUE_82 = 82;
    static final int VALUE_83 = 83;
    static final int VALUE_84 = 84;
    static final int VALUE_85 = 85;
    static final int VALUE_86 = 86;
    static final int VALUE_87 = 87;
    static final int VALUE_88 = 88;
    static final int VALUE_89 = 89;
    static final int VALUE_90 = 90;
    static final int VALUE_91 = 91;
    static final int VALUE_92 = 92;
    static final int VALUE_93 = 93;
    static final int VALUE_94 = 94;
    static final int VALUE_95 = 95;
    static final int VALUE_96 = 96;
    static final int VALUE_97 = 97;
    static final int VALUE_98 = 98;
    static final int VALUE_99 = 99;
    static final int VALUE_100 = 100;
    static final int VALUE_101 = 101;
    static final int VALUE_102 = 102;
    static final int VALUE_103 = 103;
    static final int VALUE_104 = 104;
    static final int VALUE_105 = 105;
    static final int VALUE_106 = 106;
    static final int VALUE_107 = 107;
    static final int VALUE_108 = 108;
    static final int VALUE_109 = 109;
    static final int VALUE_110 = 110;
    static final int VALUE_111 = 111;
    static final int VALUE_112 = 112;
    static final int VALUE_113 = 113;
    static final int VALUE_114 = 114;
    static final int VALUE_115 = 115;
    static final int VALUE_116 = 116;
    static final int VALUE_117 = 117;
    static final int VALUE_118 = 118;
    static final int VALUE_119 = 119;
    static final int VALUE_120 = 120;
    static final int VALUE_121 = 121;
    static final int VALUE_122 = 122;
    static final int VALUE_123 = 123;
    static final int VALUE_124 = 124;
    static final int VALUE_125 = 125;
    static final int VALUE_126 = 126;
    static final int VALUE_127 = 127;
    static final int VALUE_128 = 128;
    static final int VALUE_129 = 129;
    static final int VALUE_130 = 130;
    static final int VALUE_131 = 131;
    static final int VALUE_132 = 132;
    static final int VALUE_133 = 133;
    static final int VALUE_134 = 134;
    static final int VALUE_135 = 135;
    static final int VALUE_136 = 136;
    static final int VALUE_137 = 137;
    static final int VALUE_138 = 138;
    static final int VALUE_139 = 139;
    static final int VALUE_140 = 140;
    static final int VALUE_141 = 141;
    static final int VALUE_142 = 142;
    static final int VALUE_143 = 143;
    static final int VALUE_144 = 144;
    static final int VALUE_145 = 145;
    static final int VALUE_146 = 146;
    static final int VALUE_147 = 147;
    static final int VALUE_148 = 148;
    static final int VALUE_149 = 149;
    static final int VALUE_150 = 150;
    static final int VALUE_151 = 151;
    static final int VALUE_152 = 152;
    static final int VALUE_153 = 153;
    static final int VALUE_154 = 154;
    static final int VALUE_155 = 155;
    static final int VALUE_156 = 156;
    static final int VALUE_157 = 157;
    static final int VALUE_158 = 158;
    static final int VALUE_159 = 159;
    static final int VALUE_160 = 160;
    static final int VALUE_161 = 161;
    static final int VALUE_162 = 162;
    static final int VALUE_163 = 163;
    static final int VALUE_164 = 164;
    static final int VALUE_165 = 165;
    static final int VALUE_166 = 166;
    static final int VALUE_167 = 167;
    static final int VALUE_168 = 168;
    static final int VALUE_169 = 169;
    static final int VALUE_170 = 170;
    static final int VALUE_171 = 171;
    static final int VALUE_172 = 172;
    static final int VALUE_173 = 173;
    static final int VALUE_174 = 174;
    static final int VALUE_175 = 175;
    static final int VALUE_176 = 176;
    static final int VALUE_177 = 177;
    static final int VALUE_178 = 178;
    static final int VALUE_179 = 179;
    static final int VALUE_180 = 180;
    static final int VALUE_181 = 181;
    static final int VALUE_182 = 182;
    static final int VALUE_183 = 183;
    static final int VALUE_184 = 184;
    static final int VALUE_185 = 185;
    static final int VALUE_186 = 186;
    static final int VALUE_187 = 187;
    static final int VALUE_188 = 188;
    static final int VALUE_189 = 189;
    static final int VALUE_190 = 190;
    static final int VALUE_191 = 191;
    static final int VALUE_192 = 192;
    static final int VALUE_193 = 193;
    static final int VALUE_194 = 194;
    static final int VALUE_195 = 195;
    static final int VALUE_196 = 196;
    static final int VALUE_197 = 197;
    static final int VALUE_198 = 198;
    static final int VALUE_199 = 199;
    static final int VALUE_200 = 200;
    static final int VALUE_201 = 201;
    static final int VALUE_202 = 202;
    static final int VALUE_203 = 203;
    static final int VALUE_204 = 204;
    static final int VALUE_205 = 205;
    static final int VALUE_206 = 206;
    static final int VALUE_207 = 207;
    static final int VALUE_208 = 208;
    static final int VALUE_209 = 209;
    static final int VALUE_210 = 210;
    static final int VALUE_211 = 211;
    static final int VALUE_212 = 212;
    static final int VALUE_213 = 213;
    static final int VALUE_214 = 214;
    static final int VALUE_215 = 215;
    static final int VALUE_216 = 216;
    static final int VALUE_217 = 217;
    static final int VALUE_218 = 218;
    static final int VALUE_219 = 219;
    static final int VALUE_220 = 220;
    static final int VALUE_221 = 221;
    static final int VALUE_222 = 222;
    static final int VALUE_223 = 223;
    static final int VALUE_224 = 224;
    static final int VALUE_225 = 225;
    static final int VALUE_226 = 226;
    static final int VALUE_227 = 227;
    static final int VALUE_228 = 228;
    static final int VALUE_229 = 229;
    static final int VALUE_230 = 230;
    static final int VALUE_231 = 231;
    static final int VALUE_232 = 232;
    static final int VALUE_233 = 233;
    static final int VALUE_234 = 234;
    static final int VALUE_235 = 235;
    static final int VALUE_236 = 236;
    static final int VALUE_237 = 237;
    static final int VALUE_238 = 238;
    static final int VALUE_239 = 239;
    static final int VALUE_240 = 240;
    static final int VALUE_241 = 241;
    static final int VALUE_242 = 242;
    static final int VALUE_243 = 243;
    static final int VALUE_244 = 244;
    static final int VALUE_245 = 245;
    static final int VALUE_246 = 246;
    static final int VALUE_247 = 247;
    static final int VALUE_248 = 248;
    static final int VALUE_249 = 249;
    static final int VALUE_250 = 250;
    static final int VALUE_251 = 251;
    static final int VALUE_252 = 252;
    static final int VALUE_253 = 253;
    static final int VALUE_254 = 254;
    /**
     * The sequence ends at 255, so the class holds 257 constants: VALUE_0 to VALUE_255 plus
     * VALUE_0_ALT.
     */
    static final int VALUE_255 = 255;

    /**
     * Holds a code range from start to end, a view into an Item array that begins at offset, and a
     * link to another Segment through parent. No shown code walks the parent chain or checks it
     * for cycles.
     */
    static public class Segment {
        /**
         * start is the first code of the range, and with the inclusive end a range from 32 to 126
         * covers 126 - 32 + 1 = 95 codes.
         */
        final int start;
        /** Last code of the segment, inclusive (GlyphTextRenderer tests start..end). */
        final int end;
        /**
         * The array reference is stored exactly as passed, not copied. Several segments can
         * therefore share one array through different offsets, and later writes to the caller's
         * array show up here.
         */
        final Item[] items;
        /**
         * The base added to every index in entryAt, so one shared array can hold the entries of
         * several segments one after another.
         */
        final int offset;
        final Segment parent;

        /**
         * Nothing is validated: end may be below start, and offset may point outside items. items
         * may also be null, in which case entryAt throws NullPointerException.
         */
        public Segment(int start, int end, Item[] items, int offset, Segment parent) {
            this.start = start;
            this.end = end;
            this.items = items;
            this.offset = offset;
            this.parent = parent;
        }

        /**
         * index is relative to offset: offset 3 and index 2 read items[5]. Only the array's own
         * bounds are enforced, so offset + index below 0 or at or past items.length throws
         * ArrayIndexOutOfBoundsException. start and end take no part in this lookup.
         */
        Item entryAt(int index) {
            return items[offset + index];
        }
    }

    /**
     * Groups a row range, a column start, row and column counts, a base index, a width and a
     * height with a single Segment reference.
     */
    static public class Block {
        /**
         * rowStart, rowEnd and rowCount are stored independently and none is derived from the
         * others. A Block with rowStart 2, rowEnd 5 and rowCount 3 is accepted unchanged.
         */
        final int rowStart;
        final int rowEnd;
        final int colStart;
        final int rowCount;
        final int colCount;
        final Segment segments;
        final int baseIndex;
        final int width;
        final int height;

        /**
         * Eight of the nine parameters are ints given by position, so swapping rowCount and
         * colCount, or width and height, still compiles and goes unnoticed.
         */
        public Block(int rowStart, int rowEnd, int colStart, int rowCount, int colCount, Segment segments, int baseIndex, int width, int height) {
            this.rowStart = rowStart;
            this.rowEnd = rowEnd;
            this.colStart = colStart;
            this.rowCount = rowCount;
            this.colCount = colCount;
            this.segments = segments;
            this.baseIndex = baseIndex;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * count is stored apart from values.length and is never compared with it. values is kept by
     * reference, so the Item is only as fixed as the caller's array.
     */
    static class Item {
        final int id;
        final int level;
        final int count;
        final int[] values;

        /**
         * The constructor is public, but the enclosing class is package-private, so only code in
         * this package can name the type.
         */
        public Item(int id, int level, int count, int[] values) {
            this.id = id;
            this.level = level;
            this.count = count;
            this.values = values;
        }
    }
}
