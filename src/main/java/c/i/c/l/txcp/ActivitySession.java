/*
 * Decodes a downloaded activity session byte stream into a list of timed heart-rate and cadence
 * samples tied to a session summary. The public parse reads a format byte and a summary through
 * TxcpSummary, checks a CRC-16 over those header bytes, then reads a recording scheme and an
 * interval. It then walks data blocks of up to 50 three-byte samples, each closed by an additive
 * checksum byte; a block whose checksum fails is dropped, but parsing goes on. A 3-byte footer
 * carries a count of trailing samples to trim, guarded by its own checksum. parseLegacy decodes
 * the same block and footer layout from a stream that starts directly at the recording scheme,
 * taking timestamps from a caller-supplied summary.
 */
package c.i.c.l.txcp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.codec.ByteReader;
import app.codec.ByteUtils;
import app.log.PrefixLogger;
import app.device.api.ActivityDownload.Activity2;
import app.device.api.ActivityDownload.ActivityBatch;
import app.device.api.ActivityDownload.ActivitySample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Immutable pairing of a session summary and its decoded samples; the constructor is private, so
 * instances come only from the parse methods here.
 */
public class ActivitySession implements ActivityBatch {
    @NonNull private static final PrefixLogger LOG = new PrefixLogger("TXCP_Activity");
    /**
     * Upper bound on samples per data block; after this many, both decoders stop and expect the
     * block checksum byte.
     */
    private static final int MAX_DATUMS_PER_BLOCK = 50;
    /**
     * Starting value of every block and footer checksum, which is the seed plus the covered bytes,
     * kept to the low 8 bits.
     */
    private static final int CHECKSUM_SEED = 101;
    @NonNull private final Activity2 summary;
    /**
     * Read-only view created in the constructor, so callers of getSamples cannot change it.
     */
    @NonNull private final List<ActivitySample> datums;

    @Nullable
    private static ActivitySession parseLegacy(@NonNull Activity2 summary, @NonNull byte[] encodedData) {
        int recordingScheme = ByteUtils.unsignedByte(encodedData[0]);
        if (recordingScheme != Datum.RECORDING_SCHEME_0) {
            LOG.error("decode invalid recordingScheme", recordingScheme);
            return null;
        }
        int recordingIntervalSeconds = ByteUtils.unsignedByte(encodedData[1]);
        // For example, an interval byte of 5 gives 5000 ms between samples.
        long recordingIntervalMillis = recordingIntervalSeconds * 1000L;
        long datumTimeMillis = summary.getEnd().getMillis();
        int i = 2;
        List<ActivitySample> datums = new ArrayList<>();
        // More than 3 bytes left means at least one more block comes before the 3-byte footer.
        while (encodedData.length - i > 3) {
            LOG.verbose("decode new block", encodedData.length - i);
            List<ActivitySample> pendingDatums = new ArrayList<>();
            int datumsUnpacked = 0;
            int checksum = CHECKSUM_SEED;
            int startOfBlock = i;
            do {
                // Counts the bytes still free for samples once the 3-byte footer is set aside;
                // exactly 1 means only the block checksum is left, and less than 1 means the block
                // overran into the footer.
                int bytesLeftBeforeDataFooter = encodedData.length - i - 3;
                if (bytesLeftBeforeDataFooter < 1) {
                    LOG.error("decode bytesLeftBeforeDataFooter in block parse < 1", encodedData.length, i, encodedData.length - i, bytesLeftBeforeDataFooter);
                    return null;
                }
                if (bytesLeftBeforeDataFooter == 1) {
                    break;
                }
                // Each sample is three bytes: flags, heart rate in bpm, then cadence; bit 0 of
                // flags marks a double tap.
                int flags = ByteUtils.unsignedByte(encodedData[i++]);
                int heartrateBpm = ByteUtils.unsignedByte(encodedData[i++]);
                int cadenceSpm = ByteUtils.unsignedByte(encodedData[i++]);
                boolean hasDoubleTap = (flags & 1) > 0;
                ActivitySession.Datum datum = new ActivitySession.Datum(datumTimeMillis, heartrateBpm, cadenceSpm, hasDoubleTap);
                datumTimeMillis += recordingIntervalMillis;
                pendingDatums.add(datum);
                datumsUnpacked++;
            }
            while (datumsUnpacked < MAX_DATUMS_PER_BLOCK);
            // The checksum covers every sample byte of this block. Example: bytes 0x01, 0x48, 0x50
            // give (101 + 1 + 72 + 80) & 0xFF = 254.
            for (int b = startOfBlock; b < i; b++) {
                int u = ByteUtils.unsignedByte(encodedData[b]);
                checksum = (checksum + u) & 0xFF;
            }
            // The byte right after the samples is the block checksum; a mismatch drops only this
            // block's samples, and the next block is still read.
            int blockFooter = ByteUtils.unsignedByte(encodedData[i++]);
            if (checksum == blockFooter) {
                datums.addAll(pendingDatums);
                LOG.verbose("decode block checksum ok");
            }
            else {
                LOG.error("decode block checksum error", checksum, blockFooter);
            }
        }
        // The footer is a little-endian 16-bit count of samples to cut from the end, then a
        // checksum of the seed plus both count bytes. Example: a count of 3 gives 3 + 101 + 0 =
        // 104.
        int discardJunkCount = ByteUtils.unsignedShortLE(encodedData[encodedData.length - 3], encodedData[encodedData.length - 2]);
        int checkSum = ByteUtils.unsignedByte(encodedData[encodedData.length - 1]);
        int calcSum = ((discardJunkCount & 0xFF) + CHECKSUM_SEED + (discardJunkCount >> 8)) & 0xFF;
        if (calcSum == checkSum) {
            LOG.debug("decode checksum OK");
        }
        else {
            LOG.error("decode checksum failed", calcSum, checkSum);
            // A failed footer checksum turns off trimming instead of rejecting the session.
            discardJunkCount = 0;
        }
        // Trims only when there are more samples than the count; with 3 samples and a count of 5,
        // all 3 are kept.
        if (discardJunkCount > 0 && datums.size() > discardJunkCount) {
            datums = new ArrayList<>(datums.subList(0, datums.size() - discardJunkCount));
            LOG.info("decode discarded datums from end of session", discardJunkCount);
        }
        else {
            LOG.info("decode not discarding datums from end of session this time");
        }

        LOG.debug("decode OK SO FAR");
        return new ActivitySession(summary, datums);
    }

    @Nullable
    public static ActivitySession parse(@NonNull Activity2 summary, @NonNull byte[] encodedData) {

        ByteReader reader = new ByteReader(encodedData);

        int p0 = reader.getPosition();

        // This first byte selects the summary layout for TxcpSummary.ofSessionSummary, which reads
        // the summary from the same reader so that its position afterwards marks the header end.
        int summaryFormat = reader.readUnsignedByte();
        LOG.info("decode summaryFormat", summaryFormat);

        TxcpSummary txcpSummary;
        try {
            txcpSummary = TxcpSummary.ofSessionSummary(summaryFormat, reader);
            if (txcpSummary == null) {
                LOG.error("decode decodeSessionSummaryInfo FAILED");
                return null;
            }
            LOG.info("decode summary", txcpSummary);
        }
        catch (Exception e) {
            LOG.error("decode failed to parse TXCP_Summary");
            e.printStackTrace();
            return null;
        }

        int p1 = reader.getPosition();
        // The header length covers the format byte and every summary byte; the CRC read next is
        // not included in it.
        int summaryHeaderLen = p1 - p0;
        LOG.debug("decode summaryHeaderLen", summaryHeaderLen);

        int summaryHeaderCrcReceived = reader.readUnsignedShort();
        // Copies from offset 0, so the CRC check assumes the reader began at the start of
        // encodedData.
        byte[] summaryHeaderData = reader.copyRange(0, summaryHeaderLen);
        LOG.debug("decode summaryHeaderData", Arrays.toString(summaryHeaderData));
        // compute crc
        int summaryHeaderCrcCalc = ByteUtils.crc16(summaryHeaderData) & 0xFFFF;

        // verify crc
        if (summaryHeaderCrcReceived != summaryHeaderCrcCalc) {
            LOG.error("decode summaryHeaderData CRC failed rcvd=", summaryHeaderCrcReceived, "calc=", summaryHeaderCrcCalc);
            return null;
        }

        // read in recording scheme
        int recordingScheme = reader.readUnsignedByte();
        LOG.debug("decode recordingScheme", recordingScheme);
        // Only scheme 0, the three-byte sample layout, is accepted.
        if (recordingScheme != Datum.RECORDING_SCHEME_0) {
            LOG.error("decode unexpected recordingScheme", recordingScheme);
            return null;
        }


        // read in recording interval
        int recordingIntervalSeconds = reader.readUnsignedByte();
        LOG.debug("decode recordingIntervalSec", recordingIntervalSeconds);

        // use the start time as the starting value for all timestamps
        long startTimeSeconds = (long) txcpSummary.getEnd().secondsSinceEpoch();
        LOG.debug("decode startTimeSec", startTimeSeconds);

        List<ActivitySample> datums = new ArrayList<>();
        while (true) {
            if (reader.remaining() <=  3)
                break; // only the 3-byte footer remains

            long datumsUnpacked = 0;
            int calcCheckSum = CHECKSUM_SEED;
            int offsetBegin = reader.getPosition();

            // Unpack DATA PAYLOAD
            List<ActivitySample> dataPayload = new ArrayList<>();
            while (true) {
                // Same rule as in the legacy decoder: exactly 1 byte left leaves the block
                // checksum plus the footer, and less than 1 means malformed input.
                int bytesLeftBeforeDataFooter = reader.remaining() - 3;
                if (bytesLeftBeforeDataFooter < 1) {
                    LOG.error("decode zero or negative bytesLeftBeforeDataFooter");
                    return null;
                }
                if (bytesLeftBeforeDataFooter == 1) {
                    LOG.debug("decode 1 bytesLeftBeforeDataFooter get outta here");
                    break; // only the block checksum and the footer remain
                }

                if (recordingScheme != Datum.RECORDING_SCHEME_0) {
                    LOG.error("decode recordingScheme is not supported");
                    return null;
                }
                else {
                    // unpack rawData
                    int flags = reader.readUnsignedByte();
                    int bpm = reader.readUnsignedByte();
                    int spm = reader.readUnsignedByte();

                    boolean hasDoubleTap = ((flags & 0x01) > 0);

                    Datum datum = new Datum(startTimeSeconds * 1000L, bpm, spm, hasDoubleTap);
                    startTimeSeconds += recordingIntervalSeconds;

                    dataPayload.add(datum);
                    datumsUnpacked++;


                    // Reached the end of the data block?
                    if (datumsUnpacked >= MAX_DATUMS_PER_BLOCK) {
                        LOG.info("decode datumsUnpacked", datumsUnpacked, "block done");
                        break;
                    }
                }
            }

            // Verify the checksum of the data payload
            int offsetEnd = reader.getPosition();
            // Sums this block's raw sample bytes, taken from the reader's backing array, into the
            // seeded 8-bit checksum.
            for (int i = offsetBegin; i < offsetEnd; i++) {
                int data = ByteUtils.unsignedByte(reader.getData()[i]);
                calcCheckSum = (calcCheckSum + data) & 0x00FF;
            }

            // DATA FOOTER - Keep if matched. If failed, drop block and continue
            int rcvdCheckSum = reader.readUnsignedByte();
            if (calcCheckSum == rcvdCheckSum) {
                datums.addAll(dataPayload);
            }
            else {
                LOG.error("decode block checksum failed rcvd=", rcvdCheckSum, "calc", calcCheckSum);
            }
        } // continue getting payload data until we hit footer data

        // The checksum formula reduces to the low byte plus the seed plus the high byte, as in the
        // legacy decoder, because the count's high bits vanish under the 0xFF mask.
        int discardCount = reader.readUnsignedShort();
        int rcvdCheckSum = reader.readUnsignedByte();
        int calcCheckSum = (discardCount + CHECKSUM_SEED + (discardCount >> 8)) & 0xFF;

        // On a mismatch the count is zeroed, so no samples are trimmed but the session is still
        // returned.
        if (calcCheckSum != rcvdCheckSum) {
            LOG.error("decode discardCount checksum failed rcvd=", rcvdCheckSum, "calc=", calcCheckSum);
            discardCount = 0;
        }
        LOG.info("decode discardCount", discardCount);

        // Throw out bad data at the end
        if (discardCount > 0 && datums.size() > discardCount) {
            datums = new ArrayList<>(datums.subList(0, datums.size() - discardCount));
            LOG.warn("decode discarding", discardCount, "datums from end of session");
        }

        // The decoded summary, not the summary argument, becomes the session's activity.
        return new ActivitySession(txcpSummary, datums);
    }

    private ActivitySession(@NonNull Activity2 summary, @NonNull List<ActivitySample> datums) {
        this.summary = summary;
        this.datums = Collections.unmodifiableList(datums);
    }

    @NonNull
    @Override
    public Activity2 getActivity() {
        return summary;
    }

    @Override
    @NonNull
    public List<ActivitySample> getSamples() {
        return datums;
    }

    @Override
    public String toString() {
        return "TXCP_Activity [summary=" + summary.getEnd() + ", datums=" + datums.size() + "]";
    }

    /**
     * One sample holding a timestamp, heart rate, cadence and double-tap flag, decoded from a
     * three-byte record.
     */
    public static class Datum implements ActivitySample {
        /**
         * The only recording scheme that both decoders accept.
         */
        private static final int RECORDING_SCHEME_0 = 0x00;
        /**
         * Milliseconds since epoch
         */
        private final long timeMs;
        private final int heartrateBpm;
        private final int cadenceRpm;
        private final boolean hasDoubleTap;

        public Datum(long timeMs, int heartrateBpm, int cadenceRpm, boolean hasDoubleTap) {
            this.timeMs = timeMs;
            this.heartrateBpm = heartrateBpm;
            this.cadenceRpm = cadenceRpm;
            this.hasDoubleTap = hasDoubleTap;
        }

        @Override
        public int getCadenceRpm() {
            return cadenceRpm;
        }

        @Override
        public long getTimeMs() {
            return timeMs;
        }

        @Override
        public int getFlags() {
            return heartrateBpm;
        }

        @Override
        public boolean isValid() {
            return hasDoubleTap;
        }

        @Override
        public String toString() {
            return "Datum [" +
                    "timeMs=" + timeMs +
                    ", heartrateBpm=" + heartrateBpm +
                    ", cadenceRpm=" + cadenceRpm +
                    ", hasDoubleTap=" + hasDoubleTap +
                    "]";
        }
    }
}
