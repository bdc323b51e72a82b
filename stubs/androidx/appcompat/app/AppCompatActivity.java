// Stand-in for androidx.appcompat.app.AppCompatActivity (not served here): a FragmentActivity on the framework action bar.
package androidx.appcompat.app;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

/**
 * A FragmentActivity whose support action bar and action modes hand on to the framework's own.
 */
public class AppCompatActivity extends FragmentActivity {

    private ActionBar supportActionBar;

    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        if (bar == null) {
            return null;
        }
        if (supportActionBar == null || supportActionBar.bar != bar) {
            supportActionBar = new ActionBar(bar);
        }
        return supportActionBar;
    }

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The up button of the action bar lands here. */
    @Override
    public boolean onNavigateUp() {
        return onSupportNavigateUp();
    }

    /** Goes up to the parent activity that the manifest names; false when there is none. */
    public boolean onSupportNavigateUp() {
        return super.onNavigateUp();
    }

    public ActionMode startSupportActionMode(ActionMode.Callback callback) {
        return ActionMode.start(this, callback);
    }
}
