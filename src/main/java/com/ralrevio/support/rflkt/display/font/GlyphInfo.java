/*
 * Holds one glyph's pixel width and the start of its bitmap data.
 */
package com.ralrevio.support.rflkt.display.font;

class GlyphInfo {
    public final int width;
    public final int dataOffset;

    public GlyphInfo(int width, int dataOffset) {
        this.width = width;
        this.dataOffset = dataOffset;
    }
}
