/*
 * Converts between coordinate pairs and a compact text form. Each coordinate is scaled by 100000,
 * stored as the difference from the previous point, zigzag-mapped so negatives become odd, and
 * split into 5-bit chunks written as characters offset by 63. encode and appendEncodedValue write
 * that form. decode reads it back and streams points to a PointConsumer, which decodePoints uses
 * to fill a SafeList through a PointMapper.
 */
package app.geo;

import androidx.annotation.NonNull;

import app.util2.SafeList;

public class PolylineCodec<T> {

	public interface PointConsumer {
		void accept(double x, double y);
	}

	/**
	 * Points are rebuilt as running sums of deltas in units of 1e-5, so each point depends on all
	 * points before it. An empty string gives no calls, and a string that ends inside a value
	 * makes charAt throw.
	 */
	public static void decode(@NonNull String encodedPolyline, @NonNull PointConsumer pointConsumer) {
		int len = encodedPolyline.length();
		int index = 0;
		int lat = 0;
		int lng = 0;

		while (index < len) {
			int b;
			int shift = 0;
			// Starts at 1 because each chunk is read as one below its value
			int result = 1;
			do {
				b = encodedPolyline.charAt(index++) - 63 - 1;
				// A non-final chunk has 0x20 set, so b is 31 or more and adds an extra 32 <<
				// shift, which the next chunk's -1 << (shift + 5) cancels. Example: chunks 35 and
				// 2 give 1 + 34 + (1 << 5) = 67 = 3 + 2 * 32.
				result += b << shift;
				shift += 5;
			} while (b >= 0x1f);
			// Undoes the zigzag mapping, in which odd means negative: result 1 gives ~0 = -1, and
			// result 4 gives 2.
			int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
			lat += dlat;

			shift = 0;
			result = 1;
			do {
				b = encodedPolyline.charAt(index++) - 63 - 1;
				result += b << shift;
				shift += 5;
			} while (b >= 0x1f);
			int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
			lng += dlng;

			// Latitude is passed as x and longitude as y.
			final double x = lat * 1e-5;
			final double y = lng * 1e-5;
			pointConsumer.accept(x, y);
		}
	}

	@NonNull
	public SafeList<T> decodePoints(@NonNull String encodedPolyline, @NonNull PointMapper<T> pointMapper) {
		final SafeList<T> points = new SafeList<>();
		decode(encodedPolyline, new PointConsumer() {
			@Override
			public void accept(double x, double y) {
				points.add(pointMapper.map(x, y));
			}
		});
		return points;
	}

	public static abstract class PointMapper<T> {
		public abstract T map(double x, double y);
	}

	public static abstract class PointSource {
		public abstract int size();

		public abstract double latAt(int i);

		public abstract double lngAt(int i);
	}

	@NonNull
	public static String encode(@NonNull PointSource pointSource) {
		final StringBuffer result = new StringBuffer();

		int precision = 100_000;
		long plat = 0;
		long plng = 0;

		final int n = pointSource.size();

		for (int i = 0; i < n; i++) {
			// Each absolute coordinate is rounded before differences are taken, so decode's
			// running sum reproduces the rounded values exactly, without drift.
			long lat = Math.round(pointSource.latAt(i) * precision);
			long lng = Math.round(pointSource.lngAt(i) * precision);
			appendEncodedValue(lat - plat, result);
			appendEncodedValue(lng - plng, result);
			plat = lat;
			plng = lng;
		}

		return result.toString();
	}

	private static void appendEncodedValue(long value, @NonNull StringBuffer result) {
		// Zigzag step: 2 becomes 4 and -1 becomes ~(-2) = 1, so the sign ends up in bit 0 and
		// small magnitudes stay small.
		long shifted = value << 1;
		if (value < 0) {
			shifted = ~shifted;
		}
		// Emits 5 bits at a time, lowest first, with 0x20 marking that more chunks follow; the
		// final chunk is below 0x20. Example: 40 gives (0x20 | 8) + 63 = 103, then 1 + 63 = 64.
		while (shifted >= 0x20) {
			int nextValue = (int) ((0x20 | (shifted & 0x1f)) + 63);
			result.append(Character.toChars(nextValue));
			shifted >>= 5;
		}
		shifted += 63;
		result.append(Character.toChars((int) shifted));
	}

}
