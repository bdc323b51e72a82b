/*
 * Shows an instruction screen with a continue button and an exit item in the options menu, and
 * forwards both actions to the host activity through its listener interface. If the host does not
 * implement that interface, the fragment logs an error and uses a listener that does nothing, so
 * the actions are ignored.
 */
package app.ui.headwind;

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

public class HeadwindInstructionsFragment extends StdFragment {

    @NonNull
    private static final String HEADWIND_TAG = "UIHeadwindInstructionsFragment";

    /**
     * Implemented by the host; onContinue follows the screen's button and onExit follows the
     * menu's exit item.
     */
    public interface HeadwindInstructionsListener {
        void onExit();

        void onContinue();
    }



    // Lifecycle
    //
    @NonNull
    private HeadwindInstructionsListener getListener() {
        // Fetched on each event instead of being held in a field, so a recreated host is picked up
        // and the fragment keeps no host alive.
        Activity parent = getLiveActivity();
        if (parent instanceof HeadwindInstructionsListener) {
            return (HeadwindInstructionsListener) parent;
        } else {
            Log2.error(HEADWIND_TAG, "getParent no parent");
            return new HeadwindInstructionsListener() {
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

        // Opts the fragment into the options menu; without it neither menu method below is called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Removes whatever items the menu already holds, so only the shared sensor menu's entries
        // remain.
        menu.clear();
        inflater.inflate(R.menu.ui_sensor_menu, menu);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ui_headwind_instructions_fragment, container, false);

        StdFragment.findView(view, R.id.ui_hif_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getListener().onContinue();
            }
        });

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Returning true consumes the exit item; any other id is passed on to the superclass.
        if (item.getItemId() == R.id.ui_sm_exit) {
            getListener().onExit();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return HEADWIND_TAG;
    }
}
