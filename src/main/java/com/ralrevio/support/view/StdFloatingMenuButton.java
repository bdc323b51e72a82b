/*
 * A floating action button that opens and closes a column of menu options over a background view.
 * init inflates the layout, reads up to five text options and two icons from XML, wires the button
 * to toggle, builds the option views and starts closed. open and close show or hide the background
 * and options together, swap the button icon and record the state in open. While open, the view
 * holds focus so the back key closes it, and choosing an option reports its index and object to
 * the listener before closing.
 */
package com.ralrevio.support.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util2.SafeList;
import app.log.LogFormat;
import app.log.PrefixLogger;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ralrevio.boltcompanion.R;

import java.util.Collection;

/**
 * A FloatingActionButton that opens a menu of options.
 */
public class StdFloatingMenuButton extends FrameLayout {

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger("StdFloatingMenuLauncher2");

    private FloatingActionButton fab;
    private LinearLayout optionsContainer;
    private View backgroundView;

    /**
     * The source for the option views. rebuildOptions turns each entry into one child of
     * optionsContainer, and the index passed to the listener is the entry's position here.
     */
    @NonNull
    private final SafeList<MenuOption> options = new SafeList<>();

    /**
     * Records what was last shown, and toggle uses it to choose between closing and opening.
     */
    private boolean open = false;

    @Nullable
    private OnOptionSelectedListener optionSelectedListener;

    private Drawable closedIcon;  // shown when closed
    private Drawable openIcon;    // shown when open

    ////////////////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////////////////

    public StdFloatingMenuButton(@NonNull Context context) {
        super(context);
        init(context, null, 0);
    }

    public StdFloatingMenuButton(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public StdFloatingMenuButton(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Init
    ////////////////////////////////////////////////////////////////////////////////

    private void init(@NonNull final Context context, @Nullable AttributeSet attrs, int defStyle) {
        LayoutInflater.from(context).inflate(R.layout.std_floating_menu_launcher2, this, true);

        fab = findViewById(R.id.sfml2_button);
        optionsContainer = findViewById(R.id.sfml2_options);
        backgroundView = findViewById(R.id.sfml2_background);

        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StdFloatingMenu, defStyle, 0);
            // add options
            String option0 = a.getString(R.styleable.StdFloatingMenu_sfm_option0);
            String option1 = a.getString(R.styleable.StdFloatingMenu_sfm_option1);
            String option2 = a.getString(R.styleable.StdFloatingMenu_sfm_option2);
            String option3 = a.getString(R.styleable.StdFloatingMenu_sfm_option3);
            String option4 = a.getString(R.styleable.StdFloatingMenu_sfm_option4);

            // Null attributes are skipped without leaving a gap, so if only option0 and option2
            // are set they become indices 0 and 1.
            if (option0 != null)
                options.add(new SimpleMenuOption(option0));
            if (option1 != null)
                options.add(new SimpleMenuOption(option1));
            if (option2 != null)
                options.add(new SimpleMenuOption(option2));
            if (option3 != null)
                options.add(new SimpleMenuOption(option3));
            if (option4 != null)
                options.add(new SimpleMenuOption(option4));

            // Add icons
            openIcon = a.getDrawable(R.styleable.StdFloatingMenu_sfm_open_icon);
            closedIcon = a.getDrawable(R.styleable.StdFloatingMenu_sfm_closed_icon);

            a.recycle();
        }

        // These defaults apply when there are no attributes or the icon attributes are absent, so
        // both icons are non-null after init.
        if (openIcon == null) {
            openIcon = getResources().getDrawable(R.drawable.ic_expand_more_white_48dp);
        }

        if (closedIcon == null) {
            closedIcon = getResources().getDrawable(R.drawable.ic_add_white_48dp);
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StdFloatingMenuButton.this.toggle();
            }
        });

        rebuildOptions();

        // The menu starts closed without animation, which also puts closedIcon on the button.
        close(false);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////////////////////////

    public void setClosedIcon(@DrawableRes int iconId) {
        // The new icon is shown immediately, even if the menu is open; open later swaps back to
        // openIcon.
        closedIcon = getResources().getDrawable(iconId);
        fab.setImageDrawable(closedIcon);
    }

    public void setOnStdFloatingMenuClickListener(OnClickListener onClickListener) {
        // This replaces the toggle listener set in init, so button clicks then run only the given
        // listener and no longer open or close the menu.
        fab.setOnClickListener(onClickListener);
    }

    public void setOnStdFloatingMenuOptionSelectedListener(@Nullable OnOptionSelectedListener listener) {
        this.optionSelectedListener = listener;
    }

    /**
     * Copies the given options and rebuilds their views at once, leaving the open state as it is.
     */
    public void setStdFloatingMenuOptions(@NonNull Collection<MenuOption> options) {
        LOG.info("setStdFloatingMenuOptions");
        this.options.clear();
        this.options.addAll(options);
        rebuildOptions();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Internals
    ////////////////////////////////////////////////////////////////////////////////

    private void close(boolean animate) {
        LOG.info("close");

        // Only the initial close in init is unanimated; option clicks, the back key and toggle all
        // animate.
        ViewAnimations.hideViews(animate, backgroundView, optionsContainer);

        if (closedIcon != null)
            fab.setImageDrawable(closedIcon);

        // This undoes what open installs, so back presses pass through this view while the menu is
        // closed.
        setFocusableInTouchMode(false);
        setOnKeyListener(null);

        open = false;
    }

    private void open() {
        LOG.info("open");

        ViewAnimations.showViews(true, backgroundView, optionsContainer);

        if (openIcon != null)
            fab.setImageDrawable(openIcon);

        // The view needs focus for its key listener to receive the back key. Other keys return
        // false and are handled as usual.
        setFocusableInTouchMode(true);
        requestFocus();
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    close(true);
                    return true;
                }
                return false;
            }
        });
        open = true;
    }

    private void rebuildOptions() {
        Context ctx = getContext();
        optionsContainer.removeAllViews();
        final int count = options.size();

        for (int i=0; i<count; i++) {
            MenuOption option = options.get(i);
            View optionView = option.createView(ctx, optionsContainer);

            optionView.setBackgroundResource(option.getBackgroundRes());

            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The margins are raw pixels, 10 above and 10 below each option.
            params.setMargins(0, 10, 0, 10);
            optionView.setLayoutParams(params);

            optionView.setClickable(true);
            // index and option are captured on each pass so every view reports its own position.
            // The listener is read at click time, so a listener set after the rebuild is still
            // called.
            final int index = i;
            optionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (optionSelectedListener != null)
                        optionSelectedListener.onOptionSelected(index, option);

                    // The menu closes after the listener runs, and also when there is no listener.
                    close(true);
                }
            });

            optionsContainer.addView(optionView);
        }
    }

    private void toggle() {
        if (open)
            close(true);
        else
            open();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Inner Classes
    ////////////////////////////////////////////////////////////////////////////////

    public static class SimpleMenuOption implements MenuOption {

        @Nullable
        private final Typeface typeface;

        @DrawableRes
        private final int iconResId;

        @NonNull
        private final Object text;

        @Nullable
        private Object tag;

        public SimpleMenuOption(@NonNull Object text) {
            // Uses the row selector drawable as the background and keeps the option view's own
            // typeface.
            this (null, R.drawable.std_listview_row_selector, text);
        }


        public SimpleMenuOption(@Nullable Typeface typeface, @DrawableRes int iconResId, @NonNull Object text) {
            this.typeface = typeface;
            this.iconResId = iconResId;
            this.text = text;
        }

        @NonNull
        @Override
        public View createView(@NonNull Context ctx, @NonNull ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(ctx);
            View view = inflater.inflate(R.layout.std_floating_menu_option_simple, parent, false);

            TextView textView = view.findViewById(R.id.sfmos_text);
            // text may be any object, and LogFormat.toText turns it into the displayed string
            // using the context.
            String textStr = LogFormat.toText(ctx, text);
            textView.setText(textStr);

            if (typeface != null)
                textView.setTypeface(typeface);

            return view;
        }

        @DrawableRes
        @Override
        public int getBackgroundRes() {
            // The value stored as iconResId is what rebuildOptions applies as the option view's
            // background.
            return iconResId;
        }

        @Nullable
        public Object getTag() {
            return tag;
        }

        /**
         * Returns this so the call can be chained, as in new SimpleMenuOption(text).setTag(x).
         */
        @NonNull
        public MenuOption setTag(Object tag) {
            this.tag = tag;
            return this;
        }
    }

    /**
     * Implementations supply a new view on each rebuild and a drawable for its background.
     * rebuildOptions adds the click handling and layout params.
     */
    public interface MenuOption {

        @NonNull
        View createView(@NonNull Context ctx, ViewGroup parent);

        @DrawableRes
        int getBackgroundRes();
    }

    public interface OnOptionSelectedListener {
        /**
         * @param index   the index of the selected option
         * @param option  the selected option
         */
        void onOptionSelected(int index, @NonNull MenuOption option);
    }
}
