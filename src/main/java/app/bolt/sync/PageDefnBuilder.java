package app.bolt.sync;

import androidx.annotation.NonNull;

/**
 * Encodes a page definition in the layout PageDefn.decode reads.
 */
class PageDefnBuilder {

    private final int pageType;

    private final int pageId;

    PageDefnBuilder(int pageType, int pageId) {
        this.pageType = pageType;
        this.pageId = pageId;
    }

    @NonNull
    byte[] build() {
        return new byte[]{(byte) pageType, (byte) (pageId & 0xFF), (byte) ((pageId >> 8) & 0xFF)};
    }
}
