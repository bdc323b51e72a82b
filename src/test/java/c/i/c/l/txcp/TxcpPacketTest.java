/*
 * Checks TxcpPacket.decode against hand-built response frames, which decodeResponse assembles from
 * a command id, a response code and a payload. One test encodes a set-time request and feeds its
 * seconds bytes back as the payload of a successful get-time response, expecting the same instant.
 * The other covers a failed response, which has no payload, and the frames for which decode
 * returns null.
 */
package c.i.c.l.txcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.codec.ByteReader;
import app.units.TimeInstant;

@RunWith(RobolectricTestRunner.class)
public class TxcpPacketTest {

    /** A response frame: type 0xFE, the command and the response code, then the payload. */
    private static TxcpPacket decodeResponse(int command, int rspCode, byte... payload) throws Exception {
        // Three header bytes come before the payload, so a four-byte payload gives a seven-byte
        // frame.
        byte[] frame = new byte[3 + payload.length];
        frame[0] = (byte) 0xFE;
        frame[1] = (byte) command;
        frame[2] = (byte) rspCode;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        return TxcpPacket.decode(new ByteReader(frame));
    }

    @Test
    public void timeSetOnTheDeviceIsReadBackFromItsGetTimeResponse() throws Exception {
        TimeInstant time = TimeInstant.ofSeconds(1_600_000_123L);
        byte[] request = SetDeviceTimePacket.encodeRequest(time);
        // Byte 0 of the request is its command, and bytes 1 to 4 are taken below as the seconds.
        assertEquals(0x02, request[0]);

        // The device answers get-time with the same four little-endian seconds it was set to.
        GetDeviceTimePacket rsp = (GetDeviceTimePacket) decodeResponse(GetDeviceTimePacket.getCommandId(), 1,
                request[1], request[2], request[3], request[4]);

        assertTrue(rsp.isSuccess());
        assertEquals(time, rsp.getDeviceTime());
    }

    @Test
    public void failedResponsesCarryNoPayloadAndUnknownFramesAreDropped() throws Exception {
        // The cast means command 1 must decode as a get-time packet; code 4 must map to
        // OperationFailed even with no payload.
        GetDeviceTimePacket failed = (GetDeviceTimePacket) decodeResponse(1, 4);
        assertFalse(failed.isSuccess());
        assertEquals(Packet.ResponseCode.OperationFailed, failed.getRspCode());
        assertNull(failed.getDeviceTime());

        assertTrue(decodeResponse(EraseActivitiesPacket.getRequestCode(), 1) instanceof EraseActivitiesPacket);
        // Unknown response code, unknown command, unknown frame type.
        assertNull(decodeResponse(1, 9));
        assertNull(decodeResponse(99, 1));
        // The command and code here are valid, but the type byte is 0x10 where responses use 0xFE.
        assertNull(TxcpPacket.decode(new ByteReader(new byte[]{0x10, 1, 1})));
    }
}
