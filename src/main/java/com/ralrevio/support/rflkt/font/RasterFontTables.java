/*
 * Turns the glyphs rasterized at one pixel height into a lookup block. Each glyph becomes one item
 * packed at ceil(width / 8) bytes per row. All items hang off a single segment running from
 * FIRST_CHAR to LAST_CHAR, so item order must follow code order, and the block uses the height as
 * its row count.
 */
package com.ralrevio.support.rflkt.font;

import androidx.annotation.NonNull;

import com.ralrevio.support.rflkt.display.font.GlyphRasterizer;

/**
 * Builds GlyphTextRenderer font tables (one segment over printable ASCII) from the system font
 * glyphs GlyphRasterizer draws at a given pixel height.
 */
final class RasterFontTables {

    private RasterFontTables() {
    }

    @NonNull
    static LookupTables.Block build(int pixelHeight) {
        GlyphRasterizer.Glyph[] glyphs = GlyphRasterizer.rasterize(pixelHeight);
        LookupTables.Item[] items = new LookupTables.Item[glyphs.length];
        for (int i = 0; i < glyphs.length; i++) {
            GlyphRasterizer.Glyph g = glyphs[i];
            // Rounds the width up to whole bytes: width 9 gives (9 + 7) / 8 = 2, and width 8 gives
            // 1.
            int bytesPerRow = (g.width + 7) / 8;
            items[i] = new LookupTables.Item(g.width, g.width, bytesPerRow, GlyphRasterizer.packRows(g));
        }
        LookupTables.Segment segment = new LookupTables.Segment(GlyphRasterizer.FIRST_CHAR,
                GlyphRasterizer.LAST_CHAR, items, 0, null);
        // Clamps a height of zero or below to 1, so the block never declares zero rows.
        int h = Math.max(1, pixelHeight);
        return new LookupTables.Block(0, h, h, 1, 1, segment, 0, GlyphRasterizer.digitWidth(glyphs), h);
    }
}
