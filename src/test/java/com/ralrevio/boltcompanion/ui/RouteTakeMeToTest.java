package com.ralrevio.boltcompanion.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;

/** "Take me to", chosen from the route list's menu with the device connected, opens its map. */
@RunWith(PhoneHost.WithDevice.class)
public class RouteTakeMeToTest {

    @Test
    public void takeMeToOpensItsMap() {
        BCMainActivity main = DeviceListTest.connected();
        Activity list = DeviceRoutesTest.openRouteList(main);
        UiTestSupport.await(() -> list.findViewById(R.id.sfml2_button) != null);
        list.findViewById(R.id.sfml2_button).performClick();
        String item = list.getString(R.string.routes_Take_me_to_ddd);
        UiTestSupport.await(() -> UiTestSupport.findViewWithText(list.getWindow().getDecorView(), item) != null);
        ((View) UiTestSupport.findViewWithText(list.getWindow().getDecorView(), item).getParent()).performClick();
        UiTestSupport.await(() -> list.findViewById(R.id.brtmtf_map_layout) != null);
        assertTrue(list.findViewById(R.id.brtmtf_map_layout).isShown());
    }
}
