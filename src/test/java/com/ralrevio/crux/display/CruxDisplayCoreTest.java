/*
 * Edits the default display configuration the way the page editor does, and checks that decoding
 * its encoding gives back the same pages, order, titles, enabled state and fields. It checks that
 * fields added for a category can be removed again without touching fields that were already
 * there. It queries the static rules for page types and field categories. It also checks that bad
 * binary or JSON input is refused whole.
 */
package com.ralrevio.crux.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralrevio.crux.track.CruxDefnCategory;
import com.ralrevio.crux.track.CruxDefnType;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CruxDisplayCoreTest {

    @Test
    public void pageEditedEncodedAndReadBack() {
        CruxDisplayCfg cfg = CruxDisplayCfg.getDefault(0, 0);
        CruxDisplayPage lap = cfg.getPageWithType(CruxDisplayPageType.BOLTAPP_LAP);
        assertNotNull(lap);
        // Starting from an empty page: HEARTRATE, then SPEED at index 0, gives [SPEED, HEARTRATE];
        // a second SPEED is refused; replacing index 1 with CADENCE gives [SPEED, CADENCE], as
        // read back below.
        lap.removeAll();
        assertTrue(lap.addDefn(CruxDefnType.HEARTRATE));
        assertTrue(lap.addDefn(CruxDefnType.SPEED, 0));
        assertFalse(lap.addDefn(CruxDefnType.SPEED));
        lap.replaceDefn(CruxDefnType.CADENCE, 1);
        lap.setCustomTitle("Laps");
        lap.setEnabled(false);
        // The edited page is written back into the configuration with updatePage, which returns
        // true here.
        assertTrue(cfg.updatePage(lap));

        // A custom page added like the editor does.
        CruxDisplayPage custom = cfg.addDefaultPage(CruxDisplayPageType.BOLTAPP_ZOOM, 1, 0);
        custom.setCustomTitle("Mine");
        assertTrue(cfg.updatePage(custom));
        // The custom page was appended last, and this moves it to the front, which is why it is
        // read back at index 0 with its id unchanged.
        assertTrue(cfg.movePage(cfg.getPageCount() - 1, 0));

        CruxDisplayCfg received = new CruxDisplayCfg();
        assertTrue(received.decode(cfg.encode()));
        assertEquals(cfg.getPageCount(), received.getPageCount());
        assertEquals("Mine", received.getPageAtIndex(0).getCustomTitle());
        assertEquals(custom.getId(), received.getPageAtIndex(0).getId());
        CruxDisplayPage lap2 = received.getPageWithType(CruxDisplayPageType.BOLTAPP_LAP);
        assertEquals("Laps", lap2.getCustomTitle());
        assertFalse(lap2.isEnabled());
        assertEquals(Arrays.asList(CruxDefnType.SPEED, CruxDefnType.CADENCE), lap2.getCruxDefnTypes());
        // Removal is done on the sender's configuration, which no longer finds the page by id.
        assertTrue(cfg.removePage(custom));
        assertNull(cfg.getPageWithId(custom.getId()));
    }

    @Test
    public void addedFieldsAreRemovedAgainAndNoOthers() {
        CruxDisplayCfg cfg = CruxDisplayCfg.getDefault(0, 0);
        CruxDisplayPage workout = cfg.getPageWithType(CruxDisplayPageType.BOLTAPP_WORKOUT);
        int before = workout.getDefnCount();
        assertTrue(cfg.addDefaultFields(0, CruxDefnCategory.TYRE_PRESSURE));
        assertTrue(cfg.getPageWithType(CruxDisplayPageType.BOLTAPP_WORKOUT).containsDefn(CruxDefnType.TYRE_PRESSURE));
        // Only the tyre-pressure fields that addDefaultFields put on the page are taken off again,
        // so the field count returns to its earlier value.
        assertTrue(cfg.removeAddedFields(0, CruxDefnCategory.TYRE_PRESSURE));
        CruxDisplayPage after = cfg.getPageWithType(CruxDisplayPageType.BOLTAPP_WORKOUT);
        assertEquals(before, after.getDefnCount());
        // HEARTRATE was on the page already, so it is not "added" and stays.
        assertFalse(cfg.removeAddedFields(0, CruxDefnCategory.HEART));
        assertTrue(after.containsDefn(CruxDefnType.HEARTRATE));
    }

    @Test
    public void pageTypeRulesAndFieldCategories() {
        assertTrue(CruxDisplayPageType.canDelete(CruxDisplayPageType.BOLTAPP_ZOOM));
        assertFalse(CruxDisplayPageType.canDelete(CruxDisplayPageType.BOLTAPP_WORKOUT));
        assertFalse(CruxDisplayPageType.canDisable(CruxDisplayPageType.BOLTAPP_WORKOUT));
        // With 1 as the second argument the segment page takes no fields at all.
        assertEquals(0, CruxDisplayPageType.getMaxFields(CruxDisplayPageType.BOLTAPP_SEGMENT, 1));
        // The workout page allows more fields with 0 than with 2 as the second argument.
        assertTrue(CruxDisplayPageType.getMaxFields(CruxDisplayPageType.BOLTAPP_WORKOUT, 0)
                > CruxDisplayPageType.getMaxFields(CruxDisplayPageType.BOLTAPP_WORKOUT, 2));

        int[] heart = CruxDisplayCategory.getCategoryDefns(CruxDisplayCategory.HEART_RATE, 0, 0, 0, 0);
        assertTrue(contains(heart, CruxDefnType.HEARTRATE_LAP_AVG.getCode()));
        assertFalse(contains(heart, CruxDefnType.CADENCE.getCode()));
        // SPEED has no subcategories and gives null, which contains() below treats as not found.
        assertNull(CruxDisplayCategory.getSubCategories(CruxDisplayCategory.SPEED, 0, 0, 0, 0));
        int[] power = CruxDisplayCategory.getSubCategories(CruxDisplayCategory.POWER, 0, 0, 0, 0);
        assertTrue(contains(power, CruxDisplayCategory.POWER_MAX_OVER_TIME));
        assertTrue(contains(CruxDisplayCategory.getCategoryDefns(CruxDisplayCategory.POWER_MAX_OVER_TIME, 0, 0, 0, 0),
                CruxDefnType.POWER_20M_MAX.getCode()));
        // POWER_GENERAL is absent from the top-level category list.
        assertFalse(contains(CruxDisplayCategory.getCategories(0, 0, 0, 0), CruxDisplayCategory.POWER_GENERAL));
    }

    @Test
    public void badConfigurationsAreRefused() {
        CruxDisplayCfg cfg = CruxDisplayCfg.getDefault(0, 0);
        int pages = cfg.getPageCount();
        // A two-byte array fails to decode and leaves the existing pages as they were.
        assertFalse(cfg.decode(new byte[]{1, 0}));
        assertEquals(pages, cfg.getPageCount());
        try {
            // The single page lists the field code 999999, which fromJson rejects with a
            // JSONException instead of returning a partial configuration.
            CruxDisplayCfg.fromJson("{\"nextPageId\": 3, \"pages\": [{\"id\": 1, \"type\": 0, \"zoomLevel\": 0,"
                    + " \"enabled\": true, \"title\": \"\", \"defns\": [999999]}]}");
            fail("unknown field accepted");
        } catch (JSONException expected) {
            // The whole configuration is refused.
        }
    }

    /**
     * Linear search; a null array counts as not containing the value.
     */
    private static boolean contains(int[] values, int value) {
        if (values == null) return false;
        for (int v : values) if (v == value) return true;
        return false;
    }
}
