/*
 * Bitmaps and index for the 14-row table that GlyphTextRenderer picks for Font.SYSTEM14. Each
 * glyphRows array stores 14 rows of one or two ints, which drawGlyph reads from bit 7 down.
 * glyphSpecs wraps each array in an Item in declaration order. Six Segments, each naming the one
 * declared above it as its last argument, share out 47 character codes over those entries. All
 * fields are static final and built once when the class initializes.
 */
package com.ralrevio.support.rflkt.font;

/**
 * The GlyphTextRenderer table for font 6 (Font.SYSTEM14): 14 rows.
 */
class Mode6FontTable
        extends LookupTables
{
    /**
     * Entry 0, width 12, two ints per row. The second int supplies columns 8 to 11 from bits 7..4,
     * and its low nibble is never read. Bits 7 and 6 of the first int are clear in every row of
     * every array here, so columns 0 and 1 never light.
     */
    static final int[] glyphRows01 = {
            0b00111111, 0b11110000,
            0b00111111, 0b11110000,
            0b00111111, 0b11110000,
            0b00111111, 0b11110000,
            0b00111111, 0b11110000,
            0b00111111, 0b11110000,
            0b00111111, 0b11110000,
            0b00111111, 0b11110000,
            0b00111111, 0b11110000,
            0b00111111, 0b11110000,
            0b00111111, 0b11110000,
            0b00111111, 0b11110000,
            0b00111111, 0b11110000,
            0b00111111, 0b11110000,
    };
    /**
     * Entry 1, width 5, every row zero. Drawing it sets no pixel but still moves the pen 5
     * columns, not the 2-column gap of unmapped bytes.
     */
    static final int[] glyphRows02 = {
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
    };
    /**
     * Entry 2, width 7: bits 7..1 are read and bit 0 is skipped; only rows 0 to 3 are non-zero.
     */
    static final int[] glyphRows03 = {
            0b00110110,
            0b00110110,
            0b00010010,
            0b00010010,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
    };
    /**
     * Entry 3, the widest in the table at 14. Bits 7..2 of each second int give columns 8 to 13,
     * and bits 1 and 0 are clear in every row.
     */
    static final int[] glyphRows04 = {
            0b00011100, 0b11000000,
            0b00111110, 0b11000000,
            0b00110110, 0b11000000,
            0b00110110, 0b11000000,
            0b00110111, 0b11000000,
            0b00111111, 0b10000000,
            0b00011101, 0b10000000,
            0b00000001, 0b10111000,
            0b00000001, 0b11111100,
            0b00000011, 0b11101100,
            0b00000011, 0b01101100,
            0b00000011, 0b01101100,
            0b00000011, 0b01111100,
            0b00000011, 0b00111000,
    };
    /**
     * Entry 4, width 4: only bits 7..4 are read, so each low nibble is padding; all set bits are
     * in rows 0 to 3.
     */
    static final int[] glyphRows05 = {
            0b00110000,
            0b00110000,
            0b00010000,
            0b00010000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
    };
    /**
     * Entry 5, which is rangeSymbols' base index, width 10: bits 7 and 6 of the second int give
     * columns 8 and 9.
     */
    static final int[] glyphRows06 = {
            0b00000000, 0b00000000,
            0b00000000, 0b00000000,
            0b00000000, 0b00000000,
            0b00000000, 0b00000000,
            0b00000110, 0b00000000,
            0b00000110, 0b00000000,
            0b00000110, 0b00000000,
            0b00111111, 0b11000000,
            0b00111111, 0b11000000,
            0b00000110, 0b00000000,
            0b00000110, 0b00000000,
            0b00000110, 0b00000000,
            0b00000000, 0b00000000,
            0b00000000, 0b00000000,
    };
    /**
     * Entry 6, width 4: its set bits lie only in rows 10 to 13.
     */
    static final int[] glyphRows07 = {
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00110000,
            0b00110000,
            0b00010000,
            0b00010000,
    };
    /**
     * Entry 7, width 8, exactly one int per row. The reset after bit 0 already moves to the next
     * row, so drawGlyph's row-end branch does nothing here. On the last row, that reset reads
     * index 14, one past the end.
     */
    static final int[] glyphRows08 = {
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00111111,
            0b00111111,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
    };
    /**
     * Entry 8, width 4: only rows 12 and 13 are non-zero.
     */
    static final int[] glyphRows09 = {
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00110000,
            0b00110000,
    };
    /**
     * Entry 9, width 6: bits 7..2 are read, and bits 1 and 0, clear in every row, are skipped at
     * each row end.
     */
    static final int[] glyphRows10 = {
            0b00001100,
            0b00001100,
            0b00001100,
            0b00001100,
            0b00011100,
            0b00011000,
            0b00011000,
            0b00011000,
            0b00011000,
            0b00111000,
            0b00110000,
            0b00110000,
            0b00110000,
            0b00110000,
    };
    /**
     * Entry 10, width 9. Every second int is zero but must stay, because any width above 8 makes
     * drawGlyph take two ints per row; dropping one would shift every later row.
     */
    static final int[] glyphRows11 = {
            0b00011110, 0b00000000,
            0b00111111, 0b00000000,
            0b00110011, 0b00000000,
            0b00110011, 0b00000000,
            0b00110011, 0b00000000,
            0b00110011, 0b00000000,
            0b00110011, 0b00000000,
            0b00110011, 0b00000000,
            0b00110011, 0b00000000,
            0b00110011, 0b00000000,
            0b00110011, 0b00000000,
            0b00110011, 0b00000000,
            0b00111111, 0b00000000,
            0b00011110, 0b00000000,
    };
    /**
     * Entry 11, width 9, all second ints zero, so only columns 0 to 7 can light.
     */
    static final int[] glyphRows12 = {
            0b00001100, 0b00000000,
            0b00011100, 0b00000000,
            0b00011100, 0b00000000,
            0b00001100, 0b00000000,
            0b00001100, 0b00000000,
            0b00001100, 0b00000000,
            0b00001100, 0b00000000,
            0b00001100, 0b00000000,
            0b00001100, 0b00000000,
            0b00001100, 0b00000000,
            0b00001100, 0b00000000,
            0b00001100, 0b00000000,
            0b00001100, 0b00000000,
            0b00001100, 0b00000000,
    };
    /**
     * Entry 12, one of the ten consecutive width-9 entries at indices 10 to 19, all inside the
     * rangeSymbols span 5 to 20.
     */
    static final int[] glyphRows13 = {
            0b00011110, 0b00000000,
            0b00111111, 0b00000000,
            0b00110011, 0b00000000,
            0b00110011, 0b00000000,
            0b00110011, 0b00000000,
            0b00000011, 0b00000000,
            0b00000110, 0b00000000,
            0b00000110, 0b00000000,
            0b00001100, 0b00000000,
            0b00011100, 0b00000000,
            0b00011000, 0b00000000,
            0b00111000, 0b00000000,
            0b00111111, 0b00000000,
            0b00111111, 0b00000000,
    };
    /**
     * Entry 13, width 9: column 8 comes from bit 7 of each second int, which is zero in every row,
     * so it stays unlit.
     */
    static final int[] glyphRows14 = {
            0b00011110, 0b00000000,
            0b00111111, 0b00000000,
            0b00110011, 0b00000000,
            0b00110011, 0b00000000,
            0b00110011, 0b00000000,
            0b00000011, 0b00000000,
            0b00001110, 0b00000000,
            0b00001110, 0b00000000,
            0b00000011, 0b00000000,
            0b00000011, 0b00000000,
            0b00110011, 0b00000000,
            0b00110011, 0b00000000,
            0b00111111, 0b00000000,
            0b00011110, 0b00000000,
    };
    /**
     * Entry 14, width 9, the only one among entries 10 to 19 with a non-zero second int: bit 7
     * lights column 8 in rows 10 and 11.
     */
    static final int[] glyphRows15 = {
            0b00000111, 0b00000000,
            0b00001111, 0b00000000,
            0b00001111, 0b00000000,
            0b00001111, 0b00000000,
            0b00011011, 0b00000000,
            0b00011011, 0b00000000,
            0b00011011, 0b00000000,
            0b00110011, 0b00000000,
            0b00110011, 0b00000000,
            0b00110011, 0b00000000,
            0b00111111, 0b10000000,
            0b00111111, 0b10000000,
            0b00000011, 0b00000000,
            0b00000011, 0b00000000,
    };
    /**
     * Entry 15, width 9: each row takes 8 bits of the first int and one bit of the second, then
     * skips bits 6..0 of the second.
     */
    static final int[] glyphRows16 = {
            0b00111111, 0b00000000,
            0b00111111, 0b00000000,
            0b00110000, 0b00000000,
            0b00110000, 0b00000000,
            0b00110000, 0b00000000,
            0b00111110, 0b00000000,
            0b00111111, 0b00000000,
            0b00110011, 0b00000000,
            0b00000011, 0b00000000,
            0b00000011, 0b00000000,
            0b00110011, 0b00000000,
            0b00110011, 0b00000000,
            0b00111111, 0b00000000,
            0b00011110, 0b00000000,
    };
    /**
     * Entry 16, width 9, 28 ints in 14 pairs. A missing int would not raise an error; it would
     * misalign every following row.
     */
    static final int[] glyphRows17 = {
            0b00011110, 0b00000000,
            0b00111111, 0b00000000,
            0b00110011, 0b00000000,
            0b00110011, 0b00000000,
            0b00110000, 0b00000000,
            0b00110000, 0b00000000,
            0b00111110, 0b00000000,
            0b00111111, 0b00000000,
            0b00110011, 0b00000000,
            0b00110011, 0b00000000,
            0b00110011, 0b00000000,
            0b00110011, 0b00000000,
            0b00111111, 0b00000000,
            0b00011110, 0b00000000,
    };
    /**
     * Entry 17, width 9, two ints per row with zero second ints, like the entries around it.
     */
    static final int[] glyphRows18 = {
            0b00111111, 0b00000000,
            0b00111111, 0b00000000,
            0b00000011, 0b00000000,
            0b00000011, 0b00000000,
            0b00000011, 0b00000000,
            0b00000111, 0b00000000,
            0b00000110, 0b00000000,
            0b00001110, 0b00000000,
            0b00001100, 0b00000000,
            0b00001100, 0b00000000,
            0b00001100, 0b00000000,
            0b00001100, 0b00000000,
            0b00001100, 0b00000000,
            0b00001100, 0b00000000,
    };
    /**
     * Entry 18: if its width in glyphSpecs were 8, drawGlyph would read one int per row and take
     * the zero second ints as whole rows.
     */
    static final int[] glyphRows19 = {
            0b00011110, 0b00000000,
            0b00111111, 0b00000000,
            0b00110011, 0b00000000,
            0b00110011, 0b00000000,
            0b00110011, 0b00000000,
            0b00110011, 0b00000000,
            0b00111111, 0b00000000,
            0b00011110, 0b00000000,
            0b00110011, 0b00000000,
            0b00110011, 0b00000000,
            0b00110011, 0b00000000,
            0b00110011, 0b00000000,
            0b00111111, 0b00000000,
            0b00011110, 0b00000000,
    };
    /**
     * Entry 19, the last of the width-9 run and the last index that rangeSymbols' 16 codes reach
     * from base 5.
     */
    static final int[] glyphRows20 = {
            0b00011110, 0b00000000,
            0b00111111, 0b00000000,
            0b00110011, 0b00000000,
            0b00110011, 0b00000000,
            0b00110011, 0b00000000,
            0b00110011, 0b00000000,
            0b00111111, 0b00000000,
            0b00011111, 0b00000000,
            0b00000011, 0b00000000,
            0b00000011, 0b00000000,
            0b00110011, 0b00000000,
            0b00110011, 0b00000000,
            0b00111111, 0b00000000,
            0b00011110, 0b00000000,
    };
    /**
     * Entry 20, width 4, one int per row; only rows 5, 6, 9 and 10 are non-zero.
     */
    static final int[] glyphRows21 = {
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00000000,
            0b00110000,
            0b00110000,
            0b00000000,
            0b00000000,
            0b00110000,
            0b00110000,
            0b00000000,
            0b00000000,
            0b00000000,
    };
    /**
     * Entry 21, which is rangeLetters' base index, width 9: bit 7 of the second int is set in rows
     * 10 to 13, lighting column 8.
     */
    static final int[] glyphRows22 = {
            0b00001110, 0b00000000,
            0b00001110, 0b00000000,
            0b00001110, 0b00000000,
            0b00001110, 0b00000000,
            0b00001110, 0b00000000,
            0b00011011, 0b00000000,
            0b00011011, 0b00000000,
            0b00011011, 0b00000000,
            0b00011011, 0b00000000,
            0b00011111, 0b00000000,
            0b00111111, 0b10000000,
            0b00110001, 0b10000000,
            0b00110001, 0b10000000,
            0b00110001, 0b10000000,
    };
    /**
     * Entry 22, width 8: all eight bits of each int are read, so no bit is padding.
     */
    static final int[] glyphRows23 = {
            0b00111110,
            0b00111111,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00111110,
            0b00111111,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00111111,
            0b00111110,
    };
    /**
     * Entry 23, width 8: like every first int here, bits 7 and 6 are clear, so set bits fall only
     * in columns 2 to 7.
     */
    static final int[] glyphRows24 = {
            0b00011110,
            0b00111111,
            0b00110011,
            0b00110011,
            0b00110000,
            0b00110000,
            0b00110000,
            0b00110000,
            0b00110000,
            0b00110000,
            0b00110011,
            0b00110011,
            0b00111111,
            0b00011110,
    };
    /**
     * Entry 24, width 8, 14 ints. The array needs as many rows as drawGlyph takes from the font
     * block's rowEnd.
     */
    static final int[] glyphRows25 = {
            0b00111110,
            0b00111111,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00111111,
            0b00111110,
    };
    /**
     * Entry 25, width 7: bit 0, skipped at each row end, is clear in every row.
     */
    static final int[] glyphRows26 = {
            0b00111110,
            0b00111110,
            0b00110000,
            0b00110000,
            0b00110000,
            0b00110000,
            0b00111110,
            0b00111110,
            0b00110000,
            0b00110000,
            0b00110000,
            0b00110000,
            0b00111110,
            0b00111110,
    };
    /**
     * Entry 26, width 7: same values as glyphRows26 except in rows 12 and 13. Each array is a
     * separate object, so editing one leaves the other unchanged.
     */
    static final int[] glyphRows27 = {
            0b00111110,
            0b00111110,
            0b00110000,
            0b00110000,
            0b00110000,
            0b00110000,
            0b00111110,
            0b00111110,
            0b00110000,
            0b00110000,
            0b00110000,
            0b00110000,
            0b00110000,
            0b00110000,
    };
    /**
     * Entry 27, width 8, so bit 0 is column 7 and is read rather than skipped.
     */
    static final int[] glyphRows28 = {
            0b00011110,
            0b00111111,
            0b00110011,
            0b00110011,
            0b00110000,
            0b00110000,
            0b00110000,
            0b00110000,
            0b00110111,
            0b00110111,
            0b00110011,
            0b00110111,
            0b00111111,
            0b00011011,
    };
    /**
     * Entry 28, width 8: rows 6 and 7 are the only rows with bits 5..0 all set.
     */
    static final int[] glyphRows29 = {
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00111111,
            0b00111111,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
    };
    /**
     * Entry 29, width 4: all 14 rows hold the same value, lighting columns 2 and 3 in each.
     */
    static final int[] glyphRows30 = {
            0b00110000,
            0b00110000,
            0b00110000,
            0b00110000,
            0b00110000,
            0b00110000,
            0b00110000,
            0b00110000,
            0b00110000,
            0b00110000,
            0b00110000,
            0b00110000,
            0b00110000,
            0b00110000,
    };
    /**
     * Entry 30, width 7: bit 0 is never read and is clear in every row.
     */
    static final int[] glyphRows31 = {
            0b00000110,
            0b00000110,
            0b00000110,
            0b00000110,
            0b00000110,
            0b00000110,
            0b00000110,
            0b00000110,
            0b00000110,
            0b00000110,
            0b00110110,
            0b00110110,
            0b00111110,
            0b00011100,
    };
    /**
     * Entry 31, width 8: bit 0, column 7, is set in rows 0, 1, 11, 12 and 13.
     */
    static final int[] glyphRows32 = {
            0b00110011,
            0b00110111,
            0b00110110,
            0b00110110,
            0b00110110,
            0b00111100,
            0b00111100,
            0b00111100,
            0b00110110,
            0b00110110,
            0b00110110,
            0b00110111,
            0b00110011,
            0b00110011,
    };
    /**
     * Entry 32, width 7: rows 0 to 11 share one value and rows 12 and 13 share another.
     */
    static final int[] glyphRows33 = {
            0b00110000,
            0b00110000,
            0b00110000,
            0b00110000,
            0b00110000,
            0b00110000,
            0b00110000,
            0b00110000,
            0b00110000,
            0b00110000,
            0b00110000,
            0b00110000,
            0b00111110,
            0b00111110,
    };
    /**
     * Entry 33, width 10: the second int is 0b11000000 in every row, so columns 8 and 9 light in
     * all 14 rows.
     */
    static final int[] glyphRows34 = {
            0b00110000, 0b11000000,
            0b00110000, 0b11000000,
            0b00111001, 0b11000000,
            0b00111001, 0b11000000,
            0b00111001, 0b11000000,
            0b00111001, 0b11000000,
            0b00111111, 0b11000000,
            0b00111111, 0b11000000,
            0b00111111, 0b11000000,
            0b00110110, 0b11000000,
            0b00110110, 0b11000000,
            0b00110110, 0b11000000,
            0b00110110, 0b11000000,
            0b00110110, 0b11000000,
    };

    /**
     * Entry 34, width 8: bits 1 and 0, columns 6 and 7, are set in every row.
     */
    static final int[] glyphRows35 = {
            0b00110011,
            0b00110011,
            0b00111011,
            0b00111011,
            0b00111011,
            0b00111011,
            0b00111111,
            0b00111111,
            0b00110111,
            0b00110111,
            0b00110111,
            0b00110111,
            0b00110011,
            0b00110011,
    };
    /**
     * Entry 35, width 8: rows 2 to 11 repeat one value.
     */
    static final int[] glyphRows36 = {
            0b00011110,
            0b00111111,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00111111,
            0b00011110,
    };
    /**
     * Entry 36, width 9, all second ints zero. Its neighbours at 35 and 37 use one int per row,
     * but this array holds 28 ints.
     */
    static final int[] glyphRows37 = {
            0b00111110, 0b00000000,
            0b00111111, 0b00000000,
            0b00110011, 0b00000000,
            0b00110011, 0b00000000,
            0b00110011, 0b00000000,
            0b00110011, 0b00000000,
            0b00111111, 0b00000000,
            0b00111110, 0b00000000,
            0b00110000, 0b00000000,
            0b00110000, 0b00000000,
            0b00110000, 0b00000000,
            0b00110000, 0b00000000,
            0b00110000, 0b00000000,
            0b00110000, 0b00000000,
    };
    /**
     * Entry 37, width 8: it differs from glyphRows36 only in rows 11 and 13.
     */
    static final int[] glyphRows38 = {
            0b00011110,
            0b00111111,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110111,
            0b00111111,
            0b00011111,
    };
    /**
     * Entry 38, width 8: rows 9 to 13 repeat the value of rows 2 to 5.
     */
    static final int[] glyphRows39 = {
            0b00111110,
            0b00111111,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00111111,
            0b00111110,
            0b00110111,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
    };
    /**
     * Entry 39, width 8, one int per row, with column 7 read from bit 0.
     */
    static final int[] glyphRows40 = {
            0b00011110,
            0b00111111,
            0b00110011,
            0b00110011,
            0b00110000,
            0b00111000,
            0b00011110,
            0b00001111,
            0b00000011,
            0b00000011,
            0b00110011,
            0b00110011,
            0b00111111,
            0b00011110,
    };
    /**
     * Entry 40, width 8: rows 2 to 13 share one value, lighting columns 4 and 5.
     */
    static final int[] glyphRows41 = {
            0b00111111,
            0b00111111,
            0b00001100,
            0b00001100,
            0b00001100,
            0b00001100,
            0b00001100,
            0b00001100,
            0b00001100,
            0b00001100,
            0b00001100,
            0b00001100,
            0b00001100,
            0b00001100,
    };
    /**
     * Entry 41, width 8: rows 0 to 11 repeat 0b00110011, lighting columns 2, 3, 6 and 7.
     */
    static final int[] glyphRows42 = {
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00110011,
            0b00111111,
            0b00011110,
    };
    /**
     * Entry 42, width 9: bit 7 of the second int is set only in rows 0 to 4.
     */
    static final int[] glyphRows43 = {
            0b00110001, 0b10000000,
            0b00110001, 0b10000000,
            0b00110001, 0b10000000,
            0b00110001, 0b10000000,
            0b00111011, 0b10000000,
            0b00011011, 0b00000000,
            0b00011011, 0b00000000,
            0b00011011, 0b00000000,
            0b00011011, 0b00000000,
            0b00011111, 0b00000000,
            0b00001110, 0b00000000,
            0b00001110, 0b00000000,
            0b00001110, 0b00000000,
            0b00001110, 0b00000000,
    };
    /**
     * Entry 43, width 12 like entry 0: bits 7..4 of each second int give columns 8 to 11, and bits
     * 3..0 are clear.
     */
    static final int[] glyphRows44 = {
            0b00110011, 0b00110000,
            0b00110011, 0b00110000,
            0b00110011, 0b00110000,
            0b00110011, 0b00110000,
            0b00111011, 0b01110000,
            0b00011011, 0b01100000,
            0b00011011, 0b01100000,
            0b00011011, 0b01100000,
            0b00011011, 0b01100000,
            0b00011111, 0b11100000,
            0b00011111, 0b11100000,
            0b00001111, 0b11000000,
            0b00001100, 0b11000000,
            0b00001100, 0b11000000,
    };
    /**
     * Entry 44, width 10: the first two rows equal the last two, and the second ints use only bits
     * 7 and 6.
     */
    static final int[] glyphRows45 = {
            0b00110000, 0b11000000,
            0b00110000, 0b11000000,
            0b00111001, 0b11000000,
            0b00011001, 0b10000000,
            0b00001111, 0b00000000,
            0b00001111, 0b00000000,
            0b00000110, 0b00000000,
            0b00000110, 0b00000000,
            0b00001111, 0b00000000,
            0b00001111, 0b00000000,
            0b00011001, 0b10000000,
            0b00111001, 0b11000000,
            0b00110000, 0b11000000,
            0b00110000, 0b11000000,
    };
    /**
     * Entry 45, width 10: rows 8 to 13 are identical, with zero second ints.
     */
    static final int[] glyphRows46 = {
            0b00110000, 0b11000000,
            0b00110000, 0b11000000,
            0b00011001, 0b10000000,
            0b00011001, 0b10000000,
            0b00011001, 0b10000000,
            0b00011001, 0b10000000,
            0b00001111, 0b00000000,
            0b00001111, 0b00000000,
            0b00000110, 0b00000000,
            0b00000110, 0b00000000,
            0b00000110, 0b00000000,
            0b00000110, 0b00000000,
            0b00000110, 0b00000000,
            0b00000110, 0b00000000,
    };
    /**
     * Entry 46, the last index: rangeLetters' 26 codes from base 21 end here, at 21 + 25.
     */
    static final int[] glyphRows47 = {
            0b00111111,
            0b00111111,
            0b00000111,
            0b00000110,
            0b00000110,
            0b00001110,
            0b00001100,
            0b00001100,
            0b00001100,
            0b00011100,
            0b00011000,
            0b00111000,
            0b00111111,
            0b00111111,
    };

    /**
     * Entries are found by position, indices 0 to 46. Inserting or removing one shifts every later
     * index, while the fourth arguments of the Segments below stay fixed. In each Item the first
     * two numbers are equal, and the third is the ints per row of its array: 1 where the first
     * number is 4 to 8, and 2 where it is 9 to 14.
     */
    static final Item[] glyphSpecs = {
            new Item(12, 12, 2, glyphRows01),
            new Item(5, 5, 1, glyphRows02),
            new Item(7, 7, 1, glyphRows03),
            new Item(14, 14, 2, glyphRows04),
            new Item(4, 4, 1, glyphRows05),
            new Item(10, 10, 2, glyphRows06),
            new Item(4, 4, 1, glyphRows07),
            new Item(8, 8, 1, glyphRows08),
            new Item(4, 4, 1, glyphRows09),
            new Item(6, 6, 1, glyphRows10),
            new Item(9, 9, 2, glyphRows11),
            new Item(9, 9, 2, glyphRows12),
            new Item(9, 9, 2, glyphRows13),
            new Item(9, 9, 2, glyphRows14),
            new Item(9, 9, 2, glyphRows15),
            new Item(9, 9, 2, glyphRows16),
            new Item(9, 9, 2, glyphRows17),
            new Item(9, 9, 2, glyphRows18),
            new Item(9, 9, 2, glyphRows19),
            new Item(9, 9, 2, glyphRows20),
            new Item(4, 4, 1, glyphRows21),
            new Item(9, 9, 2, glyphRows22),
            new Item(8, 8, 1, glyphRows23),
            new Item(8, 8, 1, glyphRows24),
            new Item(8, 8, 1, glyphRows25),
            new Item(7, 7, 1, glyphRows26),
            new Item(7, 7, 1, glyphRows27),
            new Item(8, 8, 1, glyphRows28),
            new Item(8, 8, 1, glyphRows29),
            new Item(4, 4, 1, glyphRows30),
            new Item(7, 7, 1, glyphRows31),
            new Item(8, 8, 1, glyphRows32),
            new Item(7, 7, 1, glyphRows33),
            new Item(10, 10, 2, glyphRows34),
            new Item(8, 8, 1, glyphRows35),
            new Item(8, 8, 1, glyphRows36),
            new Item(9, 9, 2, glyphRows37),
            new Item(8, 8, 1, glyphRows38),
            new Item(8, 8, 1, glyphRows39),
            new Item(8, 8, 1, glyphRows40),
            new Item(8, 8, 1, glyphRows41),
            new Item(8, 8, 1, glyphRows42),
            new Item(9, 9, 2, glyphRows43),
            new Item(12, 12, 2, glyphRows44),
            new Item(10, 10, 2, glyphRows45),
            new Item(10, 10, 2, glyphRows46),
            new Item(8, 8, 1, glyphRows47),
    };

    /**
     * Each Segment below names the one above it, and Java rejects a simple-name reference to a
     * static field declared later, so this one must come first. Its 26 codes from base 21 reach
     * index 46, and its last argument is null.
     */
    static final Segment rangeLetters = new Segment(0x41, 0x5A, glyphSpecs, 21, null);
    /**
     * 16 codes, 0x2B to 0x3A, from base 5, covering indices 5 to 20, just below rangeLetters' base
     * of 21. Codes 0x3B to 0x40 fall in no segment.
     */
    static final Segment rangeSymbols = new Segment(0x2B, 0x3A, glyphSpecs, 5, rangeLetters);
    /**
     * A single code at base 4. The codes 0x28 to 0x2A before rangeSymbols fall in no segment, so
     * they get the 2-column gap.
     */
    static final Segment rangeQuote39 = new Segment(0x27, 0x27, glyphSpecs, 4, rangeSymbols);
    /**
     * A single code at base 3; 0x26 lies in no segment.
     */
    static final Segment rangeSymbol37 = new Segment(0x25, 0x25, glyphSpecs, 3, rangeQuote39);
    /**
     * A single code at base 2; 0x23 and 0x24 lie in no segment.
     */
    static final Segment rangeQuote34 = new Segment(0x22, 0x22, glyphSpecs, 2, rangeSymbol37);
    /**
     * Two codes at base 0, indices 0 and 1; 0x21 lies in no segment. This is the only Segment
     * handed to the Block, and the others are reached from it through the chain of last arguments.
     * The bases 0, 2, 3, 4, 5 and 21 each add the previous segment's code count, for 47 codes in
     * all.
     */
    static final Segment rangeControl = new Segment(0x1F, 0x20, glyphSpecs, 0, rangeQuote34);
    /**
     * drawGlyph draws font.rowEnd rows, and every array above holds 14. Bytes above 0x5A, and any
     * byte of 0x80 or more (negative after sign extension), find no segment in this chain.
     */
    static final Block fontDefault = new Block(0, 14, 14, 1, 1, rangeControl, 0, 0, 0);
}
