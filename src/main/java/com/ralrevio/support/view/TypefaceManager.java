/*
 * A registry shared by the whole process that maps each FontFace to a loaded Typeface. A face must
 * be filled in by load, which reads an asset file, or by register before get is called for it, or
 * get throws an AssertionError. All three methods are synchronized on the class, so registration
 * and lookup can happen on different threads. FontFace also carries a unique integer code with a
 * reverse lookup.
 */
package com.ralrevio.support.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import java.util.EnumMap;

public class TypefaceManager {

    public enum FontFace {
        RB31Medium(0),
        RB21aBold(1),
        TradeGothicBoldCond(2);

        public final static FontFace[] values = FontFace.values();
        private static SparseArray<FontFace> byCode = new SparseArray<>();
        static {
            for (FontFace e : FontFace.values) {
                if (byCode.indexOfKey(e.code) >= 0) {
                    throw new AssertionError("Non unique code " + e.code);
                } else {
                    byCode.put(e.code, e);
                }
            }
        }

        private final int code;

        // CTOR
        FontFace(int code) {
            this.code = code;
        }

        /**
         * An unknown code returns null, which is SparseArray's default.
         */
        public static FontFace fromCode(int code) {
            return byCode.get(code);
        }

        public int getCode() {
            return code;
        }
    }

    //
    // Registered typefaces
    //
    private static final EnumMap<FontFace, Typeface> typefaces;

    static {
        typefaces = new EnumMap<>(FontFace.class);
    }

    @NonNull
    public static synchronized Typeface get(@NonNull FontFace fontFace) {
        final Typeface typeface = typefaces.get(fontFace);
        if (typeface == null) {
            throw new AssertionError("Forget to register typeface for " + fontFace);
        } else {
            return typeface;
        }
    }

    public static synchronized void load(@NonNull Context context, @NonNull FontFace fontFace, @NonNull String assetPath) {
        // The asset is read on every call, and a later load or register for the same face replaces
        // the earlier typeface.
        final Typeface typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
        typefaces.put(fontFace, typeface);
    }

    public static synchronized void register(@NonNull FontFace fontFace, @NonNull Typeface typeface) {
        typefaces.put(fontFace, typeface);
    }
}
