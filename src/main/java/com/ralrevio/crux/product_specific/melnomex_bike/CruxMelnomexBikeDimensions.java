package com.ralrevio.crux.product_specific.melnomex_bike;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.ralrevio.crux.CruxObject;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Wraps a native dimensions object. The numeric fields live in one native table of doubles indexed
 * by CruxMelnomexBikeDimensionsValueType. The custom seat post and stem flags are separate native
 * fields.
 */
public class CruxMelnomexBikeDimensions extends CruxObject implements Serializable {

    @NonNull private static final String TAG = "CruxMelnomexBikeDimensions";

    /**
     * These numbers are passed straight to get_value and set_value as native table indices.
     * Changing one changes which native field every getter and setter reaches.
     */
    public static class CruxMelnomexBikeDimensionsValueType {
        public static final int FRAME = 0;
        public static final int SEAT_POST_MM = 1;
        public static final int SETBACK_MM = 2;
        public static final int REACH_MM = 3;
        /**
         * getStackMm() and setStackMm() use this index.
         */
        public static final int STACK_MM1 = 4;
        public static final int CRANK_LENGTH_MM = 5;
        public static final int TOP_TUBE_OFFSET_DEG = 6;
        public static final int TOP_TUBE_OFFSET_DELTA_DEG = 7;
        public static final int TILT_LIMIT_MIN_PERC = 8;
        public static final int TILT_LIMIT_MAX_PERC = 9;
        public static final int SEAT_POST_ERROR_MM = 10;
        public static final int SETBACK_ERROR_MM = 11;
        public static final int REACH_ERROR_MM = 12;
        public static final int STACK_ERROR_MM = 13;
        public static final int ADJUSTED_SEAT_POST_MM = 14;
        public static final int ADJUSTED_STEM_MM = 15;

        @IntDef({FRAME, SEAT_POST_MM, SETBACK_MM, REACH_MM, STACK_MM1, CRANK_LENGTH_MM,
                TOP_TUBE_OFFSET_DEG, TOP_TUBE_OFFSET_DELTA_DEG, TILT_LIMIT_MIN_PERC, TILT_LIMIT_MAX_PERC,
                SEAT_POST_ERROR_MM, SETBACK_ERROR_MM, REACH_ERROR_MM, STACK_ERROR_MM, ADJUSTED_SEAT_POST_MM, ADJUSTED_STEM_MM})
        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxMelnomexBikeDimensionsValueTypeEnum {}

    }

    /**
     * Package-private constructor. cObj is handed to create_cpp_obj, and getCObj() returns the
     * pointer the native object reports, not mCppObj.
     */
    CruxMelnomexBikeDimensions(long cObj) {
        initCppObj(create_cpp_obj(cObj));
    }

    /**
     * The single read path for all indexed values. Each public getter narrows the double it
     * returns.
     */
    private double getValue(@CruxMelnomexBikeDimensionsValueType.CruxMelnomexBikeDimensionsValueTypeEnum int index) {
        return get_value(mCppObj, index);
    }

    /**
     * @return the adjusted seat post
     */
    public float getAdjustedSeatPostMm() {
        // Narrowing to float. A value written through a float setter reads back unchanged, because
        // float to double and back is exact.
        return (float) getValue(CruxMelnomexBikeDimensionsValueType.ADJUSTED_SEAT_POST_MM);
    }

    /**
     * @return the adjusted stem
     */
    public float getAdjustedStemMm() {
        return (float) getValue(CruxMelnomexBikeDimensionsValueType.ADJUSTED_STEM_MM);
    }

    /**
     * Returns the native object's own pointer, not the Java-side mCppObj.
     */
    public long getCObj() {
        return get_c_obj(mCppObj);
    }

    /**
     * @return the crank length
     */
    public float getCrankLengthMm() {
        return (float) getValue(CruxMelnomexBikeDimensionsValueType.CRANK_LENGTH_MM);
    }

    /**
     * @return the frame
     */
    public int getFrame() {
        // The cast truncates toward zero. A native 2.9 reads as 2 and -2.9 as -2. A frame written
        // by setFrame() is a whole number, so it reads back unchanged.
        return (int) getValue(CruxMelnomexBikeDimensionsValueType.FRAME);
    }

    /**
     * @return the reach error
     */
    public float getReachErrorMm() {
        return (float) getValue(CruxMelnomexBikeDimensionsValueType.REACH_ERROR_MM);
    }

    /**
     * @return the reach
     */
    public float getReachMm() {
        return (float) getValue(CruxMelnomexBikeDimensionsValueType.REACH_MM);
    }

    /**
     * @return the seat post error
     */
    public float getSeatPostErrorMm() {
        return (float) getValue(CruxMelnomexBikeDimensionsValueType.SEAT_POST_ERROR_MM);
    }

    /**
     * @return the seat post
     */
    public float getSeatPostMm() {
        return (float) getValue(CruxMelnomexBikeDimensionsValueType.SEAT_POST_MM);
    }

    /**
     * @return the set back error
     */
    public float getSetbackErrorMm() {
        return (float) getValue(CruxMelnomexBikeDimensionsValueType.SETBACK_ERROR_MM);
    }

    /**
     * @return the set back
     */
    public float getSetbackMm() {
        return (float) getValue(CruxMelnomexBikeDimensionsValueType.SETBACK_MM);
    }

    /**
     * @return the stack error
     */
    public float getStackErrorMm() {
        return (float) getValue(CruxMelnomexBikeDimensionsValueType.STACK_ERROR_MM);
    }

    /**
     * @return the stack
     */
    public float getStackMm() {
        return (float) getValue(CruxMelnomexBikeDimensionsValueType.STACK_MM1);
    }

    /**
     * @return the tilt limit max %
     */
    public float getTiltLimitMaxPerc() {
        return (float) getValue(CruxMelnomexBikeDimensionsValueType.TILT_LIMIT_MAX_PERC);
    }

    /**
     * @return the tilt limit min percentage
     */
    public float getTiltLimitMinPerc() {
        return (float) getValue(CruxMelnomexBikeDimensionsValueType.TILT_LIMIT_MIN_PERC);
    }

    /**
     * @return the top tube offset
     */
    public float getTopTubeOffsetDeg() {
        return (float) getValue(CruxMelnomexBikeDimensionsValueType.TOP_TUBE_OFFSET_DEG);
    }

    /**
     * @return the top tube offset delta
     */
    public float getTopTubeOffsetDeltaDeg() {
        return (float) getValue(CruxMelnomexBikeDimensionsValueType.TOP_TUBE_OFFSET_DELTA_DEG);
    }

    /**
     * @return true if the Melnomex Bike is set to use a custom seat post.
     */
    public boolean isUsingCustomSeatPost() {
        // Read from a separate native flag, not from the indexed value table.
        return get_is_using_custom_seat_post(mCppObj);
    }

    /**
     * @return true if the Melnomex Bike is currently using a custom stem.
     */
    public boolean isUsingCustomStem() {
        return get_is_using_custom_stem(mCppObj);
    }

    @Override
    protected void onDestroyCppObj(long objPtr) {
        destroy_cpp_obj(mCppObj);
    }

    /**
     * Set the adjusted seat post
     */
    public void setAdjustedSeatPostMm(float adjustedSeatPostMm) {
        setValue(CruxMelnomexBikeDimensionsValueType.ADJUSTED_SEAT_POST_MM, adjustedSeatPostMm);
    }

    /**
     * Set the adjusted stem
     */
    public void setAdjustedStemMm(float adjustedStemMm) {
        setValue(CruxMelnomexBikeDimensionsValueType.ADJUSTED_STEM_MM, adjustedStemMm);
    }

    /**
     * Set the crank length
     */
    public void setCrankLengthMm(float crankLengthMm) {
        setValue(CruxMelnomexBikeDimensionsValueType.CRANK_LENGTH_MM, crankLengthMm);
    }

    /**
     * Set the frame
     */
    public void setFrame(int frame) {
        // The int is widened to double exactly, so getFrame() returns the same number.
        setValue(CruxMelnomexBikeDimensionsValueType.FRAME, frame);
    }

    /**
     * Set the reach error
     */
    public void setReachErrorMm(float reachError) {
        setValue(CruxMelnomexBikeDimensionsValueType.REACH_ERROR_MM, reachError);
    }

    /**
     * Set the reach
     */
    public void setReachMm(float reachMm) {
        setValue(CruxMelnomexBikeDimensionsValueType.REACH_MM, reachMm);
    }

    /**
     * Set the seat post error
     */
    public void setSeatPostErrorMm(float seatPostError) {
        setValue(CruxMelnomexBikeDimensionsValueType.SEAT_POST_ERROR_MM, seatPostError);
    }

    /**
     * Set the seat post
     */
    public void setSeatPostMm(float seatPostMm) {
        setValue(CruxMelnomexBikeDimensionsValueType.SEAT_POST_MM, seatPostMm);
    }

    /**
     * Set the set back error
     */
    public void setSetbackErrorMm(float setbackError) {
        setValue(CruxMelnomexBikeDimensionsValueType.SETBACK_ERROR_MM, setbackError);
    }

    /**
     * Set the set back
     */
    public void setSetbackMm(float setbackMm) {
        setValue(CruxMelnomexBikeDimensionsValueType.SETBACK_MM, setbackMm);
    }

    /**
     * Set the stack error
     */
    public void setStackErrorMm(float stackError) {
        setValue(CruxMelnomexBikeDimensionsValueType.STACK_ERROR_MM, stackError);
    }

    /**
     * Set the stack
     */
    public void setStackMm(float stackMm) {
        setValue(CruxMelnomexBikeDimensionsValueType.STACK_MM1, stackMm);
    }

    /**
     * Set the tilt limit max %
     */
    public void setTiltLimitMaxPerc(float tiltLimitMaxPercentage) {
        setValue(CruxMelnomexBikeDimensionsValueType.TILT_LIMIT_MAX_PERC, tiltLimitMaxPercentage);
    }

    /**
     * Set the tilt limit min percentage
     */
    public void setTiltLimitMinPerc(float tiltLimitMinPercentage) {
        setValue(CruxMelnomexBikeDimensionsValueType.TILT_LIMIT_MIN_PERC, tiltLimitMinPercentage);
    }

    /**
     * Set the top tube offset
     */
    public void setTopTubeOffsetDeg(float topTubeOffsetDeg) {
        setValue(CruxMelnomexBikeDimensionsValueType.TOP_TUBE_OFFSET_DEG, topTubeOffsetDeg);
    }

    /**
     * Set the top tube offset delta
     */
    public void setTopTubeOffsetDeltaDeg(float topTubeOffsetDeltaDeg) {
        setValue(CruxMelnomexBikeDimensionsValueType.TOP_TUBE_OFFSET_DELTA_DEG, topTubeOffsetDeltaDeg);
    }

    /**
     * Set true if the Melnomex Bike should be using a custom seat post.
     */
    public void setUsingCustomSeatPost(boolean isUsingCustomSeat) {
        // Stored in a separate native flag. It does not change the ADJUSTED_SEAT_POST_MM value.
        set_is_using_custom_seat_post(mCppObj, isUsingCustomSeat);
    }

    /**
     * Set true if the Melnomex Bike should be currently using a custom stem.
     */
    public void setUsingCustomStem(boolean isUsingCustomStem) {
        // Stored in a separate native flag. It does not change the ADJUSTED_STEM_MM value.
        set_is_using_custom_stem(mCppObj, isUsingCustomStem);
    }


    /**
     * Update CruxCppObj value.
     */
    private void setValue(@CruxMelnomexBikeDimensionsValueType.CruxMelnomexBikeDimensionsValueTypeEnum int index, double val) {
        // Every setter funnels through here. float and int arguments widen to double exactly
        // before reaching native code.
        set_value(mCppObj, index, val);
    }


    // NATIVE

    private long create_cpp_obj(long cObj) {
        // The handle is a fresh one from a profile or the calculator; this wrapper takes it over.
        return cObj;
    }

    private void destroy_cpp_obj(long objPtr) {
        com.ralrevio.crux.CruxPeers.free(objPtr);
    }

    private long get_c_obj(long objPtr) {
        return objPtr;
    }

    private boolean get_is_using_custom_seat_post(long objPtr) {
        return CruxMelnomexBikeProfileData.dimensions(objPtr).customSeatPost;
    }

    private boolean get_is_using_custom_stem(long objPtr) {
        return CruxMelnomexBikeProfileData.dimensions(objPtr).customStem;
    }

    private double get_value(long objPtr, @CruxMelnomexBikeDimensionsValueType.CruxMelnomexBikeDimensionsValueTypeEnum int index) {
        double[] values = CruxMelnomexBikeProfileData.dimensions(objPtr).values;
        return (index >= 0 && index < values.length) ? values[index] : 0;
    }

    private void set_is_using_custom_seat_post(long objPtr, boolean isUsingCustomSeat) {
        CruxMelnomexBikeProfileData.dimensions(objPtr).customSeatPost = isUsingCustomSeat;
    }

    private void set_is_using_custom_stem(long objPtr, boolean isUsingCustomStem) {
        CruxMelnomexBikeProfileData.dimensions(objPtr).customStem = isUsingCustomStem;
    }

    private void set_value(long objPtr, @CruxMelnomexBikeDimensionsValueType.CruxMelnomexBikeDimensionsValueTypeEnum int index, double val) {
        double[] values = CruxMelnomexBikeProfileData.dimensions(objPtr).values;
        if (index >= 0 && index < values.length) values[index] = val;
    }


    // CruxObject

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }
}
