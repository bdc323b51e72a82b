/*
 * Provides a row with a share button that hands its clicks to a registered listener. The
 * initLayout override inflates the layout and attaches a click handler. That handler reads the
 * listener field when the button is clicked, so the listener can be set at any time. Clicks made
 * before a listener is set are dropped.
 */
package com.ralrevio.support.ui.workouthistory;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;

import com.ralrevio.support.ui.common.UIButton;
import com.ralrevio.support.ui.common.UIItemView;

@SuppressWarnings("WeakerAccess")
public class UploadAuxButtons extends UIItemView {

    @Nullable
    private UIButton shareTooButton;

    /**
     * Null until setOnShareTooClickListener is called; each call replaces the previous listener.
     */
    @Nullable
    private UploadAuxButtons.ShareTooClickListener shareTooListener;

    public UploadAuxButtons(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    public UploadAuxButtons(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public UploadAuxButtons(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    @Override
    protected void initLayout(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.uiitem_upload_workout_aux_buttons, this, true);
        shareTooButton = findViewById(R.id.ui_uwab_share_too);
        // The listener is looked up when the click happens, not when the handler is attached, so
        // setting the listener after layout still takes effect.
        shareTooButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (shareTooListener != null)
                    shareTooListener.onShareTooClick();
            }
        });
    }

    /**
     * Callback the host implements to react to the share button.
     */
    public interface ShareTooClickListener {
        void onShareTooClick();
    }

    /**
     * Only one listener is held at a time; a later call replaces an earlier one.
     */
    public void setOnShareTooClickListener(@NonNull UploadAuxButtons.ShareTooClickListener l) {
        this.shareTooListener = l;
    }
}
