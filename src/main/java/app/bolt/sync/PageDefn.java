package app.bolt.sync;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;

/**
 * The page the device is showing: the page type (one byte) and the page id (unsigned 16 bit, little
 * endian), as stored under the PAGE_DEFN setting. PageDefnBuilder writes the same layout.
 */
public class PageDefn {

    private final int pageType;

    private final int pageId;

    PageDefn(int pageType, int pageId) {
        this.pageType = pageType;
        this.pageId = pageId;
    }

    /**
     * @return null when the data is too short for a page definition
     */
    @Nullable
    public static PageDefn decode(@NonNull ByteReader reader) {
        if (reader.remaining() < 3) {
            return null;
        }
        int pageType = reader.readUnsignedByte();
        int pageId = reader.readUnsignedShort();
        return new PageDefn(pageType, pageId);
    }

    public int getPageType() {
        return pageType;
    }

    public int getPageId() {
        return pageId;
    }

    @NonNull
    @Override
    public String toString() {
        return "PageDefn [type=" + pageType + " id=" + pageId + "]";
    }
}
