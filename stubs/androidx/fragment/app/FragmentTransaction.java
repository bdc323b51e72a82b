// Stand-in for androidx.fragment.app.FragmentTransaction (not served here): adds and removes support fragments.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of adds and removes that the support FragmentManager runs on the main thread once committed.
 */
public class FragmentTransaction {

    static final class Op {
        final boolean add;
        final Fragment fragment;

        Op(boolean add, Fragment fragment) {
            this.add = add;
            this.fragment = fragment;
        }
    }

    private final FragmentManager manager;

    final List<Op> ops = new ArrayList<>();

    private boolean committed;

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    /** Adds a fragment with no container view, as a dialog fragment is. */
    public FragmentTransaction add(Fragment fragment, String tag) {
        ops.add(new Op(true, fragment));
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        ops.add(new Op(false, fragment));
        return this;
    }

    /** Runs the operations on the main thread, after the current message. */
    public int commit() {
        if (committed) {
            throw new IllegalStateException("commit already called");
        }
        committed = true;
        manager.enqueue(this);
        return 0;
    }

    /** The same as commit: this manager keeps no saved state that a late commit could lose. */
    public int commitAllowingStateLoss() {
        return commit();
    }
}
