/*
 * Shows the page being edited as a bitmap drawn over a device background, and lets touches on it
 * edit the page's groups. onViewCreated picks the background and screen region from the host's
 * configuration type, decodes the background, attaches PageTouchListener to the image view and
 * renders once. The page itself lives in the host DisplayPageEditorActivity. The listeners change
 * it in place, then call renderPage to redraw and saveDisplayPage to put its JSON into the
 * activity's result. renderPage also records the composite bitmap's size, which the touch listener
 * needs for converting coordinates.
 */
package com.ralrevio.support.rflkt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.support.rflkt.display.DisplayPageRenderer;
import com.ralrevio.support.view.Dialogs.DialogItem;

import app.display2.DisplayPage;
import app.log.Log2;
import com.ralrevio.boltcompanion.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DisplayPageEditFragment extends Fragment {

    @NonNull
    private static final String TAG = "DisplayPageEditFragment";

    /**
     * Shared menu items; PageTouchListener adds these exact instances, and OptionSelectListener
     * identifies a choice by comparing against them.
     */
    @NonNull
    static final DialogItem DATA_OPTION = new DialogItem(R.drawable.ic_action_favorite, R.string.display_dlg_edit_widget_option_data);
    @NonNull
    static final DialogItem ICON_OPTION = new DialogItem(R.drawable.ic_action_picture, R.string.display_dlg_edit_widget_option_icon);
    @NonNull
    static final DialogItem TITLE_OPTION = new DialogItem(R.drawable.ic_action_edit, R.string.display_dlg_edit_widget_option_title);

    /**
     * The region for the chosen device background, set in onViewCreated and used for both
     * rendering and touch mapping.
     */
    RflktBitmapMapper.BitmapRegion backgroundType;

    /**
     * The width of the last bitmap shown, stored by renderPage; it stays 0 until the first
     * successful render.
     */
    int bitmapWidth;

    int bitmapHeight;

    @SuppressLint("UseSparseArrays")
    final Map<Integer, Bitmap> bitmapCache = new HashMap<>();

    ImageView imageView;
    View highlightView;
    private Bitmap background;

    /**
     * One listener per fragment, so its selectedGroup survives from one touch event to the next.
     */
    private final View.OnTouchListener touchListener = new PageTouchListener(this);

    /**
     * The host must be a DisplayPageEditorActivity or the cast throws ClassCastException.
     */
    final int getDisplayCfgType() {
        Activity activity = getActivity();
        if (activity != null && !isDetached()) {
            DisplayPageEditorActivity editorActivity = (DisplayPageEditorActivity) activity;
            return editorActivity.getConfigurationType();
        } else {
            Log2.error(TAG, "getDisplayCfgType activity is null or detached");
            return 1; // default to rflkt
        }
    }

    final void renderPage() {
        final DisplayPage displayPage = getDisplayPage();
        Activity activity = getActivity();
        if (displayPage == null) {
            Log2.error(TAG, "render displayPage is null");
            return;
        }

        // The page is rendered for the current configuration type, then overlaid on the background
        // inside backgroundType's region.
        Bitmap renderedImage = DisplayPageRenderer.renderImage(activity, displayPage, getDisplayCfgType());

        Bitmap bitmap = RflktBitmapMapper.overlayBitmap(renderedImage, background, backgroundType);
        if (bitmap != null) {
            // The size is updated only on success, so a failed render leaves the previous size for
            // touch mapping.
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
            imageView.setImageBitmap(bitmap);
        } else {
            Log2.error(TAG, "render RflktBitmap create bitmap is null");
        }
    }

    /**
     * Each save replaces the activity's result with the whole page as JSON under
     * EDITED_PAGE_JSON_KEY, so the result always reflects the latest edit. If the page or its JSON
     * is null, the earlier result stays.
     */
    final void saveDisplayPage() {
        Activity activity = getActivity();
        if (activity != null && !isDetached()) {
            Intent result = new Intent();
            DisplayPage editedPage = getDisplayPage();
            if (editedPage != null) {
                JSONObject json = editedPage.toJson();
                if (json != null) {
                    String jsonStr = json.toString();
                    result.putExtra("EDITED_PAGE_JSON_KEY", jsonStr);
                    activity.setResult(Activity.RESULT_OK, result);
                } else {
                    Log2.error(TAG, "save display page json is null");
                }
            } else {
                Log2.error(TAG, "save display page is null");
            }
        } else {
            Log2.error(TAG, "save activity is null or detached");
        }
    }

    @Nullable
    public DisplayPage getDisplayPage() {
        DisplayPage page = null;
        Activity activity = getActivity();
        if (activity != null && !isDetached()) {
            // Returns the host's page object itself, which the listeners then modify in place.
            DisplayPageEditorActivity editorActivity = (DisplayPageEditorActivity) activity;
            page = editorActivity.getPage();
        }

        return page;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.display_page_editor_fragment, container, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Activity activity = getActivity();

        int cfgType = getDisplayCfgType();
        int bitmapId;
        // Types 0, 1 and 2 select the echo, rflkt and timex backgrounds and regions. Any other
        // value finishes the activity before any view is wired up.
        switch (cfgType) {
            case 0:
                backgroundType = RflktBitmapMapper.ECHO_REGION;
                bitmapId = R.raw.echo_background;
                break;
            case 1:
                backgroundType = RflktBitmapMapper.RFLKT_REGION;
                bitmapId = R.raw.rflkt_background;
                break;
            case 2:
                backgroundType = RflktBitmapMapper.TIMEX_REGION;
                bitmapId = R.raw.timex_background;
                break;
            default:
                Log2.error(TAG, "onCreateView DisplayCfgType unexpected: " + cfgType);
                activity.finish();
                return;
        }

        InputStream inputStream = activity.getResources().openRawResource(bitmapId);

        // The stream is closed in finally so it is released even if decoding throws; a failure to
        // close is only logged.
        try {
            background = BitmapFactory.decodeStream(inputStream);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                Log2.error(TAG, "onViewCreated close background stream failed");
            }
        }
        imageView = (ImageView) view.findViewById(R.id.dpef_image);
        // renderPage and the touch listener use imageView and highlightView directly, so the
        // layout must provide both ids.
        if (imageView != null) {
            imageView.setOnTouchListener(touchListener);
        }
        highlightView = view.findViewById(R.id.dpef_highlight);
        if (highlightView != null) {
            highlightView.setVisibility(View.GONE);
        }

        // This first render happens after the views and background exist, and it sets bitmapWidth
        // and bitmapHeight for touch mapping.
        renderPage();
    }

}
