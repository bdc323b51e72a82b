package com.ralrevio.support.rflkt.display.font;

/**
 * width is the digit cell used for centering. height is the row count per glyph. glyphs are
 * indexed by character minus firstChar.
 */
class FontInfo {
    public final int width;
    public final int height;
    public final char firstChar;
    public final char lastChar;
    public final GlyphInfo[] glyphs;
    public final int[] bitmapData;

    public FontInfo(int width, int height, char firstChar, char lastChar, GlyphInfo[] glyphs, int[] bitmapData) {
        this.width = width;
        this.height = height;
        this.firstChar = firstChar;
        this.lastChar = lastChar;
        this.glyphs = glyphs;
        this.bitmapData = bitmapData;
    }

    /**
     * Ids 0 to 4 are the system fonts System10, System19, System26, System33 and System48
     * (Font.SYSTEM10..SYSTEM48), built once per height by GlyphRasterizer; smallerFontId walks
     * this range downward. Other ids return null, which drawText rejects.
     */
    public static FontInfo forFontId(int fontId) {
        switch (fontId) {
            case 0:
                return GlyphRasterizer.fontInfo(10);
            case 1:
                return GlyphRasterizer.fontInfo(19);
            case 2:
                return GlyphRasterizer.fontInfo(26);
            case 3:
                return GlyphRasterizer.fontInfo(33);
            case 4:
                return GlyphRasterizer.fontInfo(48);
        }
        return null;
    }

    public GlyphInfo[] getGlyphs() {
        return glyphs;
    }

    public int[] getBitmapData() {
        return bitmapData;
    }

    public char getLastChar() {
        return lastChar;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public char getFirstChar() {
        return firstChar;
    }
}
