// Stand-in for androidx.fragment.app.Fragment (not served here): a support fragment that follows its host activity.
package androidx.fragment.app;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment that a FragmentActivity's support FragmentManager creates, attaches and carries through the host's
 * start, resume, pause, stop and destroy.
 */
public class Fragment {

    int state = FragmentManager.INITIALIZING;

    FragmentActivity host;

    FragmentManager manager;

    View view;

    private Bundle arguments;

    public Fragment() {
    }

    public void setArguments(Bundle args) {
        arguments = args;
    }

    public Bundle getArguments() {
        return arguments;
    }

    public final FragmentActivity getActivity() {
        return host;
    }

    public Context getContext() {
        return host;
    }

    public final FragmentManager getFragmentManager() {
        return manager;
    }

    public final Resources getResources() {
        if (host == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        }
        return host.getResources();
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    /** A fragment is detached only by a detach transaction, which nothing here makes. */
    public final boolean isDetached() {
        return false;
    }

    public void onAttach(Context context) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    /** Makes the fragment's view; the manager puts it in place. */
    View performCreateView(LayoutInflater inflater) {
        return onCreateView(inflater, null, null);
    }
}
