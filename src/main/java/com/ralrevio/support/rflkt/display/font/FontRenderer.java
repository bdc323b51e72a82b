/*
 * Shared glyph drawing for FontInfo fonts. A glyph's bitmap starts at its dataOffset in the font's
 * int array, one byte per element read most significant bit first, with each row padded to a whole
 * byte; set bits paint. Characters outside firstChar..lastChar, or with zero width, are drawn as a
 * space. Digits are centered within the font's fixed width. smallerFontId supplies the step-down
 * order used by BitmapFontRenderer's fitting loop.
 */
package com.ralrevio.support.rflkt.display.font;

import android.content.Context;

import androidx.annotation.NonNull;

import app.display2.DisplayPage;
import app.display2.Frame;

import com.ralrevio.support.rflkt.display.DisplayPageRenderer;

abstract class FontRenderer extends DisplayPageRenderer {

    public FontRenderer(@NonNull Context context, @NonNull DisplayPage elements) {
        super(context, elements);
    }

    /**
     * Clipping is horizontal only, with an inclusive right edge; a null bounds or one of zero
     * width disables it. The advance returned is width plus centerDelta, so digits always advance
     * by the font width. Example: width 8 and a '1' of width 4 shift x by 2 and return 8.
     */
    protected final int drawCharacter(final int ch, int x, int y, Frame bounds,
                                      @NonNull FontInfo font, int color, boolean bold) {
        int code = ch;

        if (code < font.getFirstChar() || code > font.getLastChar())
            code = ' ';

        int charIndex = code - font.getFirstChar();
        int width = font.getGlyphs()[charIndex].width;
        int height = font.getHeight();

        if (width == 0) {
            code = ' ';
            charIndex = ' ' - font.getFirstChar();
            width = font.getGlyphs()[charIndex].width;
        } else {
            charIndex = code - font.getFirstChar();
        }

        int centerDelta = 0;
        if (code >= '0' && code <= '9') {
            centerDelta = font.getWidth() - width;
            x += centerDelta / 2;
        }

        int bit = 8 - 1;
        int dataIndex = font.getGlyphs()[charIndex].dataOffset;
        int[] fd = font.getBitmapData();
        int b = fd[dataIndex++];

        boolean isBoundsMax = (bounds != null) && (bounds.getWidth() != 0);
        boolean existsAt = true, existsAt2 = false;

        // draw the glyph bitmap at (x,y)
        for (int sy = 0; sy < height; ++sy) {
            for (int sx = 0; sx < width; ++sx) {
                existsAt = true;
                existsAt2 = bold;

                if (isBoundsMax) {
                    int sxx = sx + x;
                    existsAt = (sxx >= bounds.getX()) && (sxx <= bounds.getX() + bounds.getWidth());
                    sxx++;
                    existsAt2 = (sxx >= bounds.getX()) && (sxx <= bounds.getX() + bounds.getWidth()) && bold;
                }

                // A set bit paints here, the opposite of the Arial Bold tables.
                if (existsAt && ((b >> bit) & 1) > 0) {
                    setPixel(sx + x, sy + y, color);
                    if (existsAt2) {
                        setPixel(sx + x + 1, sy + y, color);
                    }
                }

                if (bit == 0) {
                    b = fd[dataIndex++];
                    bit = 7;
                } else {
                    bit--;
                }
            }

            // A partly used byte is skipped so the next row begins on a byte boundary.
            if (bit != 7) {
                b = fd[dataIndex++];
                bit = 7;
            }
        }

        return width + centerDelta;
    }

    /*
     * Draws one character for vertically stacked text, also clipping rows to the bounds,
     * and returns the font height as the vertical advance.
     */
    protected final int drawCharacterVertical(final int ch, int x, int y, Frame bounds,
                                              @NonNull FontInfo fi, int color, boolean bold) {
        int code = ch;

        if (code < fi.getFirstChar() || code > fi.getLastChar())
            code = ' ';

        int charIndex = code - fi.getFirstChar();
        int width = fi.getGlyphs()[charIndex].width;
        int height = fi.getHeight();

        if (width == 0) {
            code = ' ';
            charIndex = ' ' - fi.getFirstChar();
            width = fi.getGlyphs()[charIndex].width;
        } else {
            charIndex = code - fi.getFirstChar();
        }

        if (code >= '0' && code <= '9') {
            // Digits are centered in the fixed width, but the return value is the font height, so
            // the shift does not affect the advance.
            x += (fi.getWidth() - width) / 2;
        }

        int bit = 8 - 1;
        int dataIndex = fi.getGlyphs()[charIndex].dataOffset;
        int[] fd = fi.getBitmapData();
        int b = fd[dataIndex++];

        boolean isBoundsMax = (bounds != null) && (bounds.getWidth() != 0);
        boolean existsAt = true, existsAt2 = false;

        // draw the glyph bitmap at (x,y)
        for (int sy = 0; sy < height; ++sy) {
            for (int sx = 0; sx < width; ++sx) {
                existsAt = true;
                existsAt2 = bold;

                if (isBoundsMax) {
                    int sxx = sx + x;
                    existsAt = (sxx >= bounds.getX()) && (sxx <= bounds.getX() + bounds.getWidth());
                    sxx++;
                    existsAt2 = (sxx >= bounds.getX()) && (sxx <= bounds.getX() + bounds.getWidth()) && bold;
                    // Rows are clipped only when bounds has a nonzero height, with the bottom edge
                    // y+height inclusive.
                    int syy = sy + y;
                    if (bounds.getHeight() != 0)
                        existsAt = existsAt && (syy >= bounds.getY()) && (syy <= bounds.getY() + bounds.getHeight());
                }

                if (existsAt && ((b >> bit) & 1) > 0) {
                    setPixel(sx + x, sy + y, color);
                    if (existsAt2) {
                        setPixel(sx + x + 1, sy + y, color);
                    }
                }

                if (bit == 0) {
                    b = fd[dataIndex++];
                    bit = 7;
                } else {
                    bit--;
                }
            }

            if (bit != 7) {
                b = fd[dataIndex++];
                bit = 7;
            }
        }

        return height;
    }

    /**
     * Steps ids 4 to 3 to 2 to 1 to 0. Id 0 and unknown ids map to 0, which ends the caller's loop
     * because it requires an id above 0.
     */
    protected final int smallerFontId(int fontId) {
        switch (fontId) {
            case 0:
                return 0;
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
        }

        return 0;
    }

    /**
     * Holds the total width in pixels and the number of characters with no usable glyph.
     */
    public static class TextMetrics {
        int width;
        int missingCount;
    }
}
