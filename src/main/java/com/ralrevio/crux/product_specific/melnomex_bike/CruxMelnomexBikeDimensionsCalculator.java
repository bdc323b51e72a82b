package com.ralrevio.crux.product_specific.melnomex_bike;

import android.graphics.PointF;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

import com.ralrevio.crux.CruxObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This is a wrap of C++ bike fit calculator, used to calculate bike fit dimensions that can be
 * accepted by Melnomex Bike from different inputs.
 *
 * <pre>
 * To calculate the dimensions from the picture, you need to input:
 * 1. anchor position of the on-screen seat and handlebar positions
 * 2. start and end position of the measured setback
 * 3. on-screen seat and handlebar positions
 * 4. setback length in mm
 * 5. output: a calculator
 *
 * To calculate the dimensions from body dimensions, you need to input:
 * 1. user height in cm
 * 2. user inseam length in cm
 * 3. user riding position
 * 4. output: a calculator
 *
 * To calculate the dimensions from GURU or Trek, you need to input:
 * 1. reach in mm, negated into the seat x
 * 2. drop in mm, used as the seat y
 * 3. handlebar x in mm
 * 4. handlebar y in mm
 * 5. output: calculator
 *
 * To calculate the dimensions from retul, you need to input:
 * 1. Torso length in mm
 * 2. Torso angle in deg
 * 3. handlebar y in mm
 * 4. handlebar x in mm
 * 5. output: calculator
 *
 * </pre>
 *
 */
public class CruxMelnomexBikeDimensionsCalculator extends CruxObject {

    /**
     * Fit profile event types.
     */
    public static class CruxMelnomexBikeFitProfileEventType {
        /**
         * The event type values run from 0 to 5. Only the numeric value is ever compared, so keep
         * existing numbers fixed when adding types.
         */
        public static final int FIT_FROM_BIKE_PHOTO = 0;
        public static final int FIT_FROM_BODY = 1;
        public static final int FIT_FROM_BIKE_GURU = 2;
        public static final int FIT_FROM_BIKE_RETUL = 3;
        public static final int FIT_FROM_BIKE_TREK = 4;
        public static final int MANUAL_VALUE_CHANGE = 5;

        @IntDef({
                FIT_FROM_BIKE_PHOTO,
                FIT_FROM_BODY,
                FIT_FROM_BIKE_GURU,
                FIT_FROM_BIKE_RETUL,
                MANUAL_VALUE_CHANGE,
        })
        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxMelnomexBikeFitProfileEventTypeEnum {
        }
    }     // CruxMelnomexBikeFitProfileEventType

    /**
     * User riding positions, passed to the native calculator.
     */
    public static class CruxMelnomexBikeDimensionsCalculatorUserPosition {
        public static final int RACE = 0;
        public static final int ENDURANCE = 1;
        public static final int RELAXED = 2;

        @IntDef({
                RACE,
                ENDURANCE,
                RELAXED
        })
        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxMelnomexBikeDimensionsCalculatorUserPositionEnum {
        }
    }

    /**
     * Result codes of the native calculator.
     */
    public static class CruxMelnomexBikeDimensionsCalculatorResultType {

        /**
         * UNKNOWN is 0xFF (255), outside the 0 to 21 range of the specific codes, so it never
         * collides with them.
         */
        public static final int UNKNOWN = 0xFF;
        /**
         * SUCCESS is 0. getMelnomexBikeDimensions and convertBodyDimensions treat any nonzero code as
         * a failure and log it.
         */
        public static final int SUCCESS = 0;
        public static final int COORDINATES_NOT_REACHABLE = 1;
        public static final int INVALID_INPUT = 2;
        public static final int INVALID_SEAT_X = 3;
        public static final int INVALID_SEAT_Y = 4;
        public static final int INVALID_HANDLEBAR_X = 5;
        public static final int INVALID_HANDLEBAR_Y = 6;
        /**
         * These numbers are not in declaration order: STACK is 7 and FRAME is 8. Only the value
         * matters, never the position in the list.
         */
        public static final int INVALID_FRAME_HEIGHT = 8;
        public static final int INVALID_STACK_HEIGHT = 7;
        public static final int INVALID_SEAT_RETRACTED_X = 9;
        public static final int INVALID_SEAT_RETRACTED_Y = 10;
        public static final int INVALID_HANDLEBAR_RETRACTED_X = 11;
        public static final int INVALID_HANDLEBAR_RETRACTED_Y = 12;
        public static final int INVALID_MAST_ANGLE = 13;
        public static final int INVALID_SEAT_POST_ANGLE = 14;
        public static final int INVALID_TOP_TUBE_ANGLE = 15;
        public static final int INVALID_HEADSET_ANGLE = 16;
        public static final int INVALID_FRAME_LIMIT = 17;
        public static final int INVALID_SETBACK_LIMIT = 18;
        public static final int INVALID_SEAT_POST_LIMIT = 19;
        public static final int INVALID_REACH_LIMIT = 20;
        public static final int INVALID_STACK_LIMIT = 21;

        @IntDef({
                SUCCESS,
                COORDINATES_NOT_REACHABLE,
                INVALID_INPUT,
                INVALID_SEAT_X,
                INVALID_SEAT_Y,
                INVALID_HANDLEBAR_X,
                INVALID_HANDLEBAR_Y,
                INVALID_FRAME_HEIGHT,
                INVALID_STACK_HEIGHT,
                INVALID_SEAT_RETRACTED_X,
                INVALID_SEAT_RETRACTED_Y,
                INVALID_HANDLEBAR_RETRACTED_X,
                INVALID_HANDLEBAR_RETRACTED_Y,
                INVALID_MAST_ANGLE,
                INVALID_SEAT_POST_ANGLE,
                INVALID_TOP_TUBE_ANGLE,
                INVALID_HEADSET_ANGLE,
                INVALID_FRAME_LIMIT,
                INVALID_SETBACK_LIMIT,
                INVALID_SEAT_POST_LIMIT,
                INVALID_REACH_LIMIT,
                INVALID_STACK_LIMIT,
                UNKNOWN
        })
        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxMelnomexBikeDimensionsCalculatorResultTypeEnum {
        }

        /**
         * @param resultType result code of the calculator
         */
        @NonNull
        public static String toString(int resultType) {
            switch (resultType) {
                case SUCCESS: return "SUCCESS";
                case COORDINATES_NOT_REACHABLE: return "COORDINATES_NOT_REACHABLE";
                case INVALID_INPUT: return "INVALID_INPUT";
                case INVALID_SEAT_X: return "INVALID_SEAT_X";
                case INVALID_SEAT_Y: return "INVALID_SEAT_Y";
                case INVALID_HANDLEBAR_X: return "INVALID_HANDLEBAR_X";
                case INVALID_HANDLEBAR_Y: return "INVALID_HANDLEBAR_Y";
                case INVALID_STACK_HEIGHT: return "INVALID_STACK_HEIGHT";
                case INVALID_FRAME_HEIGHT: return "INVALID_FRAME_HEIGHT";
                case INVALID_SEAT_RETRACTED_X: return "INVALID_SEAT_RETRACTED_X";
                case INVALID_SEAT_RETRACTED_Y: return "INVALID_SEAT_RETRACTED_Y";
                case INVALID_HANDLEBAR_RETRACTED_X: return "INVALID_HANDLEBAR_RETRACTED_X";
                case INVALID_HANDLEBAR_RETRACTED_Y: return "INVALID_HANDLEBAR_RETRACTED_Y";
                case INVALID_MAST_ANGLE: return "INVALID_MAST_ANGLE";
                case INVALID_SEAT_POST_ANGLE: return "INVALID_SEAT_POST_ANGLE";
                case INVALID_TOP_TUBE_ANGLE: return "INVALID_TOP_TUBE_ANGLE";
                case INVALID_HEADSET_ANGLE: return "INVALID_HEADSET_ANGLE";
                case INVALID_FRAME_LIMIT: return "INVALID_FRAME_LIMIT";
                case INVALID_SETBACK_LIMIT: return "INVALID_SETBACK_LIMIT";
                case INVALID_SEAT_POST_LIMIT: return "INVALID_SEAT_POST_LIMIT";
                case INVALID_REACH_LIMIT: return "INVALID_REACH_LIMIT";
                case INVALID_STACK_LIMIT: return "INVALID_STACK_LIMIT";
                case UNKNOWN: return "UNKNOWN";
                default: return "UNKNOWN_" + resultType;
            }
        }
    }

    /**
     * Output indices of the native calculator.
     */
    public static class CruxMelnomexBikeDimensionsCalculatorOutputType {

        /**
         * Each index selects one slot read through getOutputValue. Slots 0 to 8 hold the
         * dimensions and their errors, and no constant here uses 9.
         */
        public static final int SETBACK_MM = 0;
        public static final int SEAT_POST_MM = 1;
        public static final int REACH_MM = 2;
        public static final int STACK_MM = 3;
        public static final int FRAME = 4;
        public static final int SETBACK_ERROR_MM = 5;
        public static final int SEAT_POST_ERROR_MM = 6;
        public static final int REACH_ERROR_MM = 7;
        public static final int STACK_ERROR_MM = 8;

        public static final int CRANK_LENGTH_MM = 12;
        public static final int TOP_TUBE_OFFSET_DEG = 11;
        /**
         * getOutputValue returns the result code as a double, and callers cast it back to int.
         */
        public static final int RESULT_CODE = 10;

        public static final int TOP_TUBE_OFFSET_DELTA_DEG = 13;

        @IntDef({
                SETBACK_MM,
                SEAT_POST_MM,
                REACH_MM,
                STACK_MM,
                FRAME,
                SETBACK_ERROR_MM,
                SEAT_POST_ERROR_MM,
                REACH_ERROR_MM,
                STACK_ERROR_MM,
                RESULT_CODE,
                CRANK_LENGTH_MM,
                TOP_TUBE_OFFSET_DEG,
                TOP_TUBE_OFFSET_DELTA_DEG
        })
        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxMelnomexBikeDimensionsCalculatorOutputTypeEnum {
        }
    }

    /**
     * Input indices of the native calculator.
     */
    public static class CruxMelnomexBikeDimensionsCalculatorInputType {

        /**
         * The number, not the declaration order, picks the slot passed to set_input_value. No
         * constant here uses 4 or 26.
         */
        public static final int SEAT_X_MM = 0;
        public static final int SEAT_Y_MM = 1;
        public static final int HANDLEBAR_X_MM = 2;
        public static final int HANDLEBAR_Y_MM = 3;

        public static final int SEAT_RETRACTED_X_MM = 7;
        public static final int SEAT_RETRACTED_Y_MM = 8;
        public static final int HANDLEBAR_RETRACTED_X_MM = 9;
        public static final int HANDLEBAR_RETRACTED_Y_MM = 10;

        /**
         * USE_FIXED_FRAME_SETTING is 5 and FIXED_FRAME_SETTING is 6, the reverse of their
         * declaration order.
         */
        public static final int FIXED_FRAME_SETTING = 6;
        public static final int USE_FIXED_FRAME_SETTING = 5;
        public static final int USE_FIXED_TOP_TUBE_OFFSET = 27;
        public static final int TOP_TUBE_OFFSET_DEFAULT_DEG = 28;
        public static final int TOP_TUBE_OFFSET_MIN_DEG = 29;
        public static final int TOP_TUBE_OFFSET_MAX_DEG = 30;
        public static final int SLIDER_MARGIN_MM = 31;

        public static final int SETBACK_MIN_MM = 11;
        public static final int SETBACK_MAX_MM = 12;
        public static final int SEAT_POST_MIN_MM = 13;
        public static final int SEAT_POST_MAX_MM = 14;
        public static final int REACH_MIN_MM = 15;
        public static final int REACH_MAX_MM = 16;
        public static final int STACK_MIN_MM = 17;
        public static final int STACK_MAX_MM = 18;

        public static final int FRAME_MIN = 19;
        public static final int FRAME_MAX = 20;
        public static final int FRAME_INCREMENT_MM = 21;

        public static final int MAST_ANGLE_DEG = 22;
        public static final int SEAT_POST_ANGLE_DEG = 23;
        public static final int TOP_TUBE_ANGLE_DEG = 24;
        public static final int HEADSET_ANGLE_DEG = 25;

        /**
         * These body inputs are in cm, not mm like the rest. convertBodyDimensions sets only these
         * three.
         */
        public static final int USER_HEIGHT_CM = 32;
        public static final int USER_INSEAM_LENGTH_CM = 33;
        public static final int USER_POSITION = 34;

        @IntDef({
                SEAT_X_MM,
                SEAT_Y_MM,
                HANDLEBAR_X_MM,
                HANDLEBAR_Y_MM,
                SEAT_RETRACTED_X_MM,
                SEAT_RETRACTED_Y_MM,
                HANDLEBAR_RETRACTED_X_MM,
                HANDLEBAR_RETRACTED_Y_MM,
                FIXED_FRAME_SETTING,
                USE_FIXED_FRAME_SETTING,
                USE_FIXED_TOP_TUBE_OFFSET,
                TOP_TUBE_OFFSET_DEFAULT_DEG,
                TOP_TUBE_OFFSET_MIN_DEG,
                TOP_TUBE_OFFSET_MAX_DEG,
                SLIDER_MARGIN_MM,
                SETBACK_MIN_MM,
                SETBACK_MAX_MM,
                SEAT_POST_MIN_MM,
                SEAT_POST_MAX_MM,
                REACH_MIN_MM,
                REACH_MAX_MM,
                STACK_MIN_MM,
                STACK_MAX_MM,
                FRAME_MIN,
                FRAME_MAX,
                FRAME_INCREMENT_MM,
                MAST_ANGLE_DEG,
                SEAT_POST_ANGLE_DEG,
                TOP_TUBE_ANGLE_DEG,
                HEADSET_ANGLE_DEG,
                USER_HEIGHT_CM,
                USER_INSEAM_LENGTH_CM,
                USER_POSITION,
        })
        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxMelnomexBikeDimensionsCalculatorInputTypeEnum {
        }

    }

    @NonNull
    private static final String TAG = "CruxMelnomexBikeDimensionsCalculator";

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

    /**
     * Constructor.
     */
    public CruxMelnomexBikeDimensionsCalculator() {
        // Each instance owns one native object. Every method passes mCppObj, and onDestroyCppObj
        // frees it through destroy_cpp_obj.
        initCppObj(create_cpp_obj());
    }

    /**
     * Calculate Melnomex Bike dimensions with on-screen input.
     *
     * @param inputAnchorPosition    This is the anchor for screen input seat/handlebar position.
     * @param inputStartPosition     This is the start point for calculating the setback distance.
     * @param inputEndPosition       This is the end point for calculating the setback distance.
     * @param inputSeatPosition      This is the position of seat you placed it on the screen
     * @param inputHandlebarPosition This is the position of handlebar you place it on the screen
     * @param dimensionsSetaback     The length of the setback in mm.
     * @return calculator for detail inquiry.
     */
    @NonNull
    public static CruxMelnomexBikeDimensionsCalculator convertBikeDimensions(@NonNull PointF inputAnchorPosition,
                                                                          @NonNull PointF inputStartPosition,
                                                                          @NonNull PointF inputEndPosition,
                                                                          @NonNull PointF inputSeatPosition,
                                                                          @NonNull PointF inputHandlebarPosition,
                                                                          double dimensionsSetaback) {

        CruxMelnomexBikeDimensionsCalculator bikeFitCalculator;

        // This is the Euclidean pixel length of the measured setback. Example: start (0,0) and end
        // (30,40) give 50 px.
        double inputLength = Math.sqrt(Math.pow(inputEndPosition.y - inputStartPosition.y, 2) + Math.pow(inputEndPosition.x - inputStartPosition.x, 2));

        // Example: a 100 mm setback over 50 px gives 2.0 mm per pixel. If start and end are the
        // same point, the division by 0 yields Infinity (or NaN when the setback is also 0), and
        // that flows into every coordinate.
        double pixelToMM = dimensionsSetaback / inputLength;

        // The given seat/handlebar position is relative to the anchor position.
        double seatInputDeltaX = inputSeatPosition.x - inputAnchorPosition.x;
        double seatInputDeltaY = inputSeatPosition.y - inputAnchorPosition.y;

        double handlebarInputDeltaX = inputHandlebarPosition.x - inputAnchorPosition.x;
        double handlebarInputDeltaY = inputHandlebarPosition.y - inputAnchorPosition.y;

        // Mirror horizontally so that the handlebar is not behind the seat
        if (handlebarInputDeltaX < seatInputDeltaX) {
            // Both x deltas flip together, so the seat-to-handlebar spacing is kept and only the
            // sign changes. Example: seat -10 and handlebar -50 become 10 and 50.
            handlebarInputDeltaX *= -1;
            seatInputDeltaX *= -1;
        }

        // Mirror vertically so that the handlebar delta is not negative
        if (handlebarInputDeltaY < 0) {
            // Screen y grows downward on Android, so a handlebar drawn above the anchor has a
            // negative raw delta. Both y deltas flip together to keep their difference.
            handlebarInputDeltaY *= -1;
            seatInputDeltaY *= -1;
        }

        // Scaling happens after mirroring. A positive factor keeps the signs the mirroring set.
        double handlebarX = handlebarInputDeltaX * pixelToMM;
        double handlebarY = handlebarInputDeltaY * pixelToMM;
        // Fixed seat offsets in mm
        double saddleX = seatInputDeltaX * pixelToMM - 20;
        // Example: a seat delta of (-200, 150) px at 2.0 mm/px gives a saddle of (-420, 255) mm.
        double saddleY = seatInputDeltaY * pixelToMM - 45;

        // getMelnomexBikeDimensions takes the handlebar coordinates first and the seat coordinates
        // second.
        bikeFitCalculator = getMelnomexBikeDimensions(handlebarX, handlebarY, saddleX, saddleY);
        return bikeFitCalculator;
    }

    /**
     * This is the error code for interpreting the calculations.
     *
     * @return error code.
     * @see CruxMelnomexBikeDimensionsCalculatorResultType
     */
    @CruxMelnomexBikeDimensionsCalculatorResultType.CruxMelnomexBikeDimensionsCalculatorResultTypeEnum
    public int getResultType() {
        return get_result_type(mCppObj);
    }

    /**
     * This is a calculated dimensions
     *
     * @return bike fit dimensions.
     */
    @Nullable
    public CruxMelnomexBikeDimensions getDimensions() {
        long cObj = get_dimensions(mCppObj);
        // A pointer of 0 or below means no dimensions are available, so callers must handle null.
        if (cObj <= 0)
            return null;
        // Each call wraps the pointer in a new CruxMelnomexBikeDimensions. Nothing is cached here.
        return new CruxMelnomexBikeDimensions(cObj);
    }

    /**
     * Set an input value of Cpp Bike Fit Dimensions Calculator
     *
     * @param index is the index of the input, must be one of {@link CruxMelnomexBikeDimensionsCalculatorInputType}
     * @param value is the value of the input
     */
    public void setInputValue(@CruxMelnomexBikeDimensionsCalculatorInputType.CruxMelnomexBikeDimensionsCalculatorInputTypeEnum int index, double value) {
        // Setting an input does not run the calculation. The static helpers set every input first
        // and then call calculate().
        set_input_value(mCppObj, index, value);
    }

    /**
     * Get an output value of Cpp Bike Fit Dimensions Calculator
     *
     * @param index is the index of the output, must be one of {@link CruxMelnomexBikeDimensionsCalculatorOutputType}
     */
    public double getOutputValue(@CruxMelnomexBikeDimensionsCalculatorOutputType.CruxMelnomexBikeDimensionsCalculatorOutputTypeEnum int index) {
        return get_output_value(mCppObj, index);
    }

    /**
     * Get an input seat absolute position from the latest calculation
     *
     * @return seat absolute position in millimeters.
     */
    public double getInputSeatMM(boolean x) {
        // true selects the x coordinate, false the y coordinate.
        if (x) {
            return get_input_seat_x_mm(mCppObj);
        } else {
            return get_input_seat_y_mm(mCppObj);
        }
    }

    /**
     * Get an input handlebar absolute position from the latest calculation
     *
     * @return handlebar absolute position in millimeters.
     */
    public double getInputHandlebarMM(boolean x) {
        if (x) {
            return get_input_handlebar_x_mm(mCppObj);
        } else {
            return get_input_handlebar_y_mm(mCppObj);
        }
    }

    /**
     * Calculate with given inputs
     *
     * @return the result type of calculation, 0 means success.
     * @see CruxMelnomexBikeDimensionsCalculatorResultType
     */
    public int calculate() {
        // The static helpers ignore this return value and read RESULT_CODE through getOutputValue
        // instead.
        return calculate(mCppObj);
    }

    /**
     * Destroys the cpp object.
     */
    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    /**
     * This is the wrapped function for converting handlebar and seat positions to Melnomex bike dimensions.
     *
     * @param handlebarX    handlebar x in mm.
     * @param handlebarY    handlebar y in mm.
     * @param seatX         seat x in mm.
     * @param seatY         seat y in mm.
     * @return calculator for detail inquiry.
     * @see CruxMelnomexBikeDimensionsCalculatorResultType
     */
    @NonNull
    public static CruxMelnomexBikeDimensionsCalculator getMelnomexBikeDimensions(double handlebarX, double handlebarY, double seatX, double seatY) {
        // A fresh native calculator is used per call, so inputs from an earlier call never affect
        // this result.
        CruxMelnomexBikeDimensionsCalculator calculator = new CruxMelnomexBikeDimensionsCalculator();
        calculator.setInputValue(CruxMelnomexBikeDimensionsCalculatorInputType.SEAT_X_MM, seatX);
        calculator.setInputValue(CruxMelnomexBikeDimensionsCalculatorInputType.SEAT_Y_MM, seatY);
        calculator.setInputValue(CruxMelnomexBikeDimensionsCalculatorInputType.HANDLEBAR_X_MM, handlebarX);
        calculator.setInputValue(CruxMelnomexBikeDimensionsCalculatorInputType.HANDLEBAR_Y_MM, handlebarY);
        // This runs only after all four inputs are set.
        calculator.calculate();

        int resultType = (int) calculator.getOutputValue(CruxMelnomexBikeDimensionsCalculatorOutputType.RESULT_CODE);
        // A failure is only logged and the calculator is still returned. Callers must check
        // getResultType or RESULT_CODE before trusting the outputs.
        if (resultType != 0) {
            String resultTypeStr = CruxMelnomexBikeDimensionsCalculatorResultType.toString(resultType);
            Log2.error(TAG, "getMelnomexBikeDimensions errorCodeStr=" + resultTypeStr + " handlebarX=" + handlebarX
                    + " handlebarY=" + handlebarY + " saddleX=" + seatX + " saddleY=" + seatY);
        }

        return calculator;
    }

    /**
     * Derives the Melnomex Bike setup from GURU fit values.
     *
     * @param reach reach in mm, negated into the seat x.
     * @param drop  drop in mm, used as the seat y.
     * @param seatX x used as the handlebar x.
     * @param seatY y used as the handlebar y.
     * @return calculator for detail inquiry.
     * @see CruxMelnomexBikeDimensionsCalculatorResultType
     */
    @NonNull
    public static CruxMelnomexBikeDimensionsCalculator convertGURU(double reach, double drop, double seatX, double seatY) {
        // This is the conversion from GURU
        double legLength = seatX;
        double torsoLength = seatY;
        double realReach = reach * (-1);
        double realDrop = drop;
        // The argument order is handlebar then seat. seatX and seatY become the handlebar
        // position, and the negated reach and the drop become the seat.
        return getMelnomexBikeDimensions(legLength, torsoLength, realReach, realDrop);
    }

    /**
     * Derives the Melnomex Bike setup from Retul fit values.
     *
     * @param torsoLength    torso length in mm.
     * @param torsoAngle     torso angle in degrees
     * @param handlebarY     handlebar y in mm
     * @param handlebarX     handlebar x in mm
     * @return calculator for detail inquiry.
     * @see CruxMelnomexBikeDimensionsCalculatorResultType
     */
    @NonNull
    public static CruxMelnomexBikeDimensionsCalculator convertRetul(double torsoLength, double torsoAngle, double handlebarY, double handlebarX) {
        // Seat position from the torso, with the fixed seat offsets in mm
        double seatX = Math.cos(Math.toRadians(torsoAngle)) * torsoLength * -1 - 20;
        // torsoAngle is in degrees, and Math.toRadians converts it before the trig calls.
        double seatY = Math.sin(Math.toRadians(torsoAngle)) * torsoLength - 45;
        // Example: a torso of 500 mm at 30 degrees gives seat x = -500·cos30 - 20 ≈ -453.0 and
        // seat y = 500·sin30 - 45 = 205.0.
        return getMelnomexBikeDimensions(handlebarX, handlebarY, seatX, seatY);
    }

    /**
     * Derives the Melnomex Bike setup from Trek fit values.
     *
     * @param reachSeatCLTB       reach in mm, negated into the seat x.
     * @param seatPostCLTB        value in mm used as the seat y.
     * @param bottomBracketHeight value in mm used as the handlebar x.
     * @param bottomBracketRise   value in mm used as the handlebar y.
     * @return calculator for detail inquiry.
     * @see CruxMelnomexBikeDimensionsCalculatorResultType
     */
    @NonNull
    public static CruxMelnomexBikeDimensionsCalculator convertTrek(double reachSeatCLTB, double seatPostCLTB, double bottomBracketHeight, double bottomBracketRise) {
        // This is the conversion from Trek
        double legLength = bottomBracketHeight;
        double torsoLength = bottomBracketRise;
        double realReach = reachSeatCLTB * (-1);
        double realDrop = seatPostCLTB;
        // This uses the same ordering as convertGURU: the last two values become the handlebar,
        // and the negated reach and the seat post become the seat.
        return getMelnomexBikeDimensions(legLength, torsoLength, realReach, realDrop);
    }

    /**
     * Derives the Melnomex Bike setup from the user's body dimensions.
     *
     * @param heightCM       user height in cm
     * @param inseamLengthCM user inseam length in cm
     * @param userPosition   user riding position, one of {@link CruxMelnomexBikeDimensionsCalculatorUserPosition}
     * @return calculator for detail inquiry.
     * @see CruxMelnomexBikeDimensionsCalculatorResultType
     */
    @NonNull
    public static CruxMelnomexBikeDimensionsCalculator convertBodyDimensions(double heightCM, double inseamLengthCM, int userPosition) {
        CruxMelnomexBikeDimensionsCalculator calculator = new CruxMelnomexBikeDimensionsCalculator();
        calculator.setInputValue(CruxMelnomexBikeDimensionsCalculatorInputType.USER_HEIGHT_CM, heightCM);
        calculator.setInputValue(CruxMelnomexBikeDimensionsCalculatorInputType.USER_INSEAM_LENGTH_CM, inseamLengthCM);
        // The position is widened to double for the generic setter. It should be RACE, ENDURANCE
        // or RELAXED.
        calculator.setInputValue(CruxMelnomexBikeDimensionsCalculatorInputType.USER_POSITION, userPosition);
        calculator.calculate();

        int resultType = (int) calculator.getOutputValue(CruxMelnomexBikeDimensionsCalculatorOutputType.RESULT_CODE);
        // As in getMelnomexBikeDimensions, a failure is only logged and the calculator is still
        // returned.
        if (resultType != 0) {
            String resultTypeStr = CruxMelnomexBikeDimensionsCalculatorResultType.toString(resultType);
            Log2.error(TAG, "convertBodyDimensions errorCodeStr=" + resultTypeStr
                    + " heightCm=" + heightCM + " inseamLengthCm=" + inseamLengthCM
                    + " userPosition=" + userPosition);
        }

        return calculator;
    }

    //
    // JNI
    //

    private long create_cpp_obj() {
        return com.ralrevio.crux.CruxPeers.put(new CruxMelnomexBikeFit());
    }

    private void destroy_cpp_obj(long cppObj) {
        com.ralrevio.crux.CruxPeers.free(cppObj);
    }

    private int calculate(long cppObj) {
        return CruxMelnomexBikeFit.of(cppObj).calculate();
    }

    private int get_result_type(long cppObj) {
        return CruxMelnomexBikeFit.of(cppObj).result;
    }

    private void set_input_value(long cppObj, int inputType, double value) {
        CruxMelnomexBikeFit.of(cppObj).set(inputType, value);
    }

    private double get_output_value(long cppObj, int outputType) {
        return CruxMelnomexBikeFit.of(cppObj).get(outputType);
    }

    private long get_dimensions(long cppObj) {
        CruxMelnomexBikeProfileData.Dimensions dimensions = CruxMelnomexBikeFit.of(cppObj).dimensions();
        return dimensions != null ? com.ralrevio.crux.CruxPeers.put(dimensions) : 0;
    }

    private double get_input_seat_x_mm(long cppObj) {
        return CruxMelnomexBikeFit.of(cppObj).seatX;
    }

    private double get_input_seat_y_mm(long cppObj) {
        return CruxMelnomexBikeFit.of(cppObj).seatY;
    }

    private double get_input_handlebar_x_mm(long cppObj) {
        return CruxMelnomexBikeFit.of(cppObj).handlebarX;
    }

    private double get_input_handlebar_y_mm(long cppObj) {
        return CruxMelnomexBikeFit.of(cppObj).handlebarY;
    }
}
