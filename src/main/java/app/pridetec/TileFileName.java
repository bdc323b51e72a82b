/*
 * Splits an int key into a type in its low three bits and an index in the remaining bits, then
 * builds a relative tile file path from those two values.
 */
package app.pridetec;

import androidx.annotation.NonNull;

import app.util2.LocaleUtils;

import java.util.Locale;

public class TileFileName {
    private static final int INDEX_SHIFT = 3;
    private static final int TYPE_MASK = 7;

    private int key;

    public TileFileName(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    public int getIndex() {
        // Arithmetic shift, so a negative key yields a negative index.
        return key >> INDEX_SHIFT;
    }

    public int getType() {
        return key & TYPE_MASK;
    }

    /**
     * Example: key 8005 gives type 5 and index 1000, so first is 1 and second is 0, giving
     * "5/000/001/000.gph.lzma". Types 0 and 1 omit the extra 000 level; for example, key 9 gives
     * "1/000/001.gph.lzma".
     */
    @NonNull
    public String getPath() {
        final Locale locale = LocaleUtils.getDefaultLocale();
        final int type = getType();
        final int index = getIndex();
        final int first = index / 1000;
        final int second = index % 1000;

        if (type == 0 || type == 1) {
            return String.format(locale, "%d/%03d/%03d.gph.lzma", type, first, second);
        } else {
            return String.format(locale, "%d/000/%03d/%03d.gph.lzma", type, first, second);
        }
    }
}
