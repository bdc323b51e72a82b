package app.device;

import com.garmin.fit.Decode;
import com.garmin.fit.FitRuntimeException;
import com.garmin.fit.MesgDefinitionListener;
import com.garmin.fit.MesgListener;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Decodes FIT files through the FIT SDK decoder and hands on the messages in the fork's form. It
 * counts the bytes read, keeps the developer field descriptions of the file, and goes on into the
 * next file when files follow each other in one stream. A stream may end early, as when a file is
 * still being written: reading stops there, and resumeDecode() reads on once more data is there.
 */
public class FitDecodeState {

    public enum DecodeResult {
        CONTINUE, MESG, MESG_DEF, END_OF_FILE
    }

    private final Map<Short, DeveloperData> developerData = new HashMap<>();
    private final Map<Integer, DeveloperFieldData> developerFields = new HashMap<>();

    private Decode decode;
    private boolean fileEnded;
    private boolean skipUnknown;
    private EventBase mesg;

    private CountingStream in;
    private FitMesgListener mesgListener;
    private DataListener definitionListener;

    public FitDecodeState() {
        reset();
    }

    public void reset() {
        decode = new Decode();
        decode.incompleteStream();
        decode.addListener((MesgListener) sdkMesg -> {
            if (onMesg(sdkMesg) && mesgListener != null) {
                mesgListener.onStatus(mesg);
            }
        });
        decode.addListener((MesgDefinitionListener) definition -> {
            if (definitionListener != null) {
                definitionListener.onData(new DataMessage(definition.getNum(), definition.getLocalNum()));
            }
        });
        in = null;
        fileEnded = false;
        mesg = null;
        developerData.clear();
        developerFields.clear();
    }

    /**
     * With skipUnknown, messages that no profile names are read over and not handed on.
     */
    public void setSkipUnknown(boolean skipUnknown) {
        this.skipUnknown = skipUnknown;
    }

    /**
     * The number of bytes read so far.
     */
    public int getFileOffset() {
        return (in != null) ? in.count : 0;
    }

    public EventBase getMesg() {
        return mesg;
    }

    /**
     * Reads one byte. MESG means getMesg() holds a new message. Data that is not FIT, or a CRC
     * that does not match, throws FitException.
     */
    public DecodeResult decode(byte value) {
        if (fileEnded) {
            decode.nextFile();
            fileEnded = false;
        }
        Decode.RETURN result;
        try {
            result = decode.read(value);
        } catch (FitRuntimeException e) {
            throw new FitException(e.getMessage());
        }
        switch (result) {
            case MESG:
                return onMesg(decode.getMesg()) ? DecodeResult.MESG : DecodeResult.CONTINUE;
            case MESG_DEF:
                return DecodeResult.MESG_DEF;
            case END_OF_FILE:
                fileEnded = true;
                return DecodeResult.END_OF_FILE;
            default:
                return DecodeResult.CONTINUE;
        }
    }

    private boolean onMesg(com.garmin.fit.Mesg sdkMesg) {
        if (skipUnknown && !EventCopier.isKnown(sdkMesg.getNum())) {
            return false;
        }
        mesg = EventCopier.fromSdk(sdkMesg, developerFields);
        if (mesg.num == 207) {
            DeveloperData data = new DeveloperData(mesg);
            developerData.put(data.getDeveloperDataIndex(), data);
        } else if (mesg.num == 206) {
            FieldDescriptionMesg description = new FieldDescriptionMesg(mesg);
            DeveloperData data = developerData.get(description.getDataIndex());
            Short fieldNumber = description.getDefinitionNumber();
            if (data != null && fieldNumber != null) {
                developerFields.put((description.getDataIndex() << 8) | fieldNumber,
                        new DeveloperFieldData(description, data));
            }
        }
        return true;
    }

    /**
     * Reads the stream to its end, handing each message to mesgListener. Returns true when the
     * last file read was complete; the stream stays open for resumeDecode().
     */
    public boolean readFrom(InputStream in, FitMesgListener mesgListener, DataListener definitionListener) {
        this.in = new CountingStream(in);
        this.mesgListener = mesgListener;
        this.definitionListener = definitionListener;
        return readToEnd();
    }

    /**
     * Reads on from where the last read stopped, such as when more data was written to the file.
     */
    public boolean resumeDecode() {
        if (in == null) {
            throw new FitException("Nothing to resume");
        }
        return readToEnd();
    }

    private boolean readToEnd() {
        try {
            return decode.read(in);
        } catch (FitRuntimeException e) {
            // A failure in the trailing CRC is reported at the offset where the CRC starts.
            long crcOffset = in.crcOffset();
            if (crcOffset > 0 && in.count >= crcOffset) {
                in.count = (int) crcOffset;
            }
            throw new FitException(e.getMessage());
        }
    }

    /**
     * Counts the bytes read. The header of a file that is still being written has a data size of
     * 0; the decoder is shown the largest size instead, so it reads on to the end of the stream.
     */
    private static final class CountingStream extends InputStream {
        private final InputStream in;
        private final byte[] header = new byte[14];
        private int headerLength;
        int count;

        CountingStream(InputStream in) {
            this.in = (in instanceof BufferedInputStream) ? in : new BufferedInputStream(in);
        }

        private long dataSize;

        /**
         * Where the file CRC starts, or 0 when the header gave no data size.
         */
        long crcOffset() {
            return (dataSize > 0) ? (header[0] & 0xFF) + dataSize : 0;
        }

        @Override
        public int read() throws IOException {
            if (count == 0 && headerLength == 0) {
                readHeader();
            }
            int value;
            if (count < headerLength) {
                value = header[count] & 0xFF;
            } else {
                value = in.read();
                if (value < 0) {
                    return -1;
                }
            }
            count++;
            return value;
        }

        private void readHeader() throws IOException {
            int value;
            while (headerLength < 12 && (value = in.read()) >= 0) {
                header[headerLength++] = (byte) value;
            }
            if (headerLength == 12 && (header[0] & 0xFF) == 14) {
                while (headerLength < 14 && (value = in.read()) >= 0) {
                    header[headerLength++] = (byte) value;
                }
            }
            dataSize = (header[4] & 0xFFL) | ((header[5] & 0xFFL) << 8) | ((header[6] & 0xFFL) << 16)
                    | ((header[7] & 0xFFL) << 24);
            if (headerLength >= 12 && dataSize == 0) {
                byte[] shown = header.clone();
                shown[4] = shown[5] = shown[6] = (byte) 0xFF;
                shown[7] = 0x7F;
                if (headerLength == 14) {
                    shown[12] = shown[13] = 0;
                }
                System.arraycopy(shown, 0, header, 0, headerLength);
            }
        }

        @Override
        public int available() throws IOException {
            return Math.max(headerLength - count, 0) + in.available();
        }
    }
}
