package com.ralrevio.support.rflkt.font;

/** GlyphTextRenderer table for font 28 (Font.SYSTEM39): 39 rows. */
final class Mode28FontTable {
    static final LookupTables.Block font = RasterFontTables.build(39);

    private Mode28FontTable() {
    }
}
