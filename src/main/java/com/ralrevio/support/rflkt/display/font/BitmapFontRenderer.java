/*
 * Draws text with FontInfo glyph sets. When the string is too wide or uses glyphs the font lacks,
 * it steps down through smaller font ids. measureText totals advances with 2-pixel gaps, and
 * digits use the font's fixed width so numbers keep their alignment. Text is drawn either
 * horizontally with drawCharacter or stacked downward with drawCharacterVertical, chosen by the
 * alignment.
 */
package com.ralrevio.support.rflkt.display.font;

import android.content.Context;

import androidx.annotation.NonNull;

import app.display2.Alignment;
import app.display2.DisplayPage;
import app.display2.Frame;
import app.display2.StringElement;

public class BitmapFontRenderer extends FontRenderer {

    public BitmapFontRenderer(Context context, DisplayPage elements) {
        super(context, elements);
    }

    /**
     * Digits count the fixed font width; other characters count their glyph width. A character
     * whose index is outside the glyph array is counted missing and adds nothing. Each counted
     * character adds a 2-pixel gap; the trailing gap is removed, and bold adds 1. Example: "1A"
     * with width 8 and an 'A' glyph of 6 gives 10+8-2=16, or 17 bold.
     */
    private TextMetrics measureText(byte[] s, @NonNull FontInfo font, boolean isBold) {
        int size = s.length;

        TextMetrics m = new TextMetrics();
        m.width = 0;
        m.missingCount = 0;
        for (int i = 0; i < size; ++i) {
            int nb = s[i] - font.getFirstChar();
            int width;
            if ((s[i] >= '0') && (s[i] <= '9')) {
                width = font.getWidth();
            } else {
                try {
                    width = font.getGlyphs()[nb].width;
                    if (width == 0) {
                        m.missingCount++;
                    }
                } catch (Exception e) {
                    m.missingCount++;
                    continue;
                }
            }
            width += 2;
            m.width += width;
        }
        m.width -= 2;

        if (isBold)
            m.width += 1;

        return m;
    }

    @Override
    protected boolean drawText(@NonNull StringElement e) {
        byte[] s = e.getValue().getBytes();

        int fontId = e.getFont();

       if (fontId == 255)
            throw new AssertionError("Invalid font " + e.getFont());

        FontInfo font = FontInfo.forFontId(fontId);
        if (font == null)
            throw new AssertionError("No FontInfo defined for " + fontId);

        TextMetrics m = measureText(s, font, e.isBold());

        final int originalHeight = font.getHeight();

        Frame bounds = e.getFrame();

        int bestFontId = 255;
        int bestMissedCount = 255;
        // Tries each smaller id until a font fits with no missing glyphs, or id 0 is reached.
        // Among fonts that fit, it keeps the one with the fewest missing glyphs. Example: id 3 too
        // wide tries 2, then 1, then 0.
        while ((fontId > 0) && ((m.width > bounds.getWidth()) || (m.missingCount > 0))) {
            fontId = smallerFontId(fontId);
            font = FontInfo.forFontId(fontId);
            m = measureText(s, font, e.isBold());
            if (m.width <= bounds.getWidth()) {
                if (m.missingCount < bestMissedCount) {
                    bestFontId = fontId;
                    bestMissedCount = m.missingCount;
                }
            }
        }

        // If the last font tried still lacks glyphs, the best fitting candidate is used instead.
        // Otherwise the last font is kept, even if it is too wide.
        if ((m.missingCount > 0) && (bestFontId != 255)) {
            font = FontInfo.forFontId(bestFontId);
            m = measureText(s, font, e.isBold());
        }

        int size = s.length;
        int y = e.getFrame().getY();

        // When the font shrank, the text moves down. Example: original height 26 and final height
        // 19 give a delta of 7, so y += 3 + 2 = 5.
        int heightDelta = originalHeight - font.getHeight();
        if (heightDelta > 0)
            y += (heightDelta / 2) + 2;

        int x1 = bounds.getX();
        int a = e.getAlign();

        // Vertical alignments stack characters downward by the font height. Align 4 centers each
        // glyph in the frame width, 5 right-aligns it, and others keep the left edge.
        if (Alignment.isVertical(a)) {
            bounds.getY();
            for (int i = 0; i < size; ++i) {
                byte c = s[i];
                int charIndex = c - font.getFirstChar();
                if ((charIndex < 0) || (charIndex >= font.getGlyphs().length))
                    charIndex = ' ' - font.getFirstChar();
                if (a == 4) {
                    x1 = bounds.getX() + (bounds.getWidth() - font.getGlyphs()[charIndex].width) / 2;
                } else if (a == 5) {
                    x1 = bounds.getX() + bounds.getWidth() - font.getGlyphs()[charIndex].width -
                            (e.isBold() ? 2 : 1);
                }
                int h = drawCharacterVertical(c, x1, y, bounds, font, e.getColor(), e.isBold());
                y = y + h;
            }
        } else {
            if (a == 1) {
                x1 = bounds.getX() + (bounds.getWidth() - m.width) / 2;
            } else if (a == 2) {
                x1 = e.getFrame().getX() + bounds.getWidth() - m.width;
            }

            for (int i = 0; i < size; ++i) {
                byte c = s[i];
                int w = drawCharacter(c, x1, y, bounds, font, e.getColor(), e.isBold());
                // The 2-pixel gap matches the one measureText adds, so center and right alignment
                // line up.
                x1 = x1 + w + 2;
            }
        }
        return true;
    }
}
