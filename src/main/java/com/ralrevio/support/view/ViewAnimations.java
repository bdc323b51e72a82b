/*
 * Static helpers that fade, scale and pulse views with property animators. Most helpers build one
 * ObjectAnimator per view, play them together in an AnimatorSet, start it and return it, then
 * apply an end visibility or callback from an end listener. The show, hide and fade-out helpers
 * all funnel into fadeAlpha, the scale helpers into scaleWithListener or scaleViews, and the
 * two-phase helpers into animateProperty. Running pulses are kept in a static map so that a later
 * call can cancel them.
 */
package com.ralrevio.support.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.WeakHashMap;

public class ViewAnimations {

    /**
     * Optional settings for scaleWithOptions; a null duration keeps the default, a null end action
     * or visibility adds nothing. Setters return this for chaining.
     */
    public static class AnimationOptions {

        @Nullable
        public Integer duration;
        public TimeInterpolator interpolator;
        public Integer visibility;
        public Runnable endAction;

        @Nullable
        public Integer getDuration() {
            return duration;
        }

        @Nullable
        public TimeInterpolator getInterpolator() {
            return interpolator;
        }

        public ViewAnimations.AnimationOptions setDuration(@Nullable Integer duration) {
            this.duration = duration;
            return this;
        }

        public ViewAnimations.AnimationOptions setInterpolator(TimeInterpolator interpolator) {
            this.interpolator = interpolator;
            return this;
        }

        @Nullable
        public Integer getVisibility() {
            return visibility;
        }

        public ViewAnimations.AnimationOptions setVisibility(Integer visibility) {
            this.visibility = visibility;
            return this;
        }

        @Nullable
        public Runnable getEndAction() {
            return endAction;
        }

        public ViewAnimations.AnimationOptions setEndAction(Runnable endAction) {
            this.endAction = endAction;
            return this;
        }
    }

    /**
     * No-op listener, so anonymous subclasses override only the callback they need, mostly
     * onAnimationEnd.
     */
    public static class EmptyAnimatorListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    /**
     * Each animator gets only a target value, so it starts from the view's current alpha. A
     * negative duration leaves the animators' default, and 0 makes the change immediate. The end
     * visibility is applied to all views even when the set is cancelled, because cancel also ends
     * the set.
     */
    @NonNull
    public static AnimatorSet fadeAlpha(float targetAlpha, @Nullable Integer visibilityOnEndOfAnimation, int duration, @NonNull final View... views) {
        Animator[] animators = new Animator[views.length];
        for (int i = 0; i < views.length; i++) {
            animators[i] = ObjectAnimator.ofFloat(views[i], View.ALPHA, targetAlpha);
        }
        AnimatorSet duh = new AnimatorSet();
        duh.playTogether(animators);
        if (duration >= 0) {
            duh.setDuration(duration);
        }
        if (visibilityOnEndOfAnimation != null) {
            duh.addListener(new EmptyAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    for (View view : views) {
                        view.setVisibility(visibilityOnEndOfAnimation);
                    }
                }
            });
        }
        duh.start();
        return duh;
    }

    /**
     * Weak keys let a view that is no longer referenced elsewhere drop out with its pulse; each
     * view holds at most one pulse, because startPulse stops the old one first.
     */
    @NonNull
    private static final WeakHashMap<View, Animator> pulses = new WeakHashMap<>();

    /**
     * Fades the views to targetAlpha and back, over and over, until stopPulse. A duration below 0
     * keeps the default; the visibility, when given, is applied when the pulse stops.
     */
    public static void startPulse(float targetAlpha, @Nullable final Integer visibilityOnEnd, int duration, @NonNull View... views) {
        for (final View view : views) {
            stopPulse(view);
            // Runs from full opacity to targetAlpha and then, with REVERSE and INFINITE, back
            // again without end; for example, targetAlpha 0.3 swings 1 to 0.3 to 1 until
            // stopPulse.
            ObjectAnimator pulse = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, targetAlpha);
            pulse.setRepeatCount(ObjectAnimator.INFINITE);
            pulse.setRepeatMode(ObjectAnimator.REVERSE);
            if (duration >= 0) {
                pulse.setDuration(duration);
            }
            if (visibilityOnEnd != null) {
                pulse.addListener(new EmptyAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(visibilityOnEnd);
                    }
                });
            }
            pulses.put(view, pulse);
            pulse.start();
        }
    }

    /**
     * Stops the pulse of each view and shows it fully opaque.
     */
    public static void stopPulse(@NonNull View... views) {
        for (View view : views) {
            // cancel also fires onAnimationEnd, so a visibility passed to startPulse is applied
            // here; alpha is then reset to 1 whether or not a pulse was running.
            Animator pulse = pulses.remove(view);
            if (pulse != null) {
                pulse.cancel();
            }
            view.setAlpha(1f);
        }
    }

    @NonNull
    public static AnimatorSet fadeAlphaTo(float targetAlpha, @NonNull View... views) {
        // -1 keeps the default duration, and null leaves visibility alone.
        return fadeAlpha(targetAlpha, null, -1, views);
    }

    @NonNull
    public static AnimatorSet showViews(boolean animate, @NonNull View... views) {
        // Views are made visible before fading in; otherwise a GONE or INVISIBLE view would
        // animate unseen.
        for (View view : views) {
            view.setVisibility(View.VISIBLE);
        }
        // animate false gives duration 0, so the views snap to alpha 1; true keeps the default
        // duration.
        int duration = animate ? -1 : 0;
        return ViewAnimations.fadeAlpha(1f, View.VISIBLE, duration, views);
    }

    @NonNull
    public static AnimatorSet showAll(@NonNull View... views) {
        return ViewAnimations.showViews(true, views);
    }

    @NonNull
    public static AnimatorSet setVisibleAnimated(boolean visible, boolean animate, @NonNull View... views) {
        if (visible) {
            return ViewAnimations.showViews(animate, views);
        } else {
            return ViewAnimations.hideViews(animate, views);
        }
    }

    @NonNull
    public static AnimatorSet showOrFade(boolean show, boolean animate, @NonNull View... views) {
        // Unlike setVisibleAnimated, the hidden case ends INVISIBLE, keeping layout space, rather
        // than GONE.
        return show ? ViewAnimations.showViews(animate, views) : ViewAnimations.fadeOutViews(animate, views);
    }

    @NonNull
    public static AnimatorSet hideViews(boolean animate, @NonNull View... views) {
        int duration = animate ? -1 : 0;
        // Fades to 0 and then sets GONE, removing the views from the layout.
        return ViewAnimations.fadeAlpha(0f, View.GONE, duration, views);
    }

    @NonNull
    public static AnimatorSet hideAll(@NonNull View... views) {
        return ViewAnimations.hideViews(true, views);
    }

    @NonNull
    public static AnimatorSet fadeOutViews(boolean animate, @NonNull View... views) {
        int duration = animate ? -1 : 0;
        return ViewAnimations.fadeAlpha(0f, View.INVISIBLE, duration, views);
    }

    @NonNull
    public static AnimatorSet fadeOutAll(@NonNull View... views) {
        return fadeOutViews(true, views);
    }

    @NonNull
    public static AnimatorSet fadeInThen(@NonNull Runnable endAction, @NonNull View... views) {
        // The views first fade out to 0, endAction runs at the dip, and then they fade back in to
        // 1.
        return animateProperty(endAction, "alpha", 0, 1, views);
    }

    @NonNull
    public static AnimatorSet fadeInWithCallback(Runnable onEnd, @NonNull View... views) {
        // Same sequence as fadeInThen; onEnd may be null, in which case the views only dip and
        // return.
        return animateProperty(onEnd, "alpha", 0, 1, views);
    }

    @NonNull
    public static AnimatorSet scaleViews(float scale, @Nullable TimeInterpolator interpolator, @NonNull View... views) {
        // Two animators per view, one for X and one for Y, so the array is twice the view count.
        Animator[] animators = new Animator[views.length * 2];
        int index = 0;
        for (View view : views) {
            view.setVisibility(View.VISIBLE);
            animators[index++] = ObjectAnimator.ofFloat(view, View.SCALE_X, scale);
            animators[index++] = ObjectAnimator.ofFloat(view, View.SCALE_Y, scale);
        }
        AnimatorSet duh = new AnimatorSet();
        // With an interpolator the set keeps the default duration; without one the duration is 0
        // and the views jump to the scale.
        if (interpolator != null) {
            duh.setInterpolator(interpolator);
        } else {
            duh.setDuration(0);
        }
        duh.playTogether(animators);
        duh.start();
        return duh;
    }

    @NonNull
    public static AnimatorSet scaleWithOptions(float scale, @NonNull final ViewAnimations.AnimationOptions options, @NonNull final View... views) {
        Animator[] animators = new Animator[views.length * 2];
        int index = 0;
        for (View view : views) {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, scale);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, scale);
            animators[index++] = scaleX;
            animators[index++] = scaleY;
        }
        AnimatorSet duh = new AnimatorSet();
        duh.playTogether(animators);
        Integer duration = options.getDuration();
        if (duration != null) {
            duh.setDuration(duration);
        }
        // The end action listener is added before the visibility listener, so it runs first when
        // the set ends.
        if (options.getEndAction() != null) {
            duh.addListener(new EmptyAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    options.getEndAction().run();
                }
            });
        }
        if (options.getVisibility() != null) {
            duh.addListener(new EmptyAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    for (View view : views) {
                        view.setVisibility(options.getVisibility());
                    }
                }
            });
        }
        duh.start();
        return duh;
    }

    @NonNull
    public static AnimatorSet scaleWithListener(float scale, @Nullable final Integer visibilityOnEndOfAnimation, int duration, @NonNull final View... views) {
        Animator[] animators = new Animator[views.length * 2];
        int index = 0;
        for (View view : views) {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, scale);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, scale);
            animators[index++] = scaleX;
            animators[index++] = scaleY;
        }
        AnimatorSet duh = new AnimatorSet();
        duh.playTogether(animators);
        // Only -1 means the default duration; any other value goes to setDuration.
        if (duration != -1) {
            duh.setDuration(duration);
        }
        duh.addListener(new EmptyAnimatorListener() {
            // no-op
        });
        if (visibilityOnEndOfAnimation != null) {
            duh.addListener(new EmptyAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    for (View view : views) {
                        view.setVisibility(visibilityOnEndOfAnimation);
                    }
                }
            });
        }
        duh.start();
        return duh;
    }

    @NonNull
    public static AnimatorSet scaleUpAll(@NonNull View... views) {
        // Made visible first so that the growth from the current scale can be seen; visibility is
        // left unchanged at the end.
        for (View view : views) {
            view.setVisibility(View.VISIBLE);
        }
        return scaleWithListener(1f, null, -1, views);
    }

    @NonNull
    public static AnimatorSet scaleDownAll(@NonNull View... views) {
        // Shrinks to 0 and then sets GONE.
        return scaleWithListener(0f, View.GONE, -1, views);
    }

    @NonNull
    public static AnimatorSet scaleXThen(Runnable fn, @NonNull View... views) {
        // Squeezes the views horizontally to nothing, runs fn, then widens them back to full
        // width.
        return animateProperty(fn, "scaleX", 0, 1, views);
    }

    public static void scaleIn(@Nullable TimeInterpolator animator, @NonNull View... views) {
        scaleViews(1f, animator, views);
    }

    public static void bounceScale(boolean animate, @NonNull View... views) {
        if (animate) {
            // The bounce interpolator keeps the default duration; without animation, scaleViews
            // uses duration 0 and the views jump to scale 1.
            ViewAnimations.scaleIn(new BounceInterpolator(), views);
        } else {
            ViewAnimations.scaleIn(null, views);
        }
    }

    @Nullable
    public static AnimatorSet setTextAnimated(@NonNull final TextView textView,
                                              @NonNull final CharSequence newText,
                                              boolean animate) {
        // Text equal to what is shown returns null and starts nothing; for example, 12 replaced by
        // 12 does nothing, while 12 to 13 fades out, swaps the text at alpha 0 and fades back in.
        // A null current text compares as empty.
        if (animate) {
            CharSequence current = textView.getText();
            if (current == null) {
                current = "";
            }
            if (current.toString().equals(newText.toString())) {
                return null;
            }
            return ViewAnimations.fadeInThen(new Runnable() {
                @Override
                public void run() {
                    textView.setText(newText);
                }
            }, textView);
        } else {
            // Without animation the text is set directly and no set is returned.
            textView.setText(newText);
            return null;
        }
    }

    // Animates the property to firstPhase, runs fn, then animates it to secondPhase.
    @NonNull
    private static AnimatorSet animateProperty(@Nullable Runnable fn, String property, float firstPhase, float secondPhase, @NonNull final View... views) {
        // The returned set covers only the first phase; the second set is started inside the end
        // listener and is never returned. Because cancel also runs end listeners, cancelling the
        // returned set still calls fn and starts the second phase.
        Animator[] animators = new Animator[views.length];
        for (int i = 0; i < views.length; i++) {
            animators[i] = ObjectAnimator.ofFloat(views[i], property, firstPhase);
        }
        AnimatorSet duh = new AnimatorSet();
        duh.playTogether(animators);
        duh.addListener(new EmptyAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (fn != null) {
                    fn.run();
                }
                Animator[] animators = new Animator[views.length];
                for (int i = 0; i < views.length; i++) {
                    animators[i] = ObjectAnimator.ofFloat(views[i], property, secondPhase);
                }
                AnimatorSet duh = new AnimatorSet();
                duh.playTogether(animators);
                duh.start();
            }
        });
        duh.start();
        return duh;
    }

    public static void crossFade(View current, View next) {
        Animator[] animators = new Animator[2];
        // Both fade together at the default duration. Visibility is not changed, so next must
        // already be visible to be seen, and current stays in the layout at alpha 0.
        animators[0] = ObjectAnimator.ofFloat(current, View.ALPHA.getName(), 0f);
        animators[1] = ObjectAnimator.ofFloat(next, View.ALPHA.getName(), 1f);

        AnimatorSet duh = new AnimatorSet();
        duh.playTogether(animators);
        duh.start();
    }
}
