/*
 * Writes comma-separated rows of text to a file, optionally GZIP-compressed. Builder collects the
 * column keys, opens the stream, writes the keys at once as the header row and gives the same list
 * to the writer. Callers then fill cells by key, call flush() once per row, and finally close().
 * Every row, header included, ends with a comma before its newline.
 */
package app.log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.TimeInstant;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Csv file writer.
 */
public class CsvWriter {

    @NonNull
    private final List<Object> values = new ArrayList<>();

    @NonNull
    private final List<Object> columns;

    @NonNull
    private final Writer writer;

    /**
     * Blanks the cells in place, so the list keeps one slot per column.
     */
    private void clearValues() {
        final int count = values.size();
        for (int i = 0; i < count; ++i) {
            values.set(i, "");
        }
    }

    /**
     * For the values a and 1 this writes the line a,1, with a trailing comma.
     */
    private static void writeRow(@NonNull Writer writer, @NonNull List<Object> values) throws IOException {
        for (Object object : values) {
            writer.write(object.toString());
            writer.write(",");
        }
        writer.write("\n");
    }

    public void close() {
        try {
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The cells are blanked even when the write fails; the failure is only printed.
     */
    public void flush() {
        try {
            writeRow(writer, values);
        } catch (IOException e) {
            e.printStackTrace();
        }
        clearValues();
    }

    /**
     * Keys are matched by equals, so with duplicate keys only the first counts; a null value
     * stores an empty cell.
     */
    public void setValue(@NonNull Object column, @Nullable Object value) {
        final int index = columns.indexOf(column);
        if (index == -1) {
            throw new IllegalArgumentException("Column not found " + column);
        }
        final String valueString = (value != null) ? value.toString() : "";
        values.set(index, valueString);
    }

    public void setIntValue(@NonNull Object column, int value) {
        setValue(column, value);
    }

    public void setFloatValue(@NonNull Object column, float value) {
        setValue(column, value);
    }

    public void setDoubleValue(@NonNull Object column, double value) {
        setValue(column, value);
    }

    public void setBooleanValue(@NonNull Object column, boolean value) {
        setValue(column, value);
    }

    /**
     * The long is read as epoch milliseconds, and the cell holds the TimeInstant's toString.
     */
    public void setLongValue(@NonNull Object column, long epochMillis) {
        setValue(column, TimeInstant.ofEpochMillis(epochMillis));
    }

    /**
     * One empty slot per column, so each column index found by setValue has a cell to set.
     */
    private CsvWriter(@NonNull Writer writer, @NonNull List<Object> columns) {
        this.writer = writer;
        this.columns = columns;

        for (int i = 0, l = columns.size(); i < l; ++i) {
            values.add("");
        }

    }

    public static class Builder {

        private final boolean compressed;

        @NonNull
        private final File file;

        @NonNull
        private final List<Object> values = new ArrayList<>();

        public Builder(@NonNull File file, boolean compressed) {
            this.file = file;
            this.compressed = compressed;
        }

        public Builder addValue(Object value) {
            values.add(value);
            return this;
        }

        @NonNull
        public CsvWriter build() throws IOException {
            OutputStream outputStream;
            // The compressed path gets .zip appended and goes through a buffer into GZIP; closing
            // the writer is what finishes the GZIP data.
            if (compressed) {
                File compressedFile = new File(file.getAbsolutePath() + ".zip");
                FileOutputStream fileOutputStream = new FileOutputStream(compressedFile);
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                GZIPOutputStream gzipOutputStream = new GZIPOutputStream(bufferedOutputStream);
                outputStream = gzipOutputStream;
            } else {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                outputStream = fileOutputStream;
            }
            // No charset is given, so the platform default applies; a failed header write makes
            // build() throw.
            final OutputStreamWriter writer = new OutputStreamWriter(outputStream);
            writeRow(writer, values);
            return new CsvWriter(writer, values);
        }
    }
}
