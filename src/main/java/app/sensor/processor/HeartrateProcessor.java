/*
 * Turns heart-rate samples from a RollerSensor into smoothed HEARTRATE values, heart-rate zones,
 * percent of maximum and calorie figures. Each onUpdate polls the sensor, and updateSample passes
 * only newer samples to the smoothing base class, as beats per second. onSmoothed then reports the
 * smoothed value and gives a bpm sample to the current CalorieHelper, whose callback reports
 * CALORIE_RATE and CALORIE_RATE_HR accumulations. The calorie calculator is rebuilt from profile
 * settings at construction, on workout START and on relevant profile changes.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.averaging.ExpSmoother;
import app.averaging.ZoneSet;
import app.config2.ProfileSettingKey;
import app.config2.StdCfgManager;
import app.device.api.RollerSensor;
import app.fit.session.CalorieHelper;
import app.fit.session.StdSessionManager;
import app.fit.session.DataResults;
import app.fit.session.WorkoutId;
import app.units.CalorieFormulas;
import app.units.Distance;
import app.units.TimeInstant;
import app.units.Weight;

import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;

public class HeartrateProcessor extends SmoothedProcessor {

	@NonNull
	private static final String TAG = "StdHeartrateProcessor";

	public HeartrateProcessor(@NonNull ConnectableProcessorHost host, @NonNull RollerSensor heartrateSource) {
		super(host);
		this.heartrateSource = heartrateSource;
		configure(false);
		updateSample();
	}

	@NonNull
	private final RollerSensor heartrateSource;

	@Nullable
	private RollerSensor.RollerState lastSample2;

	@Nullable
	private CalorieHelper calorieCalculator;

	/**
	 * With requireReset false, a new calculator is built only when none exists or no workout is
	 * active; a null answer counts as inactive. So a profile edit during a workout leaves the
	 * running calculator in place, while requireReset true always forces a rebuild.
	 */
	private void configure(boolean requireReset) {
		if (requireReset) {
			calorieCalculator = null;
		}

		Boolean isWorkoutActive = StdSessionManager.getInstance().isWorkoutActive();
		if (calorieCalculator == null || isWorkoutActive == null || !isWorkoutActive) {
			StdCfgManager cfgMgr = StdCfgManager.getInstance();
			int weightHg = cfgMgr.getHrMax();
			int age = cfgMgr.getAge();
			Distance height = cfgMgr.getHeight();
			Weight limit = cfgMgr.getWeight();
			int gender = cfgMgr.getLifestyle();
			int lifestyle = cfgMgr.getGender();

			calorieCalculator = new CalorieHelper(lifestyle, limit, age, weightHg, height, gender) {
				@Override
				protected void onCaloriesBurned(int startCal, long startTimeMs, double startCalHr, long curTimeMs,
						double totalCalories) {
					reportAccum(CruxDataType.CALORIE_RATE, startTimeMs, curTimeMs, curTimeMs, startCalHr, totalCalories);
					reportAccum(CruxDataType.CALORIE_RATE_HR, startTimeMs, curTimeMs, curTimeMs, startCalHr, totalCalories);
				}
			};
		}
	}

	private void updateSample() {
		RollerSensor.RollerState rollerData = heartrateSource.getState();
		if (rollerData == null) return;

		// Timestamps must strictly increase. A sample with the same or an older time than the last
		// accepted one is dropped, so polling a sensor that has not updated reports nothing.
		if (lastSample2 != null && rollerData.getTimeMs() <= lastSample2.getTimeMs()) return;

		long startTimeMs = rollerData.getTimeMs();
		// Stored as beats per second, so 150 bpm becomes 2.5. The calorie and percentage paths in
		// this class multiply by 60 to get bpm back.
		double value = rollerData.getBpm() / 60.0;
		onSample(startTimeMs, value, rollerData.getAccumulatedBeats(), rollerData.getAccumulatedTime().getMillis());
		lastSample2 = rollerData;
	}

	@Nullable
	private Integer findZoneIndex(@NonNull ZoneSet.ZoneDef[] zoneDefs) {
		Double heartrate = getHeartrate();

		if (heartrate == null) return null;

		for (int i = 0; i < zoneDefs.length; i++) {
			ZoneSet.ZoneDef zoneDef = zoneDefs[i];
			if (zoneDef.contains(heartrate)) return i;
		}

		// No zone matched: fall back to the last one
		return zoneDefs.length - 1;
	}

	@Override
	public void onUpdate(long curTimeMs) {
		super.onUpdate(curTimeMs);
		updateSample();
	}

	/**
	 * Only START is handled. It forces configure(true), so each new workout begins with a fresh
	 * calorie calculator; other events change nothing here.
	 */
	@Override
	public void onDataReceived(@NonNull WorkoutId workoutId, @NonNull StdSessionManager.SessionEvent event) {
		switch (event) {
		case START:
			configure(true);
			break;
		}
	}

	@NonNull
	@Override
	protected ExpSmoother createFilter() {
		return new ExpSmoother(0.75);
	}

	@Override
	protected void onSmoothed(long lastReportedTimeMs, long curTimeMs, long startTimeMs, float value, float avgValue) {
		reportAccum(CruxDataType.HEARTRATE, lastReportedTimeMs, curTimeMs, startTimeMs, value, avgValue);

		// Copied into a local because configure can replace or null the field, so the object that
		// is checked is the one that is used.
		CalorieHelper calorieCalculator2 = calorieCalculator;
		if (calorieCalculator2 != null) calorieCalculator2.addHeartrateSample(getHost().getHostSensorId(), lastReportedTimeMs, value * 60f);
	}

	@Nullable
	public Double getHeartrate() {
		return getLastPerMinute();
	}

	@NonNull
	@Override
	protected String getName2() {
		return TAG;
	}

	@Override
	public DataResults create(@NonNull CruxDefn defn) {
		CruxDataType type = defn.getCruxDataType();
		switch (type) {
		case BB_ZONE: {
			Integer zone = findZoneIndex(StdCfgManager.getInstance().getSamples());
			if (zone == null) return DataResults.createWaiting(defn);
			return DataResults.createFresh(defn, TimeInstant.currentMillis(), zone);
		}
		case HEARTRATE_ZONE: {
			Integer zone = findZoneIndex(StdCfgManager.getInstance().getHrZones());
			if (zone == null) return DataResults.createWaiting(defn);
			return DataResults.createFresh(defn, TimeInstant.currentMillis(), zone);
		}
		// Built from this processor's own HEARTRATE result, with null and waiting states passed
		// through. The per-second value times 60 gives bpm, which is then scaled against the
		// configured maximum: 2.5 per second is 150 bpm, and with a maximum of 200 that gives 75.
		case HEARTRATE_PERC: {
			DataResults hr = create(CruxDefn.HEARTRATE);
			if (hr == null) {
				return null;
			} else if (!hr.hasValue()) {
				return DataResults.createWaiting(defn);
			} else {
				Double bpm = hr.getValue();
				double hrMax = StdCfgManager.getInstance().getHrMax();
				return DataResults.createFresh(defn, hr.getTimeMs(), (bpm * 60d) * 100d / hrMax);
			}
		}
		// Both calorie types share one instantaneous estimate. CalorieFormulas.caloriesFor is
		// given bpm and the profile settings, and its result is divided by 60; null and waiting
		// states pass through as for HEARTRATE_PERC.
		case CALORIE_RATE:
		case CALORIE_RATE_HR: {
			DataResults hr = create(CruxDefn.HEARTRATE);
			if (hr == null) {
				return null;
			} else if (!hr.hasValue()) {
				return DataResults.createWaiting(defn);
			} else {
				Double bpm = hr.getValue();
				return DataResults.createFresh(defn, hr.getTimeMs(), //
						CalorieFormulas.caloriesFor((bpm * 60d), StdCfgManager.getInstance()) / 60d);
			}
		}
		default:
			return super.create(defn);
		}
	}

	/**
	 * HEARTRATE is the only type claimed for the smoothing base class. The zone, percentage and
	 * calorie types are answered by create above.
	 */
	@Override
	protected boolean handlesDataType(@NonNull CruxDataType type) {
		return type == CruxDataType.HEARTRATE;
	}

	@Override
	public void onCfgChanged(@NonNull ProfileSettingKey key) {
		switch (key) {
		case DOB:
		case HEIGHT_CM:
		case WEIGHT_HG:
		case GENDER:
		case LIFESTYLE:
		case HR_MAX:
			configure(false);
			break;
		}
	}

}
