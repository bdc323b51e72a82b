/*
 * Inflates a layout holding an icon, a text and four ring images, optionally fills the icon and
 * text from XML attributes, and runs a looping pulse in which the icon dims and the four rings
 * grow and fade together. startAnimations builds six infinite 2000 ms animators once and keeps
 * them in the animators list. onDetachedFromWindow cancels them and onAttachedToWindow starts
 * again any that are not running, so the pulse survives the view being removed and re-added. The
 * icon and text setters may be called at any time after construction.
 */
package com.ralrevio.support.ui.common;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.ralrevio.boltcompanion.R;
import app.util.DisplayUtils;

/**
 * Shows an overlay when searching.
 */
public class UISearchingOverlayView extends ConstraintLayout {

    /**
     * The child views are looked up once in initView; the setters skip their work when the
     * matching view is null.
     */
    private @Nullable ImageView iconView;
    private @Nullable TextView textView;
    private @Nullable ImageView ring1View;
    private @Nullable ImageView ring2View;
    private @Nullable ImageView ring3View;
    private @Nullable ImageView ring4View;

    /**
     * Set once by startAnimations and never cleared, so later calls return at once; restarting
     * after a detach goes through the animators list instead.
     */
    private boolean animationStarted;

    /**
     * Animators created by startAnimations, cancelled while detached and restarted on reattach.
     */
    private final List<ValueAnimator> animators = new ArrayList<>();

    public UISearchingOverlayView(@NonNull Context context) {
        this(context, null);
    }

    public UISearchingOverlayView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The shorter constructors chain here with null attrs and 0 defStyleAttr, so a view built in
     * code gets no icon or text until a setter is called.
     */
    public UISearchingOverlayView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    // PRIVATE
    private void initView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        // Inflating with this view as root attaches the layout's children directly to it, which
        // must happen before the findViewById lookups below.
        inflate(context, R.layout.ui_searching_overlay_view, this);

        iconView = findViewById(R.id.uis_overlay_view_icon);
        ring1View = findViewById(R.id.uis_overlay_view_ring1);
        ring2View = findViewById(R.id.uis_overlay_view_ring2);
        ring3View = findViewById(R.id.uis_overlay_view_ring3);
        ring4View = findViewById(R.id.uis_overlay_view_ring4);
        textView = findViewById(R.id.uis_overlay_view_text);

        if (attrs != null) {
            // Reads the icon and text attributes, with defStyleAttr as the fallback theme
            // attribute and no default style resource.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UISearchingOverlayView, defStyleAttr, 0);

            getResources();
            // An absent attribute yields null, which clears the icon or text.
            setIcon(a.getDrawable(R.styleable.UISearchingOverlayView_uis_ov_icon));
            setText(a.getText(R.styleable.UISearchingOverlayView_uis_ov_text));

            // The TypedArray is released here once both values are read and is not touched
            // afterwards.
            a.recycle();
        }
    }

    // PUBLIC
    public void startAnimations() {
        if (animationStarted) return;

        // Icon alpha goes from 1.0 down to 0.4 and back to 1.0 within each 2000 ms cycle,
        // repeating without end.
        ValueAnimator iconAnimator = ValueAnimator.ofFloat(1.0f, 0.4f, 1.0f);
        iconAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                Object valueAnim = animation.getAnimatedValue();
                if (valueAnim != null) {
                    float alpha = (float) valueAnim;
                    iconView.setAlpha(alpha);
                }
            }
        });
        iconAnimator.setDuration(2000L);
        iconAnimator.setRepeatCount(ValueAnimator.INFINITE);
        iconAnimator.start();

        Context context = getContext();
        int fromSize1, toSize1;
        // Ring 1 grows from 120 dp to 160 dp; the other rings start 30 dp apart (150, 180, 210 dp)
        // and grow by 70, 100 and 130 dp, ending at 220, 280 and 340 dp, so they spread further
        // apart as they grow.
        fromSize1 = DisplayUtils.dpToPx(context, 120);
        toSize1 = fromSize1 + DisplayUtils.dpToPx(context, 40);

        ValueAnimator animator1 = ValueAnimator.ofInt(fromSize1, toSize1);
        animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                Object valueAnim = animation.getAnimatedValue();
                if (valueAnim != null) {
                    int val =  (int) valueAnim;
                    // The view's current layout params are changed and set back so the new size
                    // takes effect through a layout pass on every frame; width and height get the
                    // same value so the ring stays square.
                    ViewGroup.LayoutParams params = ring1View.getLayoutParams();
                    params.height = val;
                    params.width = val;
                    ring1View.setLayoutParams(params);
                }
            }
        });
        animator1.setDuration(2000L);
        animator1.setRepeatCount(ValueAnimator.INFINITE);
        animator1.start();

        int fromSize2, toSize2;
        fromSize2 = DisplayUtils.dpToPx(context, 150);
        toSize2 = fromSize2 + DisplayUtils.dpToPx(context, 70);

        ValueAnimator animator2 = ValueAnimator.ofInt(fromSize2, toSize2);
        animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                Object valueAnim = animation.getAnimatedValue();
                if (valueAnim != null) {
                    int val =  (int) valueAnim;
                    ViewGroup.LayoutParams params = ring2View.getLayoutParams();
                    params.height = val;
                    params.width = val;
                    ring2View.setLayoutParams(params);
                }
            }
        });
        animator2.setDuration(2000L);
        animator2.setRepeatCount(ValueAnimator.INFINITE);
        animator2.start();

        int fromSize3, toSize3;
        fromSize3 = DisplayUtils.dpToPx(context, 180);
        toSize3 = fromSize3 + DisplayUtils.dpToPx(context, 100);

        ValueAnimator animator3 = ValueAnimator.ofInt(fromSize3, toSize3);
        animator3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                Object valueAnim = animation.getAnimatedValue();
                if (valueAnim != null) {
                    int val =  (int) valueAnim;
                    ViewGroup.LayoutParams params = ring3View.getLayoutParams();
                    params.height = val;
                    params.width = val;
                    ring3View.setLayoutParams(params);
                }
            }
        });
        animator3.setDuration(2000L);
        animator3.setRepeatCount(ValueAnimator.INFINITE);
        animator3.start();

        int fromSize4, toSize4;
        fromSize4 = DisplayUtils.dpToPx(context, 210);
        toSize4 = fromSize4 + DisplayUtils.dpToPx(context, 130);

        ValueAnimator animator4 = ValueAnimator.ofInt(fromSize4, toSize4);
        animator4.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                Object valueAnim = animation.getAnimatedValue();
                if (valueAnim != null) {
                    int val =  (int) valueAnim;
                    ViewGroup.LayoutParams params = ring4View.getLayoutParams();
                    params.height = val;
                    params.width = val;
                    ring4View.setLayoutParams(params);
                }
            }
        });
        animator4.setDuration(2000L);
        animator4.setRepeatCount(ValueAnimator.INFINITE);
        animator4.start();

        // All six animators share the 2000 ms duration and infinite repeat, so each ring fades
        // while it grows; outer rings scale the alpha down, e.g. at value 0.5 ring 2 gets 0.3 and
        // ring 4 gets 0.1.
        ValueAnimator ringAlphaAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
        ringAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                Object valueAnim = animation.getAnimatedValue();
                if (valueAnim != null) {
                    float alpha = (float) valueAnim;
                    ring1View.setAlpha(alpha);
                    ring2View.setAlpha(alpha * 0.6f);
                    ring3View.setAlpha(alpha * 0.4f);
                    ring4View.setAlpha(alpha * 0.2f);
                }
            }
        });
        ringAlphaAnimator.setDuration(2000L);
        ringAlphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
        ringAlphaAnimator.start();

        // Kept so the attach and detach callbacks can cancel and restart the same animators.
        animators.addAll(Arrays.asList(iconAnimator, animator1, animator2, animator3, animator4, ringAlphaAnimator));
        animationStarted = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Cancelled animators report not started, so they begin again from their first value;
        // animators still running from a startAnimations call made before attach are left alone,
        // and an empty list does nothing.
        for (ValueAnimator animator : animators) {
            if (!animator.isStarted()) animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling stops the update listeners from resizing and fading views that are off the
        // window; the animators stay in the list for the next attach.
        for (ValueAnimator animator : animators) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Passing null clears the image.
     */
    public void setIcon(@Nullable Drawable src) {
        if (iconView != null) {
            iconView.setImageDrawable(src);
        }
    }

    public void setIcon(@DrawableRes int resId) {
        if (iconView != null) {
            iconView.setImageResource(resId);
        }
    }

    public void setText(@Nullable CharSequence text) {
        if (textView != null) {
            textView.setText(text);
        }
    }

    public void setText(@StringRes int resId) {
        if (textView != null) {
            textView.setText(resId);
        }
    }
}
