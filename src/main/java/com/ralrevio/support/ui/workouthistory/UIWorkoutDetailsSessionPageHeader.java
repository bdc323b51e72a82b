/*
 * Header for paging between sessions. initView inflates three icons and two buttons and wires the
 * buttons to a SessionChangeListener. setIcons shows or hides each side. A resource id of -1 marks
 * a side with no neighbour and hides both its icon and its button, so that side can't be tapped.
 * The listener can be set at any time after construction, and taps before then are dropped.
 */
package com.ralrevio.support.ui.workouthistory;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ralrevio.boltcompanion.R;

/**
 * Header for a session page in a multi-session workout, with previous and next buttons.
 */
public class UIWorkoutDetailsSessionPageHeader extends ConstraintLayout {

    @Nullable
    private ImageView leftIconView;

    @Nullable
    private ImageView centerIconView;

    @Nullable
    private ImageView rightIconView;

    @Nullable
    private ImageButton leftButton;

    @Nullable
    private ImageButton rightButton;

    /**
     * Read at click time rather than when the buttons are wired, so a listener set or replaced
     * later still receives the taps.
     */
    @Nullable
    private SessionChangeListener sessionChangeListener;

    public void setSessionChangeCallback(@NonNull SessionChangeListener listener) {
        sessionChangeListener = listener;
    }

    /**
     * onPrevious is fired by the left button and onNext by the right one.
     */
    public interface SessionChangeListener {
        void onPrevious();

        void onNext();
    }

    public UIWorkoutDetailsSessionPageHeader(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    public UIWorkoutDetailsSessionPageHeader(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public UIWorkoutDetailsSessionPageHeader(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    private void initView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.ui_workout_detail_session_page_header, this, true);

        leftIconView = (ImageView) findViewById(R.id.ui_wdsph_icon_left);
        rightIconView = (ImageView) findViewById(R.id.ui_wdsph_icon_right);
        centerIconView = (ImageView) findViewById(R.id.ui_wdsph_icon_center);

        leftButton = (ImageButton) findViewById(R.id.ui_wdsph_left);
        rightButton = (ImageButton) findViewById(R.id.ui_wdsph_right);

        // The button lookups are used without null checks, so the inflated layout must contain
        // both ids or construction fails.
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sessionChangeListener != null) {
                    sessionChangeListener.onPrevious();
                }
            }
        });
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sessionChangeListener != null) {
                    sessionChangeListener.onNext();
                }
            }
        });
    }


    public void setIcons(@DrawableRes int leftResId, @DrawableRes int rightResId, @DrawableRes int centerResId) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // -1 hides the icon and the button together. INVISIBLE rather than GONE keeps their space
        // in the layout. Example: setIcons(-1, r, c) hides the left side and shows the right.
        if (leftResId == -1) {
            leftIconView.setVisibility(View.INVISIBLE);
            leftButton.setVisibility(View.INVISIBLE);
        } else {
            leftIconView.setVisibility(View.VISIBLE);
            leftButton.setVisibility(View.VISIBLE);

            // Context.getDrawable throws for an unknown resource id, so any value other than -1
            // must be a real drawable.
            Drawable leftDrawable = context.getDrawable(leftResId);
            leftIconView.setImageDrawable(leftDrawable);
        }

        if (rightResId == -1) {
            rightIconView.setVisibility(View.INVISIBLE);
            rightButton.setVisibility(View.INVISIBLE);
        } else {
            rightIconView.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.VISIBLE);

            Drawable rightDrawable = context.getDrawable(rightResId);
            rightIconView.setImageDrawable(rightDrawable);
        }

        // The center icon is never hidden; -1 only leaves its current image unchanged.
        if (centerResId != -1) {
            Drawable centerDrawable = context.getDrawable(centerResId);
            centerIconView.setImageDrawable(centerDrawable);
        }
    }

}
