/*
 * A colour swatch button: colorView is filled with the accent colour for a colour index, and
 * backgroundView shows a border drawable when selected or a transparent colour otherwise.
 * getBoltThemeColor maps the same indexes 0–7 to a separate theme palette for callers that need
 * the theme colour instead of the accent.
 */
package com.ralrevio.boltcompanion.ui.watchface;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.PrefixLogger;

import com.ralrevio.boltcompanion.R;

public class BCBoltThemeColorButton extends FrameLayout {

    private View colorView;
    private View backgroundView;


    public BCBoltThemeColorButton(@NonNull Context context) {
        super(context);
        initViews(context, null, 0);
    }

    public BCBoltThemeColorButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs, 0);
    }

    public BCBoltThemeColorButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs, defStyleAttr);
    }

    private void initViews(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.bc_bolt_theme_color_button, this, true);
        colorView = findViewById(R.id.bcbtcb_color);
        backgroundView = findViewById(R.id.bcbtcb_background);
    }

    @Override
    public void setSelected(boolean selected) {
        if (selected) {
            backgroundView.setBackgroundResource(R.drawable.bc_bolt_theme_color_button_border);
        } else {
            backgroundView.setBackgroundResource(R.color.Transparent);
        }
    }

    /**
     * The index goes through getAccentColor, so it uses that method's 0–7 mapping and its
     * fallback.
     */
    public void setThemeColor(int colorIndex) {
        Context context = getContext();
        int color = getAccentColor(context, colorIndex);
        colorView.setBackgroundColor(color);
    }


    //
    // Color helper methods
    //

    @ColorInt
    private int getAccentColor(@NonNull Context c, int colorIndex) {
        Resources res = c.getResources();

        switch (colorIndex) {
            case 0:
            case 1:
                return res.getColor(R.color.wahoo_blue);
            case 2:
                return res.getColor(R.color.accent_app_green);
            case 3:
                return res.getColor(R.color.accent_app_yellow);
            case 4:
                return res.getColor(R.color.accent_app_orange);
            case 5:
                return res.getColor(R.color.accent_app_red);
            case 6:
                return res.getColor(R.color.accent_app_purple);
            case 7:
                return res.getColor(R.color.grey_4);
        }

        PrefixLogger.logStatic(colorIndex);

        return res.getColor(R.color.wahoo_blue);
    }

    @ColorInt
    public static int getBoltThemeColor(@NonNull Context c, int themeIndex) {
        Resources res = c.getResources();

        switch (themeIndex) {
            case 0:
                return res.getColor(R.color.crux_bolt_theme_color_blue);
            case 1:
                return res.getColor(R.color.crux_bolt_theme_color_blue);
            case 2:
                return res.getColor(R.color.crux_bolt_theme_color_green);
            case 3:
                return res.getColor(R.color.crux_bolt_theme_color_yellow);
            case 4:
                return res.getColor(R.color.crux_bolt_theme_color_orange);
            case 5:
                return res.getColor(R.color.crux_bolt_theme_color_red);
            case 6:
                return res.getColor(R.color.crux_bolt_theme_color_purple);
            case 7:
                return res.getColor(R.color.crux_bolt_theme_color_white);
        }

        PrefixLogger.logStatic(themeIndex);

        return res.getColor(R.color.crux_bolt_theme_color_blue);
    }
}
