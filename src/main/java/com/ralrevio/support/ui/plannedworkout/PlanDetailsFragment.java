/*
 * Abstract fragment that shows one plan: a header item, an optional description and a select
 * button, with the action on select left to subclasses through onSelectPlan and isSelectable.
 * setPlan must run before onCreateView for the description to be filled, because onCreateView
 * reads the plan once. onResume then renders the plan into the header through refreshPlan, so a
 * plan set or replaced while paused appears on return. The options menu is emptied and only the
 * app bar title is applied.
 */
package com.ralrevio.support.ui.plannedworkout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.support.managers.StdFragment;
import app.log.Log2;
import com.ralrevio.boltcompanion.R;

/**
 *	Shows details of a CruxPlan.
 */
public abstract class PlanDetailsFragment extends StdFragment {
	
	@NonNull
    private static final String TAG = "UIPlanDetailsFragment";

    @Nullable
    private CruxPlan plan;

    @Nullable
    private UIPlannedWorkoutItem headerView;
    
    @Nullable
    private View selectButton;

    //-----------------------------------------------------------------------------------
    // API
    //-----------------------------------------------------------------------------------
    
    public void setPlan(@NonNull CruxPlan plan) {
        // Read by onCreateView, onResume and the select click; a plan set after the view exists
        // updates the header on the next resume but not the description.
        this.plan = plan;
    }

    /**
     * Does nothing until onCreateView has assigned selectButton; onCreateView applies
     * isSelectable() itself, so earlier calls are not kept.
     */
    public void setSelectEnabled(boolean selectEnabled) {
        if (selectButton != null) {
            selectButton.setEnabled(selectEnabled);
        }
    }

    //-----------------------------------------------------------------------------------
    // Lifecycle
    //-----------------------------------------------------------------------------------
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this flag onCreateOptionsMenu would not be called for this fragment.
		setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log2.v(TAG, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);

        if (menu != null) {
            // Removes items added by the host or other fragments, so this screen shows only the
            // title and no menu actions.
            menu.clear();
        }

        applyAppBarTitle(R.string.plans_WORKOUT_DETAIL);
    }
    
    @NonNull
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.ui_plan_details_fragment, container, false);

        // headerView must be assigned here, before onResume, because refreshPlan calls showPlan on
        // it without a null check.
        headerView = findView(rootView, R.id.ui_pdf_header);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log2.e(TAG, "onClick TODO test code only");

                if (plan != null) {
                    CruxPlan planCopy = plan.copy();
                    planCopy.load();
                }
            }
        });

        selectButton = findView(rootView, R.id.ui_pdf_select);
        selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The plan is read when the button is tapped, so onSelectPlan receives the current
                // plan, not the one present when the view was built.
                if (plan == null)
                    return;

			    onSelectPlan(plan);
			}
		});
        
        // Subclasses whose isSelectable returns false start with the button disabled.
        setSelectEnabled(isSelectable());
		
		// With no plan the layout is returned as inflated, and the description keeps its layout
		// default.
		if (plan == null) {
			Log2.e(TAG, "onCreateView no plan");
            return rootView;
		} 

		TextView descriptionText = findView(rootView, R.id.ui_pdf_description);
		String descriptionStr = plan.getDescription();

		// Both null and "" hide the text view with GONE so it takes no space, instead of showing
		// an empty line.
		if (descriptionStr != null && descriptionStr.length() > 0) {
			descriptionText.setVisibility(View.VISIBLE);
			descriptionText.setText(descriptionStr);
		} else {
			descriptionText.setVisibility(View.GONE);
		}

		return rootView;
	}

    @Override
    public void onResume() {
		Log2.i(TAG, "onResume");
        super.onResume();
        // Redraws the header on every resume.
        refreshPlan();
    }

    @Override
    public void onStart() {
		Log2.d(TAG, "onStart");
        super.onStart();
    }
    
    @Override
    public void onStop() {
		Log2.d(TAG, "onStop");
        super.onStop();
    }
    
    //-----------------------------------------------------------------------------------
    // Internal
    //-----------------------------------------------------------------------------------
    
    private void refreshPlan() {
		if (plan == null) {
			Log2.e(TAG, "refreshView no plan");
			return;
		}
		
		// false keeps the scheduled day label out of the header title.
		headerView.showPlan(plan, false);
    }

    //-----------------------------------------------------------------------------------
    // Selection
    //-----------------------------------------------------------------------------------

    protected boolean isSelectable() {
	    // Default lets the button be enabled; override to return false to show the plan read-only.
	    return true;
    }

    /**
     * Invoked only with a non-null plan, after the select button is tapped.
     */
    protected abstract void onSelectPlan(@NonNull CruxPlan plan);
}
