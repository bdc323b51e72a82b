/*
 * Builds a list row showing a title text view and an image button, inflated from the live-track
 * email item layout into this view itself. Pressing the button reports the row to the listener
 * registered with setOnDeleteIconClickedListener. The two getter overrides hand the title and the
 * button to the UIItemView base class. Each constructor calls the base constructor and then
 * initView with the same arguments.
 */
package com.ralrevio.support.ui.livetrack;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;

import com.ralrevio.support.ui.common.UIItemView;

public class EmailItemView extends UIItemView {

    public EmailItemView(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    @Override
    protected void initLayout(@NonNull Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching to this view makes the inflated layout a child of the row, so the findViewById
        // calls below search inside it.
        inflater.inflate(R.layout.ui_livetrack_email_item, this, true);

        titleView = (TextView) findViewById(R.id.ui_ltei_title);

        actionButton = (ImageButton) findViewById(R.id.ui_ltei_action);
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener registered, or after null is passed to the setter, a press on
                // the button is ignored.
                if (deleteListener != null)
                    deleteListener.onDeleteClicked(EmailItemView.this);
            }
        });
    }

    public interface OnDeleteIconClickedListener {

        /**
         * Receives the row that was pressed, so one listener can serve many rows and tell them
         * apart.
         */
        void onDeleteClicked(@NonNull UIItemView item);
    }

    private TextView titleView;

    private ImageButton actionButton;

    private OnDeleteIconClickedListener deleteListener;

    @Override
    protected
    @Nullable
    ImageButton getActionImageButton() {
        return actionButton;
    }

    @Override
    protected
    @Nullable
    TextView getTitleTextView() {
        return titleView;
    }

    public void setOnDeleteIconClickedListener(@Nullable OnDeleteIconClickedListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    //
    // Constructor
    //

    public EmailItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public EmailItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

}
