// Stand-in for the dm7 scanner BarcodeFormat: the code formats to look for.
package me.dm7.barcodescanner.zbar;

public final class BarcodeFormat {
    /** QR code. */
    public static final BarcodeFormat QRCODE = new BarcodeFormat(64, "QRCODE", com.google.zxing.BarcodeFormat.QR_CODE);

    private final int id;
    private final String name;
    private final com.google.zxing.BarcodeFormat zxingFormat;

    private BarcodeFormat(int id, String name, com.google.zxing.BarcodeFormat zxingFormat) {
        this.id = id;
        this.name = name;
        this.zxingFormat = zxingFormat;
    }

    com.google.zxing.BarcodeFormat toZxing() {
        return zxingFormat;
    }

    @Override
    public String toString() {
        return name;
    }
}
