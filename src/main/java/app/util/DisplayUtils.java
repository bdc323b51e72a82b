/*
 * Static helpers for Android display work: converting between dp, sp and pixels using the resource
 * display metrics, reading screen size from the default display, checking orientation, hiding the
 * soft keyboard and toggling the light status bar flag on the window's decor view. Only the
 * dp-to-px conversion keeps state, a static cache keyed by dp value; every other method queries
 * the system on each call.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;

public class DisplayUtils
{

	// ----- members ----
	
	private static @NonNull 	SparseIntArray pxCache = new SparseIntArray();


	// ----- public methods ---------
	
	/**
	 * Clears flag to use light status bar on supported Android versions.
	 */

	public static void clearLightStatusBar(@NonNull final Activity activity) {
		// The light status bar flag only exists from API 23 (M); on older versions the method does
		// nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)	{
			final Window window = activity.getWindow();
			if ( window == null ) { return; }

			final int flags = window.getDecorView().getSystemUiVisibility();
			if ((flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0) {
				// Clears only the light status bar flag; other system UI visibility flags are kept.
				window.getDecorView().setSystemUiVisibility(flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
		}
	}


	public static int dpToPx(@NonNull final Context context, final int dp) {
		// Results are keyed only by the dp value, not by context or density, so a value computed
		// once is returned for every later context. SparseIntArray.get returns 0 for a missing
		// key, so a cached 0 (for example dp 0) looks absent and is recomputed each time.
		final int cv = pxCache.get(dp);
		if ( cv != 0 ) { return cv; }

		// The float result is truncated by the cast, not rounded: density 1.5 and dp 3 give 4.5,
		// stored as 4.
		final int r = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp, context.getResources().getDisplayMetrics());

		pxCache.put(dp, r);
		return r;
	}

	
	private static @NonNull DisplayMetrics getResourceMetrics(@NonNull final Context context) {
		return context.getResources().getDisplayMetrics();
	}
	
	
	/**
	 * @param context Application context
	 * @return Metrics of the screen
	 */

	private static @NonNull DisplayMetrics getScreenMetrics(@NonNull final Context context) {
		// Reads metrics from the default display through the window service, unlike
		// getResourceMetrics, which uses the context's resources.
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay()
				.getMetrics(displayMetrics);
		return displayMetrics;
	}	

	
	public static int getScreenHeight(@NonNull final Context context) {
		return getScreenMetrics(context).heightPixels;
	}
	
	
	public static Pair<Integer, Integer> getScreenSize(@NonNull final Context context) {
		final DisplayMetrics screenMetrics = getScreenMetrics(context);
		// The pair holds width first and height second.
		return new Pair<>(screenMetrics.widthPixels, screenMetrics.heightPixels);
	}

	
	public static int getScreenWidth(@NonNull final Context context) {
		return getScreenMetrics(context).widthPixels;
	}

	
	public static void hideKeyboard(@NonNull final Activity activity) {
		// Only the currently focused view's window token can dismiss the keyboard; with no focused
		// view nothing happens.
		final View view = activity.getCurrentFocus();
		if (view != null) {
			hideKeyboardForView(view);
		}
	}
	

	public static void hideKeyboardForView(@NonNull final View view) {
		final Context context = view.getContext();
		if ( context == null ) { return; }
		
		final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// A flags value of 0 passes no extra hide options.
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	
	public static boolean isLandscape(@NonNull final Context context) {
		int orientation = context.getResources().getConfiguration().orientation;
		return (orientation == Configuration.ORIENTATION_LANDSCAPE);
	}

	
	public static boolean isPortrait(@NonNull final Context context) {
		// Any orientation other than landscape, including undefined or square, counts as portrait
		// here.
		return ! isLandscape(context);
	}

	
	public static int pxToDp(@NonNull final Context context, final int px) {
		float dpi = getResourceMetrics(context).densityDpi;
		// Logical density dpi divided by 160: densityDpi 320 gives 2, so 100 px returns 50.
		final float ppi = dpi / (float) DisplayMetrics.DENSITY_DEFAULT;
		// Math.round rounds halves up: 75 px at a factor of 2 is 37.5 and becomes 38.
		return Math.round((float) px / ppi);
	}

	
	public static float pxToSp(@NonNull final Context context, final int px) {
		// The result is not rounded: scaledDensity 2 and 30 px give 15.0.
		return (float) px / getResourceMetrics(context).scaledDensity;
	}

	
	/**
	 * Sets flag to use light status bar on supported Android versions.
	 */	
		
	public static void setLightStatusBar(@NonNull final Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)	{
			final Window window = activity.getWindow();
			if ( window == null ) { return; }

			final int flags = window.getDecorView().getSystemUiVisibility();
			// Writes only when the flag is absent, so an already light status bar causes no
			// visibility update.
			if ((flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) == 0) {
				// Adds the light status bar flag to the existing system UI visibility flags.
				window.getDecorView().setSystemUiVisibility(flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
		}
	}


	public static int spToPx(@NonNull final Context context, final int sp) {
		// Rounded to the nearest pixel: scaledDensity 2.625 and 10 sp give 26.25, returned as 26.
		return Math.round(getResourceMetrics(context).scaledDensity * (float) sp);
	}
	
}
