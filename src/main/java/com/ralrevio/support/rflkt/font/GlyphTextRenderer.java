/*
 * Draws a StringElement's text as bitmap glyphs. drawText encodes the string to bytes and
 * selectFont picks a lookup table from the element's font constant. measureText adds up glyph
 * widths so the start can be shifted for center or right alignment. Each byte is then looked up in
 * the table's chain of segments, and drawGlyph sets its lit pixels through setPixel. Bytes that no
 * segment covers take a 2-pixel gap when measuring and when drawing, so the measured width and the
 * drawn width agree.
 */
package com.ralrevio.support.rflkt.font;

import android.content.Context;

import androidx.annotation.NonNull;

import app.display2.Alignment;
import app.display2.DisplayPage;
import app.display2.Font;
import app.display2.Frame;
import app.display2.StringElement;
import com.ralrevio.support.rflkt.display.DisplayPageRenderer;

public class GlyphTextRenderer
    extends DisplayPageRenderer
{

    public GlyphTextRenderer(@NonNull Context context, @NonNull DisplayPage dp)
    {
        super(context, dp);
    }

    private LookupTables.Item findGlyphSpec(int character, LookupTables.Segment segment)
    {
        // findCharRange has already checked start <= character <= end, so the offset runs from 0
        // to end - start.
        int offset = character - segment.start;
        return segment.entryAt(offset);
    }

    private LookupTables.Segment findCharRange(int character, @NonNull LookupTables.Block font)
    {
        LookupTables.Segment segment;
        // Walks the chain through parent links and stops at the first segment whose inclusive
        // start..end bounds hold the code; if segments overlap, the earlier one wins. It returns
        // null when none matches.
        for (segment = font.segments; segment != null && (character < segment.start || character > segment.end); segment = segment.parent);
        return segment;
    }

    private LookupTables.Block selectFont(@NonNull StringElement se)
    {
        int font = se.getFont();

        LookupTables.Block fontTable;
        // Four named sizes each map to their own table; any other value, unknown ones included,
        // falls back to DefaultFontTable.metrics.
        switch (font)
        {
            case Font.SYSTEM12:
                fontTable = FontData.metrics;
                break;
            case Font.SYSTEM14:
                fontTable = Mode6FontTable.fontDefault;
                break;
            case Font.SYSTEM26:
                fontTable = Mode2FontTable.font;
                break;
            case Font.SYSTEM39:
                fontTable = Mode28FontTable.font;
                break;
            default:
                fontTable = DefaultFontTable.metrics;
                break;
        }
        return fontTable;
    }

    /**
     * drawText passes the pen's x as row and the text's y as col, so r moves across a glyph row
     * and c moves down it. Each row is read from bit 7 downward and starts on a fresh int. A
     * width-9 glyph reads bits 7..0 of one int, then bit 7 of the next, and skips the rest. The
     * width is returned as the pen advance.
     */
    private int drawGlyph(int character, int row, int col, Frame f, LookupTables.Block font, LookupTables.Segment range, int itemColor, boolean itemBold)
    {
        LookupTables.Item glyph = findGlyphSpec(character, range);

        int glyphWidth = glyph.id;
        int glyphHeight = font.rowEnd;
        int rowData = glyph.values[0];
        int byteIndex = 1;
        int bitIndex = 7;

        for (int row_i = 0; row_i < glyphHeight; row_i++)
        {

            for (int col_i = 0; col_i < glyphWidth; col_i++)
            {
                int r = row + col_i;
                int c = col + row_i;
                boolean _draw = f.contains(r, c);
                // Bold also lights the pixel one step further along r, but only where the frame
                // holds that position.
                boolean _bold = f.contains(r + 1, c) ? itemBold : false;

                boolean pixel_on = ((rowData >> bitIndex) & 0x01) > 0;
                if (_draw && pixel_on)
                {
                    setPixel(r, c, itemColor);
                    if (_bold)
                    {
                        setPixel(r + 1, c, itemColor);
                    }
                }

                if (0 == bitIndex)
                {
                    try
                    {

                        // On the last row this can read one index past the array; the catch lets
                        // drawing go on, and the stale rowData is never used again.
                        rowData = glyph.values[byteIndex++];
                    }
                    catch (Exception ignore)
                    {
                    }
                    bitIndex = 7;
                }
                else
                {
                    bitIndex--;
                }
            }
            // A partly used int ends the row, and its unread low bits are padding; for width 5,
            // bits 2..0 are skipped.
            if (7 != bitIndex)
            {
                try
                {

                    rowData = glyph.values[byteIndex++];
                }
                catch (Exception ignore)
                {
                }
                bitIndex = 7;
            }
        }

        return glyphWidth + 0;
    }


    private int measureText(byte[] bytes, LookupTables.Block font)
    {

        int x = 0;
        for (int index = 0; index < bytes.length; index++)
        {
            // byte is signed, so bytes 0x80 and above arrive here as negative codes.
            byte cp = bytes[index];
            LookupTables.Segment segment = findCharRange(cp, font);
            if (segment != null)
            {
                LookupTables.Item glyph = findGlyphSpec(cp, segment);
                x += glyph.id;
            }
            else
            {
                // This matches the gap drawText leaves for unmapped bytes, so the alignment
                // offsets fit what is drawn.
                x += 2;
            }
        }
        return x;
    }


    @Override
    protected boolean drawText(StringElement se)
    {
        // getBytes uses the platform default charset (UTF-8 on Android), so a non-ASCII character
        // becomes several bytes, and each is looked up on its own.
        byte[] bytes = se.getValue().getBytes();
        LookupTables.Block font = selectFont(se);

        int newRow = se.getFrame().getY();
        int widthRequired = measureText(bytes, font);
        int newCol = se.getFrame().getX();
        if (Alignment.isCenter(se.getAlign()))
        {
            // This shifts by half the spare width, rounded toward zero; for example, width 60 and
            // text 45 start at x + 7. Text wider than the frame starts left of x.
            newCol = se.getFrame().getX() + (se.getFrame().getWidth() - widthRequired) / 2;
        }
        else if (Alignment.isRight(se.getAlign()))
        {
            newCol = se.getFrame().getX() + se.getFrame().getWidth() - widthRequired;
        }

        for (int index = 0; index < bytes.length; index++)
        {
            byte cp = bytes[index];
            LookupTables.Segment segment = findCharRange(cp, font);
            if (segment != null)
            {
                // The pen advances by the glyph width alone; no spacing is added between glyphs.
                newCol += drawGlyph(cp, newCol, newRow, se.getFrame(), font, segment, se.getColor(), se.isBold());
            }
            else
            {
                newCol += 2;
            }
        }

        return true;
    }

}
