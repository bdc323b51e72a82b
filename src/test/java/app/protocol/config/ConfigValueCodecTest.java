/*
 * Checks that ConfigValueCodec turns birth dates, device times, locales, time zones and whole
 * time-info records into text or bytes and back, and that decoding each gives an equal value.
 */
package app.protocol.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.bolt.transfer.BoltDeviceApi;
import app.codec.ByteReader;
import app.codec.Encoder;
import app.units.TimeInstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ConfigValueCodecTest {

    @Test
    public void textValuesRoundTrip() {
        TimeInstant dob = TimeInstant.parseWithPattern("yyyy-MM-dd", "1990-04-21");
        assertEquals("1990-04-21", ConfigValueCodec.formatDob(dob));
        assertEquals(dob, ConfigValueCodec.parseDob(ConfigValueCodec.formatDob(dob)));

        TimeInstant time = TimeInstant.ofEpochMillis(1_714_552_200_000L);
        assertEquals("2024-05-01T08:30:00Z", ConfigValueCodec.formatBoltTime(time));
        assertEquals(time, ConfigValueCodec.parseBoltTime("2024-05-01T08:30:00Z"));

        assertEquals(Locale.UK, ConfigValueCodec.parseLocale(ConfigValueCodec.formatLocale(Locale.UK)));
        // Text that does not match the date pattern yields null instead of an exception.
        assertNull(ConfigValueCodec.parseDob("not a date"));
    }

    @Test
    public void timeZoneCodeKeepsNegativeOffsets() {
        TimeZone newYork = TimeZone.getTimeZone("GMT-05:00");
        int code = ConfigValueCodec.timeZoneCode(newYork);
        // 0xFED4 read as a signed 16-bit value is -300, five hours below UTC counted in minutes,
        // and decoding it gives back a raw offset of -18,000,000 ms.
        assertEquals(0xFED4, code);
        assertEquals(-5 * 3600_000, ConfigValueCodec.timeZoneFromCode(code).getRawOffset());
    }

    @Test
    public void timeInfoIsReadBackFromItsBytes() {
        TimeInstant time = TimeInstant.ofSeconds(1_714_552_200L);
        // 19800 is five and a half hours in seconds, the same offset as the GMT+05:30 zone passed
        // with it.
        BoltDeviceApi.ClockSource info = new BoltTimeInfoImpl(time, TimeZone.getTimeZone("GMT+05:30"), 19800);
        Encoder encoder = new Encoder();
        ConfigValueCodec.writeTimeInfo(encoder, info);

        BoltDeviceApi.ClockSource read = ConfigValueCodec.readTimeInfo(new ByteReader(encoder.toByteArray()));
        assertEquals(time, read.getSnapshot());
        assertEquals(19800, read.getOffset());
        // The zone comes back with its raw offset in milliseconds, 1000 times the 19800-second
        // offset field.
        assertEquals(19800_000, read.getTimeZone().getRawOffset());
    }
}
