/*
 * Checks the codec's byte layer: unsigned values and strings written by Encoder must read back the
 * same through ByteReader, and ByteWriter.toSignedByte must accept only the signed byte range.
 */
package app.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncoderTest {

    @Test
    public void unsignedValuesAreWrittenLittleEndianAndReadBack() {
        Encoder encoder = new Encoder();
        encoder.writeUnsignedByte(0x01);
        encoder.writeUnsignedShort(0x1234);
        encoder.writeUnsignedByte(0xFF);
        byte[] bytes = encoder.toByteArray();
        // Little-endian order puts the low byte first, so 0x1234 becomes 0x34 then 0x12.
        assertArrayEquals(new byte[]{0x01, 0x34, 0x12, (byte) 0xFF}, bytes);

        ByteReader reader = new ByteReader(bytes);
        assertEquals(0x01, reader.readUnsignedByte());
        assertEquals(0x1234, reader.readUnsignedShort());
        assertEquals(0xFF, reader.readUnsignedByte());
        assertEquals(0, reader.remaining());
    }

    @Test
    public void stringsAreLengthPrefixed() {
        Encoder encoder = new Encoder();
        encoder.writeString("en-GB");
        ByteReader reader = new ByteReader(encoder.toByteArray());
        assertEquals("en-GB", reader.readString());
    }

    @Test
    public void signedBytesOutOfRangeAreRejected() {
        assertArrayEquals(new byte[]{(byte) 0x80}, ByteWriter.toSignedByte(-128));
        assertArrayEquals(new byte[]{0x7F}, ByteWriter.toSignedByte(127));
        try {
            ByteWriter.toSignedByte(128);
            // Thrown only if no exception came; an AssertionError is not an
            // IllegalArgumentException, so the catch below does not swallow it and the test fails.
            throw new AssertionError("128 accepted");
        } catch (IllegalArgumentException expected) {
            // out of range
        }
    }
}
