package app.firmware;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.json.FileUtils;
import app.log.PrefixLogger;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * <h1>Hex File to Wellbeing Byte Stream</h1>
 * A class that parses a firmware hex text file into address ordered blocks of bytes.
 * The blocks can be read back in wellbeing packet sized chunks.
 * <p>
 * Format of the input:
 * <p>
 * lines starting with ';' are comments, some carry the version ("; v:")
 * or checksum values ("; a:", "; b:", "; i:" ...).
 * lines starting with '@' give the hex start address of a block.
 * other lines hold data bytes as two character hex tokens, e.g. "01 02 03 04".
 */
public class FirmwareTransfer {
    private static final String TAG = "WBFirmware";

    // the width of a packet in bytes.
    public static final int PACKET_SIZE = 20;
    static final int BLOCK_STEP = 1024;
    // initial capacity of the block list.
    private static final int INITIAL_CAPACITY = 32;

    private static final PrefixLogger LOG = new PrefixLogger(TAG);

    // set by "; a_enc:" or "; b_enc:" comment lines.
    private boolean encrypted;
    // chunks of the address space allocated to the binary file.
    // the timestamp is the start address of the chunk.
    @NonNull
    private ArrayList<TransferBuffer> blocks = new ArrayList<>(INITIAL_CAPACITY);
    // the block currently being filled while parsing,
    // or being sent while encoding packets.
    @Nullable
    private TransferBuffer currentBlock = null;
    /**
     * Counts blocks as they are added while parsing. While encoding it is the index of the block
     * being sent.
     */
    private int blockIndex = 0;
    // values read from ";" comment lines in the file.
    private int checksumA = 0x0000;
    /**
     * Only the low 16 bits are sent, and parsed values never exceed 0xFFFF.
     */
    private int checksumB = 0x0000;
    private int initVector = 0x0000;
    private int extraA = 0x0000;
    private int extraB = 0x0000;
    private int bootloaderVersion = 0;
    // set by "; a_full:" and "; b_full:" comment lines in the file
    private int fullAStart;
    private int fullBStart;
    private int fullAChecksum;
    private int fullBChecksum;


    // packet index is used as a sequence
    // number for packets within a block
    private char packetIndex;
    // set once the end of transfer
    // message was encoded in a packet.
    private boolean transferEnded;

    // called when the parser encountered an absolute address
    // or the current block is full.
    private TransferBuffer addBlock(long timestamp) {
        TransferBuffer block = new TransferBuffer(timestamp);
        blocks.add(block);
        blockIndex++;
        currentBlock = block;
        return block;
    }

    // called when parser encountered a sequence of
    // data bytes.
    private void appendByte(byte b) {
        // currentBlock is null until an '@' line is parsed, so data lines must follow the first
        // address line.
        if(currentBlock.hasSpace()) {
           currentBlock.add(b);
        } else {
            // The next block starts BLOCK_STEP past the full one. For example, a block at 0x8000
            // continues at 0x8400.
            long newTimestamp = currentBlock.getTimestamp() + BLOCK_STEP;
            addBlock(newTimestamp);
            currentBlock.add(b);
        }
    }

    /**
     * Writes opcode 7 and then five 16 bit values, low byte first, 11 bytes in all. For example,
     * checksumA 0x1234 is written as 0x34, 0x12. Bootloader 2 or higher gets the a/b checksums and
     * extras. Lower versions get the full start addresses and checksums. initVector is third in
     * both layouts.
     */
    private int encodeEndOfTransfer(byte[] buffer) {
        LOG.verbose("encodeEndOfTransferMessage" + bootloaderVersion + " csa: " + checksumA + ", csb: " + checksumB + ", civ: " + initVector);
        int mtu = 0 ;
        buffer[mtu++] = 7;
        if(bootloaderVersion >= 2) {
            // values read from ";" comment lines in the file.
            buffer[mtu++] = (byte)((checksumA) & 0x00FF);
            buffer[mtu++] = (byte)((checksumA >> 8) & 0x00FF);

            buffer[mtu++] = (byte)((checksumB) & 0x00FF);
            buffer[mtu++] = (byte)((checksumB >> 8) & 0x00FF);

            buffer[mtu++] = (byte)((initVector) & 0x00FF);
            buffer[mtu++] = (byte)((initVector >> 8) & 0x00FF);

            buffer[mtu++] = (byte)((extraA) & 0x00FF);
            buffer[mtu++] = (byte)((extraA >> 8) & 0x00FF);

            buffer[mtu++] = (byte)((extraB) & 0x00FF);
            buffer[mtu++] = (byte)((extraB >> 8) & 0x00FF);

        } else {
            buffer[mtu++] = (byte)((fullAStart) & 0x00FF);
            buffer[mtu++] = (byte)((fullAStart >> 8) & 0x00FF);

            buffer[mtu++] = (byte)((fullBStart) & 0x00FF);
            buffer[mtu++] = (byte)((fullBStart >> 8) & 0x00FF);

            buffer[mtu++] = (byte)((initVector) & 0x00FF);
            buffer[mtu++] = (byte)((initVector >> 8) & 0x00FF);

            buffer[mtu++] = (byte)((fullAChecksum) & 0x00FF);
            buffer[mtu++] = (byte)((fullAChecksum >> 8) & 0x00FF);

            buffer[mtu++] = (byte)((fullBChecksum) & 0x00FF);
            buffer[mtu++] = (byte)((fullBChecksum >> 8) & 0x00FF);
        }

        return mtu;
    }

    // reads a hex file and parses its lines into blocks.
    // returns null if the file can't be read.
    @Nullable public static FirmwareTransfer fromFile(@NonNull File file) {
        // Exceptions from parsing, such as a bad hex token, end here and yield null. A line that
        // stops parseLines still returns the partly parsed object.
        try {
            ArrayList<String> strings  = new ArrayList<>();
            FileUtils.FileResult result = FileUtils.readLines(file, strings);
            if(result != FileUtils.FileResult.SUCCESS) {
                LOG.error("fromFile reading file FAILED", file, result);
                return null;
            }

            FirmwareTransfer build = new FirmwareTransfer();
            build.parseLines(strings);
            return build;
        } catch (Exception e) {
            LOG.error("fromFile", e.getMessage());
            e.printStackTrace();
            return null;
        }

    }

    private long parseAddress(@NonNull String line) {
        return Long.parseLong(line.substring(1, line.length()), 16);
    }

    // used to set initialization vector and other
    // bootloader checks.
    private boolean parseChecksumLine(@NonNull String line) {
        // Tokens are split on single spaces, so "; a: 34 12" gives [";", "a:", "34", "12"] and the
        // value 0x1234: the third token is the low byte, the fourth the high byte. A line with
        // fewer than four tokens, or whose byte tokens are not two characters wide, changes
        // nothing and returns false. Even "; a_enc:" needs both byte tokens to set the flag.
        String[] parts = line.split(" ");
        if(parts.length > 3 && parts[2].length() == 2 && parts[3].length() == 2)
        {
            char leastSignificant = (char)Integer.parseInt(parts[2], 16);
            char mostSignificant = (char)Integer.parseInt(parts[3], 16);
            int combined = 0x0000;
            combined = (char)(mostSignificant << 8)  | leastSignificant;
            String section = parts[1];
            if(section.equals("a:")){
                checksumA = combined;
                // An optional second byte pair such as "56 78" sets extraA to 0x7856.
                if(parts.length > 5 && parts[4].length() == 2 && parts[5].length() == 2) {
                    leastSignificant = (char) Integer.parseInt(parts[4], 16);
                    mostSignificant = (char) Integer.parseInt(parts[5], 16);
                    extraA = (char)(mostSignificant << 8) | leastSignificant;
                }
                return true;
            } else if(section.equals("b:")) {
                checksumB =  combined;
                if(parts.length > 5 && parts[4].length() == 2 && parts[5].length() == 2) {
                    leastSignificant = (char) Integer.parseInt(parts[4], 16);
                    mostSignificant = (char) Integer.parseInt(parts[5], 16);
                    extraB = (char)(mostSignificant << 8) | leastSignificant;
                }
                return true;
            } else if (section.equals("i:") || section.equals("v:")) {
                initVector =  combined;
                return true;
            } else if (section.equals("a_enc:")) {
                encrypted = true;
                return true;
            } else if (section.equals("b_enc:")) {
                encrypted = true;
                return true;
            } else if (section.equals("a_full:")) {

                fullAStart = combined;

                leastSignificant = (char)Integer.parseInt(parts[4], 16);
                mostSignificant = (char)Integer.parseInt(parts[5], 16);
                fullAChecksum = (char)(mostSignificant << 8) | leastSignificant;
                return true;
            } else if (section.equals("b_full:")) {

                fullBStart = combined;
                leastSignificant = (char)Integer.parseInt(parts[4], 16);
                mostSignificant = (char)Integer.parseInt(parts[5], 16);
                fullBChecksum = (char)(mostSignificant << 8) | leastSignificant;

                return true;
            }
        }
        return false;
    }

    // appends every two character hex token of the line
    // to the current block.
    private boolean parseDataLine(@NonNull String str) {
        String[] parts = str.split(" ");
        boolean isDataLine = false;
        // String.split always returns at least one element, so every such line counts as data.
        // Tokens that are not two characters wide are skipped.
        if(parts.length > 0) {
            isDataLine = true;
            for(String part: parts) {
                // append some bytes when we see something like a hex number.
                if(part.length() == 2) {
                    // "FF" parses to 255 and is stored as byte -1. A two character token that is
                    // not hex throws NumberFormatException.
                    byte next = (byte)Integer.parseInt(part, 16);
                    appendByte(next);
                }
            }
        }
        return isDataLine;
    }


    // parses both data lines and comments
    // note: in the case of a comment line this sets checksum
    // or version values to be used later.
    private boolean parseLine(@NonNull String line) {
        boolean result = false;
        if(line.length() > 0) {
            switch(line.charAt(0)) {
                // A line starting with 'q' is accepted and has no effect.
                case 'q':
                    result = true;
                    break;

                case ';':
                    // semantics read version / checksum.
                    if (line.startsWith("; v:")) {
                        isVersionLine(line);
                    } else {
                        parseChecksumLine(line);
                    }
                    result = true;
                    break;

                case '@':
                    long address = parseAddress(line);
                    currentBlock = addBlock(address);
                    result = (currentBlock.getTimestamp() == address);
                    break;

                default:
                    result = parseDataLine(line);
                    break;
            }
        }
        return result;
    }

    // true when the version field has more than three dot separated parts.
    private boolean isVersionLine(@NonNull String line) {
        boolean result = false;
        final int partsIndex = 2;
        String[] parts = line.split(" ");
        if(parts.length > partsIndex) {
            String fullVersion = parts[partsIndex];
            String versionParts[] = fullVersion.split("\\.");
            int count = versionParts.length;
            if(count > 3) {
                result = true;
            }
        }
        return result;
    }

    public int getPercentComplete() {
        // Truncated percent of the current block index over the block count. With 4 blocks the
        // last block (index 3) reports 75, not 100. There must be at least one block, or the
        // division throws.
        return (blockIndex*100)/blocks.size();
    }

    public int getDataLength() {
        // return the firmware binary size in bytes.
        int size = 0;
        for(TransferBuffer block : blocks) {
            size += block.size();
        }

        return size;
    }
    // writes to the mtu buffer
    // and updates the position for the next read.
    public byte encodeDataPacket(ByteBuffer mtu) {
        byte[] p = new byte[PACKET_SIZE];
        int size = 0;
        byte returnCode = 0x00;
        if(currentBlock.hasUnread()) {
            // The first packet of each block is its time header, and the sequence counter restarts
            // there.
            if (!currentBlock.isTimeSent()) {
                LOG.verbose("encodeDataPacket block start", currentBlock.getTimestamp());
                size = currentBlock.writeTimeHeader(p);
                returnCode = 4;

                // reset packet index at beginning of block.
                packetIndex = 0;

            } else {
                // send the next chunk of data in the block.
                LOG.verbose("encodeDataPacket packet", (int)packetIndex);

                // A data packet is opcode 5, a one byte sequence number, then up to 18 data bytes.
                // The char index is cast to byte, so packet 256 of a block would reuse sequence 0.
                p[size++] = 5;
                p[size++] = (byte)packetIndex++;

                size += currentBlock.read(PACKET_SIZE - 2, p, 2);

                returnCode = 5;
            }
        } else {
            // Once a block's data is used up, its count header is sent before moving on.
            if(!currentBlock.isCountSent()) {
                LOG.verbose("encodeDataPacket end of block", blockIndex ,currentBlock.size());
                size = currentBlock.writeCountHeader(p);
                returnCode = 6;
            } else if(blockIndex < (blocks.size()-1)) {
                currentBlock = blocks.get(++blockIndex);

                // reset packet index at beginning of block.
                packetIndex = 0;
                LOG.verbose("encodeDataPacket new block", blockIndex, currentBlock.getTimestamp());
                size = currentBlock.writeTimeHeader(p);
                returnCode = 4;

                // reset packet index at beginning of block.
                packetIndex = 0;

            } else if(transferEnded == false) {
                LOG.verbose("encodeDataPacket end of transfer");

                // checksums added at the final packet.
                size = encodeEndOfTransfer(p);
                returnCode = 7;
                transferEnded = true;
            }else {
                LOG.verbose("encodeDataPacket nothing to load", blocks.size(), blockIndex);
            }
        }
        if(size > 0) {
            // if anything was encoded copy the whole packet into the buffer.
            for(int c = 0; c < PACKET_SIZE; ++c) {
                mtu.put(p[c]);
            }
        }
        ((Buffer) mtu).position(size);
        return returnCode;
    }

    public byte getEncryptionFlag() {
        return encrypted == false ? (byte) 0 : (byte) 1;
    }

    public boolean hasPendingData() {
        // False when nothing was parsed, and from the end of transfer packet until reset().
        return (blocks.size() > 0 && transferEnded == false) ? true : false;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    // parses all non blank lines,
    // stops at the first line that fails to parse.
    boolean parseLines(@NonNull List<String> lines) {
        // An empty list returns false without changing any state.
        boolean result = lines.size() > 0;
        if(result == false) { return result; }

        for(String line : lines) {
            if(line.length() == 0){
                // silently ignore blank lines.
                continue;
            }
            // Only a failing line stops parsing. Blocks and values from earlier lines are kept.
            result = parseLine(line);
            // drop out early if parser fails
            if(result == false) {
                break;
            }
        }

        return result;
    }

    public boolean reset() {
        // With no blocks it returns false and leaves the state as it is.
        boolean result = blocks.size() > 0;
        if(result == false) { return result; }

        for(TransferBuffer block : blocks) {
            block.reset();
        }

        // have at least one buffer -> reference to starting absolute address
        // for this build.
        currentBlock = blocks.get(0);
        blockIndex = 0;
        packetIndex = 0;
        transferEnded = false;

        return true;
    }

    /**
     * A byte of 0x80 or more is negative as an int, so it selects the layout used below version 2.
     */
    public void setBootloaderVersion(byte bootloadVersion) {
        LOG.debug("setBootloadCommandVersion", bootloadVersion);
        this.bootloaderVersion = bootloadVersion;
    }

    public long getFirstAddress() {
        return blocks.size() > 0 ? blocks.get(0).getTimestamp() : 0;
    }
}
