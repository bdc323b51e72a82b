/*
 * A card for automatic uploads that either offers a switch or, when an account is required and the
 * user is not logged in, shows sign-up and login buttons instead. Every constructor calls init,
 * which inflates the layout, finds the switch and the login panel, hooks each control to the
 * optional callback listener and reads the cloud-id flag. The owner then calls updateState to set
 * the switch and pick which of the two views is visible. updateState and the listeners rely on
 * init having already assigned enableSwitch and loginRequiredLayout.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.config2.FileManager;
import com.ralrevio.boltcompanion.R;

/**
 * An item with an automatic upload switch, which shows login/sign-up buttons instead when a login is required.
 */
public class UIAutomaticUploadItem extends ConstraintLayout {

    public interface InteractionCallbackListener {
        void onSignUpClicked();

        void onLoginClicked();

        void onSwitchClicked();

        void onCheckedChanged(boolean checked);
    }

    @Nullable
    private UIItemActionSwitchLine2 enableSwitch;

    @Nullable
    private ConstraintLayout loginRequiredLayout;

    /**
     * Read once at the end of init, so a later change to the flag is not seen by an existing item;
     * when true, a logged-out user gets the login panel instead of the switch.
     */
    boolean cloudIdForced = false;

    @Nullable
    private InteractionCallbackListener callbackListener = null;

    /**
     * Keeps the checked state, the clickability and the action button alpha in step; for example,
     * false gives an unchecked, unclickable switch drawn at 0.6 alpha.
     */
    private void updateSwitch(boolean isEnabled) {
        enableSwitch.setCheckedNoCallback(isEnabled);
        enableSwitch.setClickable(isEnabled);
        enableSwitch.setActionImageButtonAlpha(isEnabled ? 1f : 0.6f);
    }

    /**
     * Holds a single listener; a second call replaces the first.
     */
    public void setOnInteractionCallbackListener(@NonNull InteractionCallbackListener callbackListener) {
        this.callbackListener = callbackListener;
    }

    /**
     * Only loggedIn false with cloudIdForced true shows the login panel. Every other combination,
     * including a logged-out user without the flag, shows the switch.
     */
    public void updateState(boolean loggedIn, boolean enabled) {
        updateSwitch(enabled);

        if (!loggedIn && cloudIdForced) {
            enableSwitch.setVisibility(View.GONE);
            loginRequiredLayout.setVisibility(View.VISIBLE);
        } else {
            enableSwitch.setVisibility(View.VISIBLE);
            loginRequiredLayout.setVisibility(View.GONE);
        }
    }


    protected void init(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.ui_upload_item, this, true);

        this.enableSwitch = findViewById(R.id.ui_upli_enable_switch);
        // The look of the switch is refreshed first, so it changes even when no callback listener
        // is set yet.
        this.enableSwitch.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(@NonNull UIItemView light, boolean enabled) {
                updateSwitch(enabled);
                if (callbackListener == null) {
                    return;
                }
                callbackListener.onCheckedChanged(enabled);
            }
        });

        this.enableSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callbackListener == null) {
                    return;
                }
                callbackListener.onSwitchClicked();
            }
        });

        ((UIButton) findViewById(R.id.ui_upli_signup_btn)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callbackListener == null) {
                    return;
                }
                callbackListener.onSignUpClicked();
            }
        });

        ((UIButton) findViewById(R.id.ui_upli_login_btn)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callbackListener == null) {
                    return;
                }
                callbackListener.onLoginClicked();
            }
        });

        this.loginRequiredLayout = findViewById(R.id.ui_upli_login_req);

        // Items created in code pass null attrs, so the title and description keep the texts from
        // the inflated layout.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.UIAutomaticUploadItem, defStyleAttr, 0);

            // A missing attribute reads as 0. Style 0 shows a left-aligned description with the
            // disabled texts, and any other value hides the description and centers the title.
            int style = typedArray.getInt(R.styleable.UIAutomaticUploadItem_uiaui_style, 0);

            TextView title = findViewById(R.id.ui_upli_txt1);
            TextView description = findViewById(R.id.ui_upli_txt2);

            if (style == 0) {
                description.setVisibility(View.VISIBLE);
                description.setGravity(Gravity.LEFT);
                title.setText(R.string.Automatic_upload_disabled);
                description.setText(R.string.Automatic_upload_disabled_log_in_info);
            } else {
                description.setVisibility(View.GONE);
                title.setText(R.string.To_upload_workouts_to_these_apps);
                title.setGravity(Gravity.CENTER);
            }

            // The TypedArray must be recycled once all attributes are read.
            typedArray.recycle();
        }

        cloudIdForced = FileManager.isFlagEnabled("cfg_CloudId_ForceCloudId");
    }

    public UIAutomaticUploadItem(@NonNull Context context) {
        super(context);
        init(context, null, 0);
    }

    public UIAutomaticUploadItem(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public UIAutomaticUploadItem(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }
}
