/*
 * Decodes a common product information page in the constructor into two one-byte software
 * revisions, kept as int, and a four-byte serial number, kept as long.
 */
package app.ant.datapage;

import androidx.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;

/**
 * Common product information data page: supplemental software revision (byte 2), main software
 * revision (byte 3) and serial number (bytes 4-7).
 */
public class ProductInfoPage extends DataPageBase {
    private int swSupport;
    private int swMain;
    private long serialNumber;

    /**
     * Bytes 0 and 1 are skipped.
     */
    public ProductInfoPage(@NonNull byte[] data) {
        swSupport = (int) MessageUtils.numberFromBytes(data, 2, 1);
        swMain = (int) MessageUtils.numberFromBytes(data, 3, 1);
        // The serial number is not cast to int, so four-byte values above the int range are kept
        // whole.
        serialNumber = MessageUtils.numberFromBytes(data, 4, 4);
    }

    public long getSerialNumber() {
        return serialNumber;
    }

    public int getSwMain() {
        return swMain;
    }

    public int getSwSupport() {
        return swSupport;
    }

    @Override
    public String toString() {
        return "ANTDataPageCommonProductInfo [swSup=" + swSupport + " swMain=" + swMain + " serial=" + serialNumber + "]";
    }
}
