/*
 * Hosts the plan editing screens around one CruxPlanEditor that every fragment reads through the
 * host interfaces it implements. On start it either loads the plan at the path given in the launch
 * intent or picks a new timestamped file path, then shows the plan editor. Stream and interval
 * editors are pushed under named tags and popped by the same tags, and a back-stack listener
 * refreshes whichever editor becomes visible. Each back press saves the plan to its path in the
 * background.
 */
package com.ralrevio.support.plan;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.TimeInstant;

import com.ralrevio.crux.plan.editor.CruxPlanEditor;
import com.ralrevio.support.managers.StdFragmentActivity;
import app.config2.FileManager;
import app.log.PrefixLogger;

import java.io.File;

public class StdPlanEditPlanTestActivity extends StdFragmentActivity 
		implements PlanEditFragment.PlanEditHost, PlanStreamEditFragment.StreamEditorHost, PlanIntervalEditFragment.IntervalEditHost 
{
	private static final String TAG = "StdPlanEditPlanTestActivity";
	private static final PrefixLogger LOG = new PrefixLogger(TAG);
	
	private static final String ARG_PATH = "path";

	/**
	 * A null path starts a new plan instead of loading one.
	 */
	public static void launch(@NonNull Activity parent, @Nullable String planPath) {
		Intent intent = new Intent(parent, StdPlanEditPlanTestActivity.class); 
		if (planPath != null)
			intent.putExtra(ARG_PATH, planPath);
		parent.startActivity(intent);
	}
	
	@NonNull
	private final CruxPlanEditor planEditor = new CruxPlanEditor(); 
	
	/**
	 * The file the plan is saved to and deleted from; set in createInitialFragment.
	 */
	@NonNull
	private String planPath = "";
	
	/**
	 * start with PlanEditFragment
	 */
	@Override
	@Nullable
	protected Fragment createInitialFragment() {
		// After a pop, the revealed fragment may show stale data because deeper screens changed
		// the shared editor, so it is told to refetch from it.
		getFragments().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			
			@Override
			public void onBackStackChanged() {
				Fragment fragment = getFragments().findFragmentById(getContainerId());
				
				LOG.verbose("onBackStackChanged", fragment);
				
				if (fragment instanceof PlanEditFragment) {
					PlanEditFragment fragment2 = (PlanEditFragment) fragment;
					fragment2.refreshView(true);
				} else 
				if (fragment instanceof PlanStreamEditFragment) {
					PlanStreamEditFragment fragment2 = (PlanStreamEditFragment) fragment;
					fragment2.refreshIntervals(true);
				} else 
				if (fragment instanceof PlanIntervalEditFragment) {
					PlanIntervalEditFragment fragment2 = (PlanIntervalEditFragment) fragment;
					fragment2.refreshView(true);
				} else {
					LOG.error("onBackStackChanged unexpected fragment", fragment);
				}
			}
		});
		
		
		String planPath = getLaunchIntent().getStringExtra(ARG_PATH);
		if (planPath != null) {
			// A failed load returns no initial fragment.
			if (!planEditor.load(planPath)) {
				LOG.error("createFragment load FAILED", planPath);
				return null;
			}
			this.planPath = planPath;
			LOG.info("onCreate load OK", this.planPath);
			return PlanEditFragment.newInstance();
		}
		
		// A new plan is only given a path here, named from the current time plus ".plan"; nothing
		// is written.
		String filename = TimeInstant.now().format2("yyyyMMdd.HHmmss") + ".plan";
		File newPlanFile = FileManager.getInstance().getPlanFile(5, filename);
		if (newPlanFile == null) {
			LOG.error("createFragment FS error");
			return null;
		}
		
		this.planPath = newPlanFile.getAbsolutePath(); 
		LOG.info("createFragment creating new", this.planPath);
		return PlanEditFragment.newInstance();
	}
	
	@Override
	@NonNull
	protected String getLogTag() {
		return TAG;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The save runs after the default back handling, on every back press, not only when the
		// activity is left.
		StdPlanManager.getInstance().savePlanAsync(planEditor, planPath);
	}
	
	@Override
	@NonNull
	public CruxPlanEditor getPlanEditor() {
		return planEditor;
	}

	@Override
	public void closeStream() {
		// The tag must match the one used in onStreamSelected for the pop to find the fragment.
		popFragment("StdPlanEditStreamTestFragment");
	}

	@Override
	public void onStreamSelected(int streamIndex) {
		addFragmentSlideFromRight(PlanStreamEditFragment.newInstance(streamIndex), "StdPlanEditStreamTestFragment" /* tag */, true);
	}

	@Override
	public void onPlanDeleted() {
		// The file is deleted only if it exists, so an unsaved new plan just closes; a failed
		// delete is reported but the activity still finishes.
		File delPlanFile = new File(planPath);
		if (delPlanFile.isFile()) {
			if (!delPlanFile.delete()) {
				showShortToast("delete FAILED");
				LOG.error("deletePlanAndFinish delete FAILED", planPath);
			}
		}
		finish();
	}

	@Override
	public void openInterval(int streamIndex, int intervalIndex) {
		// Passing -1 makes the interval editor edit the interval itself.
		addFragmentSlideFromRight(PlanIntervalEditFragment.newInstance(streamIndex, intervalIndex, -1), "StdPlanEditIntervalTestFragment" /* tag */, true);
	}

	@Override
	public void offSetSubInterval(int streamIndex, int intervalIndex, int subIntervalIndex) {
		addFragmentSlideFromRight(PlanIntervalEditFragment.newInstance(streamIndex, intervalIndex, subIntervalIndex), "StdPlanEditIntervalTestFragment" /* tag */, true);
	}

	@Override
	public void onIntervalClosed() {
		popFragment("StdPlanEditIntervalTestFragment");
	}
}
