// Stand-in for androidx.appcompat.view.ActionMode (not served here): hands on to the framework's android.view.ActionMode.
package androidx.appcompat.view;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Hands on to the framework's android.view.ActionMode.
 */
public class ActionMode {

    public interface Callback {
        void onDestroyActionMode(ActionMode mode);

        boolean onCreateActionMode(ActionMode mode, Menu menu);

        boolean onActionItemClicked(ActionMode mode, MenuItem item);

        boolean onPrepareActionMode(ActionMode mode, Menu menu);
    }

    private android.view.ActionMode mode;

    private ActionMode() {
    }

    /** Starts a framework action mode that reports to callback; null when the framework gives none. */
    public static ActionMode start(Activity activity, final Callback callback) {
        final ActionMode wrapper = new ActionMode();
        android.view.ActionMode mode = activity.startActionMode(new android.view.ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(android.view.ActionMode m, Menu menu) {
                wrapper.mode = m;
                return callback.onCreateActionMode(wrapper, menu);
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode m, Menu menu) {
                return callback.onPrepareActionMode(wrapper, menu);
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode m, MenuItem item) {
                return callback.onActionItemClicked(wrapper, item);
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode m) {
                callback.onDestroyActionMode(wrapper);
            }
        });
        if (mode == null) {
            return null;
        }
        wrapper.mode = mode;
        return wrapper;
    }

    public void finish() {
        mode.finish();
    }

    public Menu getMenu() {
        return mode.getMenu();
    }

    public MenuInflater getMenuInflater() {
        return mode.getMenuInflater();
    }

    public void invalidate() {
        mode.invalidate();
    }

    /**
     * Only a CharSequence title can be set in this stub; the androidx ActionMode also takes a
     * title resource id and offers a subtitle, custom view, tag and getters for them.
     */
    public void setTitle(CharSequence title) {
        mode.setTitle(title);
    }
}
