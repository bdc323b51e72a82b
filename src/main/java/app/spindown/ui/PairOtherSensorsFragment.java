/*
 * Shows a step that offers to pair further sensors, with one button to start pairing, one to
 * continue, and an exit item in the options menu. Each action is forwarded to the host activity
 * through the listener interface. If the host does not implement that interface, the fragment logs
 * an error and uses a listener whose methods do nothing, so the buttons then have no effect.
 */
package app.spindown.ui;

import android.app.Activity;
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

public class PairOtherSensorsFragment extends StdFragment {

    @NonNull
    private static final String PAIR_TAG = "UIPairOtherSensorsFragment";

    /**
     * Implemented by the host activity; the pair button raises onPairOtherSensors, the continue
     * button raises onContinue, and the menu's exit item raises onExit.
     */
    public interface PairOtherSensorsListener {
        void onExit();
        void onContinue();

        void onPairOtherSensors();
    }

    // Lifecycle
    //
    @NonNull
    private PairOtherSensorsListener getListener() {
        // Looked up again on each click, so the fragment keeps no host reference between events; a
        // host without the interface logs an error and gets the empty listener below.
        Activity parent = getHostActivity();
        if (parent instanceof PairOtherSensorsListener) {
            return (PairOtherSensorsListener) parent;
        } else {
            Log2.error(PAIR_TAG, "getParent no parent");
            return new PairOtherSensorsListener() {
                @Override
                public void onExit() {

                }

                @Override
                public void onContinue() {

                }

                @Override
                public void onPairOtherSensors() {

                }
            };
        }
    }

    @Override
    public void onCreate(@Nullable Bundle icicle) {
        super.onCreate(icicle);

        // Required so that the framework calls the two menu methods below.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Drops anything already in the menu, so that exactly the items of the shared sensor menu
        // appear.
        menu.clear();
        inflater.inflate(R.menu.ui_sensor_menu, menu);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ui_kickrtutorial_pair_other_sensors_fragment, container, false);

        StdFragment.findView(view, R.id.ui_ktposf_pair_other_sensors).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getListener().onPairOtherSensors();
            }
        });

        StdFragment.findView(view, R.id.ui_ktposf_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getListener().onContinue();
            }
        });

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Returning true marks the exit item as consumed; other ids are left to the superclass.
        if (item.getItemId() == R.id.ui_sm_exit) {
            getListener().onExit();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return PAIR_TAG;
    }
}
