/*
 * Exercises the live-tracking settings screen and its links test screen against the test server.
 * Tests that need an account call signIn, which adds the user on the server, authorizes through
 * the cloud client and waits on the main looper until the callback reports success and a current
 * cloud id exists. Signed out, sharing must end in a showing alert dialog with no screen started.
 * Sharing for a day must start a chooser that wraps a send intent whose text holds a live-track
 * path. The recipient tests reach the e-mail picker through openEmailPicker and find fragments by
 * tag through shown; one registers a fake contacts provider so the picker lists a contact.
 */
package com.ralrevio.support.ui.livetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.concurrent.atomic.AtomicReference;

import app.cloud.CloudId;
import app.config2.StdCfgManager;
import app.units.TimeInstant;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.livetrack.StdLiveTrackCfgLinksTestActivity;
import com.ralrevio.support.share.ShareSiteClient;
import com.ralrevio.support.share.WahooCloudClient;
import com.ralrevio.support.ui.UiTestSupport;
import server.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class LiveTrackScreenTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ServerRule.start();
    }

    @Rule
    public final ServerRule rule = new ServerRule();

    /** Signs in while the app runs, as the cloud screens do, and waits until it is current. */
    private void signIn(String email, String password) {
        rule.server().addUser(email, password, "Liv", "Moe");
        // Null means no answer yet, so await can tell a missing answer apart from a false one; the
        // assert below then requires true.
        final AtomicReference<Boolean> ok = new AtomicReference<>();
        new WahooCloudClient(rule.app()).authorizeForEnvironment(email, password, 0, new ShareSiteClient.BooleanCallback() {
            @Override
            public void onResult(boolean success) {
                ok.set(success);
            }
        });
        UiTestSupport.await(() -> ok.get() != null);
        assertTrue(ok.get());
        // The current cloud id is awaited on its own, since a successful callback does not by
        // itself show that it has been set.
        UiTestSupport.await(() -> CloudId.getCurrent() != null);
    }

    @Test
    public void shareForADayHandsTheNewLinkToTheShareSheet() {
        UILiveTrackCfgActivity screen = UiTestSupport.launch(UILiveTrackCfgActivity.class,
                new Intent(rule.app(), UILiveTrackCfgActivity.class));
        // The screen is already running when the account signs in, so it has to pick the account
        // up while open.
        signIn("liv@example.com", "pw");

        screen.findViewById(R.id.ui_ltlf_share_day).performClick();

        // getNextStartedActivity hands each started intent out once, so the first non-null one is
        // kept in chooser rather than polled for again.
        ShadowActivity shadow = Shadows.shadowOf(screen);
        final AtomicReference<Intent> chooser = new AtomicReference<>();
        UiTestSupport.await(() -> {
            Intent next = shadow.getNextStartedActivity();
            if (next != null) chooser.set(next);
            return chooser.get() != null;
        });
        assertEquals(Intent.ACTION_CHOOSER, chooser.get().getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT; the link path must be in
        // that intent's text.
        Intent send = chooser.get().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("/livetrack/"));
    }

    @Test
    public void signedOutTheLinkIsRefusedWithAnError() {
        UILiveTrackCfgActivity screen = UiTestSupport.launch(UILiveTrackCfgActivity.class,
                new Intent(rule.app(), UILiveTrackCfgActivity.class));

        // No signIn here, so the tap on share forever happens with no current cloud account.
        screen.findViewById(R.id.ui_ltlf_share_forever).performClick();

        // The wait ends only once the latest dialog is actually showing, not merely once one has
        // been created.
        UiTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(Shadows.shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void anAutoShareRecipientTypedInIsAddedToTheList() {
        UILiveTrackCfgActivity screen = UiTestSupport.launch(UILiveTrackCfgActivity.class,
                new Intent(rule.app(), UILiveTrackCfgActivity.class));

        openEmailPicker(screen);
        // The selector is looked up by its tag, and its view may exist before it holds the input
        // field, so both are waited for before typing.
        UiTestSupport.await(() -> shown(screen, "UILiveTrackCfgEmailSelectorFragment") != null
                && shown(screen, "UILiveTrackCfgEmailSelectorFragment").findViewById(R.id.uii_el2_line2) != null);

        View selector = shown(screen, "UILiveTrackCfgEmailSelectorFragment");
        ((EditText) selector.findViewById(R.id.uii_el2_line2)).setText("ann@example.com");
        selector.findViewById(R.id.ui_ltesf_add_email).performClick();

        // After the add, the selector fragment must be gone and the address shown on the screen;
        // the stored auto-post list must then hold it too.
        UiTestSupport.await(() -> shown(screen, "UILiveTrackCfgEmailSelectorFragment") == null
                && UiTestSupport.showsText(screen, "ann@example.com"));
        assertTrue(StdCfgManager.getInstance().getAutoPostEmails().contains("ann@example.com"));
    }

    @Test
    public void aTodayOnlyTestLinkLastsUntilMidnight() {
        Activity screen = UiTestSupport.launch(StdLiveTrackCfgLinksTestActivity.class,
                new Intent(rule.app(), StdLiveTrackCfgLinksTestActivity.class));
        signIn("tod@example.com", "pw");

        View root = screen.getWindow().getDecorView();
        // Opens the link options, then clicks the view that holds the TODAY ONLY label rather than
        // the label itself.
        root.findViewById(R.id.sfml2_button).performClick();
        ((View) UiTestSupport.findViewWithText(root, "TODAY ONLY").getParent()).performClick();

        // The expected expiry is computed the same way the test names it, as the start of
        // tomorrow, formatted in the pattern the screen shows, for example the next day's date
        // followed by 00:00:00.
        String midnight = TimeInstant.startOfTomorrow().format2("yyyy/MM/dd HH:mm:ss");
        UiTestSupport.await(() -> UiTestSupport.showsText(screen, midnight));
    }

    @Test
    public void aContactRowShowsItsNameAndItsAddress() {
        // READ_CONTACTS is granted before the screen starts, so the picker's contacts query is
        // allowed to reach the fake provider registered below.
        Shadows.shadowOf(rule.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
                // The fake provider answers by path: a query under /data gets one row with a
                // display name and an address, and any other query gets one row holding only an id
                // of 1.
                boolean emails = uri.getPath().startsWith("/data");
                MatrixCursor c = new MatrixCursor(emails ? new String[]{"display_name", "data1"} : new String[]{"_id"});
                c.addRow(emails ? new Object[]{"Bo Diaz", "bo@example.com"} : new Object[]{"1"});
                return c;
            }
            // The remaining provider methods return null or 0 and change nothing.
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues v) { return null; }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
        UILiveTrackCfgActivity screen = UiTestSupport.launch(UILiveTrackCfgActivity.class,
                new Intent(rule.app(), UILiveTrackCfgActivity.class));

        openEmailPicker(screen);

        // The address is awaited first and the name then checked once, since both come from the
        // same provider row.
        UiTestSupport.await(() -> UiTestSupport.showsText(screen, "bo@example.com"));
        assertTrue(UiTestSupport.showsText(screen, "Bo Diaz"));
    }

    /** Taps through automatic sharing and its e-mail list to the add button, which opens the picker. */
    private static void openEmailPicker(UILiveTrackCfgActivity screen) {
        // Each step waits for the next view or fragment before tapping it, since fragment changes
        // only land as the main looper runs.
        screen.findViewById(R.id.ui_ltlf_share_automatic).performClick();
        UiTestSupport.await(() -> screen.findViewById(R.id.ui_ltsaf_email) != null);
        screen.findViewById(R.id.ui_ltsaf_email).performClick();
        UiTestSupport.await(() -> shown(screen, "UILiveTrackCfgEmailListFragment") != null);
        shown(screen, "UILiveTrackCfgEmailListFragment").findViewById(R.id.sfml2_button).performClick();
    }

    /** The view of the fragment added under this tag, or null. */
    private static View shown(UILiveTrackCfgActivity screen, String tag) {
        // Gives null both when no fragment has that tag and when the fragment has no view yet.
        Fragment f = screen.getFragments().findFragmentByTag(tag);
        return f == null ? null : f.getView();
    }
}
