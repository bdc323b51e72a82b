/*
 * Writes FIT files with FileEncoder and reads them back with FitDecodeState, in most tests through
 * a FitMesgBroadcaster that hands each decoded message to the listeners registered for its type.
 * One test writes one message of each kind, with a developer field, and checks every value and the
 * order of what comes back. Others read a file while it is still being written and resume once it
 * grows, make the file's CRC wrong by changing its last byte, and write a message number with no
 * profile name. Decoded messages are gathered into lists, which the assertions then read.
 */
package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralrevio.crux.fit.ICruxFitDeveloperField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FitFileRoundTripTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static FitDateTime at(long fitSeconds) {
        return new FitDateTime(fitSeconds);
    }

    /**
     * Decodes without a broadcaster, so every message the decoder emits goes into the list, and
     * unknown message numbers are kept or dropped by skipUnknown alone.
     */
    private static List<EventBase> decode(File file, boolean skipUnknown) throws Exception {
        List<EventBase> mesgs = new ArrayList<>();
        FitDecodeState decoder = new FitDecodeState();
        decoder.setSkipUnknown(skipUnknown);
        // The second listener argument is null here, while the broadcaster tests pass the
        // broadcaster in both places.
        assertTrue(decoder.readFrom(new FileInputStream(file), mesgs::add, null));
        return mesgs;
    }

    @Test
    public void messagesWrittenByTheEncoderDecodeWithTheSameValues() throws Exception {
        File file = tmp.newFile("workout.fit");
        FileEncoder encoder = new FileEncoder(file, Fit.ProtocolVersion.V2_0);

        FileIdMesg fileId = new FileIdMesg();
        fileId.setType(FileType.ACTIVITY);
        fileId.setManufacturer(32);
        encoder.write(fileId);

        DeveloperData developerData = new DeveloperData();
        developerData.setDeveloperDataIndex((short) 1);
        encoder.write(developerData);
        FieldDescriptionMesg description = new FieldDescriptionMesg();
        description.setDeveloperDataIndex((short) 1);
        description.setFieldDefinitionNumber((short) 0);
        description.setFitBaseTypeId((short) 2);
        description.setFieldName(0, "charge");
        description.setUnits(0, "%");
        encoder.write(description);

        RecordMesg record = new RecordMesg();
        record.setTimestamp(at(1000));
        record.setSpeed(5.5f);
        record.setAltitude(100.4f);
        record.setDistance(1234.56f);
        record.setHeartRate((short) 150);
        record.setPositionLat(123456789);
        // The developer field is built from the same description and developer data written above,
        // so the decoder can name it "charge" on reading.
        DeveloperFieldData charge = new DeveloperFieldData(description, developerData);
        charge.setValue(77.0f);
        record.addField(charge);
        encoder.write(record);

        PausedRecordMesg paused = new PausedRecordMesg();
        paused.setTimestamp(at(1001));
        paused.setSpeed(1.25f);
        encoder.write(paused);

        EventMesgAccessor gear = new EventMesgAccessor();
        gear.setTimestamp(at(1002));
        gear.setEvent(FitEvent.FRONT_GEAR_CHANGE);
        gear.setEventType(EventType.MARKER);
        gear.setData(0x02010B22L);
        encoder.write(gear);

        LapMesg lap = new LapMesg();
        lap.setEvent(FitEvent.LAP);
        lap.setEventType(EventType.STOP);
        lap.setTimestamp(at(1003));
        lap.setTotalElapsedTime(12.5f);
        lap.setTotalDistance(1000.5f);
        // Only zones 0 and 2 are set; the read-back expects three entries with zone 1 null, so the
        // unset middle zone stays empty rather than being dropped.
        lap.setTimeInHrZone(0, 10f);
        lap.setTimeInHrZone(2, 30f);
        lap.setAvgCadence((short) 90);
        encoder.write(lap);

        SessionMesg session = new SessionMesg();
        session.setSport(Sport.CYCLING);
        session.setSubSport(SubSport.GENERIC);
        session.setNumLaps(1);
        session.setThresholdPower(250);
        encoder.write(session);

        ClmMessage clm = new ClmMessage();
        clm.setClmData(new byte[]{1, 2, (byte) 200});
        clm.setDeviceIndex(3);
        encoder.write(clm);

        WahooIdMesg workoutIdMesg = new WahooIdMesg();
        workoutIdMesg.setDeviceId("token");
        workoutIdMesg.setWorkoutId(42);
        workoutIdMesg.setStdWorkoutType(7);
        encoder.write(workoutIdMesg);
        encoder.close();

        List<EventBase> decoded = new ArrayList<>();
        FitDecodeState decoder = new FitDecodeState();
        // Listeners are registered for eight message types; the developer data and field
        // description written above have none, so they do not reach the list.
        FitMesgBroadcaster broadcaster = new FitMesgBroadcaster(decoder);
        broadcaster.addFileIdListener(decoded::add);
        broadcaster.addRecordListener(decoded::add);
        broadcaster.addPausedRecordListener(decoded::add);
        broadcaster.addEventListener(decoded::add);
        broadcaster.addLapListener(decoded::add);
        broadcaster.addSessionListener(decoded::add);
        broadcaster.addClmMessageListener(decoded::add);
        broadcaster.addWahooIdListener(decoded::add);
        assertTrue(decoder.readFrom(new FileInputStream(file), broadcaster, broadcaster));
        // The decoder's offset must reach the file's length, so the whole file, CRC included, was
        // consumed.
        assertEquals(file.length(), decoder.getFileOffset());
        // Eight messages in write order: file id, record, paused record, event, lap, session, CLM
        // and workout id, which fixes the indexes used below.
        assertEquals(8, decoded.size());

        assertEquals(FileType.ACTIVITY, ((FileIdMesg) decoded.get(0)).getFileType());

        RecordMesg readRecord = (RecordMesg) decoded.get(1);
        assertTrue(readRecord.isActive());
        // The timestamp of 1000 seconds comes back as milliseconds after adding 631065600 seconds:
        // (1000 + 631065600) × 1000 = 631066600000.
        assertEquals((1000 + 631065600L) * 1000, readRecord.getTimeMs());
        assertEquals(5.5f, readRecord.getSpeed(), 1e-3);
        assertEquals(100.4f, readRecord.getAltitude(), 0.2f);
        assertEquals(1234.56f, readRecord.getDistance(), 0.01f);
        assertEquals(150, (int) readRecord.getHeartRate());
        assertEquals(123456789, (int) readRecord.getPositionLat());
        // Cadence was never set, so it reads back as null rather than zero.
        assertNull(readRecord.getCadence());
        ICruxFitDeveloperField field = readRecord.getCruxFitDeveloperFields().iterator().next();
        assertEquals("charge", field.getName());
        // Written as the float 77.0, the developer value reads back as the integer 77.
        assertEquals(77, (int) field.getIntegerValue());

        PausedRecordMesg readPaused = (PausedRecordMesg) decoded.get(2);
        assertFalse(readPaused.isActive());
        assertEquals(1.25f, readPaused.getSpeed(), 1e-3);

        EventMesgAccessor readGear = (EventMesgAccessor) decoded.get(3);
        assertEquals(42, readGear.getEventCode());
        assertEquals(EventType.MARKER, readGear.getEventType());
        // The asserted front gear 2 and rear gear number 34 match the highest byte 0x02 and the
        // lowest byte 0x22 of the packed event data.
        assertEquals(2, (int) readGear.getFrontGear());
        assertEquals(34, (int) readGear.getRearGearNum());

        LapMesg readLap = (LapMesg) decoded.get(4);
        assertEquals(12.5f, readLap.getTotalElapsedTime(), 1e-3);
        assertEquals(1000.5f, readLap.getTotalDistance(), 1e-2);
        // The zone count is three, one past the highest index set, with 10 and 30 kept at their
        // own indexes.
        assertEquals(3, readLap.getNumTimeInHrZone());
        assertEquals(10f, readLap.getTimeInHrZone(0), 1e-3);
        assertNull(readLap.getTimeInHrZone(1));
        assertEquals(30f, readLap.getTimeInHrZone(2), 1e-3);
        assertEquals(90, (int) readLap.getAvgCadence());

        SessionMesg readSession = (SessionMesg) decoded.get(5);
        assertEquals(Sport.CYCLING.getValue(), readSession.getSportCode());
        assertEquals(1, (int) readSession.getNumLaps());
        assertEquals(250, (int) readSession.getThresholdPower());

        ClmMessage readClm = (ClmMessage) decoded.get(6);
        assertArrayEquals(new byte[]{1, 2, (byte) 200}, readClm.getClmData());
        assertEquals(3, (int) readClm.getDeviceIndex());

        WahooIdMesg readId = (WahooIdMesg) decoded.get(7);
        assertEquals("token", readId.getDeviceId());
        assertEquals(42, (int) readId.getWorkoutId());
        assertEquals(7, (int) readId.getStdWorkoutType());
    }

    @Test
    public void aFileStillBeingWrittenIsReadOnAsItGrows() throws Exception {
        File file = tmp.newFile("live.fit");
        FileEncoder encoder = new FileEncoder(file, Fit.ProtocolVersion.V1_0);
        RecordMesg record = new RecordMesg();
        record.setTimestamp(at(1000));
        record.setPower(200);
        // The encoder stays open, so the decoder first sees a file that holds only this one
        // record.
        encoder.write(record);

        List<RecordMesg> records = new ArrayList<>();
        FitDecodeState decoder = new FitDecodeState();
        FitMesgBroadcaster broadcaster = new FitMesgBroadcaster(decoder);
        broadcaster.addRecordListener(records::add);
        // Returns after the one record written so far, and the decoder keeps its place for the
        // resume below.
        decoder.readFrom(new FileInputStream(file), broadcaster, broadcaster);
        assertEquals(1, records.size());

        record.setTimestamp(at(1001));
        record.setPower(210);
        encoder.write(record);
        // After a second write of the same record object with new values, resuming picks up only
        // the new record, and its power of 210 lands at index 1.
        decoder.resumeDecode();
        assertEquals(2, records.size());
        assertEquals(210, (int) records.get(1).getPower());
        encoder.close();
    }

    @Test
    public void aWrongFileCrcFailsAtTheOffsetOfTheCrc() throws Exception {
        File file = tmp.newFile("bad.fit");
        FileEncoder encoder = new FileEncoder(file, Fit.ProtocolVersion.V2_0);
        RecordMesg record = new RecordMesg();
        record.setTimestamp(at(1000));
        encoder.write(record);
        encoder.close();

        byte[] bytes = Files.readAllBytes(file.toPath());
        // XOR with 0x55 always changes the last byte, so the CRC stored in the file's final two
        // bytes no longer matches.
        bytes[bytes.length - 1] ^= 0x55;
        FitDecodeState decoder = new FitDecodeState();
        try {
            decoder.readFrom(new ByteArrayInputStream(bytes), mesg -> { }, null);
            fail("the CRC must not match");
        } catch (FitException expected) {
            // The failure is raised with the offset at the first of the two trailing CRC bytes,
            // that is length − 2.
            assertEquals(bytes.length - 2, decoder.getFileOffset());
        }
    }

    @Test
    public void messagesNoProfileNamesAreSkippedOnlyWhenAsked() throws Exception {
        File file = tmp.newFile("unknown.fit");
        FileEncoder encoder = new FileEncoder(file, Fit.ProtocolVersion.V2_0);
        EventBase unknown = EventCopier.createMesg(65400);
        unknown.setFieldValue(0, 0, 5, 65535);
        encoder.write(unknown);
        encoder.close();

        // With skipping off, message number 65400 comes back with field 0 holding 5.
        List<EventBase> all = decode(file, false);
        assertEquals(1, all.size());
        assertEquals(65400, all.get(0).getNum());
        assertEquals(5, (int) all.get(0).getFieldIntegerValue(0));
        // With skipping on, the same file decodes to an empty list.
        assertTrue(decode(file, true).isEmpty());
    }
}
