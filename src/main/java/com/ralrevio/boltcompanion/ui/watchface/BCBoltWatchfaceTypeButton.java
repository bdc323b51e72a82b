/*
 * A watchface-type tile with a title, an icon and two background images that appear only when the
 * tile is selected; selection also bolds the title. XML attributes can set the initial title, icon
 * and selection. Every setter except setSelected returns this, so calls can be chained.
 */
package com.ralrevio.boltcompanion.ui.watchface;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ralrevio.boltcompanion.R;

public class BCBoltWatchfaceTypeButton extends ConstraintLayout {

    private TextView titleView;
    private ImageView iconView;
    private ImageView backgroundView1;
    private ImageView backgroundView2;


    public BCBoltWatchfaceTypeButton(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    public BCBoltWatchfaceTypeButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public BCBoltWatchfaceTypeButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    private void initView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.bc_rnnr_watchface_button, this, true);
        titleView = findViewById(R.id.bcrwb_text);
        iconView = findViewById(R.id.bcrwb_image);
        backgroundView1 = findViewById(R.id.bcrwb_background1);
        backgroundView2 = findViewById(R.id.bcrwb_background2);

        if (attrs != null) {
            // Attributes are read by raw position: 0 is the icon, 1 is the selected flag and 2 is
            // the title. A missing title or icon reads as null and clears that view.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BCBoltWatchfaceTypeButton, defStyleAttr, 0);
            String title = typedArray.getString(2);
            Drawable icon = typedArray.getDrawable(0);
            boolean selected = typedArray.getBoolean(1, false);

            titleView.setText(title);
            iconView.setImageDrawable(icon);

            // Sets the initial look the same way setSelected does, except that the normal style
            // here keeps the current typeface, while setSelected(false) passes null.
            if (selected) {
                titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
                backgroundView1.setVisibility(View.VISIBLE);
                backgroundView2.setVisibility(View.VISIBLE);
            } else {
                titleView.setTypeface(titleView.getTypeface(), Typeface.NORMAL);
                backgroundView1.setVisibility(View.INVISIBLE);
                backgroundView2.setVisibility(View.INVISIBLE);
            }

            // The TypedArray must not be used after recycle, so every value is read before this
            // call.
            typedArray.recycle();
        }
    }

    @NonNull
    public BCBoltWatchfaceTypeButton setTitle(@NonNull String title) {
        titleView.setText(title);
        return this;
    }

    @Override
    public void setSelected(boolean selected) {
        if (selected) {
            titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
            backgroundView1.setVisibility(View.VISIBLE);
            backgroundView2.setVisibility(View.VISIBLE);
        } else {
            titleView.setTypeface(null, Typeface.NORMAL);
            backgroundView1.setVisibility(View.INVISIBLE);
            backgroundView2.setVisibility(View.INVISIBLE);
        }
    }

    @NonNull
    public BCBoltWatchfaceTypeButton setIconResource(@DrawableRes int resId) {
        iconView.setImageResource(resId);
        return this;
    }

    @NonNull
    public BCBoltWatchfaceTypeButton setIconDrawable(@NonNull Drawable drawable) {
        iconView.setImageDrawable(drawable);
        return this;
    }

    @NonNull
    public BCBoltWatchfaceTypeButton setTitleResource(@StringRes int resId) {
        titleView.setText(resId);
        return this;
    }
}
