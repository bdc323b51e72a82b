/*
 * Fills a ListView with one row per visible page of a DisplayConfig. Each row holds a rendered
 * preview image and, except on Timex displays, a column of five action buttons. Rows are either
 * built by createPageView or reused from convertView, and both paths end in bindPageView, which
 * fills the image and the buttons from the page. A missing preview is rendered on a background
 * task by loadBackground and stored in the page, and the list is then refreshed so the next bind
 * can show it. Clicks on images and buttons are read back from view tags and forwarded to the
 * caller's PageActionListener.
 */
package com.ralrevio.support.rflkt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.display2.DisplayConfig;
import app.display2.DisplayPage;
import app.log.PrefixLogger;
import app.util.TimedAsyncTask;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.rflkt.display.DisplayPageRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Renders the given DisplayPages into a ListView. We want to know about certain events like
 * button clicks and long clicks to either edit or request changes to the given DisplayPage.
 * We subclass ArrayAdapter with Page to give us some handy machinery to handle the actual rendering
 * of the data directly from the list of pages retrieved from the display configuration.
 */

 class DisplayPageAdapter extends ArrayAdapter<DisplayPage> {

    @NonNull
    private static final String TAG = "DisplayCfgEditFragmentPagesAdapter";
    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger("DisplayCfgEditFragmentPagesAdapter");

    @NonNull
    private final DisplayConfig displayConfig;
    private final int displayType;
    private final LayoutInflater inflater;
    /**
     * Pages whose preview render is in progress. This set stops a second task from starting for
     * the same page while rows are rebound.
     */
    private final Set<DisplayPage> pendingBitmapPages = new HashSet<>();
    /**
     * The decoded raw-resource background, loaded on the first render and reused for every later
     * page. The resource depends only on displayType, which is fixed for each adapter.
     */
    private Bitmap backgroundBitmap;
    @NonNull
    private final PageActionListener actionListener;

    /**
     * Callbacks for the owner of the list. buttonIdx is the action index bound to the button, not
     * the button's position in the column.
     */
    public interface PageActionListener {
        void onButtonClick(DisplayPage page, int buttonIdx);
        void onPageLongClick(DisplayPage page);
    }

    public DisplayPageAdapter(@NonNull Context context, @NonNull DisplayConfig displayConfig,
                                  int displayType, @NonNull PageActionListener actionListener) {

        // No backing array is given; getItem and getCount are overridden to read the pages live
        // from displayConfig instead.
        super(context, 0);


        LOG.debug("construct");
        inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.displayConfig = displayConfig;
        this.displayType  = displayType;
        this.actionListener = actionListener;
    }

    /**
     * Container factory, used when a cell is not already provided in
     * the inflated ListView layout.
     */
    private View createPageView(@NonNull DisplayPage page, @NonNull LayoutInflater inflater) {
        Context context = inflater.getContext();
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setPadding(20,20,20,20);

        ImageView imageView = new ImageView(context);
        imageView.setBackgroundResource(R.drawable.button);
        imageView.setOnClickListener(pageClickListener);
        imageView.setOnLongClickListener(pageLongClickListener);
        container.addView(imageView);

        // Timex rows hold only the image, so bindPageView finds no second child and skips button
        // binding.
        if (DisplayCfgType.isTimex(displayType)) {
            imageView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        } else {
            LinearLayout buttonContainer = new LinearLayout(context);
            buttonContainer.setOrientation(LinearLayout.VERTICAL);
            // These weights split the row width: the image gets 1.1 of 2.1, about 52%, and the
            // button column gets 1.0 of 2.1, about 48%.
            float collapsed_wt = (float)1.1;
            float unit_wt = (float)1.0;
            imageView.setLayoutParams(new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.MATCH_PARENT, collapsed_wt));

            buttonContainer.setLayoutParams(new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, unit_wt));
            container.addView(buttonContainer);

            // Five buttons are created, in the same order that bindPageView reads them back by
            // child position.
            for (int rbIdx = 0; rbIdx < 5; rbIdx++) {
                LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                Button button = new Button(context);
                button.setLayoutParams(lParams);

                button.setBackgroundResource(R.drawable.button);
                button.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Small);
                button.setEnabled(true);

                button.setOnClickListener(buttonClickListener);
                button.setOnLongClickListener(buttonLongClickListener);
                buttonContainer.addView(button);
            }
        }
        // New rows are bound here, because getView binds only reused rows.
        bindPageView(page, container);
        return container;
    }

    /**
     * Since this is a simple Button, use the DisplayStrings tools
     * to finalize the content.
     */
    private void bindButton(@NonNull DisplayPage page, @NonNull Button button, int buttonIdx) {

        // Alpha and typeface are reset first because views are reused. A button that was dimmed
        // for an inherited action must look normal once the page has its own action.
        button.setAlpha(1.0f);
        button.setTypeface(null, Typeface.NORMAL);

        // use the page's own button if it has one
        String button_name = page.getButtons().getAction(buttonIdx);
        if (button_name == null) {
            // Fall back to the configuration's button, shown dimmed and italic.
            button_name = displayConfig.getButtons().getAction(buttonIdx);
            button.setAlpha(0.4f);
            button.setTypeface(null, Typeface.ITALIC);
        }

        RemoteButton remoteButton = RemoteButton.fromName(button_name);

        button.setText(DisplayStrings.getButtonFunctionName(button.getContext(), remoteButton, displayType));

        button.setCompoundDrawablesRelativeWithIntrinsicBounds(
                DisplayStrings.getButtonFunctionIcon(remoteButton), 0, 0, 0);

        // The tag carries the page and the action index for buttonClickListener to read back.
        button.setTag(new Object[]{page, buttonIdx});
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    @SuppressLint("StaticFieldLeak")
    private void bindPageView(@Nullable final DisplayPage page, @NonNull View pageView) {

        LinearLayout viewGroup = (LinearLayout) pageView;
        // Relies on the layout from createPageView: child 0 is the image and child 1 is the
        // optional button column.
        ImageView imageView = (ImageView) viewGroup.getChildAt(0);

        if (page != null) {
            Bitmap bitmap = page.getBackground();
            // A page with no preview and no running task starts one. If a task is already pending,
            // the else branch runs instead and binds the still-null bitmap.
            if (bitmap == null && !pendingBitmapPages.contains(page)) {
                // hidden until the background is rendered; the translation marks it as pending
                imageView.setAlpha(0.0f);
                imageView.setTranslationX(1f);

                pendingBitmapPages.add(page);
                new TimedAsyncTask<Void, Void, Void>(TAG, "populateView") {
                    @Override
                    protected @Nullable
                    Void onBackground(@NonNull Void[] params) {
                        loadBackground(page);
                        return null;
                    }

                    @Override
                    protected void onComplete(@Nullable Void result, boolean isCancelled) {
                        // Refreshing the list rebinds the rows. The page now has a background, so
                        // the else branch shows it.
                        DisplayPageAdapter.this.notifyDataSetChanged();
                        pendingBitmapPages.remove(page);
                    }
                }.start();

            } else {
                // A row hidden while pending is faded in once and its marker is cleared, so later
                // binds do not animate it again.
                if (imageView.getTranslationX() == 1f) {
                    imageView.animate().alpha(1.0f);
                    imageView.setTranslationX(0f);
                }
                imageView.setImageBitmap(bitmap);
            }

            imageView.setTag(page);

        } else {
            imageView.setAlpha(0.0f);
        }

        // Setup the Rflkt button mapping
        LinearLayout buttonContainer = (LinearLayout)viewGroup.getChildAt(1);
        if (buttonContainer != null) {
            Button rtBtn  = (Button)buttonContainer.getChildAt(0);
            Button rpBtn  = (Button)buttonContainer.getChildAt(1);
            Button inBtn  = (Button)buttonContainer.getChildAt(2);
            Button lpBtn  = (Button)buttonContainer.getChildAt(3);
            Button ltBtn  = (Button)buttonContainer.getChildAt(4);

            // Each button position gets a fixed action index: from top to bottom 2, 1, 16, 4, 8.
            bindButton(page, rtBtn, 2);
            bindButton(page, rpBtn, 1);
            bindButton(page, inBtn, 16);
            if(DisplayCfgType.isRflkt(displayType)) {
                // Rflkt displays hide the third button, although it is still bound.
                inBtn.setVisibility(View.GONE);
            }
            bindButton(page, lpBtn, 4);
            bindButton(page, ltBtn, 8);
        }
    }

    /**
     * Renders the page preview, overlays it on the device background in the region for this
     * display type, and stores the result on the page.
     */
    private void loadBackground(DisplayPage page) {

        int resourceId;
        RflktBitmapMapper.BitmapRegion bitmapRegion;

        switch (displayType) {
            case 0:
                resourceId = R.raw.echo_background_buttons_side;
                bitmapRegion = RflktBitmapMapper.ECHO_REGION;
                break;
            case 1:
                resourceId = R.raw.rflkt_background_buttons_side;
                bitmapRegion = RflktBitmapMapper.RFLKT_REGION;
                break;
            case 2:
                resourceId = R.raw.timex_background;
                bitmapRegion = RflktBitmapMapper.TIMEX_REGION;
                break;
            default:
                // An unknown display type is reported, then handled with the Rflkt resources so
                // rendering can continue.
                PrefixLogger.fail("Unexpected enum constant " + displayType);
                resourceId = R.raw.rflkt_background_buttons_side;
                bitmapRegion = RflktBitmapMapper.RFLKT_REGION;
        }

        Context context = getContext();

        // Render the page, then overlay it onto the background bitmap from the
        // raw resources, which is decoded once and kept.
        Bitmap pageRender = DisplayPageRenderer.renderImage(context, page, displayType);

        if (backgroundBitmap == null) {
            try (InputStream background_image = context.getResources().openRawResource(resourceId)) {
                backgroundBitmap = BitmapFactory.decodeStream(background_image);
            } catch (IOException e) {
                // An IOException here comes from the try-with-resources handling of the stream,
                // and it is only logged.
                LOG.debug("background stream close failed: " + e);
            }
        }

        Bitmap overlaid = RflktBitmapMapper.overlayBitmap(pageRender, backgroundBitmap, bitmapRegion);

        // finally save the bitmap in the display page, so it will not require re-rendering
        page.setBackground(overlaid);
    }

    @Override
    public DisplayPage getItem(int position) {
        // Position indexes the visible pages only, matching getCount.
        return displayConfig.getVisiblePages().get(position);
    }

    @Override
    public int getCount() {
        return displayConfig.getVisiblePages().size();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DisplayPage page = getItem(position);
        View view = convertView;

        if (view != null) {
            bindPageView(page, view);

        } else {
            view = createPageView(page, inflater);
        }
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are never selectable; interaction goes only through the listeners on the image and
        // the buttons.
        return false;
    }

    /**
     * Forwards button clicks, with the page and button index from the view's tag,
     * to the action listener.
     */
    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object [] data = (Object [])v.getTag();
            DisplayPage page = (DisplayPage)data[0];
            int index = (int)data[1];
            actionListener.onButtonClick(page, index);
        }
    };

    /**
     * A long press on a button does the same as a click.
     */
    private final View.OnLongClickListener buttonLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            buttonClickListener.onClick(v);
            return true;
        }
    };

    /**
     * Both a tap and a long press on the page image open the page options through onPageLongClick.
     */
    private final View.OnClickListener pageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DisplayPage displayPage = (DisplayPage) v.getTag();
            DisplayPageAdapter.this.actionListener.onPageLongClick(displayPage);
        }
    };

    private final View.OnLongClickListener pageLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            pageClickListener.onClick(v);
            return true;
        }
    };
}
