/*
 * Draws text elements with Arial Bold glyph tables loaded lazily from raw resources and cached one
 * list per point size. drawText turns the string into ASCII bytes and resolves the font id to a
 * glyph list. It then measures the total advance for center or right alignment and draws glyphs
 * left to right, advancing by each glyph's width. Each glyph record holds its height, its width,
 * then row bits where a cleared bit paints. The lists are indexed by character code minus 32.
 */
package com.ralrevio.support.rflkt.display.font;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;

import app.display2.DisplayPage;
import app.display2.Frame;
import app.display2.StringElement;
import com.ralrevio.boltcompanion.R;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class ArialBoldRenderer extends FontRenderer {

    /**
     * Each list is null until its size is first requested, then reused for the rest of this
     * renderer's life.
     */
    private List<byte[]> arialBold12;
    private List<byte[]> arialBold14;
    private List<byte[]> arialBold16;
    private List<byte[]> arialBold18;
    private List<byte[]> arialBold24;
    private List<byte[]> arialBold30;
    private List<byte[]> arialBold36;
    private List<byte[]> arialBold42;
    private List<byte[]> arialBold52;
    private List<byte[]> arialBold62;
    private List<byte[]> arialBold76;
    private List<byte[]> arialBold94;
    boolean enabled = false;

    public ArialBoldRenderer(Context context, DisplayPage elements) {
        super(context, elements);
    }

    /**
     * Maps font ids to point sizes. Ids 2 and 20 share the 24pt table, and 22 and 28 share the
     * 36pt table. Any other id returns null, which drawText logs and reports as false.
     */
    private List<byte[]> getFontData(int fontId) {
        Resources r = getContext().getResources();

        // arialbold fonts only have even sizes
        switch (fontId) {
            case 5:
                if (arialBold12 == null)
                    arialBold12 = FontDataLoader.readResource(r, R.raw.arialbold12pt);
                return arialBold12;

            case 6:
                if (arialBold14 == null)
                    arialBold14 = FontDataLoader.readResource(r, R.raw.arialbold14pt);
                return arialBold14;

            case 7:
                if (arialBold16 == null)
                    arialBold16 = FontDataLoader.readResource(r, R.raw.arialbold16pt);
                return arialBold16;

            case 19:
                if (arialBold18 == null)
                    arialBold18 = FontDataLoader.readResource(r, R.raw.arialbold18pt);
                return arialBold18;

            case 2:
            case 20:
                if (arialBold24 == null)
                    arialBold24 = FontDataLoader.readResource(r, R.raw.arialbold24pt);
                return arialBold24;

            case 21:
                if (arialBold30 == null)
                    arialBold30 = FontDataLoader.readResource(r, R.raw.arialbold30pt);
                return arialBold30;

            case 22:
            case 28:
                if (arialBold36 == null)
                    arialBold36 = FontDataLoader.readResource(r, R.raw.arialbold36pt);
                return arialBold36;

            case 23:
                if (arialBold42 == null)
                    arialBold42 = FontDataLoader.readResource(r, R.raw.arialbold42pt);
                return arialBold42;

            case 24:
                if (arialBold52 == null)
                    arialBold52 = FontDataLoader.readResource(r, R.raw.arialbold52pt);
                return arialBold52;

            case 25:
                if (arialBold62 == null)
                    arialBold62 = FontDataLoader.readResource(r, R.raw.arialbold62pt);
                return arialBold62;

            case 26:
                if (arialBold76 == null)
                    arialBold76 = FontDataLoader.readResource(r, R.raw.arialbold76pt);
                return arialBold76;

            case 27:
                if (arialBold94 == null)
                    arialBold94 = FontDataLoader.readResource(r, R.raw.arialbold94pt);
                return arialBold94;

        }

        return null;
    }

    /**
     * Record layout: g[0] is height, g[1] is width, and bitmap bytes start at g[2], read most
     * significant bit first. When bounds has a nonzero width, columns are clipped horizontally,
     * with the right edge x+width inclusive. Bold repeats each pixel one column to the right.
     * Characters below 32 throw on the list lookup. The returned advance is the plain width,
     * without the bold column.
     */
    private int drawGlyph(int c, int x, int y, Frame bounds, List<byte[]> a, int color, boolean bold) {
        byte[] g = a.get(c - 32);
        int h = g[0];
        int w = g[1];
        byte b = g[2];
        int dix = 3;
        int bix = 8 - 1;

        boolean isBoundsMax = (bounds != null) && (bounds.getWidth() != 0);

        // draw the glyph bitmap at (x,y)
        for (int sy = 0; sy < h; ++sy) {
            for (int sx = 0; sx < w; ++sx) {

                boolean onscreen = true;
                boolean onscreen2 = bold;

                if (isBoundsMax) {
                    int sxx = sx + x;
                    onscreen = (sxx >= bounds.getX()) && (sxx <= bounds.getX() + bounds.getWidth());
                    sxx++;
                    onscreen2 = (sxx >= bounds.getX()) && (sxx <= bounds.getX() + bounds.getWidth()) && bold;
                }

                if (onscreen) {
                    // Unlike the FontInfo fonts, a zero bit here means ink.
                    if (((b >> bix) & 1) == 0) {
                        setPixel(sx + x, sy + y, color);
                        if (onscreen2) {
                            setPixel(sx + x + 1, sy + y, color);
                        }
                    }
                }

                // After bit 0 of a byte is used, the next byte is loaded. A read past the record's
                // end is caught and leaves b unchanged.
                if (bix == 0) {
                    try {
                        b = g[dix++];
                    } catch (Exception e) {
                    }
                    bix = 7;
                } else {
                    bix--;
                }
            }

            // Each row starts on a fresh byte, so a partly used byte is skipped. Example: width 5
            // uses bits 7 to 3, then jumps to the next byte.
            if (bix != 7) {
                try {
                    b = g[dix++];
                } catch (Exception e) {
                }
                bix = 7;
            }
        }

        return w;
    }

    /**
     * Sums the glyph widths of the first size bytes and counts zero-width glyphs as missing. Bold
     * does not change the measured width here.
     */
    private TextMetrics measureText(int size, byte[] s, List<byte[]> fd, boolean bold) {
        TextMetrics m = new TextMetrics();
        m.width = 0;
        m.missingCount = 0;
        for (int i = 0; i < size; ++i) {
            byte[] g = fd.get(s[i] - 32);
            int w = g[1];
            if (w == 0) {
                m.missingCount++;
            }
            m.width += w;
        }
        return m;
    }

    @Override
    protected boolean drawText(@NonNull StringElement e) {
        // Characters outside ASCII are encoded by getBytes as '?', so they draw as that glyph.
        byte[] s = e.getValue().getBytes(StandardCharsets.US_ASCII);
        int size = s.length;
        int x = e.getFrame().getX();
        int y = e.getFrame().getY();
        int fontId = e.getFont();

        if (fontId == 255)
            throw new AssertionError("Invalid font " + e.getFont());

        List<byte[]> fd = getFontData(fontId);
        if (fd == null) {
            LOG.error("drawElementStringEcho fontEchoFontID", fontId, "returned null");
            return false;
        }

        TextMetrics m = measureText(size, s, fd, e.isBold());
        int x1 = e.getFrame().getX();
        // Align 1 centers and 2 right-aligns; any other value keeps the left edge. Example: frame
        // x=10, width 100, text 40 gives x1=40 when centered and 70 when right-aligned. Text wider
        // than the frame starts left of it.
        if (e.getAlign() == 1) {
            x1 = e.getFrame().getX() + (e.getFrame().getWidth() - m.width) / 2;
        } else if (e.getAlign() == 2) {
            x1 = e.getFrame().getX() + e.getFrame().getWidth() - m.width;
        }
        for (int i = 0; i < size; ++i) {
            int w = drawGlyph(s[i], x1, y, e.getFrame(), fd, e.getColor(), e.isBold());
            x1 += w;
        }
        return true;
    }
}
