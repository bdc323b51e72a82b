/*
 * Renders one-element display pages from JSON with the app's page renderer and checks, pixel by
 * pixel, that text produces ink where expected. NATIVE graphics mode makes Robolectric draw real
 * pixels, so getPixel sees the rendered text. The first test keeps the ink of a System19 string
 * within its frame's rows. The second only checks that an accented string in System24 produces any
 * ink on the ECHO display.
 */
package com.ralrevio.support.rflkt.display.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.display2.DisplayPage;
import com.ralrevio.support.rflkt.DisplayCfgType;
import com.ralrevio.support.rflkt.display.DisplayPageRenderer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SystemFontsTest {

    @Test
    public void textIsDrawnInsideItsFrame() {
        // The frame is read as x, y, width and height, so [0,20,128,20] covers rows 20 to 39, the
        // band counted as in-frame below.
        DisplayPage page = DisplayPage.fromJsonString("{\"key\":\"p\",\"pageIndex\":0,\"elements\":[{\"type\":\"string\","
                + "\"key\":\"value\",\"frame\":[0,20,128,20],\"font\":\"System19\",\"align\":\"center\","
                + "\"color\":\"Black\",\"value\":\"42\"}]}");

        Bitmap bitmap = DisplayPageRenderer.renderImage(RuntimeEnvironment.getApplication(), page, DisplayCfgType.RFLKT);

        int inkInFrame = 0;
        int inkOutside = 0;
        // The scan covers a fixed 128×128 area, so pixels at or beyond row or column 128 are not
        // checked.
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                int pixel = bitmap.getPixel(x, y);
                // Dark, painted pixels are the text's ink.
                if (Color.alpha(pixel) == 0 || Color.red(pixel) > 127) continue;
                if (y >= 20 && y < 40) inkInFrame++; else inkOutside++;
            }
        }
        assertTrue(inkInFrame > 0);
        // Any ink outside rows 20 to 39 means the text spilled out of its frame.
        assertEquals(0, inkOutside);
    }

    @Test
    public void accentedTextIsDrawnOnTheEcho() {
        DisplayPage page = DisplayPage.fromJsonString("{\"key\":\"p\",\"pageIndex\":0,\"elements\":[{\"type\":\"string\","
                + "\"key\":\"value\",\"frame\":[0,20,120,30],\"font\":\"System24\",\"align\":\"center\","
                + "\"color\":\"Black\",\"value\":\"Caf\u00e9\"}]}");

        Bitmap bitmap = DisplayPageRenderer.renderImage(RuntimeEnvironment.getApplication(), page, DisplayCfgType.ECHO);

        int ink = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                // A pixel counts as ink when it is painted and its red channel is at most 127, the
                // same rule as the first test.
                if (Color.alpha(pixel) != 0 && Color.red(pixel) <= 127) ink++;
            }
        }
        assertTrue(ink > 0);
    }
}
