/*
 * A row built on UIItemView with a title, a second text line, an action button and four image
 * slots. initLayout finds the views, and the getters hand the title, second line and action button
 * to the base class. The image slots are handled here. Setting an image in any slot shows it and
 * hides the second line, and clearImages removes all four drawables and shows the line again.
 * Tints are color filters applied per slot. Most methods use the fields without null checks, so
 * they require initLayout to have found every view.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;

public class UIItemActionIcons extends UIItemView {
    private ImageButton actionButton;

    private ImageView image1View;

    private ImageView image2View;

    private ImageView image3View;

    private ImageView image4View;

    private TextView line2View;
    private TextView titleView;

    /* Override methods section*/
    @Override
    protected void initLayout(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.uiitem_action_icons, this, true);
        titleView = findViewById(R.id.uii_ai_title);
        line2View = findViewById(R.id.uii_ai_detail);
        actionButton = findViewById(R.id.uii_ai_action);
        image1View = findViewById(R.id.uii_ai_image_1);
        image2View = findViewById(R.id.uii_ai_image_2);
        image3View = findViewById(R.id.uii_ai_image_3);
        image4View = findViewById(R.id.uii_ai_image_4);
    }

    @Override
    protected @Nullable
    ImageButton getActionImageButton() {
        return actionButton;
    }

    @Override
    protected @Nullable
    TextView getLine2TextView() {
        return line2View;
    }

    /* Access methods section*/
    @Override
    protected @Nullable
    TextView getTitleTextView() {
        return titleView;
    }

    /* Private methods section*/
    private void showImage(@Nullable ImageView imageView, int imageResId) {
        imageView.setImageResource(imageResId);
        imageView.setVisibility(View.VISIBLE);
        line2View.setVisibility(View.GONE);
    }

    /**
     * The filter is not removed by clearImages, so a tint stays on a slot for the next image
     * placed there.
     */
    private void setImageTint(@Nullable ImageView imageView, @ColorRes int colorResId) {
        Resources resources = this.getResources();
        if (resources != null) {
            imageView.setColorFilter(resources.getColor(colorResId));
        }
    }

    /**
     * Only the drawables are cleared; image views shown earlier stay VISIBLE but empty until a new
     * image is set.
     */
    public void clearImages() {
        image1View.setImageDrawable(null);
        image2View.setImageDrawable(null);
        image3View.setImageDrawable(null);
        image4View.setImageDrawable(null);
        line2View.setVisibility(View.VISIBLE);
    }

    public void setImage1(int imageResId) {
        showImage(image1View, imageResId);
    }

    public void setImage1Tint(@ColorRes int colorResId) {
        setImageTint(image1View, colorResId);
    }

    public void setImage2(int imageResId) {
        showImage(image2View, imageResId);
    }

    public void setImage2Tint(@ColorRes int colorResId) {
        setImageTint(image2View, colorResId);
    }

    public void setImage3(int imageResId) {
        showImage(image3View, imageResId);
    }

    public void setImage3Tint(@ColorRes int colorResId) {
        setImageTint(image3View, colorResId);
    }

    public void setImage4(int imageResId) {
        showImage(image4View, imageResId);
    }

    public void setImage4Tint(@ColorRes int colorResId) {
        setImageTint(image4View, colorResId);
    }

    public UIItemActionIcons(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    public UIItemActionIcons(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public UIItemActionIcons(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }
}
