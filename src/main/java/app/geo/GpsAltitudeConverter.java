package app.geo;

import android.content.Context;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;

import com.ralrevio.boltcompanion.R;
import app.log.Log2;
import app.units.TimePeriod;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * A utility class for converting between the altitude relative to the GPS reference ellipsoid and mean sea level,
 * using a lookup table of geoid offsets.
 */

class GpsAltitudeConverter {

    @NonNull private static final String TAG = "StdGpsAltitudeConverter";

    // Cache of 100 * geoid offset height, keyed by file offset. The file has 1440 columns and 721 rows
    // (4 spots per degree in both latitude and longitude).
    @NonNull private final SparseIntArray geoidCache = new SparseIntArray();

    /**
     * This holder object is the monitor for the file handle. start, stop, isStarted and file reads
     * all synchronize on it.
     */
    @NonNull private final GeoidFileHolder geoidFile = new GeoidFileHolder();

    /**
     * Copy the model file from the raw resources to the FS so the model can be used
     * @param context The Android context used to access resources and the local FS
     */
    public static void copyModelFromAssets(@NonNull final Context context) {
        long startTimeMs = TimePeriod.upTimeMs();
        Log2.info(TAG, "copyGpsModelFromAssetsToFs");

        final File outputFile = modelFile(context);
        // Only existence is checked, not size, so any file already at this path counts as copied.
        if (outputFile.exists()) {
            Log2.info(TAG, "copyGpsModelFromAssetsToFs already initialized");
            return;
        }

        InputStream is = null;
        OutputStream os = null;

        try {
            is = context.getResources().openRawResource(R.raw.gps_alt_lookup_ww15mgh);
            os = new BufferedOutputStream(new FileOutputStream(outputFile));

            int byteCount = 0;
            int b;
            // Bytes are copied one at a time; the buffered output stream keeps this from becoming
            // one write call per byte.
            while ((b = is.read()) != -1) {
                os.write(b);
                byteCount++;
            }

            // 1440 columns × 721 rows × 2 bytes = 2,076,480 bytes. A mismatch is only logged, and
            // the file is kept.
            if (byteCount != 1440 * 721 * 2) {
                Log2.error(TAG, "copyGpsModelFromAssetsToFs invalid byteCount=" + byteCount);
            }

        } catch (FileNotFoundException e) {
            Log2.error(TAG, "copyGpsModelFromAssetsToFs unexpected FileNotFoundException");
            e.printStackTrace();

        } catch (IOException e) {
            Log2.error(TAG, "copyGpsModelFromAssetsToFs IOException (read/write)", e.getMessage());
            e.printStackTrace();
            outputFile.delete();

        } finally {
            // Each stream is closed in its own try, so a failed close of one still closes the
            // other.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log2.error(TAG, "copyGpsModelFromAssetsToFs IOException (close input)", e.getMessage());
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Log2.error(TAG, "copyGpsModelFromAssetsToFs IOException (close output)", e.getMessage());
                    e.printStackTrace();
                    outputFile.delete();
                }
            }
        }

        Log2.info(TAG, "copyGpsModelFromAssetsToFs took", TimePeriod.msSince(startTimeMs), "ms");
    }

    /**
     * This is where the file offset from the geoid lookup table is calculated.
     *
     * @param latDeg
     *            The latitude to search for
     * @param lonDeg
     *            The longitude to search for
     * @return The geoid offset in meters for this location, or 0 if it could not be read.
     */
    private double lookupGeoidOffset(double latDeg, double lonDeg) {

        // Validate input
        if (latDeg > 90) {
            // Latitude is clamped to [-90, 90] so the row index stays within 0..720.
            Log2.errorWithStackTrace(TAG, "getGeoidOffset invalid latDeg", latDeg, "setting to 90");
            latDeg = 90;
        }
        if (latDeg < -90) {
            Log2.errorWithStackTrace(TAG, "getGeoidOffset invalid latDeg", latDeg, "setting to -90");
            latDeg = -90;
        }

        // These loops bring longitude into [0, 360). For example, -75 becomes 285 and 725 becomes
        // 5.
        while (lonDeg >= 360) {
            lonDeg -= 360;
        }

        while (lonDeg < 0) {
            lonDeg += 360;
        }

        // Row 0 is latitude 90, with four rows per degree. Latitude 45 gives row 180, and latitude
        // -90 gives row 720, the last of 721.
        int latDegInt = (int) Math.floor((90 - latDeg) * 4); // Take care of the latitude offset
        int lonDegInt = (int) Math.floor(((lonDeg >= 0) ? lonDeg : lonDeg + 360) * 4); // Take care of the longitude offset
        // Cells are two bytes each, in row-major order. Latitude 45, longitude 90 gives row 180,
        // column 360 and offset (180 × 1440 + 360) × 2 = 519120.
        int offset = (((latDegInt * (360 * 4)) + lonDegInt) * 2);

        // Short.MAX_VALUE marks a value as not cached. A stored value of 32767 is therefore never
        // served from the cache and is reported as 0.
        short value = (short) geoidCache.get(offset, Short.MAX_VALUE);
        if (value == Short.MAX_VALUE) {
            // Value was not already cached, so go get it and cache it.
            try {
                // Get the value
                synchronized (geoidFile) {
                    if (geoidFile.file == null) {
                        // This is not an IOException, so it escapes the catch below and reaches
                        // the caller.
                        throw new IllegalStateException("You forgot to call start()");
                    }

                    geoidFile.file.seek(offset);
                    byte[] result = new byte[2];
                    geoidFile.file.read(result);

                    // Convert these read bytes to a short (2 bytes)
                    int high = result[0] < 0 ? result[0] + 256 : result[0];
                    int low = result[1] < 0 ? result[1] + 256 : result[1];

                    // The first byte is the high byte. Bytes 0xFF, 0x38 give 65336, which the
                    // short cast turns into -200, that is -2.00 m.
                    value = (short) ((high << 8) + low);
                    geoidCache.put(offset, value);
                    Log2.info(TAG, "getGeoidOffset adding to cache", offset, value);
                }
            } catch (IOException e) {
                Log2.error(TAG, "getGeoidOffset IOException", e.getMessage());
            }
        }

        // Stored values are hundredths of a meter. A failed read leaves the sentinel in place,
        // which yields 0.
        double result = (value == Short.MAX_VALUE ? 0 : value) / 100.0;

        return result;
    }
    
    /**
     * @return The location where the GPS model data with geoid offsets gets stored in the FS
     */
    @NonNull
    private static File modelFile(@NonNull Context context) {
        // Context.getDir creates the private directory if it does not exist yet.
        File gpsDir = context.getDir("gps", Context.MODE_PRIVATE);
        return new File(gpsDir, "gps_alt_lookup_ww15mgh");
    }

    /**
     * @param latDeg The GPS latitude
     * @param lonDeg The GPS longitude
     * @param altitudeM The GPS altitude
     * @return the true altitude relative to MSL by subtracting the local geoid offset
     */
    public double toMeanSeaLevel(double latDeg, double lonDeg, double altitudeM) {
        final double geoidOffset = lookupGeoidOffset(latDeg, lonDeg);
        // For example, a GPS altitude of 100 m with a geoid offset of -2.00 m gives 102 m above
        // mean sea level.
        return altitudeM - geoidOffset;
    }

    /**
     * @return true if the class has been successfully started and is ready for use
     */
    public boolean isStarted() {
        synchronized (geoidFile) {
            return geoidFile.file != null;
        }
    }

    /**
     * Start to use the model file
     * @param context The Android Context used to access resources and files in the FS
     * @return true if started OK, false if not
     */
    public boolean start4(@NonNull final Context context) {

        final File outputFile = modelFile(context);
        if (!outputFile.exists()) {
            Log2.info(TAG, "start not initialized, initializing");
            copyModelFromAssets(context);

            // The copy swallows its own errors, so the file's presence is the only sign that it
            // worked.
            if (!outputFile.exists()) {
                Log2.error(TAG, "start file not found after init");
                return false;
            }
        }

        try {
            synchronized (geoidFile) {
                // A second start keeps the existing handle and still returns true.
                if (geoidFile.file == null) {
                    Log2.info(TAG, "start started OK");
                    geoidFile.file = new RandomAccessFile(outputFile, "r");
                } else {
                    Log2.warn(TAG, "start already started");
                }
            }
        } catch (FileNotFoundException e) {
            Log2.error(TAG, "start FileNotFoundException", e);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Stop using the model
     */
    public void stop() {
        synchronized (geoidFile) {
            if (geoidFile.file != null) {
                try {
                    geoidFile.file.close();
                    Log2.info(TAG, "stop stopped OK");
                } catch (IOException e) {
                    Log2.error(TAG, "stop IOException", e.getMessage());
                    e.printStackTrace();
                }
                // The handle is cleared even when close fails, so isStarted reports false and
                // start can open it again. The cache survives stop and start.
                geoidFile.file = null;
            } else {
                Log2.warn(TAG, "stop already stopped");
            }
        }
    }

    private static class GeoidFileHolder {
        RandomAccessFile file; // The geoid offset lookup file, open while started
    }
}
