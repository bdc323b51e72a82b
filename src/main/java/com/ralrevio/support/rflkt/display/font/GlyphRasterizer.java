package com.ralrevio.support.rflkt.display.font;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.SparseArray;

import androidx.annotation.NonNull;

/**
 * Builds the display's system fonts (System10, System19, ... by pixel height) by drawing the
 * printable ASCII characters of the platform's bold sans-serif face at that height, one
 * monochrome glyph per character. Results are cached per height.
 */
public final class GlyphRasterizer {

    public static final char FIRST_CHAR = ' ';
    public static final char LAST_CHAR = '~';

    /** One glyph: ink[row][column], height rows of width columns. */
    public static final class Glyph {
        public final int width;
        @NonNull public final boolean[][] ink;

        Glyph(int width, @NonNull boolean[][] ink) {
            this.width = width;
            this.ink = ink;
        }
    }

    @NonNull
    private static final SparseArray<Glyph[]> GLYPHS = new SparseArray<>();
    @NonNull
    private static final SparseArray<FontInfo> FONT_INFOS = new SparseArray<>();

    private GlyphRasterizer() {
    }

    /**
     * Glyphs for FIRST_CHAR..LAST_CHAR, each pixelHeight rows tall and at least one column wide.
     */
    @NonNull
    public static synchronized Glyph[] rasterize(int pixelHeight) {
        Glyph[] glyphs = GLYPHS.get(pixelHeight);
        if (glyphs != null) {
            return glyphs;
        }
        final int h = Math.max(1, pixelHeight);
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        paint.setTextSize(h);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;
        if (textHeight > 0) {
            // Scale so ascent plus descent fill the height.
            paint.setTextSize(h * (float) h / textHeight);
            fm = paint.getFontMetrics();
        }
        float baseline = -fm.ascent > 0 ? -fm.ascent : h * 0.8f;

        glyphs = new Glyph[LAST_CHAR - FIRST_CHAR + 1];
        for (char c = FIRST_CHAR; c <= LAST_CHAR; c++) {
            String s = String.valueOf(c);
            int w = Math.round(paint.measureText(s));
            w = Math.max(1, Math.min(w, 4 * h));
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            new Canvas(bmp).drawText(s, 0, baseline, paint);
            int[] px = new int[w * h];
            bmp.getPixels(px, 0, w, 0, 0, w, h);
            bmp.recycle();
            boolean[][] ink = new boolean[h][w];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    ink[y][x] = Color.alpha(px[y * w + x]) >= 128;
                }
            }
            glyphs[c - FIRST_CHAR] = new Glyph(w, ink);
        }
        GLYPHS.put(pixelHeight, glyphs);
        return glyphs;
    }

    /** Widest digit, the cell digits are centred in so numbers keep their width. */
    public static int digitWidth(@NonNull Glyph[] glyphs) {
        int max = 1;
        for (char c = '0'; c <= '9'; c++) {
            max = Math.max(max, glyphs[c - FIRST_CHAR].width);
        }
        return max;
    }

    /**
     * Packs glyph rows as BitmapFontRenderer reads them: one byte per int, most significant bit
     * first, set bit = ink, every row starting on a new byte.
     */
    @NonNull
    public static int[] packRows(@NonNull Glyph glyph) {
        int bytesPerRow = (glyph.width + 7) / 8;
        int h = glyph.ink.length;
        int[] data = new int[bytesPerRow * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < glyph.width; x++) {
                if (glyph.ink[y][x]) {
                    data[y * bytesPerRow + x / 8] |= 0x80 >> (x % 8);
                }
            }
        }
        return data;
    }

    /** The system font of the given pixel height as FontInfo. */
    @NonNull
    static synchronized FontInfo fontInfo(int pixelHeight) {
        FontInfo info = FONT_INFOS.get(pixelHeight);
        if (info != null) {
            return info;
        }
        Glyph[] glyphs = rasterize(pixelHeight);
        GlyphInfo[] infos = new GlyphInfo[glyphs.length];
        int total = 0;
        for (Glyph g : glyphs) {
            total += ((g.width + 7) / 8) * g.ink.length;
        }
        // FontRenderer reads one element past a glyph's last row, so one spare element follows.
        int[] bitmapData = new int[total + 1];
        int offset = 0;
        for (int i = 0; i < glyphs.length; i++) {
            int[] rows = packRows(glyphs[i]);
            infos[i] = new GlyphInfo(glyphs[i].width, offset);
            System.arraycopy(rows, 0, bitmapData, offset, rows.length);
            offset += rows.length;
        }
        info = new FontInfo(digitWidth(glyphs), Math.max(1, pixelHeight), FIRST_CHAR, LAST_CHAR, infos, bitmapData);
        FONT_INFOS.put(pixelHeight, info);
        return info;
    }
}
