/*
 * Decodes a common manufacturer information page once, in the constructor, into three integer
 * fields that the getters and toString only read back.
 */
package app.ant.datapage;

import androidx.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;

/**
 * Common manufacturer information data page: hardware revision (byte 3), manufacturer id (bytes 4-5)
 * and model number (bytes 6-7).
 */
public class ManufacturerInfoPage extends DataPageBase {
    private int hwVersion;
    private int manufacturerId;
    private int modelNumber;

    /**
     * Each field comes from a fixed offset through MessageUtils.numberFromBytes, so bytes 0 to 2
     * are never read and the highest offset read is 7.
     */
    public ManufacturerInfoPage(@NonNull byte[] data) {
        hwVersion = (int) MessageUtils.numberFromBytes(data, 3, 1);
        // The two-byte results are narrowed from long to int, which keeps a 16-bit value intact.
        manufacturerId = (int) MessageUtils.numberFromBytes(data, 4, 2);
        modelNumber = (int) MessageUtils.numberFromBytes(data, 6, 2);
    }

    public int getHwVersion() {
        return hwVersion;
    }

    public int getManufacturerId() {
        return manufacturerId;
    }

    public int getModelNumber() {
        return modelNumber;
    }

    @NonNull
    @Override
    public String toString() {
        return "ANTDataPageCommonManufacturerInfo [hw=" + hwVersion + " manufacId=" + manufacturerId + " model=" + modelNumber + "]";
    }
}
