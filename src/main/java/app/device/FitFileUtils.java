/*
 * Splits a stream of back-to-back FIT files into one array per file, and merges files by the type
 * in their file_id message. splitFitFiles reads the whole stream first, then cuts each file using
 * its header size byte and little-endian data size. mergeByFileId decodes each array only up to
 * its first file_id message, then prepends every first-type file to every second-type file,
 * keeping input order.
 */
package app.device;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class FitFileUtils {
    /**
     * Prepends the joined bytes of every FIT file whose file_id type is fileTypeToMerge1 to each
     * FIT file whose file_id type is fileTypeToMerge2. All other files are passed through unchanged.
     */
    public static Collection<byte[]> mergeByFileId(Collection<byte[]> messages, FileType fileTypeToMerge1, FileType fileTypeToMerge2) {

        // A file matching both types lands in both lists, so when the two types are equal each
        // such file gets every match prepended, itself included.
        Collection<byte[]> messages1 = new ArrayList<byte[]>();
        Collection<byte[]> messages2 = new ArrayList<byte[]>();
        Collection<byte[]> newMessageList = new ArrayList<byte[]>();

        for (byte[] message: messages) {
            // A new decoder for each array, so decode state never carries over between files.
            FitDecodeState state = new FitDecodeState();
            FitDecodeState.DecodeResult result = FitDecodeState.DecodeResult.CONTINUE;


            ByteArrayInputStream in = new ByteArrayInputStream(message);
            boolean eofMessage = false;
            int b;

            while (!eofMessage) {
                b = in.read();
                if (b < 0) {
                    System.out.println("end of stream");
                    break;
                }

                result = state.decode((byte) b);

                switch(result) {
                    case MESG:
                        EventBase mesg = state.getMesg();

                        // An array that ends or reaches END_OF_FILE before any file_id joins
                        // neither list and is passed through unchanged.
                        if (mesg.name.equals("file_id")) {
                            FileIdMesg fileId = new FileIdMesg(mesg);
                            if (fileId.getFileType().equals(fileTypeToMerge1)) {
                                messages1.add(message);
                            }
                            if (fileId.getFileType().equals(fileTypeToMerge2)) {
                                messages2.add(message);
                            }
                            // only the file_id message is needed, stop decoding this file
                            eofMessage = true;
                        }
                        break;
                    case END_OF_FILE:
                        eofMessage = true;
                        break;
                    default:
                        break;
                }
            }
        }
        // concatenate arrays to output
        for (byte[] message: messages) {
            // contains compares array references, so only the arrays collected above match, not
            // copies with equal content.
            if(messages2.contains(message)) {
                // For example, first-type files of 100 and 50 bytes and a 300-byte file give 450
                // bytes, with the first-type bytes in collection order.
                byte[] newMessage = new byte[message.length + messages1.stream().mapToInt(m -> m.length).sum()];
                int pos = 0;
                for (byte[] firstMessage: messages1) {
                    System.arraycopy(firstMessage, 0, newMessage, pos, firstMessage.length);
                    pos += firstMessage.length;
                }
                System.arraycopy(message, 0, newMessage, pos, message.length);
                newMessageList.add(newMessage);
            } else {
                newMessageList.add(message);
            }
        }
        return newMessageList;
    }

    public static Collection<byte[]> splitFitFiles(InputStream ins) {
        Collection<byte[]> splitMessages = new ArrayList<byte[]>();

        try {
            // read full file into buffer
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = ins.read(chunk)) != -1) {
                bos.write(chunk, 0, n);
            }

            byte[] buffer = bos.toByteArray();

            int length = buffer.length;

            int position = 0;
            byte[] startBytes = new byte[]{(byte)0x2E, (byte)0x46, (byte)0x49, (byte)0x54};
            int fileHeaderSize;
            int dataSize;
            int fileSize;

            while(position < length) {
                // Twelve bytes are needed to read the header size byte, the data size at offsets 4
                // to 7 and the signature at offsets 8 to 11.
                if (length - position < 12) {
                    break;
                }
                fileHeaderSize = buffer[position] & 0xFF;
                // A set top bit makes this value negative, which the check below rejects.
                dataSize = (buffer[position+4] & 0xFF) |
                        ((buffer[position+5] & 0xFF) << 8) |
                        ((buffer[position+6] & 0xFF) << 16) |
                        ((buffer[position+7] & 0xFF) << 24);
                if (buffer[position+8] != startBytes[0] ||
                        buffer[position+9] != startBytes[1] ||
                        buffer[position+10] != startBytes[2] ||
                        buffer[position+11] != startBytes[3]) {
                    break;
                }
                // The long cast stops header plus data plus two from overflowing int; a file
                // running past the buffer ends the splitting.
                if (dataSize < 0 || (long) fileHeaderSize + dataSize + 2 > length - position) {
                    break;
                }
                // For example, a 14-byte header with 100 data bytes spans 116 bytes, so the next
                // file starts 116 bytes later.
                fileSize = fileHeaderSize + dataSize + 2;
                byte[] arr = Arrays.copyOfRange(buffer, position, position + fileSize);
                splitMessages.add(arr);
                position += fileSize;
            }

            // Bytes after the last well-formed file, whether a short tail, a bad signature or an
            // oversized size, are kept as one final array.
            if (position < length) {
                byte[] arr = Arrays.copyOfRange(buffer, position, length);
                splitMessages.add(arr);
            }

        } catch (IOException exception) {
        }
        return splitMessages;
    }
}
