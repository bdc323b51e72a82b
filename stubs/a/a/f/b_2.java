// Stand-in for androidx.appcompat.view.ActionMode, under the short name the code uses (a.a.f.b_2).
package a.a.f;

import android.app.Activity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Hands on to the framework's android.view.ActionMode. Short member names are the ones the code calls.
 */
public class b_2 {

    /** ActionMode.Callback. */
    public interface a_2 {
        /** onDestroyActionMode. */
        void a(b_2 mode);

        /** onCreateActionMode. */
        boolean b(b_2 mode, Menu menu);

        /** onActionItemClicked. */
        boolean c(b_2 mode, MenuItem item);

        /** onPrepareActionMode. */
        boolean d(b_2 mode, Menu menu);
    }

    private ActionMode mode;

    private b_2() {
    }

    /** Starts a framework action mode that reports to callback; null when the framework gives none. */
    public static b_2 start(Activity activity, final a_2 callback) {
        final b_2 wrapper = new b_2();
        ActionMode mode = activity.startActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode m, Menu menu) {
                wrapper.mode = m;
                return callback.b(wrapper, menu);
            }

            @Override
            public boolean onPrepareActionMode(ActionMode m, Menu menu) {
                return callback.d(wrapper, menu);
            }

            @Override
            public boolean onActionItemClicked(ActionMode m, MenuItem item) {
                return callback.c(wrapper, item);
            }

            @Override
            public void onDestroyActionMode(ActionMode m) {
                callback.a(wrapper);
            }
        });
        if (mode == null) {
            return null;
        }
        wrapper.mode = mode;
        return wrapper;
    }

    /** finish. */
    public void a() {
        mode.finish();
    }

    /** getMenu. */
    public Menu c() {
        return mode.getMenu();
    }

    /** getMenuInflater. */
    public MenuInflater d() {
        return mode.getMenuInflater();
    }

    /** invalidate. */
    public void i() {
        mode.invalidate();
    }

    /** setTitle(CharSequence). */
    public void q(CharSequence title) {
        mode.setTitle(title);
    }
}
