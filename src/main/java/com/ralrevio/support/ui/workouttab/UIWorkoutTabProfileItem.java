package com.ralrevio.support.ui.workouttab;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config2.StdCfgManager;

import com.ralrevio.crux.track.CruxWorkoutTypeUtils;
import com.ralrevio.support.ui.common.UIItemHeaderIcon;

/**
 * The workout tab row of the selected workout profile: its workout type icon and its name. A tap
 * opens the profile list.
 */
public class UIWorkoutTabProfileItem extends UIItemHeaderIcon {

    public UIWorkoutTabProfileItem(@NonNull Context context) {
        super(context);
    }

    public UIWorkoutTabProfileItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the profile with this index of the device with this app token.
     */
    public void setWorkoutType(@Nullable String appToken, int profileIndex) {
        StdCfgManager cfgManager = StdCfgManager.getInstance();
        setIconResource(CruxWorkoutTypeUtils.getIconId(cfgManager.getWorkoutType(appToken, profileIndex)));
        setTitleText(cfgManager.getProfileName(appToken, profileIndex), false);
    }
}
