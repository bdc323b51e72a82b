/*
 * Shows a screen that offers a download link or a decline and reports the choice to the host
 * activity through SufferfestListener. The download button opens a fixed link with an ACTION_VIEW
 * intent and then calls onChoice(0). The decline button calls onChoice(1), and the exit menu item
 * calls onExit. The fragment keeps no state and reads no arguments.
 */
package app.spindown.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import com.ralrevio.boltcompanion.R;

import com.ralrevio.support.managers.StdFragment;

public class SufferfestFragment extends StdFragment {

    public interface SufferfestListener {
        void onExit();

        void onChoice(int choice);
    }

    @NonNull
    private static final String TAG = "UISufferfestFragment";

    /**
     * The host is found through getActivity() on each call. A host that does not implement the
     * interface gets a do-nothing listener after an error is logged, so choices are dropped.
     */
    @NonNull
    private SufferfestListener getListener() {
        Activity a = getActivity();
        if (a instanceof SufferfestListener)
            return (SufferfestListener) a;
        Log2.error(TAG, "getParent no parent");
        return new SufferfestListener() {
            @Override
            public void onExit() {
            }

            @Override
            public void onChoice(int choice) {
            }
        };
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is needed for the options menu callbacks below to run.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only the sensor menu's items are left, so the exit item is available here.
        menu.clear();
        inflater.inflate(R.menu.ui_sensor_menu, menu);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ui_kickrtutorial_sufferfest_fragment, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.ui_sm_exit) {
            getListener().onExit();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(@Nullable View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A null view stops the setup, so neither button gets a listener.
        if (view == null) {
            Log2.error(TAG, "onViewCreated view is null");
            return;
        }

        findView(view, R.id.ui_ktsf_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link is handed to whichever app handles ACTION_VIEW. The choice is reported
                // only after startActivity returns.
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/app"));
                startActivity(intent);
                getListener().onChoice(0);
            }
        });

        findView(view, R.id.ui_ktsf_nothanks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1 marks the decline; 0 from the other button marks the download.
                getListener().onChoice(1);
            }
        });
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

}
