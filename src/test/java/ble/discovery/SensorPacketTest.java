/*
 * Encodes pairing requests and responses with PairSensorPacket and decodes them, either through
 * the op-code dispatch in SensorPacket.decode or by reading the op code first and then calling
 * decodeReq. Unknown or short input decodes to null.
 */
package ble.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrevio.crux.codecs.bolt.CruxBoltSensorId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.bolt.transfer.BoltSensorManager.LookupResult;
import app.codec.ByteReader;

@RunWith(RobolectricTestRunner.class)
public class SensorPacketTest {

    @Test
    public void pairingResponseRoundTripsThroughTheSensorPacketDecoder() {
        byte[] bytes = PairSensorPacket.encodeRsp(0x1234, true, LookupResult.NOT_FOUND);

        // decode reads the leading op code itself and returns the matching packet subtype, hence
        // the cast below.
        SensorPacket packet = SensorPacket.decode(new ByteReader(bytes));

        PairSensorPacket.PairSensorRsp rsp = (PairSensorPacket.PairSensorRsp) packet;
        assertEquals(new CruxBoltSensorId(0x1234), rsp.getCruxSensorId());
        assertTrue(rsp.isPair());
        assertEquals(LookupResult.NOT_FOUND, rsp.getResult());
    }

    @Test
    public void pairingRequestKeepsTheLow16BitsOfTheSensorId() {
        byte[] bytes = PairSensorPacket.encodeReq(0x12345, false);
        ByteReader reader = new ByteReader(bytes);
        // The request starts with op code 4, which must be consumed before decodeReq reads the
        // body.
        assertEquals(4, reader.readUnsignedByte());

        PairSensorPacket.PairSensorReq req = PairSensorPacket.decodeReq(reader);

        // 0x12345 does not fit in 16 bits, so only 0x2345 is kept and the top 0x1 is dropped.
        assertEquals(0x2345, req.getSensorId());
        assertFalse(req.isPair());
    }

    @Test
    public void unknownResultCodesAndOpCodesDecodeToNothing() {
        // A five-byte packet under op code 4 whose last byte matches no LookupResult gives null.
        assertNull(SensorPacket.decode(new ByteReader(new byte[]{4, 0x34, 0x12, 1, 7})));
        assertNull(SensorPacket.decode(new ByteReader(new byte[]{6})));
        // A lone byte of 6 or of 42 gives no packet either.
        assertNull(SensorPacket.decode(new ByteReader(new byte[]{42})));
        // A response cut short is dropped instead of half decoded.
        assertNull(SensorPacket.decode(new ByteReader(new byte[]{4, 0x34})));
    }
}
