/*
 * Creates and restores exercise calibration data. New data for an exercise always comes from
 * XCountCalibrationData. Stored JSON is routed by its "class" field to RunCalibrationData or
 * XCountCalibrationData. An unknown class or malformed JSON is logged, and the method returns null
 * instead of throwing.
 */
package app.device.helper;

import app.device.api.ActivityControl;
import app.log.PrefixLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class CalibrationDataFactory {
    private static final PrefixLogger log = new PrefixLogger("CalibrationDataFactory");

    /**
     * Exercises that createCalibrationData accepts; each one is handed straight to
     * XCountCalibrationData.fromExercise.
     */
    public enum CalibrationDataType {
        AbdominalCrunches, ChairStepUps, RunningInPlace, JumpingJacks, ForLunges,
        PushUps, PushUpsWithRotation, Squats, TricepsDips, MountainClimbers, BoxSquat,
        WallPushUps, BentLegRaises, PlieSquats, DiamondPushUps, BearCrawls, Skipping,
        OneLegDeadLifts, WidePushUps, Plank, SidePlank, WallSit, BirdDog
    }


    static public ActivityControl.SensorData createCalibrationData(CalibrationDataType exercise){
        return XCountCalibrationData.fromExercise(exercise);
    }

    static public ActivityControl.SensorData deserialize(final String calibrationDataJson){
        try {
            JSONObject jobj = new JSONObject(calibrationDataJson);
            // getString throws JSONException when "class" is missing, so such input also ends in
            // the catch and returns null.
            String clazz = jobj.getString("class");
            if (clazz.equals("RunCalibrationData")){
                // The original string, not jobj, is passed on, so the chosen class parses the JSON
                // again itself.
                return RunCalibrationData.fromJson(calibrationDataJson);
            }else if (clazz.equals("CalibrationDataXCount")){
                return XCountCalibrationData.fromJson(calibrationDataJson);
            }else {
                log.error("deserialize class not found");
                return null;
            }
        } catch (JSONException e) {
            log.error("deserialize JSONException", e.getMessage());
            e.printStackTrace();
            return null;
        }

    }
}
