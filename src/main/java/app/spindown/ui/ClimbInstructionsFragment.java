/*
 * Shows a climb instruction screen with one continue button and an exit item in the options menu,
 * and passes both actions up to the hosting activity through the listener interface it implements.
 * If the host does not implement that interface, the fragment logs an error and uses a listener
 * whose methods do nothing, so taps are dropped without a crash.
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

public class ClimbInstructionsFragment extends StdFragment {

    @NonNull
    private static final String CLIMB_TAG = "UIClimbInstructionsFragment";

    /**
     * Implemented by the host activity; onContinue follows the screen's button and onExit follows
     * the menu's exit item.
     */
    public interface ClimbInstructionsListener {
        void onExit();

        void onContinue();
    }



    // Lifecycle
    //
    @NonNull
    private ClimbInstructionsListener getListener() {
        // Resolved again on every call instead of being cached, so it follows the current host; a
        // host without the interface logs an error and gets the empty listener below.
        Activity parent = getLiveActivity();
        if (parent instanceof ClimbInstructionsListener) {
            return (ClimbInstructionsListener) parent;
        } else {
            Log2.error(CLIMB_TAG, "getParent no parent");
            return new ClimbInstructionsListener() {
                @Override
                public void onExit() {

                }

                @Override
                public void onContinue() {

                }
            };
        }
    }

    @Override
    public void onCreate(@Nullable Bundle icicle) {
        super.onCreate(icicle);

        // Without this call the framework would not invoke onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clears any items already placed by the host or other fragments, so only the shared
        // sensor menu's items show.
        menu.clear();
        inflater.inflate(R.menu.ui_sensor_menu, menu);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ui_kickrtutorial_climb_instructions_fragment, container, false);

        StdFragment.findView(view, R.id.ui_ktcif_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getListener().onContinue();
            }
        });

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the exit item is consumed here; any other id goes to the superclass, which decides
        // whether it is handled.
        if (item.getItemId() == R.id.ui_sm_exit) {
            getListener().onExit();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return CLIMB_TAG;
    }
}
