// Stand-in for androidx.fragment.app.FragmentManager (not served here): keeps and runs a FragmentActivity's support fragments.
package androidx.fragment.app;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a FragmentActivity's support fragments, runs committed transactions on the main thread and moves each
 * fragment to the host's state.
 */
public class FragmentManager {

    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int VIEW_CREATED = 2;
    static final int STARTED = 3;
    static final int RESUMED = 4;

    private final FragmentActivity host;

    private final List<Fragment> added = new ArrayList<>();

    private final List<FragmentTransaction> pending = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Runnable execPending = new Runnable() {
        @Override
        public void run() {
            executePendingTransactions();
        }
    };

    private int hostState = INITIALIZING;

    FragmentManager(FragmentActivity host) {
        this.host = host;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    /** Runs the committed transactions now; true when there were any. */
    public boolean executePendingTransactions() {
        mainHandler.removeCallbacks(execPending);
        boolean any = false;
        while (!pending.isEmpty()) {
            any = true;
            FragmentTransaction t = pending.remove(0);
            for (FragmentTransaction.Op op : t.ops) {
                if (op.add) {
                    // A fragment added twice is skipped silently here, unlike the library, which
                    // throws IllegalStateException for an already added fragment.
                    if (!added.contains(op.fragment)) {
                        op.fragment.manager = this;
                        added.add(op.fragment);
                        moveToState(op.fragment, hostState);
                    }
                } else if (added.remove(op.fragment)) {
                    moveToState(op.fragment, INITIALIZING);
                    op.fragment.manager = null;
                }
            }
        }
        return any;
    }

    void enqueue(FragmentTransaction t) {
        pending.add(t);
        mainHandler.removeCallbacks(execPending);
        mainHandler.post(execPending);
    }

    /** The host reached a new state: every fragment follows it. */
    void dispatch(int state) {
        hostState = state;
        for (Fragment f : new ArrayList<>(added)) {
            moveToState(f, state);
        }
    }

    private void moveToState(Fragment f, int target) {
        while (f.state < target) {
            switch (f.state) {
                case INITIALIZING:
                    f.host = host;
                    f.onAttach(host);
                    // Saved state is never restored in this stub: every callback gets a null
                    // Bundle, unlike the library, which passes the fragment's saved state after
                    // the activity is recreated.
                    f.onCreate(null);
                    break;
                case CREATED:
                    f.view = f.performCreateView(host.getLayoutInflater());
                    if (f.view != null) {
                        f.onViewCreated(f.view, null);
                    }
                    f.onActivityCreated(null);
                    break;
                case VIEW_CREATED:
                    f.onStart();
                    break;
                case STARTED:
                    f.onResume();
                    break;
            }
            f.state++;
        }
        while (f.state > target) {
            switch (f.state) {
                case RESUMED:
                    f.onPause();
                    break;
                case STARTED:
                    f.onStop();
                    break;
                case VIEW_CREATED:
                    f.onDestroyView();
                    f.view = null;
                    break;
                case CREATED:
                    f.onDestroy();
                    f.onDetach();
                    f.host = null;
                    break;
            }
            f.state--;
        }
    }
}
