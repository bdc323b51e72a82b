/*
 * Adapter that shows display pages as horizontal rows, each with a preview image and formatted
 * comment text. A page's preview is its stored background. If it has none, the device placeholder
 * is shown while a background task renders the page, overlays it onto the placeholder frame,
 * stores it on the page and notifies the adapter so the row is rebound. renderingPages records
 * pages with a render in progress, so repeated binds do not start duplicate tasks. The placeholder
 * image is chosen by device type in the constructor.
 */
package com.ralrevio.support.rflkt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.display2.DisplayPage;
import app.log.Log2;
import app.log.PrefixLogger;
import app.util.TimedAsyncTask;
import com.ralrevio.boltcompanion.R;

import com.ralrevio.support.rflkt.display.DisplayPageRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

class DisplayCfgPopupsAdapter extends ArrayAdapter<DisplayPage> {

    private static final String TAG = "DisplayCfgEditFragmentPopupsAdapter";

    @NonNull 
    private static final PrefixLogger LOG = new PrefixLogger(TAG);

    @DisplayCfgType.DisplayCfgTypeDef
    private final int deviceType;
    
    /**
     * When true, the text view is placed before the image in each row.
     */
    private final boolean textFirst;
    
    /**
     * Pages with a render in progress; added in bindView and removed in onComplete.
     */
    private final Set<DisplayPage> renderingPages = new HashSet<>();

    /**
     * Serves both as the loading image and as the frame that rendered pages are overlaid onto.
     */
    private final Bitmap placeholderBitmap;
    
    public DisplayCfgPopupsAdapter(@NonNull Context context, boolean textFirst, @DisplayCfgType.DisplayCfgTypeDef final int deviceType) {
        super(context, 0);
        LOG.d("construct");
        this.textFirst = textFirst;
        this.deviceType = deviceType;
        final Resources resources = context.getResources();
        final InputStream placeholderInputStream;

        // Picks the raw placeholder resource that matches the device type.
        switch (this.deviceType) {
            case DisplayCfgType.ECHO:
                placeholderInputStream = resources.openRawResource(R.raw.echo_background);
                break;
            case DisplayCfgType.RFLKT:
                placeholderInputStream = resources.openRawResource(R.raw.rflkt_background);
                break;
            case DisplayCfgType.TIMEX:
                placeholderInputStream = resources.openRawResource(R.raw.timex_background);
                break;
            default:
                Log2.reportAssertion("Unexpected enum constant " + this.deviceType);
                placeholderInputStream = null;
                break;
        }
        placeholderBitmap = BitmapFactory.decodeStream(placeholderInputStream);
        // The stream is closed only after decoding, and only if one was opened.
        if (placeholderInputStream != null) {
            try {
                placeholderInputStream.close();
            } catch (IOException e) {
                // The bitmap is already decoded, so a failed close changes nothing here.
            }
        }
    }

    public View createView(Context context, @NonNull DisplayPage displayPage) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        ImageView imageView = new ImageView(context);
        TextView textView = new TextView(context);
        
        // Padding values are in pixels.
        linearLayout.setPadding(40, 40, 40, 40);
        if (textFirst) {
            linearLayout.addView(textView);
            linearLayout.addView(imageView);
        } else {
            linearLayout.addView(imageView);
            linearLayout.addView(textView);
        }
        
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);

        // Zero widths with weights 1 and 1.3 split the row: the image gets about 43% of the width
        // and the text about 57%.
        imageView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        textView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.3f));
        
        textView.setGravity(Gravity.CENTER_VERTICAL);
        
        bindView(linearLayout, displayPage);
        return linearLayout;
    }
    
    /**
     * Finds children by type rather than by position, so it works for either textFirst order.
     */
    @SuppressLint("StaticFieldLeak")
    public void bindView(View view, DisplayPage displayPage) {
        LinearLayout linearLayout = (LinearLayout) view;
        int nChildren = linearLayout.getChildCount();
        for (int i = 0 ; i < nChildren ; i++) {
            View child = linearLayout.getChildAt(i);
            if (child instanceof ImageView) {
                ImageView imageView = (ImageView) child;
                if (displayPage != null) {
                    Bitmap pageBitmap = displayPage.getBackground();
                    if (pageBitmap != null) {
                        imageView.setImageBitmap(pageBitmap);
                    } else {
                        // Starts a render only when none is already running for this page;
                        // otherwise the placeholder already set on this view stays until the
                        // running task finishes.
                        if (!renderingPages.contains(displayPage)) {
                            imageView.setImageBitmap(placeholderBitmap);
                            LOG.i("populateView render page", displayPage.getPageIndex());
                            renderingPages.add(displayPage);
                            // Captured copy for the anonymous task.
                            DisplayPage displayPageLocal = displayPage;
                            new TimedAsyncTask<Void, Void, Bitmap>(TAG, "populateView") { 
    
                                @Nullable
                                @Override
                                protected Bitmap onBackground(@NonNull Void[] params) {
                                    Bitmap bitmap = DisplayPageRenderer.renderImage(DisplayCfgPopupsAdapter.this.getContext(), displayPageLocal, deviceType);
        
                                    final RflktBitmapMapper.BitmapRegion region;
                            
                                    switch (deviceType) {
                                        case DisplayCfgType.ECHO:
                                            region = RflktBitmapMapper.ECHO_REGION;
                                            break;
                                        case DisplayCfgType.RFLKT:
                                            region = RflktBitmapMapper.RFLKT_REGION;
                                            break;
                                        case DisplayCfgType.TIMEX:
                                            region = RflktBitmapMapper.TIMEX_REGION;
                                            break;
                                        default:
                                            throw new AssertionError("Unexpected enum constant " + deviceType);
                                    }
        
                                    // Places the rendered page into the device's region of the
                                    // placeholder frame.
                                    bitmap = RflktBitmapMapper.overlayBitmap(bitmap, placeholderBitmap, region);
                                    
                                    return bitmap;
                                }
            
                                @Override
                                protected void onComplete(@Nullable Bitmap result, boolean finished) {
                                    // Stores the result even when it is null. In that case the
                                    // page stays without a background, and the next bind starts a
                                    // new render.
                                    displayPageLocal.setBackground(result);
                                    renderingPages.remove(displayPageLocal);
                                    // Triggers getView again, so rows now bind with the stored
                                    // background.
                                    DisplayCfgPopupsAdapter.this.notifyDataSetChanged();
                                }
                            }.start();
                        }
                    }
                    imageView.setTag(displayPage);
                } else {
                    // With no page, the image is hidden by making it fully transparent.
                    imageView.setAlpha(0f);
                }
            } else if (child instanceof TextView) {
                TextView textView = (TextView) child;
                String comment = displayPage.getComment();
                if (comment != null) {
                    // The first line is shown bold and the rest italic on new lines; for example,
                    // "Lap\nDistance" becomes "<b>Lap</b><i><br>Distance</i>".
                    String[] commentLines = comment.split("\n");
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int commentLineNo = 0 ; commentLineNo < commentLines.length ; commentLineNo++) {
                        if (commentLineNo == 0) {
                            stringBuilder.append("<b>");
                            stringBuilder.append(commentLines[0]);
                            stringBuilder.append("</b>");
                            stringBuilder.append("<i>");
                        } else {
                            stringBuilder.append("<br>");
                            stringBuilder.append(commentLines[commentLineNo]);
                        }
                    }
                    stringBuilder.append("</i>");
                    Spanned spanned = Html.fromHtml(stringBuilder.toString());
                    textView.setText(spanned);
                } else {
                    textView.setText("");
                }
            } else {
                Log2.reportAssertion("Unexptected child " + child.getClass().getSimpleName());
            }
        }
    }
    
    /**
     * Clears, refills and then notifies, so the list shows exactly the given pages in their order.
     */
    public void replaceItems(@NonNull Collection<DisplayPage> items) {
        LOG.d("refresh", items.size(), "pages");
        clear();
        addAll(items);
        notifyDataSetChanged();
    }
    
    /**
     * Rebinds a recycled convertView, or builds a new row when there is none.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DisplayPage displayPage = getItem(position);

        View view;
        if (convertView != null) {
            view = convertView;
            bindView(view, displayPage);
        } else {
            view = createView(getContext(), displayPage);
        }

        return view;
    }
    
}
