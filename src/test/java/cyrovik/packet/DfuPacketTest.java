package cyrovik.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ble.dfu4.Dfu4Packet;
import app.codec.ByteReader;

@RunWith(RobolectricTestRunner.class)
public class DfuPacketTest {

    @Test
    public void startRequestIsAnsweredByAStartResponse() {
        byte[] request = StartDfuPacket.encode(Dfu4Packet.RequestOpCode.REQ_OP_CODE_APP);
        assertArrayEquals(new byte[]{1, 4}, request);

        // The bootloader answers with the response op code, the request's op code and the result.
        Dfu4Packet rsp = Dfu4Packet.parse(new ByteReader(new byte[]{16, request[0], 1}));

        StartDfuPacket start = (StartDfuPacket) rsp;
        assertTrue(start.isSuccess());
        assertEquals(DfuPacket.ResponseCode.SUCCESS, start.getResponseCode());
    }

    @Test
    public void failuresAndUnknownCodes() {
        DfuPacket crc = (DfuPacket) Dfu4Packet.parse(new ByteReader(new byte[]{16, 4, 5}));
        assertTrue(crc instanceof ValidateFirmwarePacket);
        assertFalse(crc.isSuccess());
        assertEquals(DfuPacket.ResponseCode.CRC_ERROR, crc.getResponseCode());

        // A result byte the bootloader does not define counts as an unspecified error.
        DfuPacket odd = (DfuPacket) Dfu4Packet.parse(new ByteReader(new byte[]{16, 1, 0x42}));
        assertEquals(DfuPacket.ResponseCode.UNSPECIFIED_ERROR, odd.getResponseCode());

        // No packet for a response to an unknown request, an unknown op code or a short payload.
        assertNull(Dfu4Packet.parse(new ByteReader(new byte[]{16, 9, 1})));
        assertNull(Dfu4Packet.parse(new ByteReader(new byte[]{99, 1, 1})));
        assertNull(Dfu4Packet.parse(new ByteReader(new byte[]{17, 1, 2})));
    }
}
