package com.ralrevio.boltcompanion.ui.zoombuttonlayout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ralrevio.boltcompanion.R;

import kotlin.Metadata;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;

@Metadata(bv = {1, 0, 3}, d1 = {"\0@\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0010\b\n\0\n\u0002\u0010\u0002\n\u0002\b\u0002\n\u0002\u0010\u000b\n\u0002\b\u0006\n\u0002\u0010\u000e\n\0\n\u0002\u0018\u0002\n\u0002\b\u0006\n\u0002\u0018\u0002\n\u0002\b\u000e\u0018\u00002\u00020\u0001B\u0011\b\u0016\u0012\u0006\u0010\u0003\u001a\u00020\u0002\u00a2\u0006\u0004\b%\u0010&B\u001b\b\u0016\u0012\u0006\u0010\u0003\u001a\u00020\u0002\u0012\b\u0010\u0005\u001a\u0004\u0018\u00010\u0004\u00a2\u0006\u0004\b%\u0010'B#\b\u0016\u0012\u0006\u0010\u0003\u001a\u00020\u0002\u0012\b\u0010\u0005\u001a\u0004\u0018\u00010\u0004\u0012\u0006\u0010(\u001a\u00020\u0006\u00a2\u0006\u0004\b%\u0010\nJ)\u0010\t\u001a\u00020\b2\u0006\u0010\u0003\u001a\u00020\u00022\b\u0010\u0005\u001a\u0004\u0018\u00010\u00042\u0006\u0010\u0007\u001a\u00020\u0006H\u0003\u00a2\u0006\u0004\b\t\u0010\nJ\u0017\u0010\r\u001a\u00020\b2\u0006\u0010\f\u001a\u00020\u000bH\u0016\u00a2\u0006\u0004\b\r\u0010\u000eJ\u0017\u0010\u0010\u001a\u00020\u00002\b\b\u0001\u0010\u000f\u001a\u00020\u0006\u00a2\u0006\u0004\b\u0010\u0010\u0011J\u0015\u0010\u0010\u001a\u00020\u00002\u0006\u0010\u000f\u001a\u00020\u0012\u00a2\u0006\u0004\b\u0010\u0010\u0013R\"\u0010\u0015\u001a\u00020\u00148\u0006@\u0006X\u0087.\u00a2\u0006\u0012\n\u0004\b\u0015\u0010\u0016\u001a\u0004\b\u0017\u0010\u0018\"\u0004\b\u0019\u0010\u001aR\"\u0010\u001c\u001a\u00020\u001b8\u0006@\u0006X\u0087.\u00a2\u0006\u0012\n\u0004\b\u001c\u0010\u001d\u001a\u0004\b\u001e\u0010\u001f\"\u0004\b \u0010!R\"\u0010\"\u001a\u00020\u001b8\u0006@\u0006X\u0087.\u00a2\u0006\u0012\n\u0004\b\"\u0010\u001d\u001a\u0004\b#\u0010\u001f\"\u0004\b$\u0010!\u00a8\u0006)"}, d2 = {"Lcom/ralrevio/boltcompanion/ui/zoombuttonlayout/BCBoltZoomLayoutButton;", "Landroidx/constraintlayout/widget/ConstraintLayout;", "Landroid/content/Context;", "context", "Landroid/util/AttributeSet;", "attrs", "", "defStyle", "", "init", "(Landroid/content/Context;Landroid/util/AttributeSet;I)V", "", "selected", "setSelected", "(Z)V", "text", "setText", "(I)Lcom/ralrevio/boltcompanion/ui/zoombuttonlayout/BCBoltZoomLayoutButton;", "", "(Ljava/lang/String;)Lcom/ralrevio/boltcompanion/ui/zoombuttonlayout/BCBoltZoomLayoutButton;", "Landroid/widget/TextView;", "descriptionText", "Landroid/widget/TextView;", "getDescriptionText", "()Landroid/widget/TextView;", "setDescriptionText", "(Landroid/widget/TextView;)V", "Landroid/widget/ImageView;", "layoutImage", "Landroid/widget/ImageView;", "getLayoutImage", "()Landroid/widget/ImageView;", "setLayoutImage", "(Landroid/widget/ImageView;)V", "selectedLayoutImage", "getSelectedLayoutImage", "setSelectedLayoutImage", "<init>", "(Landroid/content/Context;)V", "(Landroid/content/Context;Landroid/util/AttributeSet;)V", "defStyleAttr", "BoltCompanion_release"}, k = 1, mv = {1, 1, 15})
public final class BCBoltZoomLayoutButton extends ConstraintLayout {

    @NonNull
    @NotNull
    public ImageView layoutImage;
    @NonNull
    @NotNull
    public TextView descriptionText;
    @NonNull
    @NotNull
    public ImageView selectedLayoutImage;
    private HashMap viewCache;

    public BCBoltZoomLayoutButton(@NotNull Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        init(context, null, 0);
    }

    @SuppressLint({"CustomViewStyleable"})
    private final void init(Context context, AttributeSet attrs, int defStyle) {
        View root = LayoutInflater.from(context).inflate(R.layout.bc_rnnr_zoom_layout_button, this, true);

        if (root != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.BCBoltZoomLayoutButton, defStyle, 0);
            String defaultText = ta.getString(3);
            Drawable layoutDrawable = ta.getDrawable(0);
            boolean defaultSelected = ta.getBoolean(1, false);
            Drawable selectedLayoutDrawable = ta.getDrawable(2);

            TextView descText;
            View iText = root.findViewById(R.id.bcrzl_text);
            Intrinsics.checkNotNullExpressionValue(iText, "it.findViewById(R.id.bcrzl_text)");
            descriptionText = (TextView) iText;

            descText = descriptionText;
            if (descText == null) {
                Intrinsics.throwUninitializedPropertyAccessException("descriptionText");
            }
            descText.setText(defaultText);

            View iImage = root.findViewById(R.id.bcrzl_image);
            Intrinsics.checkNotNullExpressionValue(iImage, "it.findViewById(R.id.bcrzl_image)");
            layoutImage = (ImageView) iImage;

            ImageView image = layoutImage;
            if (image == null) {
                Intrinsics.throwUninitializedPropertyAccessException("layoutImage");
            }
            image.setImageDrawable(layoutDrawable);

            View iSelectedImage = root.findViewById(R.id.bcrzl_selected_image);
            Intrinsics.checkNotNullExpressionValue(iSelectedImage, "it.findViewById(R.id.bcrzl_selected_image)");
            selectedLayoutImage = (ImageView) iSelectedImage;

            ImageView selectedImage = selectedLayoutImage;
            if (selectedImage == null) {
                Intrinsics.throwUninitializedPropertyAccessException("selectedLayoutImage");
            }
            selectedImage.setImageDrawable(selectedLayoutDrawable);

            setSelected(defaultSelected);
            ta.recycle();
        }
    }

    @NotNull
    public final BCBoltZoomLayoutButton setText(@NotNull String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        TextView descText;
        descText = descriptionText;
        if (descText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("descriptionText");
        }
        descText.setText(text);
        return this;
    }

    @NotNull
    public final TextView getDescriptionText() {
        TextView descText = descriptionText;
        if (descText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("descriptionText");
        }
        return descText;
    }

    @NotNull
    public final ImageView getLayoutImage() {
        ImageView image = layoutImage;
        if (image == null) {
            Intrinsics.throwUninitializedPropertyAccessException("layoutImage");
        }
        return image;
    }

    @NotNull
    public final ImageView getSelectedLayoutImage() {
        ImageView selectedImage = selectedLayoutImage;
        if (selectedImage == null) {
            Intrinsics.throwUninitializedPropertyAccessException("selectedLayoutImage");
        }
        return selectedImage;
    }

    public final void setDescriptionText(@NotNull TextView textView) {
        Intrinsics.checkNotNullParameter(textView, "<set-?>");
        descriptionText = textView;
    }

    public final void setLayoutImage(@NotNull ImageView imageView) {
        Intrinsics.checkNotNullParameter(imageView, "<set-?>");
        layoutImage = imageView;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        TextView descText;
        if (selected) {
            descText = descriptionText;
            if (descText == null) {
                Intrinsics.throwUninitializedPropertyAccessException("descriptionText");
            }

            //noinspection ConstantConditions
            descText.setTypeface(Typeface.create(descriptionText.getTypeface(), 1));

            //noinspection ConstantConditions
            selectedLayoutImage.setVisibility(View.VISIBLE);
            layoutImage.setVisibility(View.INVISIBLE);
        } else {
            descText = descriptionText;

            if (descText == null) {
                Intrinsics.throwUninitializedPropertyAccessException("descriptionText");
            }

            //noinspection ConstantConditions
            descText.setTypeface(Typeface.create(descriptionText.getTypeface(), 0));

            //noinspection ConstantConditions
            selectedLayoutImage.setVisibility(View.INVISIBLE);
            layoutImage.setVisibility(View.VISIBLE);
        }

        invalidate();
    }

    public final void setSelectedLayoutImage(@NotNull ImageView imageView) {
        Intrinsics.checkNotNullParameter(imageView, "<set-?>");
        selectedLayoutImage = imageView;
    }

    @NotNull
    public final BCBoltZoomLayoutButton setText(@StringRes int textResId) {
        TextView descText = descriptionText;

        if (descText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("descriptionText");
        }

        descText.setText(textResId);
        return this;
    }

    public BCBoltZoomLayoutButton(@NotNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
        init(context, attrs, 0);
    }

    public BCBoltZoomLayoutButton(@NotNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Intrinsics.checkNotNullParameter(context, "context");
        init(context, attrs, defStyleAttr);
    }

    public void clearViewCache() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    public View findViewCachedById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }

        View view = (View) viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }

        return view;
    }
}
