/*
 * Compound view that inflates a fixed layout and fills it in one call: an information row with
 * optional icon, a title and short detail, a separate long-text view, and an optional action
 * button. populate is the short form that always puts the detail in the information row, while
 * populateWithOptions can route it to the long-text view instead. Passing null for an optional
 * part hides that part, so the same view can be repopulated with different content.
 */
package com.ralrevio.support.ui.sensor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ralrevio.boltcompanion.R;

import com.ralrevio.support.ui.common.UIButton;
import com.ralrevio.support.ui.common.UIItemInformation;

public class UIHealthCheckDetailView extends ConstraintLayout {

    /**
     * The three child views are looked up in init and used without null checks by
     * populateWithOptions, so the layout has to contain all three ids.
     */
    @Nullable
    private UIItemInformation informationView;
    @Nullable
    private AppCompatTextView longTextView;
    @Nullable
    private UIButton actionButton;

    /**
     * Every constructor ends in init, so the children exist whether the view is built from code or
     * inflated from XML.
     */
    public UIHealthCheckDetailView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public UIHealthCheckDetailView(@NonNull Context context,
            @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UIHealthCheckDetailView(@NonNull Context context, @Nullable AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Inflates with attachToRoot true, so the layout's views become children of this
     * ConstraintLayout itself; each extra call adds another copy of the layout.
     */
    public void init(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.ui_healthcheck_detail_view, this, true);
        informationView = findViewById(R.id.ui_hcdv_information);
        longTextView = findViewById(R.id.ui_hcdv_longtext);
        actionButton = findViewById(R.id.ui_hcdv_button);
    }

    /**
     * Same as populateWithOptions with useLongText false, so any detail goes into the information
     * row.
     */
    public void populate(@NonNull String title,
            @Nullable String detail,
            @Nullable @DrawableRes Integer icon,
            @Nullable @ColorRes Integer tintColor,
            @Nullable String actionButtonText,
            @Nullable OnClickListener actionButtonClickListener) {
        populateWithOptions(title, detail, icon, tintColor, actionButtonText,
                actionButtonClickListener, false);
    }

    /**
     * Works in three independent steps, icon, detail and button, and always sets the title.
     */
    public void populateWithOptions(@NonNull String title,
            @Nullable String detail,
            @Nullable @DrawableRes Integer icon,
            @Nullable @ColorRes Integer tintColor,
            @Nullable String actionButtonText,
            @Nullable OnClickListener actionButtonClickListener,
            boolean useLongText) {
        //Icon
        if (icon == null) {
            //Hide Icon
            informationView.setIconVisibility(View.GONE);
        } else {
            //Show icon and set colour tint
            informationView.setIconVisibility(View.VISIBLE);
            // The tint is applied only together with an icon; a null tint makes no setIconTint
            // call, and a tint without an icon is ignored.
            informationView.setIconResource(icon);
            if (tintColor != null) {
                informationView.setIconTint(tintColor);
            }
        }

        //Set the title
        informationView.setTitleText(title, false);

        //Description/detail
        if (detail == null) {
            //Hide detail
            informationView.setDetailVisibility(View.GONE);
            // A null detail hides both places it could appear, whatever useLongText says.
            longTextView.setVisibility(View.GONE);
        } else if (useLongText) {
            //Show detail as long text
            longTextView.setVisibility(View.VISIBLE);
            // Only one of the two detail places is visible at a time; e.g. detail "x" with
            // useLongText true shows x in the long-text view and hides the row's detail.
            longTextView.setText(detail);
            //Hide the information view
            informationView.setDetailVisibility(View.GONE);
        } else {
            //Long text should be hidden
            longTextView.setVisibility(View.GONE);
            //Show detail information view
            informationView.setDetailVisibility(View.VISIBLE);
            //Set the detail
            informationView.setDetailText(detail, false);
        }

        //Button
        if (actionButtonText == null) {
            //Hide button
            actionButton.setVisibility(View.GONE);
        } else {
            //Show button
            actionButton.setVisibility(View.VISIBLE);
            //Set action button text and click listener
            actionButton.setText(actionButtonText);
            // The listener is set as passed, null included; a null button text hides the button
            // but makes no call, so an earlier listener stays attached.
            actionButton.setOnClickListener(actionButtonClickListener);
        }
    }
}
