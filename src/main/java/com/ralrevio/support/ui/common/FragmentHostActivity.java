/*
 * Hosts fragments in a single container view. onCreate sets the layout from getLayoutId and asks
 * the subclass for its first fragment through createInitialFragment, finishing the activity when
 * that returns null. The remaining helpers add, replace or remove fragments in the getContainerId
 * container, optionally on the back stack. Every commit uses commitAllowingStateLoss, so it does
 * not throw after the activity state has been saved.
 */
package com.ralrevio.support.ui.common;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;

public abstract class FragmentHostActivity extends BaseNotifActivity {

	private static final @NonNull String TAG = "UIFragmentActivity";
	
	/**
	 * Returns false unless overridden, so the initial fragment gets no back-stack entry.
	 */
	protected boolean shouldAddToBackStack() {
		return false;
	}
	
	/**
	 * @return the Fragment to add to the layout.
	 */
	protected abstract @Nullable Fragment createInitialFragment();
	
	/**
	 * @return optional tag for the fragment
	 */
	protected @Nullable String getInitialTag() {
		return null;
	}
	
	// Subclasses can use this to add new fragments
	
	protected void addFragment(@NonNull Fragment fragment, @NonNull String tag, boolean addToBackStack) {
		// add places the fragment over any already in the container instead of removing them, and
		// the tag is what popFragmentByTag later looks up.
		FragmentTransaction trans = getFragments().beginTransaction();
		trans.add(getContainerId(), fragment, tag);
		if (addToBackStack) {
			trans.addToBackStack(tag);
		}
		// Allows committing after the state is saved, at the cost that the change can be lost if
		// the activity is recreated from that state.
		trans.commitAllowingStateLoss();
	}
	
	protected void addFragmentSlideUp(@NonNull Fragment fragment, @NonNull String tag, boolean addToBackStack) {
		FragmentTransaction trans = getFragments().beginTransaction();
		// The first pair animates fragments entering and exiting in this transaction; the second
		// pair runs when this entry is popped off the back stack.
		trans.setCustomAnimations(R.anim.anim_in_from_bottom, R.anim.anim_out_to_top,
								  R.anim.anim_in_from_top,    R.anim.anim_out_to_bottom);
		trans.add(getContainerId(), fragment, tag);
		if (addToBackStack) {
			trans.addToBackStack(tag);
		}
		trans.commitAllowingStateLoss();
	}

	protected void addFragmentSlideLeft(@NonNull Fragment fragment, @NonNull String tag, boolean addToBackStack) {
		FragmentTransaction trans = getFragments().beginTransaction();
		trans.setCustomAnimations(R.anim.anim_in_from_right, R.anim.anim_out_to_left,
				R.anim.anim_in_from_left,    R.anim.anim_out_to_right);
		trans.add(getContainerId(), fragment, tag);
		if (addToBackStack) {
			trans.addToBackStack(tag);
		}
		trans.commitAllowingStateLoss();
	}

	protected void addFragmentSlideDown(@NonNull Fragment fragment, @NonNull String tag, boolean addToBackStack) {
		FragmentTransaction trans = getFragments().beginTransaction();
		trans.setCustomAnimations(R.anim.anim_in_from_top, R.anim.anim_out_to_bottom,
				R.anim.anim_in_from_bottom,    R.anim.anim_out_to_top);
		trans.add(getContainerId(), fragment, tag);
		if (addToBackStack) {
			trans.addToBackStack(tag);
		}
		trans.commitAllowingStateLoss();
	}

	protected int getLayoutId() {
		return R.layout.ui_fragment_activity;
	}

	protected void replaceFragment(@NonNull Fragment fragment) {

		// With a null tag the fragment cannot be found later by findFragmentByTag, so popFragmentByTag
		// cannot remove it. Nothing is added to the back stack.
		replaceFragmentWithTag(fragment, null);

	}

	protected void replaceFragmentWithTag(@NonNull Fragment fragment, @Nullable String tag) {

		replaceFragmentInternal(fragment, tag, false);

	}

	protected void replaceFragmentInternal(@NonNull Fragment fragment, @Nullable String tag, boolean addToBackstack) {
		FragmentTransaction trans = getFragments().beginTransaction();
		// replace removes every fragment currently in the container before adding this one; tag
		// may be null.
		trans.replace(getContainerId(), fragment, tag);
		if (addToBackstack) {
			trans.addToBackStack(tag);
		}
		trans.commitAllowingStateLoss();

	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(getLayoutId());
		
		Fragment fragment = createInitialFragment();
		
		// No fragment means nothing to show, so the activity closes and no transaction is
		// committed.
		if (fragment == null) {
			finish();
			return;
		}

		replaceFragmentInternal(fragment, getInitialTag(), shouldAddToBackStack());

	}
	
	protected int getContainerId() {
		return R.id.uifa_layout;
	}
	
	@Override
	protected void onTimerTick() {
	}
	
	/**
	 * Shows the fragment in place of the current one.
	 */
	protected void showFragment(@NonNull Fragment fragment, @NonNull String tag, boolean addToBackStack) {
		replaceFragmentInternal(fragment, tag, addToBackStack);
	}

	protected void removeFragment(@NonNull String tag) {
		popFragmentByTag(tag);
	}

	protected void popFragmentByTag(@NonNull String tag) {
		FragmentManager fm = getFragments();
		
		Fragment fragment = fm.findFragmentByTag(tag);
		
		if (fragment == null) return;
		
		try {
			
			FragmentTransaction tran = fm.beginTransaction();
			if (tran != null) {
				tran.remove(fragment);
				tran.commitAllowingStateLoss();
				
				// popBackStack pops the top entry asynchronously, whatever tag it was added with;
				// the removal above is committed whether or not the fragment had an entry.
				fm.popBackStack();
			}
		} catch (IllegalStateException e) {
			Log.e(TAG, "popFragment IllegalStateException", e);
			e.printStackTrace();
		}
	}

}
