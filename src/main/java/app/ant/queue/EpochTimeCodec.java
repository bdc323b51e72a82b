/*
 * Converts between absolute instants and signed millisecond offsets from a fixed local reference
 * moment that is parsed once at class load. The two methods are exact inverses, so
 * toOffset(fromOffset(n)) returns n.
 */
package app.ant.queue;

import app.log.PrefixLogger;
import app.units.TimeInstant;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

// converts between time instants and millisecond offsets from 2000-01-02 00:00:00 local time
public class EpochTimeCodec {
	private static final String LOG_TAG = "Time_20000102";
	private static final long EPOCH_MILLIS;
	private static final PrefixLogger LOGGER;

	static {
		final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
		sdf.setTimeZone(TimeZone.getDefault());
		try {
			// The reference is resolved in the default time zone, so the same offset maps to
			// different instants on devices set to different zones. A parse failure aborts class
			// initialization with an AssertionError.
			EPOCH_MILLIS = sdf.parse("01/02/2000 00:00:00").getTime();
		} catch (ParseException e) {
			throw new AssertionError(e.getMessage());
		}
		LOGGER = new PrefixLogger(LOG_TAG);
	}

	public static TimeInstant fromOffset(final long timeOffsetMillis) {
		TimeInstant decodedTime = TimeInstant.ofMillis(EPOCH_MILLIS + timeOffsetMillis);
		LOGGER.verbose("decode", timeOffsetMillis, ">>", decodedTime);
		return decodedTime;
	}

	public static long toOffset(final TimeInstant actualTime) {
		long offsetMillis = actualTime.getMillis() - EPOCH_MILLIS;
		LOGGER.verbose("encode", offsetMillis, "<<", actualTime);
		return offsetMillis;
	}
}
