/*
 * Controls a crux trainer by writing numbered trainer values on the sensor and committing them
 * with one apply call. Each setter that picks a mode writes the mode code first, then its
 * parameters, then calls trainer_applyValues and returns that call's result. The getters read the
 * same stored values back and round them where an int is returned. Sensor events go to the base
 * class first, and trainer-track events are only logged.
 */
package app.crux.helpers;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.Capability;
import app.device.api.TrainerControl;
import app.device.helper.CharacteristicHelper;
import app.log.Log2;
import app.packet.Packet;

import com.ralrevio.crux.sensor.CruxSensor;
import com.ralrevio.crux.sensor.CruxSensorEventType;
import com.ralrevio.crux.sensor.CruxSensorTrainerDataType;

import java.util.concurrent.CopyOnWriteArraySet;

// Trainer values by index: 0 mode, 1 ERG power in watts, 2 resistance, 3 standard mode level,
// 4 weight in kg, 5 wind resistance coefficient, 6 wind speed in m/s, 7 grade (times 100),
// 8 rolling resistance coefficient, 9 wheel circumference in mm.
public class TrainerHelper extends CruxHelperBase implements TrainerControl {

    
    private final static String TAG = "CruxTrainerHelper";

    @NonNull
    private final CopyOnWriteArraySet<TrainerListener> listeners = new CopyOnWriteArraySet<>();

    public TrainerHelper(@NonNull CruxSensor sensor, @NonNull CharacteristicHelper.Host host) {
        super(sensor, host);
        // Registering under this capability type lets other helpers, such as WheelRevsHelper, find
        // this one through the host and read the wheel circumference.
        registerCapability(Capability.CapabilityType.Melnomex);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    /**
     * Control state lives in the sensor's trainer values, so packets are not used.
     */
    @Override
    public void processPacket(@NonNull Packet packet) {
        // Ignore
    }

    @Override
    public void addListener(@NonNull TrainerListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull TrainerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Unlike the other setters, this leaves the mode unchanged. It writes only the circumference
     * in millimetres, for example 2096 for a 2.096 m wheel, and then applies.
     */
    @Override
    public boolean setWheelCircumference(float wheelCircMm) {
        Log2.verbose(TAG, "sendSetWheelCircumference wheelCircMm=" + wheelCircMm);
        CruxSensor sensor = getSensor();
        sensor.trainer_setValue(CruxSensorTrainerDataType.SIM_MODE_WHEEL_CIRC_MM, wheelCircMm);
        return sensor.trainer_applyValues();
    }

    @Override
    public float getWheelCircumference() {
        return getSensor().trainer_getValue(CruxSensorTrainerDataType.SIM_MODE_WHEEL_CIRC_MM);
    }

    @Override
    public boolean setErgMode(int targetWatts) {
        Log2.verbose(TAG, "sendSetErgMode powerWatts=" + targetWatts);
        CruxSensor sensor = getSensor();
        // The mode goes in before the power target so that both reach the sensor in the same
        // apply.
        sensor.trainer_setValue(CruxSensorTrainerDataType.MODE, TrainerMode.ERG.getCode());
        sensor.trainer_setValue(CruxSensorTrainerDataType.ERG_MODE_POWER_WATTS, targetWatts);
        return sensor.trainer_applyValues();
    }

    @Override
    public boolean setResistanceMode(float resistance) {
        Log2.verbose(TAG, "sendSetResistanceMode resistance=" + resistance);
        CruxSensor sensor = getSensor();
        // The resistance value is written as given, with no scaling, unlike grade.
        sensor.trainer_setValue(CruxSensorTrainerDataType.MODE, TrainerMode.RESISTANCE.getCode());
        sensor.trainer_setValue(CruxSensorTrainerDataType.RES_MODE_RES_PERC, resistance);
        return sensor.trainer_applyValues();
    }

    @Override
    public boolean setGrade(float gradePercent) {
        Log2.verbose(TAG, "sendSetSimModeGrade grade=" + gradePercent);
        CruxSensor sensor = getSensor();
        // Every simulation-parameter setter switches the mode to SIM as a side effect, even when
        // the trainer was in ERG or another mode.
        sensor.trainer_setValue(CruxSensorTrainerDataType.MODE, TrainerMode.SIM.getCode());
        // Grade is stored as percent times 100: 5.5% becomes 550 and -2% becomes -200.
        sensor.trainer_setValue(CruxSensorTrainerDataType.SIM_MODE_GRADE_PERC, gradePercent * 100);
        return sensor.trainer_applyValues();
    }

    @Override
    public boolean setRollingResistance(float crr) {
        Log2.verbose(TAG, "sendSetSimModeRollingResistance rollingResistanceCoefficient=" + crr);
        CruxSensor sensor = getSensor();
        sensor.trainer_setValue(CruxSensorTrainerDataType.MODE, TrainerMode.SIM.getCode());
        sensor.trainer_setValue(CruxSensorTrainerDataType.SIM_MODE_ROLL_RESIS_COEF, crr);
        return sensor.trainer_applyValues();
    }

    @Override
    public boolean setWindSpeed(float metersPerSecond) {
        Log2.verbose(TAG, "sendSetSimModeWindSpeed windSpeedMps=" + metersPerSecond);
        CruxSensor sensor = getSensor();
        sensor.trainer_setValue(CruxSensorTrainerDataType.MODE, TrainerMode.SIM.getCode());
        sensor.trainer_setValue(CruxSensorTrainerDataType.SIM_MODE_WIND_SPEED_MPS, metersPerSecond);
        return sensor.trainer_applyValues();
    }

    @Override
    public boolean setWindResistance(float windResistanceCoefficient) {
        Log2.verbose(TAG, "sendSetSimModeWindResistance windResistanceCoefficient=" + windResistanceCoefficient);
        CruxSensor sensor = getSensor();
        sensor.trainer_setValue(CruxSensorTrainerDataType.MODE, TrainerMode.SIM.getCode());
        sensor.trainer_setValue(CruxSensorTrainerDataType.SIM_MODE_WIND_RESIS_COEF, windResistanceCoefficient);
        return sensor.trainer_applyValues();
    }

    @Override
    public boolean setWeight(float weightKg) {
        Log2.verbose(TAG, "sendSetSimModeWeight weightKg=" + weightKg);
        CruxSensor sensor = getSensor();
        sensor.trainer_setValue(CruxSensorTrainerDataType.MODE, TrainerMode.SIM.getCode());
        sensor.trainer_setValue(CruxSensorTrainerDataType.SIM_MODE_WEIGHT_KG, weightKg);
        return sensor.trainer_applyValues();
    }

    /**
     * Writes the mode, the weight and both coefficients before a single apply, where the
     * individual setters would need three separate applies.
     */
    @Override
    public boolean setRiderParams(float weightKg, float rollingResistanceCoefficient,
                                  float windResistanceCoefficient) {
        Log2.verbose(TAG, "sendSetSimMode weightKg=" + weightKg,
                "rollingResistanceCoefficient=" + rollingResistanceCoefficient,
                "windResistanceCoefficient=" + windResistanceCoefficient);
        CruxSensor sensor = getSensor();
        sensor.trainer_setValue(CruxSensorTrainerDataType.MODE, TrainerMode.SIM.getCode());
        sensor.trainer_setValue(CruxSensorTrainerDataType.SIM_MODE_WEIGHT_KG, weightKg);
        sensor.trainer_setValue(CruxSensorTrainerDataType.SIM_MODE_ROLL_RESIS_COEF,
                rollingResistanceCoefficient);
        sensor.trainer_setValue(CruxSensorTrainerDataType.SIM_MODE_WIND_RESIS_COEF, windResistanceCoefficient);
        return sensor.trainer_applyValues();
    }

    @Override
    public boolean setStandardMode(int level) {
        Log2.verbose(TAG, "sendSetStandardMode level=" + level);
        CruxSensor sensor = getSensor();
        // The level is stored as a float on the sensor, and getStandardLevel rounds it back to an
        // int.
        sensor.trainer_setValue(CruxSensorTrainerDataType.MODE, TrainerMode.STANDARD.getCode());
        sensor.trainer_setValue(CruxSensorTrainerDataType.LEVEL_MODE_LEVEL, level);
        return sensor.trainer_applyValues();
    }

    // Events ----------------------------------------------------------------------------------------

    @SuppressLint("SwitchIntDef")
    @Override
    public void onCruxEvent(int track, int event, @Nullable Object data) {
        // The base class sees every event before the trainer track is checked.
        super.onCruxEvent(track, event, data);
        if (track == CruxSensorEventType.TRAINER) {
            onTrainerValueChanged(event);
        }
    }

    private void onTrainerValueChanged(int valueType) {
        // Only value type 0 is logged; other value types on the trainer track are ignored.
        if (valueType == 0) {
            Log2.verbose(TAG, "onCruxSensorTrainerEvent VALUE_CHANGED");
        }
    }

    // Getters ---------------------------------------------------------------------------------------

    @Override
    public boolean requestMode() {
        // Reports success at once without querying the sensor, since getMode reads the stored mode
        // directly.
        return true;
    }

    @Override
    public float getResistance() {
        // Reads the resistance-mode slot whatever mode is currently active.
        return getSensor().trainer_getValue(CruxSensorTrainerDataType.RES_MODE_RES_PERC);
    }

    @Nullable
    @Override
    public TrainerMode getMode() {
        // The stored mode is a float, rounded to the nearest code before lookup. Per the
        // annotation, the result may be null.
        return TrainerMode.fromCode(Math.round(getSensor().trainer_getValue(CruxSensorTrainerDataType.MODE)));
    }

    @Override
    public int getStandardLevel() {
        // Rounded to the nearest int, so a stored 2.6 reads as 3.
        return Math.round(getSensor().trainer_getValue(CruxSensorTrainerDataType.LEVEL_MODE_LEVEL));
    }

    @Override
    public float getWindSpeed() {
        return getSensor().trainer_getValue(CruxSensorTrainerDataType.SIM_MODE_WIND_SPEED_MPS);
    }

    @Override
    public float getRollingResistance() {
        return getSensor().trainer_getValue(CruxSensorTrainerDataType.SIM_MODE_ROLL_RESIS_COEF);
    }

    @Override
    public int getErgPower() {
        // Rounded with Math.round, so a stored 249.5 reads as 250.
        return Math.round(getSensor().trainer_getValue(CruxSensorTrainerDataType.ERG_MODE_POWER_WATTS));
    }

    @Override
    public float getWindResistance() {
        return getSensor().trainer_getValue(CruxSensorTrainerDataType.SIM_MODE_WIND_RESIS_COEF);
    }

    @Override
    public float getWeight() {
        return getSensor().trainer_getValue(CruxSensorTrainerDataType.SIM_MODE_WEIGHT_KG);
    }

    @Override
    public float getGrade() {
        // Returns the stored value without dividing by 100, so after setGrade(5.5f) this reads
        // 550.
        return getSensor().trainer_getValue(CruxSensorTrainerDataType.SIM_MODE_GRADE_PERC);
    }

    @NonNull
    @Override
    public String toString() {
        return "CruxTrainerHelper []";
    }
}
