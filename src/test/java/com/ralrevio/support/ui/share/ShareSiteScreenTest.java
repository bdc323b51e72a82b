package com.ralrevio.support.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import com.ralrevio.support.share.ShareSite;
import com.ralrevio.support.ui.UiTestSupport;
import server.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class ShareSiteScreenTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ServerRule.start();
    }

    @Rule
    public final ServerRule rule = new ServerRule();

    private UIShareSiteActivity screen;

    @Before
    public void open() {
        screen = UiTestSupport.launch(UIShareSiteActivity.class,
                new Intent(rule.app(), UIShareSiteActivity.class).putExtra("mode", 0));
    }

    private Intent tap(ShareSite site) {
        String label = site.getLabel(screen);
        UiTestSupport.await(() -> UiTestSupport.findViewWithText(screen.getWindow().getDecorView(), label) != null);
        View row = UiTestSupport.enclosing(
                UiTestSupport.findViewWithText(screen.getWindow().getDecorView(), label), ShareSiteItemView.class);
        assertNotNull("row for " + label, row);
        row.performClick();
        return Shadows.shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void passwordSiteOpensItsLogIn() {
        Intent next = tap(ShareSite.RIDEWITHGPS);

        assertEquals(UIShareSiteBasicAuthLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ShareSite.RIDEWITHGPS, next.getSerializableExtra("shareSiteType"));
    }

    @Test
    public void oauthSiteOpensTheWebLogIn() {
        Intent next = tap(ShareSite.STRAVA);

        assertNotNull(next);
        assertEquals(com.ralrevio.support.share.ShareSiteOAuthLoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
