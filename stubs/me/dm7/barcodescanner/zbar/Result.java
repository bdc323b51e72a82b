// Stand-in for the dm7 scanner Result: the text and format of a scanned code.
package me.dm7.barcodescanner.zbar;

public class Result {
    private final String contents;
    private final BarcodeFormat format;

    public Result(String contents, BarcodeFormat format) {
        this.contents = contents;
        this.format = format;
    }

    /** The text of the code. */
    public String getContents() {
        return contents;
    }

    @Override
    public String toString() {
        return "Result{" + format + ": " + contents + "}";
    }
}
