/*
 * Static helpers that read an image file into a Bitmap, resize it and write it out as PNG.
 * loadFile passes the file's absolute path to loadPath, and BitmapFactory.decodeFile returns null
 * when the file cannot be decoded, so callers of either load must handle null. save never
 * overwrites an existing file.
 */
package app.display2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import app.log.PrefixLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * helpers for loading, scaling and saving bitmaps.
 */
public class DisplayBitmapHelper {
    private static final String TAG = "DisplayBitmapHelper";
    private static final PrefixLogger LOGGER = new PrefixLogger(TAG);

    public static Bitmap loadFile(final File file) {
        return loadPath(file.getAbsolutePath());
    }

    public static Bitmap loadPath(final String inPath) {
        LOGGER.debug("load", inPath);
        return BitmapFactory.decodeFile(inPath);
    }

    /**
     * Parameters come height first, then width; the factors are new size over old, so a 200x100
     * bitmap with height 50 and width 100 is scaled by 0.5 on both axes. Filtering is off, so
     * pixels are sampled without smoothing.
     */
    public static Bitmap scale(final Bitmap image_, final int newHeight_, final int newWidth_) {
        final int width = image_.getWidth();
        final int height = image_.getHeight();
        final Matrix matrix = new Matrix();
        matrix.postScale(((float) newWidth_) / width, ((float) newHeight_) / height);
        return Bitmap.createBitmap(image_, 0, 0, width, height, matrix, false);
    }

    /**
     * @param image_ image to save
     * @param outPath file must not exist
     * @return true if the file could be opened and written
     */
    public static boolean save(final Bitmap image_, final File outPath) {
        LOGGER.debug("save", outPath);
        boolean result = false;
        boolean success = false;
        boolean compressed = false;
        FileOutputStream out = null;
        // Checking first means an existing file is never opened or truncated; in that case the
        // method logs and returns false.
        if (!outPath.exists()) {
            try {
                out = new FileOutputStream(outPath);
                // PNG is lossless, so the quality value 100 has no effect on the output.
                compressed = image_.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (final FileNotFoundException e) {
                LOGGER.error("save", e.getMessage());
                e.printStackTrace();
                // If the file cannot be opened, any file of that name is deleted and result stays
                // false.
                success = outPath.delete();
                if (!success) {
                    LOGGER.error("save delete FAILED", outPath);
                }
            } finally {
                // result is set only when the stream was opened, and equals what compress
                // reported.
                if (out != null) {
                    try {
                        out.close();
                    } catch (final IOException e) {
                        LOGGER.error("save", e.getMessage());
                        e.printStackTrace();
                    }
                    // result depends on whether the stream was opened and the bitmap was written.
                    // It is set even if close throws.
                    result = compressed;
                }
            }
        } else {
            LOGGER.error("save cannot save, file exists", outPath);
        }
        return result;
    }
}
