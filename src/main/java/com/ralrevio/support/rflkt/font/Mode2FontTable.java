package com.ralrevio.support.rflkt.font;

/** GlyphTextRenderer table for font 2 (Font.SYSTEM26): 26 rows. */
final class Mode2FontTable {
    static final LookupTables.Block font = RasterFontTables.build(26);

    private Mode2FontTable() {
    }
}
