// Stand-in for com.google.android.material.snackbar.Snackbar (not served here): a short message bar over the bottom of the screen.
package com.google.android.material.snackbar;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A bar with the message (and an optional action) laid over the bottom of the screen's content for the given time.
 * Its text and action views carry the ids snackbar_text and snackbar_action of the app's resources.
 */
public class Snackbar {

    public static final int LENGTH_SHORT = -1;

    public static final int LENGTH_LONG = 0;

    private final ViewGroup parent;

    private final LinearLayout view;

    private final TextView actionView;

    private final int duration;

    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private Snackbar(ViewGroup parent, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        Context context = parent.getContext();
        int pad = Math.round(12 * context.getResources().getDisplayMetrics().density);
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setBackgroundColor(0xFF323232);
        view.setPadding(pad, pad, pad, pad);

        TextView textView = new TextView(context);
        textView.setId(appId(context, "snackbar_text"));
        textView.setTextColor(Color.WHITE);
        textView.setText(text);
        view.addView(textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        actionView = new TextView(context);
        actionView.setId(appId(context, "snackbar_action"));
        actionView.setPadding(pad, 0, 0, 0);
        actionView.setVisibility(View.GONE);
        view.addView(actionView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private static int appId(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        return id != 0 ? id : View.NO_ID;
    }

    /** A bar for the screen that holds view: shown over the window's content frame (or the top view above view). */
    public static Snackbar make(View view, CharSequence text, int duration) {
        ViewGroup target = null;
        View current = view;
        while (current != null) {
            if (current instanceof ViewGroup) {
                target = (ViewGroup) current;
                if (current.getId() == android.R.id.content) {
                    break;
                }
            }
            ViewParent p = current.getParent();
            current = p instanceof View ? (View) p : null;
        }
        if (target == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view.");
        }
        return new Snackbar(target, text, duration);
    }

    public View getView() {
        return view;
    }

    /**
     * This always shows the action and calls the listener on click; Material's Snackbar hides the
     * action when the text is empty or the listener is null.
     */
    public Snackbar setAction(CharSequence text, final View.OnClickListener listener) {
        actionView.setText(text);
        actionView.setVisibility(View.VISIBLE);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                dismiss();
            }
        });
        return this;
    }

    /**
     * Material's Snackbar queues bars so only one shows at a time; here each bar shows at once.
     */
    public void show() {
        if (view.getParent() == null) {
            ViewGroup.LayoutParams params;
            if (parent instanceof FrameLayout) {
                params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            } else {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            parent.addView(view, params);
        }
        view.removeCallbacks(hide);
        // Any duration other than LENGTH_LONG gives 1500 ms here, so a positive duration in
        // milliseconds, which Material uses as given, is ignored.
        view.postDelayed(hide, duration == LENGTH_LONG ? 2750 : 1500);
    }

    public void dismiss() {
        view.removeCallbacks(hide);
        if (view.getParent() == parent) {
            parent.removeView(view);
        }
    }
}
