/*
 * Builds a list row for a share site, showing its icon, its name, a status line with an optional
 * progress bar, and an action icon. initLayout inflates the layout into this view and caches the
 * child views. Those cached views are returned to UIItemView through getIconImageView and
 * getTitleTextView. The setters then change text, colour, typeface and visibility. They use the
 * cached fields without null checks, so they must run only after initLayout has filled them.
 */
package com.ralrevio.support.ui.workouthistory;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.ralrevio.support.ui.common.UIItemView;
import com.ralrevio.boltcompanion.R;

public class UploadShareSiteView extends UIItemView {

    public UploadShareSiteView(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    public UploadShareSiteView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public UploadShareSiteView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    @Nullable
    private ImageView iconView;

    @Nullable
    private TextView nameView;

    @Nullable
    private LinearLayout statusLayout;

    @Nullable
    private TextView statusView;

    @Nullable
    private ProgressBar uploadingBar;

    @Nullable
    private ImageView actionView;

    @Override
    protected void initLayout(@NonNull Context context) {
        // The layout is attached to this view as its root, so the later findViewById calls search
        // its children.
        LayoutInflater.from(context).inflate(R.layout.uiitem_upload_workout_share_site, this, true);

        iconView = findViewById(R.id.ui_uwss_icon);

        nameView = findViewById(R.id.ui_uwss_name);

        statusView = findViewById(R.id.ui_uwss_status);

        uploadingBar = findViewById(R.id.ui_uwss_uploading);

        actionView = findViewById(R.id.ui_uwss_action);


        statusLayout = findViewById(R.id.ui_uwss_status_layout);
    }


    @Nullable
    @Override
    protected ImageView getIconImageView() {
        return iconView;
    }

    @Nullable
    @Override
    protected TextView getTitleTextView() {
        return nameView;
    }

    /**
     * A null status hides the whole status row and leaves the other views as they were. Otherwise
     * the status text gets width 0 with weight 1, so it fills the width next to the progress bar.
     * The bar is shown only when showUploading is true.
     */
    public void setStatus(@Nullable String status, boolean showUploading, @ColorInt int color) {
        if (status == null) {
            statusLayout.setVisibility(GONE);
            return;
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        statusView.setLayoutParams(layoutParams);
        statusLayout.setVisibility(VISIBLE);

        uploadingBar.setVisibility(VISIBLE);
        statusView.setText(status);
        if (!showUploading) {
            uploadingBar.setVisibility(GONE);
        }
        statusView.setTextColor(color);
    }

    /**
     * An authorised site's name is shown in the bold font and an unauthorised one in the regular
     * font.
     */
    public void setIsAuthorised(boolean isAuthorised) {
        Context context = getContext();
        if (context == null)
            return;

        Typeface typeface;
        if (isAuthorised) {
            typeface = ResourcesCompat.getFont(context, R.font.source_sans_pro_bold);
        } else {
            typeface = ResourcesCompat.getFont(context, R.font.source_sans_pro_regular);
        }
        nameView.setTypeface(typeface);
    }

    public void setUploadIcon(@DrawableRes int icon) {
        // 0 is not a valid resource id, so it is used to hide the action icon rather than set an
        // image.
        if (icon == 0) {
            actionView.setVisibility(GONE);
            return;
        }

        Context context = getContext();
        if (context == null)
            return;

        actionView.setVisibility(VISIBLE);
        actionView.setImageDrawable(ContextCompat.getDrawable(context, icon));
    }

}
