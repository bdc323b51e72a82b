package com.ralrevio.crux.fit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garmin.fit.Decode;
import com.garmin.fit.Fit;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.Mesg;
import com.garmin.fit.MesgListener;

import app.log.Log2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The messages of one FIT file, read with the FIT SDK's decoder, and the writer of such lists.
 * A file that is cut short or fails its CRC still gives the messages read before the fault, and
 * is marked not valid.
 */
public final class CruxFitFileData {

    @NonNull
    private static final String TAG = "CruxFitFileData";

    /** FIT time stamps count seconds from 1989-12-31 00:00 UTC. */
    public static final long FIT_EPOCH_MS = CruxFitValid.DATE_TIME_OFFSET;

    public static final int MESG_FILE_ID = 0;
    public static final int MESG_SPORT = 12;
    public static final int MESG_SESSION = 18;
    public static final int MESG_LAP = 19;
    public static final int MESG_RECORD = 20;
    public static final int MESG_EVENT = 21;
    public static final int MESG_DEVICE_INFO = 23;
    public static final int MESG_WORKOUT = 26;
    public static final int MESG_ACTIVITY = 34;
    public static final int MESG_LENGTH = 101;
    public static final int MESG_PAUSED_RECORD = 65280;
    public static final int MESG_VENDOR_ID = 65281;

    /** Field numbers the FIT profile gives every message. */
    public static final int FIELD_TIMESTAMP = 253;
    public static final int FIELD_MESSAGE_INDEX = 254;

    @NonNull
    public final List<Mesg> mesgs;

    /** The file could be read at all. */
    public final boolean readable;

    /** The file passed the CRC and size checks, decoded to the end and has a file id. */
    public final boolean valid;

    private CruxFitFileData(@NonNull List<Mesg> mesgs, boolean readable, boolean valid) {
        this.mesgs = mesgs;
        this.readable = readable;
        this.valid = valid;
    }

    @NonNull
    public static CruxFitFileData read(@NonNull String path) {
        List<Mesg> mesgs = new ArrayList<>();
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(new File(path).toPath());
        } catch (IOException | RuntimeException e) {
            Log2.warn(TAG, "read FAILED", path, e);
            return new CruxFitFileData(mesgs, false, false);
        }

        boolean intact;
        try {
            intact = new Decode().checkFileIntegrity(new ByteArrayInputStream(bytes));
        } catch (RuntimeException e) {
            intact = false;
        }

        boolean decoded;
        try {
            decoded = new Decode().read(new ByteArrayInputStream(bytes), new MesgListener() {
                @Override
                public void onMesg(Mesg mesg) {
                    mesgs.add(mesg);
                }
            });
        } catch (RuntimeException e) {
            Log2.warn(TAG, "read decode stopped", path, mesgs.size(), e.getMessage());
            decoded = false;
        }

        boolean hasFileId = !mesgs.isEmpty() && (mesgs.get(0).getNum() == MESG_FILE_ID);
        return new CruxFitFileData(mesgs, true, intact && decoded && hasFileId);
    }

    /**
     * Writes the messages in order to file, each summary in its time place (see inTimeOrder),
     * through a temporary file so a failed write leaves no half file behind.
     */
    public static boolean write(@NonNull File file, @NonNull List<Mesg> mesgs) {
        File tmp = new File(file.getPath() + ".tmp");
        FileEncoder encoder = null;
        try {
            encoder = new FileEncoder(tmp, Fit.ProtocolVersion.V2_0);
            for (Mesg mesg : inTimeOrder(mesgs)) {
                Mesg copy = new Mesg(mesg);
                copy.removeExpandedFields();
                encoder.write(copy);
            }
            encoder.close();
        } catch (RuntimeException e) {
            Log2.error(TAG, "write FAILED", file, e);
            if (encoder != null) {
                try {
                    encoder.close();
                } catch (RuntimeException ignored) {
                    // the temporary file is deleted below either way
                }
            }
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            return false;
        }
        //noinspection ResultOfMethodCallIgnored
        file.delete();
        return tmp.renameTo(file);
    }

    /**
     * The messages as a standard file holds them: each length, lap and session summary and the
     * activity right after the records and events up to its time stamp, as the app's decoder
     * closes a period where its summary stands; a file with its summaries last gets them moved.
     */
    @NonNull
    static List<Mesg> inTimeOrder(@NonNull List<Mesg> mesgs) {
        List<Mesg> summaries = new ArrayList<>();
        List<Mesg> out = new ArrayList<>();
        for (Mesg m : mesgs) {
            (summaryRank(m) >= 0 && longValue(m, FIELD_TIMESTAMP) != null ? summaries : out).add(m);
        }
        summaries.sort(Comparator.comparing((Mesg m) -> longValue(m, FIELD_TIMESTAMP))
                .thenComparingInt(CruxFitFileData::summaryRank));
        int at = 0;
        for (Mesg summary : summaries) {
            long stamp = longValue(summary, FIELD_TIMESTAMP);
            while (at < out.size() && !(summaryRank(out.get(at)) < 0 && longValue(out.get(at), FIELD_TIMESTAMP) != null
                    && longValue(out.get(at), FIELD_TIMESTAMP) > stamp)) {
                at++;
            }
            out.add(at++, summary);
        }
        return out;
    }

    /** A length, lap, session or activity message's place among summaries of one time, or -1. */
    private static int summaryRank(@NonNull Mesg mesg) {
        switch (mesg.getNum()) {
            case MESG_LENGTH:
                return 0;
            case MESG_LAP:
                return 1;
            case MESG_SESSION:
                return 2;
            case MESG_ACTIVITY:
                return 3;
            default:
                return -1;
        }
    }

    /**
     * Checks a FIT file: its extension, that it can be read, decodes intact, starts with a file id
     * and is of the given FIT file type. Returns a CruxFitTool.CruxFitToolResult code.
     */
    public static int validate(@NonNull String path, int fileType) {
        if (!path.toLowerCase(java.util.Locale.US).endsWith(".fit")) {
            return CruxFitTool.CruxFitToolResult.ERROR_INVALID_EXTENSION;
        }
        CruxFitFileData data = read(path);
        if (!data.readable) {
            return CruxFitTool.CruxFitToolResult.ERROR_FILE_IO;
        }
        Mesg fileId = data.mesgs.isEmpty() ? null : data.mesgs.get(0);
        if (fileId == null || fileId.getNum() != MESG_FILE_ID) {
            return data.mesgs.isEmpty() ? CruxFitTool.CruxFitToolResult.ERROR_PARSING_ERROR
                    : CruxFitTool.CruxFitToolResult.ERROR_NO_FILE_ID;
        }
        if (!data.valid) {
            return CruxFitTool.CruxFitToolResult.ERROR_PARSING_ERROR;
        }
        Long type = longValue(fileId, 0);
        if (type == null || type != fileType) {
            return CruxFitTool.CruxFitToolResult.ERROR_INVALID_FIT_FILE_TYPE;
        }
        return CruxFitTool.CruxFitToolResult.SUCCESS;
    }

    @NonNull
    public List<Mesg> all(int mesgNum) {
        List<Mesg> ret = new ArrayList<>();
        for (Mesg mesg : mesgs) {
            if (mesg.getNum() == mesgNum) {
                ret.add(mesg);
            }
        }
        return ret;
    }

    @Nullable
    public Mesg first(int mesgNum) {
        for (Mesg mesg : mesgs) {
            if (mesg.getNum() == mesgNum) {
                return mesg;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Field values of a message, with FIT's scale and offset applied
    // ---------------------------------------------------------------------------------------

    @Nullable
    public static Long longValue(@Nullable Mesg mesg, int fieldNum) {
        if (mesg == null || mesg.getField(fieldNum) == null) {
            return null;
        }
        Number n = CruxFitMesgs.number(mesg, fieldNum, 0);
        return (n == null) ? null : n.longValue();
    }

    @Nullable
    public static Double value(@Nullable Mesg mesg, @NonNull String name) {
        return value(mesg, name, 0);
    }

    @Nullable
    public static Double value(@Nullable Mesg mesg, @NonNull String name, int index) {
        if (mesg == null) {
            return null;
        }
        com.garmin.fit.Field field = mesg.getField(name, false);
        if (field == null) {
            field = mesg.getField("enhanced_" + name, false);
        }
        if (field == null || index >= field.getNumValues()) {
            return null;
        }
        Object o = field.getValue(index);
        return (o instanceof Number) ? ((Number) o).doubleValue() : null;
    }

    /** The message's time stamp (field 253) in epoch ms, or null. */
    @Nullable
    public static Long timeMs(@Nullable Mesg mesg) {
        Long fit = longValue(mesg, FIELD_TIMESTAMP);
        return (fit == null) ? null : toMs(fit);
    }

    /** A date_time field of the message in epoch ms, or null. */
    @Nullable
    public static Long timeMs(@Nullable Mesg mesg, @NonNull String name) {
        Double fit = (mesg == null || mesg.getField(name, false) == null) ? null : value(mesg, name);
        return (fit == null) ? null : toMs(fit.longValue());
    }

    public static long toMs(long fitSeconds) {
        return fitSeconds * 1000L + FIT_EPOCH_MS;
    }

    public static long toFitSeconds(long epochMs) {
        return Math.floorDiv(epochMs - FIT_EPOCH_MS, 1000L);
    }
}
