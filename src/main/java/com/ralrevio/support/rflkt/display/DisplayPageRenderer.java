/*
 * Rasterizes a display page into a 128x128 grid of color indices and then into an Android ARGB
 * bitmap. The constructor walks the page's element copy right away, recursing into groups, and
 * paints strings, bitmaps and rectangles into the shared pixels array through setPixel. Text
 * drawing is left to subclasses via drawText. Because this rendering runs inside the base
 * constructor, subclass field initializers have not run yet when drawText is first called.
 * renderImage picks a subclass by number and calls toBitmap, which converts each painted cell with
 * NamedColor.toArgb.
 */
package com.ralrevio.support.rflkt.display;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import app.display2.BitmapElement;
import app.display2.DisplayElement;
import app.display2.DisplayPage;
import app.display2.Frame;
import app.display2.GroupElement;
import app.display2.NamedColor;
import app.display2.RectElement;
import app.display2.StringElement;
import app.log.PrefixLogger;

import com.ralrevio.support.rflkt.display.font.ArialBoldRenderer;
import com.ralrevio.support.rflkt.display.font.BitmapFontRenderer;
import com.ralrevio.support.rflkt.font.GlyphTextRenderer;

import java.util.Collection;

public abstract class DisplayPageRenderer {
    private static final int WIDTH = 128;
    private static final int HEIGHT = 128;

    protected static final PrefixLogger LOG = new PrefixLogger("DisplayPageRenderer");

    /**
     * Indexed [x][y]; a null cell means no element painted it. Later writes overwrite earlier
     * ones, so element order in the page is painting order.
     */
    private final Integer[][] pixels = new Integer[WIDTH][HEIGHT];

    @NonNull
    private final Context context;

    protected DisplayPageRenderer(@NonNull Context context, @NonNull DisplayPage elements) {
        this.context = context;

        // All drawing happens here, before any subclass constructor body runs, so drawText must
        // not depend on state a subclass sets up after super returns.
        renderElements(elements.getElementsCopy());
    }

    private int getHeight() {
        return HEIGHT;
    }

    private int getWidth() {
        return WIDTH;
    }

    /**
     * Pixels are packed two bits each, row by row, with the lowest bit pair of each byte first.
     * Only cells whose value differs from the element's transparent color are written.
     */
    private void drawBitmapData(@NonNull BitmapElement e) {
        if (!e.isVisible())
            return;

        byte[] bmap = e.getDecodedValue();
        if ((bmap == null) || (bmap.length == 0))
            return;

        Frame f = e.getFrame();
        int h = f.getHeight();

        for (int y = 0; y < h; ++y) {
            int w = f.getWidth();

            for (int x = 0; x < w; ++x) {
                // Example: width 10, x=3, y=1 gives bit 26, so byte 3 at bit 2, mask 0b1100, and
                // the value is (v & 12) >> 2.
                int bitNumber = (y * w) * 2 + x * 2;
                int ix = bitNumber >> 3;        // index of byte
                byte v = bmap[ix];
                int bix = bitNumber & 7;        // bit index
                int mask = 3 << bix;
                int pixelValue = (v & mask) >> bix;
                if (pixelValue != e.getTransparentColor()) {
                    setPixel(f.getX() + x, f.getY() + y, pixelValue);
                }
            }
        }
    }

    /**
     * An out-of-range x or y throws inside the array access; it is caught and logged, so an
     * element that is partly off-screen still draws its on-screen part.
     */
    protected final void setPixel(int x, int y, int v) {
        try {
            pixels[x][y] = v;
        } catch (Exception e) {
            LOG.error("lib_lcd_setPixel", e.getMessage());
        }
    }

    /**
     * A fill color of 4 skips the fill. The outline is stroked after the fill, so the border sits
     * on top of it.
     */
    private void drawRectElement(@NonNull RectElement e) {
        Frame f = e.getFrame();
        int fc = e.getFillColor();
        if (fc != 4) {
            fillRect(f, fc);
        }
        strokeRect(f, e.getColor());
    }

    /**
     * Elements are drawn in collection order; a group's children are drawn in place, at its
     * position in the list. Element types not matched here are ignored.
     */
    private void renderElements(@NonNull Collection<DisplayElement> elements) {
        for (DisplayElement e : elements) {

            if (e instanceof StringElement) {
                drawText((StringElement)e);

            } else if (e instanceof BitmapElement) {
                BitmapElement b = (BitmapElement) e;
                drawBitmapData(b);

            } else if (e instanceof RectElement) {
                drawRectElement((RectElement)e);

            } else if (e instanceof GroupElement) {
                renderElements(((GroupElement) e).getElements());
            }
        }
    }

    /**
     * Paints four one-pixel strips: top, bottom, right and left. Example: (0,0,5,3) paints rows 0
     * and 2 and columns 4 and 0.
     */
    private void drawFrame(int x, int y, int w, int h, int c) {
        fillArea(x, y, w, 1, c);
        fillArea(x, y + h - 1, w, 1, c);
        fillArea(x + w - 1, y, 1, h, c);
        fillArea(x, y, 1, h, c);
    }

    private void strokeRect(@NonNull Frame f, int color) {
        drawFrame(f.getX(), f.getY(), f.getWidth(), f.getHeight(), color);
    }

    /**
     * A negative width or height is used as its absolute size, still extending right or down from
     * (x,y). For example, y=10 with height -3 covers rows 10 to 12. A zero size draws nothing, and
     * cells outside 128x128 are skipped before setPixel.
     */
    private void fillArea(int x, int y, int width, int height, int color) {
        final int starty = Math.min(y, height > 0 ? (y + height) : (y - height));
        final int endy = Math.max(y, height > 0 ? (height + y) : (y - height));
        final int startx = Math.min(x, width > 0 ? (x + width) : (x - width));
        final int endx = Math.max(x, width > 0 ? (width + x) : (x - width));

        int i, j;
        for (i = starty; i < endy; i++) {
            for (j = startx; j < endx; j++) {
                if ((j >= 0) && (i >= 0) && (j < getWidth()) && (i < getHeight())) {
                    setPixel(j, i, color);
                }
            }
        }
    }

    private void fillRect(@NonNull Frame f, int color) {
        fillArea(f.getX(), f.getY(), f.getWidth(), f.getHeight(), color);
    }

    protected @NonNull Context getContext() {
        return context;
    }

    protected abstract boolean drawText(StringElement e);

    @NonNull
    public static Bitmap renderImage(@NonNull Context context, @NonNull DisplayPage elements, int image) {
        switch (image) {
            case 2:
                return new GlyphTextRenderer(context, elements).toBitmap();

            case 0:
                return new ArialBoldRenderer(context, elements).toBitmap();

            case 1:
                return new BitmapFontRenderer(context, elements).toBitmap();

            default:
                PrefixLogger.errorStatic(image);
                return new BitmapFontRenderer(context, elements).toBitmap();
        }
    }

    @NonNull
    public final Bitmap toBitmap() {
        int w = getWidth();
        int h = getHeight();

        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < w; ++x) {
            for (int y = 0; y < h; ++y) {
                Integer out = pixels[x][y];
                if (b != null && out != null) {
                    b.setPixel(x, y, NamedColor.toArgb(out));
                }
            }
        }
        return b;
    }
}
