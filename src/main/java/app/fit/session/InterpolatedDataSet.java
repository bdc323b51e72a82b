/*
 * Runs one CruxInterpolator per data type and passes each interpolated point to the subclass
 * through onInterpolated. Each point is tagged with the index of the latest sample given to that
 * type. Series are created on first use with the shared interval. addSample feeds raw values.
 * addOrRecord seeds an uninitialised series with a zero at the given time, dropping that first
 * value, and afterwards adds through add_Dy. clearAll drops every series, so the next sample
 * starts a new interpolator.
 */
package app.fit.session;

import androidx.annotation.NonNull;

import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.utility.CruxInterpolator;

import java.util.EnumMap;
import java.util.Map;

/**
 * Allows us to interpolate a collection of values while interleaving the samples.
 *
 */
public abstract class InterpolatedDataSet {

	private class Series {

		@NonNull
		final CruxInterpolator interpolator;

		/**
		 * Set before each add, so points emitted during that add carry the index of the sample
		 * just given.
		 */
		int                    lastIndex;

		@NonNull
		final CruxDataType     dataType;

		Series(@NonNull CruxDataType dataType, long intervalMs) {
			this.lastIndex = -1;
			this.dataType = dataType;

			interpolator = new CruxInterpolator(1000, intervalMs) {

				@Override
				protected void onInterpolatedValue(long timeMs, double value, double dValue) {
					onInterpolated(lastIndex, dataType, timeMs, value);
				}

			};
		}

		void addValue(int index, long timeMs, double value) {
			lastIndex = index;
			interpolator.add(timeMs, value);
		}

		void addValueDy(int index, long timeMs, double value) {
			lastIndex = index;
			interpolator.add_Dy(timeMs, value);
		}

		boolean isInitialized() {
			return interpolator.isInitialized();
		}

	}

	@NonNull
	private final Map<CruxDataType, Series> seriesByType;
	private final long intervalMs;

	protected InterpolatedDataSet(long intervalMs) {
		this.seriesByType = new EnumMap<>(CruxDataType.class);
		this.intervalMs = intervalMs;
	}

	protected abstract void onInterpolated(int index, @NonNull CruxDataType dataType, long timeMs, double interpolated);

	@NonNull
	private Series seriesFor(@NonNull CruxDataType dataType) {
		Series series = seriesByType.get(dataType);
		if (series == null) {
			series = new Series(dataType, intervalMs);
			seriesByType.put(dataType, series);
		}
		return series;
	}

	public void addSample(int index, @NonNull CruxDataType dataType, long timeMs, double value) {
		seriesFor(dataType).addValue(index, timeMs, value);
	}

	public void addOrRecord(int index, @NonNull CruxDataType dataType, long timeMs, double value) {
		final Series series = seriesFor(dataType);
		if (!series.isInitialized()) {
			// Dummy sample to get the origin set...
			series.addValue(index, timeMs, 0);
		} else {
			series.addValueDy(index, timeMs, value);
		}
	}

	public void clearAll() {
		seriesByType.clear();
	}

}
