package com.ralrevio.support.rflkt.display.font;

import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Font tables are stored as text, one hex-encoded glyph record per line.
 */
class FontDataLoader {

    /**
     * Read font data from file.
     * <p/>
     * The file specified should contain font data only not file headers or meta data
     *
     * @param f The file
     *
     * @return A list of data bytes per character. Index is equal to the character value minus
     * the font {@code space} value 'index = character - space'.
     */
    public static List<byte[]> readFile(File f) {
        // Returns null only when the file cannot be opened.
        try {
            return readLines(new FileInputStream(f));

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static List<byte[]> readResource(Resources resources, int resId) {
        return readLines(resources.openRawResource(resId));
    }

    /**
     * An I/O error is printed and the lines read so far are returned, so the list may be partial
     * but is never null. Closing the reader closes the stream.
     */
    public static List<byte[]> readLines(InputStream is) {
        List<byte[]> result = new ArrayList<>();

        String data;

        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            while ((data = br.readLine()) != null) {
                result.add(hexToBytes(data));
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * Two hex digits make one byte, so "0A08" gives {10, 8}. The string must have even length, or
     * charAt throws, and must contain only hex digits.
     */
    public static byte[] hexToBytes(String s) {
        final int len = s.length();
        final byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }
}
