/*
 * Adds a page named Climb and deletes its Distance field in edit mode. It then checks the result
 * both on the device and in a reopened editor. sentPage decodes the device's stored display
 * configuration to confirm that the change arrived before the screen is closed and opened again.
 */
package com.ralrevio.boltcompanion.ui;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.ui.display2.BCDisplayCfgEditorActivity;
import com.ralrevio.crux.display.CruxDisplayCfg;
import com.ralrevio.crux.display.CruxDisplayPage;
import com.ralrevio.crux.track.CruxDefnType;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import device.StandInDevice;

/** The bike computer's data pages, opened from its settings tab, with the device stand-in. */
@RunWith(PhoneHost.WithDevice.class)
public class DataPagesTest {

    @Test
    public void pageAddedAndFieldRemovedReachTheDeviceAndStayWhenReopened() {
        BCMainActivity main = DeviceListTest.connected();
        BCDisplayCfgEditorActivity pages = DeviceListTest.open(main, R.id.bc_stfe_pages, BCDisplayCfgEditorActivity.class);
        // a new page, named by the user: its editor opens with the default fields
        pages.findViewById(R.id.sfml2_button).performClick();
        // The add button's name prompt is taken as the latest dialog, and its text field is filled
        // before confirming.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        UiTestSupport.find(dialog.getWindow().getDecorView(), EditText.class).setText("Climb");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Distance showing means the new page's editor has opened with its default fields.
        UiTestSupport.await(() -> UiTestSupport.showsText(pages, "Distance"));
        // the Distance field taken out in edit mode
        shadowOf(pages).clickMenuItem(R.id.bc_dcef2p_edit);
        View distance = UiTestSupport.findViewWithText(pages.getWindow().getDecorView(), "Distance");
        View row = (View) distance.getParent();
        while (row.findViewById(R.id.bc_dcef2pi_delete) == null) row = (View) row.getParent();
        row.findViewById(R.id.bc_dcef2pi_delete).performClick();

        UiTestSupport.await(() -> {
            CruxDisplayPage sent = sentPage("Climb");
            // Speed still being present shows that only Distance was removed, not the whole page.
            return sent != null && sent.containsDefn(CruxDefnType.SPEED) && !sent.containsDefn(CruxDefnType.DISTANCE);
        });
        pages.finish();

        BCDisplayCfgEditorActivity again = DeviceListTest.open(main, R.id.bc_stfe_pages, BCDisplayCfgEditorActivity.class);
        UiTestSupport.await(() -> UiTestSupport.findViewWithText(again.getWindow().getDecorView(), "Climb") != null);
        View page = UiTestSupport.findViewWithText(again.getWindow().getDecorView(), "Climb");
        while (!page.hasOnClickListeners()) page = (View) page.getParent();
        page.performClick();
        UiTestSupport.await(() -> UiTestSupport.showsText(again, "Speed"));
        // This is checked only after Speed shows, so the page's fields have loaded when Distance
        // is found missing.
        assertFalse(UiTestSupport.showsText(again, "Distance"));
    }

    /** The page with this title in the display configuration that the device holds, or null. */
    private static CruxDisplayPage sentPage(String title) {
        byte[] sent = (byte[]) StandInDevice.get().settings.get(DeviceSetting.DISPLAY_CFG);
        CruxDisplayCfg cfg = new CruxDisplayCfg();
        // Nothing sent yet and a failed decode both give null, so the caller keeps polling.
        if (sent == null || !cfg.decode(sent)) return null;
        for (CruxDisplayPage page : cfg.getPages()) {
            // The first page whose custom title equals the one asked for is returned.
            if (title.equals(page.getCustomTitle())) return page;
        }
        return null;
    }
}
