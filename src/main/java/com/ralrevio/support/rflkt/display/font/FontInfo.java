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
     * Ids 0 to 4 map to shared font instances, and smallerFontId walks this range downward. Other
     * ids return null, which drawText rejects.
     */
    public static FontInfo forFontId(int fontId) {
        switch (fontId) {
            case 0:
                return WriteRequest.INSTANCE;
            case 1:
                return AppInfo.INSTANCE;
            case 2:
                return DoubleTapAction.INSTANCE;
            case 3:
                return AppStorage.INSTANCE;
            case 4:
                return FontId4Info.INSTANCE;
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
