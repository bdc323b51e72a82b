package com.ralrevio.support.view;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import app.log.Log2;

/**
 * Finds the views of an activity or a view by id, remembering each one found, and shows, hides
 * and fills them. Lookups are made when first needed, so it can be made before the views exist.
 */
public class ViewFinder {

    private static final String TAG = "ViewFinder";

    @Nullable
    private final Activity activity;

    @Nullable
    private final View root;

    /**
     * True to fade views in and out rather than switch them at once.
     */
    private final boolean animate;

    @NonNull
    private final SparseArray<View> views = new SparseArray<>();

    public ViewFinder(@NonNull View root) {
        this(root, false);
    }

    public ViewFinder(@NonNull View root, boolean animate) {
        this.activity = null;
        this.root = root;
        this.animate = animate;
    }

    public ViewFinder(@NonNull Activity activity) {
        this(activity, false);
    }

    public ViewFinder(@NonNull Activity activity, boolean animate) {
        this.activity = activity;
        this.root = null;
        this.animate = animate;
    }

    /**
     * Forgets the views found so far; the next lookups search again.
     */
    public void reset() {
        views.clear();
    }

    /**
     * The view with this id, typed as the caller expects; null, and reported, when there is none.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public <T extends View> T findView(@IdRes int id) {
        View view = views.get(id);
        if (view == null) {
            view = (root != null) ? root.findViewById(id) : activity.findViewById(id);
            if (view == null) {
                Log2.error(TAG, "findView no view", id);
                return null;
            }
            views.put(id, view);
        }
        return (T) view;
    }

    @Nullable
    public <T extends View> T find(@IdRes int id) {
        return findView(id);
    }

    @Nullable
    public View getView(@IdRes int id) {
        return findView(id);
    }

    /**
     * Looks the view up now, so a missing view is reported when the screen is built.
     */
    public void initView(@IdRes int id) {
        findView(id);
    }

    //
    // Visibility
    //

    public void show(@NonNull View... views) {
        ViewAnimations.showViews(animate, views);
    }

    public void hide(@NonNull View... views) {
        ViewAnimations.hideViews(animate, views);
    }

    public void show(@IdRes int... ids) {
        show(findAll(ids));
    }

    public void hide(@IdRes int... ids) {
        hide(findAll(ids));
    }

    public void showAll(@IdRes int... ids) {
        show(ids);
    }

    public void hideAll(@IdRes int... ids) {
        hide(ids);
    }

    public void showViews(@IdRes int... ids) {
        show(ids);
    }

    public void hideViews(@IdRes int... ids) {
        hide(ids);
    }

    public void showView(@IdRes int id) {
        show(id);
    }

    public void hideView(@IdRes int id) {
        hide(id);
    }

    /**
     * Makes the view visible at once, with no fade whose end could undo a later change.
     */
    public void setViewVisible(@IdRes int id) {
        setVisibility(View.VISIBLE, id);
    }

    /**
     * @param visibility View.VISIBLE, View.INVISIBLE or View.GONE
     */
    public void setVisibility(int visibility, @IdRes int... ids) {
        for (View view : findAll(ids)) {
            view.setVisibility(visibility);
        }
    }

    public void setVisibilityForIds(int visibility, @IdRes int... ids) {
        setVisibility(visibility, ids);
    }

    //
    // Content
    //

    public void setText(@IdRes int id, @Nullable CharSequence text) {
        TextView view = findView(id);
        if (view != null) {
            view.setText(text);
        }
    }

    public void setText(@IdRes int id, @StringRes int textRes) {
        TextView view = findView(id);
        if (view != null) {
            view.setText(textRes);
        }
    }

    public void setTypeface(@IdRes int id, @Nullable Typeface typeface) {
        TextView view = findView(id);
        if (view != null) {
            view.setTypeface(typeface);
        }
    }

    public void setOnClickListener(@IdRes int id, @Nullable View.OnClickListener listener) {
        View view = findView(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    public void setClickListener(@IdRes int id, @Nullable View.OnClickListener listener) {
        setOnClickListener(id, listener);
    }

    /**
     * Sets the alpha of the whole view (for an activity, of its content).
     */
    public void setAlpha(float alpha) {
        View view = (root != null) ? root : activity.findViewById(android.R.id.content);
        if (view != null) {
            view.setAlpha(alpha);
        }
    }

    public void setViewAlpha(float alpha, @IdRes int... ids) {
        for (View view : findAll(ids)) {
            view.setAlpha(alpha);
        }
    }

    @NonNull
    private View[] findAll(@NonNull int[] ids) {
        View[] found = new View[ids.length];
        int count = 0;
        for (int id : ids) {
            View view = findView(id);
            if (view != null) {
                found[count++] = view;
            }
        }
        View[] result = new View[count];
        System.arraycopy(found, 0, result, 0, count);
        return result;
    }
}
