/*
 * A tutorial screen for a TICKR heart rate strap's LEDs. It shows a product-specific title and
 * image, taken from the productType argument. Exit from the options menu and the bottom button are
 * forwarded to the host activity through TutorialCallbacks, with onExit and onCompleted
 * respectively. If the host does not implement the interface, both actions are silently ignored.
 */
package com.ralrevio.support.ui.setupdevices.tickrtutorial;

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
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import app.log.Log2;
import app.sensor.model.DeviceType;
import com.ralrevio.boltcompanion.R;

import com.ralrevio.support.managers.StdFragment;

public class Tickr2LedTutorialFragment extends StdFragment {

	@NonNull
	public static final String TAG = "UITickr2LedTutorialFragment";

	/**
	 * hasToolBar decides whether the fragment contributes its options menu. onCreateView reads it
	 * back under the key hasOptionsMenu.
	 */
	@NonNull
	public static Tickr2LedTutorialFragment newInstance(@NonNull DeviceType productType, boolean hasToolBar) {
		Tickr2LedTutorialFragment f = new Tickr2LedTutorialFragment();

		Bundle args = new Bundle();
		args.putSerializable("productType", productType);
		args.putBoolean("hasOptionsMenu", hasToolBar);

		f.setArguments(args);
		return f;
	}

	public interface TutorialCallbacks {
		void onExit();
		void onCompleted();
	}

	/**
	 * The host is looked up on every call rather than cached, so the current attached activity is
	 * always used. The no-op fallback keeps the menu and button handlers from needing null checks.
	 */
	@NonNull
	private TutorialCallbacks getHostListener() {
		Activity a = getAttachedActivity();
		if (a instanceof TutorialCallbacks)
			return (TutorialCallbacks) a;

		Log2.error(TAG, "getParent no parent");
		// Fallback that ignores callbacks when the host does not implement them
		return new TutorialCallbacks() {
			@Override
			public void onExit() {
			}

			@Override
			public void onCompleted() {
			}
		};
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Clearing first discards any items already in the menu, so only the exit item from
		// ui_sensor_menu is shown.
		menu.clear();
		inflater.inflate(R.menu.ui_sensor_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		int id = item.getItemId();

		// Other menu items fall through to the superclass.
		if (id == R.id.ui_sm_exit) {
			getHostListener().onExit();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.ui_tickr2_led_tutorial_fragment, container, false);

		Bundle args = getArgumentsOrNew();
		DeviceType productType = (DeviceType) args.getSerializable("productType");
		// The menu flag is applied here rather than in onCreate, so it takes effect when the view
		// is created.
		setHasOptionsMenu(args.getBoolean("hasOptionsMenu", false));

		// Without a product type, the title and image keep whatever the layout defines.
		if (productType != null) {
            String title;
            AppCompatTextView titleView = (AppCompatTextView) findView(view, R.id.ui_ttlf_title);
            AppCompatImageView imageView = (AppCompatImageView) findView(view, R.id.ui_ttlf_image);
			// Only WAHOO_TICKR_X gets the TICKR X title and image. Every other DeviceType value
			// falls to the TICKR 2 assets.
			switch (productType) {
				case WAHOO_TICKR_X:
					title = getStringRes(R.string.product_type_tickr_x);
					imageView.setImageResource(R.drawable.asset_product_tickr_x2);
					break;
				default:
                    title = getStringRes(R.string.product_type_tickr);
					imageView.setImageResource(R.drawable.asset_product_tickr2_stacked);
					break;
			}
            // The title is the product name, a space and the tutorial title string. For
            // WAHOO_TICKR_X, for example, that is the TICKR X name followed by the tutorial title.
            titleView.setText(title + " " + getStringRes(R.string.onboarding_tickr_tutorial_title));
		}

		View button = findView(view, R.id.ui_ttlf_button);
		// Completion is reported only from this button. The menu's exit item reports onExit
		// instead.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getHostListener().onCompleted();
			}
		});

		return view;
	}

	@Override
	@NonNull
	protected String getLogTag() {
		return TAG;
	}
}
