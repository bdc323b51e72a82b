package com.ralrevio.support.rflkt.font;

/**
 * GlyphTextRenderer table for every font without its own table: 16 rows, between the 14-row
 * (font 6) and 20-row (font 5) tables.
 */
final class DefaultFontTable {
    static final LookupTables.Block metrics = RasterFontTables.build(16);

    private DefaultFontTable() {
    }
}
