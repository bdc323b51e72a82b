/*
 * Tests the display configuration store, manager and bitmap mapper used for the device screens.
 * ConfigStore instances are built per display type on the app context and exercised through
 * create, save, copy, select, validity checks and delete. DisplayCfgManager is checked for falling
 * back to a default configuration until a saved one is selected for a type. RflktBitmapMapper is
 * checked for a point round trip between the page grid and the composed picture, and for null on
 * out-of-range points or a missing page bitmap.
 */
package com.ralrevio.support.rflkt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.display2.DisplayConfig;
import app.display2.DisplayElement;
import app.display2.DisplayPage;
import app.display2.NamedColor;
import app.display2.RectElement;

@RunWith(RobolectricTestRunner.class)
public class DisplayConfigRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storedConfigurationsCopyRenameSelectAndDelete() {
        ConfigStore store = new ConfigStore(DisplayCfgType.RFLKT, app);
        DisplayConfig road = store.createConfiguration("Road", false);
        store.saveConfiguration(road);
        assertTrue(store.hasConfigurationName("Road"));

        // A copy gets a new id and the new name but the same number of visible pages. An unknown
        // source id yields null.
        DisplayConfig copy = store.copyConfiguration(road.getId(), "Road copy");
        assertNotNull(copy);
        assertNotEquals(road.getId(), copy.getId());
        assertEquals("Road copy", store.getConfigurationName(copy.getId()));
        assertEquals(road.getVisiblePages().size(), store.loadConfiguration(copy.getId()).getVisiblePages().size());
        assertNull(store.copyConfiguration("no-such-id", "x"));

        // Selection is keyed by a string, here "7". Removing the selected configuration also
        // clears that selection, so the lookup returns null.
        store.setSelectedConfiguration("7", copy.getId());
        assertEquals(copy.getId(), store.getSelectedConfigurationId("7"));
        store.removeConfigurationById(copy.getId());
        assertNull(store.getSelectedConfigurationId("7"));
        assertFalse(store.getConfigurationIds().contains(copy.getId()));
    }

    @Test
    public void aSavedConfigurationKeepsItsRuleColors() {
        ConfigStore store = new ConfigStore(DisplayCfgType.RFLKT, app);
        DisplayConfig road = store.createConfiguration("Road", false);
        store.saveConfiguration(road);

        // Counting rect elements makes the test fail if the created configuration had none, since
        // the loop alone would pass with no elements at all.
        int rules = 0;
        for (DisplayPage page : store.loadConfiguration(road.getId()).getPages()) {
            for (DisplayElement element : page.getFlattenedElements()) {
                if (element instanceof RectElement) {
                    assertEquals(NamedColor.BLACK, ((RectElement) element).getFillColor());
                    rules++;
                }
            }
        }
        assertTrue(rules > 0);
    }

    @Test
    public void aConfigurationWithoutPagesCannotBeSelected() {
        ConfigStore store = new ConfigStore(DisplayCfgType.TIMEX, app);
        // Passing true here yields the configuration without pages that the test name refers to.
        DisplayConfig empty = store.createConfiguration("Empty", true);
        store.saveConfiguration(empty);

        assertFalse(store.isConfigurationValid(empty.getId()));
        // Selecting an invalid configuration is ignored, so no id is stored for key "1".
        store.setSelectedConfiguration("1", empty.getId());
        assertNull(store.getSelectedConfigurationId("1"));
    }

    @Test
    public void theDeviceShowsTheSelectedConfigurationElseTheDefault() {
        DisplayCfgManager manager = new DisplayCfgManager(app);
        // With nothing selected, the current ECHO configuration is the one with id echo_default.
        assertEquals("echo_default", manager.getCurrentConfig(DisplayCfgType.ECHO).getId());
        assertTrue(manager.getEmptyConfig(DisplayCfgType.ECHO).getVisiblePages().isEmpty());
        assertFalse(manager.getSimpleConfig(DisplayCfgType.ECHO).getVisiblePages().isEmpty());

        ConfigStore store = manager.getConfigStore(DisplayCfgType.ECHO);
        DisplayConfig mine = store.createConfiguration("Mine", false);
        store.saveConfiguration(mine);
        // The manager reads from the store it handed out, so selecting here changes what
        // getCurrentConfig returns.
        store.setSelectedConfigurationForType(DisplayCfgType.ECHO, mine.getId());

        assertEquals(mine.getId(), manager.getCurrentConfig(DisplayCfgType.ECHO).getId());
    }

    @Test
    public void pagePointsMapToTheComposedPictureAndBack() {
        RflktBitmapMapper.BitmapRegion region = RflktBitmapMapper.RFLKT_REGION;
        // gridToScreen maps a page point into the composed picture's coordinates and
        // bitmapToScreen maps it back, so (40, 90) must survive the round trip.
        Point inPicture = RflktBitmapMapper.gridToScreen(40, 90, region);
        assertEquals(new Point(40, 90), RflktBitmapMapper.bitmapToScreen(inPicture, region));
        assertNull(RflktBitmapMapper.bitmapToScreen(new Point(-1, 5), region));
        // An x of 200 lies outside the page grid, so no picture point exists and the result is
        // null.
        assertNull(RflktBitmapMapper.gridToScreen(200, 5, region));

        Bitmap background = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        background.eraseColor(Color.WHITE);
        Bitmap page = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        // The 128×128 page is laid over the 10×10 background, and the result takes the region's
        // width rather than either input's width.
        Bitmap composed = RflktBitmapMapper.overlayBitmap(page, background, region);
        assertEquals(region.getWidth(), composed.getWidth());
        assertNull(RflktBitmapMapper.overlayBitmap(null, background, region));
    }
}
