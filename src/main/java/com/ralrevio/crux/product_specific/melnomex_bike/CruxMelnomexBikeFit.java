/*
 * Works out a bike fit either from the rider's height, inseam and position or from given saddle
 * and handlebar coordinates. It turns those into seat post, setback, reach and stack settings,
 * holds each to its limits, picks a frame step and a top tube offset, and writes everything to a
 * fixed output array. Callers fill inputs with set, call calculate, then read results with get or
 * dimensions. Any input left NaN falls back to a default inside compute. The saddle and handlebar
 * coordinates of the last run stay in fields between calls.
 */
package com.ralrevio.crux.product_specific.melnomex_bike;

import androidx.annotation.NonNull;

import com.ralrevio.crux.product_specific.melnomex_bike.CruxMelnomexBikeDimensions.CruxMelnomexBikeDimensionsValueType;
import com.ralrevio.crux.product_specific.melnomex_bike.CruxMelnomexBikeDimensionsCalculator.CruxMelnomexBikeDimensionsCalculatorInputType;
import com.ralrevio.crux.product_specific.melnomex_bike.CruxMelnomexBikeDimensionsCalculator.CruxMelnomexBikeDimensionsCalculatorOutputType;
import com.ralrevio.crux.product_specific.melnomex_bike.CruxMelnomexBikeDimensionsCalculator.CruxMelnomexBikeDimensionsCalculatorResultType;
import com.ralrevio.crux.product_specific.melnomex_bike.CruxMelnomexBikeDimensionsCalculator.CruxMelnomexBikeDimensionsCalculatorUserPosition;

import java.util.Arrays;

/**
 * The core's bike fitting calculator behind CruxMelnomexBikeDimensionsCalculator. Positions are in
 * mm from the bottom bracket, x forward and y up. The saddle sits on a seat post along the seat
 * mast (MAST_ANGLE_DEG from horizontal) and slides horizontally by the setback; the handlebar sits
 * at reach (x) and stack (y). Each setting is held to its limits, and what the limits cost shows in
 * the error outputs. The frame size is the step of the frame range that holds the stack.
 * <p>
 * Given the rider's height, inseam and position instead, the saddle height follows from the inseam
 * and the handlebar from the height and position.
 */
public final class CruxMelnomexBikeFit {

    /** The peer that the handle names; a handle of another kind or a freed one is refused. */
    @NonNull
    public static CruxMelnomexBikeFit of(long handle) {
        // A failed lookup becomes an IllegalStateException, so callers never receive null.
        CruxMelnomexBikeFit peer = com.ralrevio.crux.CruxPeers.get(handle, CruxMelnomexBikeFit.class);
        if (peer == null) throw new IllegalStateException("no CruxMelnomexBikeFit for handle " + handle);
        return peer;
    }

    /**
     * Sizes the input array; set ignores indices outside 0..34.
     */
    static final int INPUTS = 35;
    /**
     * Sizes the output array; get answers NaN for indices outside 0..13.
     */
    static final int OUTPUTS = 14;

    /**
     * NaN marks an input as unset, and input() then substitutes the fallback given at its call
     * site.
     */
    @NonNull final double[] in = new double[INPUTS];
    @NonNull final double[] out = new double[OUTPUTS];
    /**
     * The code from the last calculate call; UNKNOWN until the first one.
     */
    int result = CruxMelnomexBikeDimensionsCalculatorResultType.UNKNOWN;
    /**
     * The saddle and handlebar coordinates used by the last compute, either derived from the
     * rider's measurements or copied from the coordinate inputs.
     */
    double seatX;
    double seatY;
    double handlebarX;
    double handlebarY;

    public CruxMelnomexBikeFit() {
        // Filling with NaN first leaves every input not set below, such as the user and coordinate
        // inputs, unset. The defaults below match the fallbacks in compute, so setting one of them
        // back to NaN keeps the same value.
        Arrays.fill(in, Double.NaN);
        Arrays.fill(out, Double.NaN);
        set(CruxMelnomexBikeDimensionsCalculatorInputType.MAST_ANGLE_DEG, 73);
        set(CruxMelnomexBikeDimensionsCalculatorInputType.SETBACK_MIN_MM, -20);
        set(CruxMelnomexBikeDimensionsCalculatorInputType.SETBACK_MAX_MM, 100);
        set(CruxMelnomexBikeDimensionsCalculatorInputType.SEAT_POST_MIN_MM, 550);
        set(CruxMelnomexBikeDimensionsCalculatorInputType.SEAT_POST_MAX_MM, 950);
        set(CruxMelnomexBikeDimensionsCalculatorInputType.REACH_MIN_MM, 330);
        set(CruxMelnomexBikeDimensionsCalculatorInputType.REACH_MAX_MM, 520);
        set(CruxMelnomexBikeDimensionsCalculatorInputType.STACK_MIN_MM, 480);
        set(CruxMelnomexBikeDimensionsCalculatorInputType.STACK_MAX_MM, 720);
        set(CruxMelnomexBikeDimensionsCalculatorInputType.FRAME_MIN, 0);
        set(CruxMelnomexBikeDimensionsCalculatorInputType.FRAME_MAX, 5);
        set(CruxMelnomexBikeDimensionsCalculatorInputType.FRAME_INCREMENT_MM, 40);
        set(CruxMelnomexBikeDimensionsCalculatorInputType.SLIDER_MARGIN_MM, 5);
        set(CruxMelnomexBikeDimensionsCalculatorInputType.TOP_TUBE_OFFSET_DEFAULT_DEG, 0);
        set(CruxMelnomexBikeDimensionsCalculatorInputType.TOP_TUBE_OFFSET_MIN_DEG, -10);
        set(CruxMelnomexBikeDimensionsCalculatorInputType.TOP_TUBE_OFFSET_MAX_DEG, 10);
    }

    /**
     * Out-of-range indices are dropped silently; NaN is accepted and means "use the default".
     */
    public void set(int index, double value) {
        if (index >= 0 && index < INPUTS) in[index] = value;
    }

    public double get(int index) {
        return (index >= 0 && index < OUTPUTS) ? out[index] : Double.NaN;
    }

    /**
     * Only NaN is replaced; an infinite value passes through to the caller's checks.
     */
    private double input(int index, double def) {
        return Double.isNaN(in[index]) ? def : in[index];
    }

    /**
     * Example: clamp(760, 480, 720) gives 720 and clamp(600, 480, 720) gives 600. A NaN v comes
     * back as NaN, and lo wins when lo > hi, which is why compute checks each limit pair before
     * clamping.
     */
    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** Runs the fit; the result code also lands in the RESULT_CODE output. */
    public int calculate() {
        // Clearing first means a compute that returns early leaves every output except RESULT_CODE
        // as NaN, which dimensions() reads as no fit.
        Arrays.fill(out, Double.NaN);
        result = compute();
        // The int code is stored as a double in the shared output array.
        out[CruxMelnomexBikeDimensionsCalculatorOutputType.RESULT_CODE] = result;
        return result;
    }

    private int compute() {
        final double mastDeg = input(CruxMelnomexBikeDimensionsCalculatorInputType.MAST_ANGLE_DEG, 73);
        // The angle must lie strictly between 45 and 90 degrees; infinite values fail here too.
        if (mastDeg <= 45 || mastDeg >= 90) return CruxMelnomexBikeDimensionsCalculatorResultType.INVALID_MAST_ANGLE;
        final double mast = Math.toRadians(mastDeg);

        // The fallback crank length when the fit comes from coordinates rather than measurements.
        double crank = 172.5;
        // A set height selects the rider-measurement branch, and the coordinate inputs are then
        // ignored.
        if (!Double.isNaN(in[CruxMelnomexBikeDimensionsCalculatorInputType.USER_HEIGHT_CM])) {
            double heightCm = in[CruxMelnomexBikeDimensionsCalculatorInputType.USER_HEIGHT_CM];
            double inseamCm = input(CruxMelnomexBikeDimensionsCalculatorInputType.USER_INSEAM_LENGTH_CM, Double.NaN);
            // The tests are written negated so that a NaN inseam, for which every comparison is
            // false, is rejected. Example: at 180 cm the inseam must lie between 50 and 108 cm,
            // both exclusive.
            if (!(heightCm > 100 && heightCm < 230) || !(inseamCm > 50 && inseamCm < heightCm * 0.6)) {
                return CruxMelnomexBikeDimensionsCalculatorResultType.INVALID_INPUT;
            }
            // The cast truncates, so 1.7 becomes 1; any value other than RACE or RELAXED takes the
            // default factors.
            int position = (int) input(CruxMelnomexBikeDimensionsCalculatorInputType.USER_POSITION,
                    CruxMelnomexBikeDimensionsCalculatorUserPosition.ENDURANCE);
            // Saddle height from the bottom bracket along the seat mast, from the inseam.
            double saddleHeight = inseamCm * 10 * 0.883;
            // Example: an 85 cm inseam gives a saddle height of 750.55 mm. At 73 degrees this puts
            // the saddle at about x = -219.4 and y = 717.8, behind the bottom bracket.
            seatX = -saddleHeight * Math.cos(mast);
            seatY = saddleHeight * Math.sin(mast);
            // The handlebar rises and comes back as the position relaxes.
            double stackFactor;
            double reachFactor;
            switch (position) {
                case CruxMelnomexBikeDimensionsCalculatorUserPosition.RACE:
                    stackFactor = 0.305;
                    reachFactor = 0.225;
                    break;
                case CruxMelnomexBikeDimensionsCalculatorUserPosition.RELAXED:
                    stackFactor = 0.345;
                    reachFactor = 0.205;
                    break;
                default:
                    stackFactor = 0.325;
                    reachFactor = 0.215;
                    break;
            }
            // Example: 180 cm with the default factors gives handlebarX 387 and handlebarY 585.
            handlebarX = heightCm * 10 * reachFactor;
            handlebarY = heightCm * 10 * stackFactor;
            // Crank length by inseam band: under 78 cm gives 165, under 84 gives 170, under 90
            // gives 172.5, and anything else gives 175; an 85 cm inseam gives 172.5.
            crank = inseamCm < 78 ? 165 : inseamCm < 84 ? 170 : inseamCm < 90 ? 172.5 : 175;
        } else {
            // Raw reads with no defaults, so any unset coordinate stays NaN and fails the isFinite
            // checks below.
            seatX = in[CruxMelnomexBikeDimensionsCalculatorInputType.SEAT_X_MM];
            seatY = in[CruxMelnomexBikeDimensionsCalculatorInputType.SEAT_Y_MM];
            handlebarX = in[CruxMelnomexBikeDimensionsCalculatorInputType.HANDLEBAR_X_MM];
            handlebarY = in[CruxMelnomexBikeDimensionsCalculatorInputType.HANDLEBAR_Y_MM];
            if (!Double.isFinite(seatX)) return CruxMelnomexBikeDimensionsCalculatorResultType.INVALID_SEAT_X;
            if (!Double.isFinite(seatY) || seatY <= 0) return CruxMelnomexBikeDimensionsCalculatorResultType.INVALID_SEAT_Y;
            // The handlebar must lie strictly forward of the saddle.
            if (!Double.isFinite(handlebarX) || handlebarX <= seatX) {
                return CruxMelnomexBikeDimensionsCalculatorResultType.INVALID_HANDLEBAR_X;
            }
            if (!Double.isFinite(handlebarY) || handlebarY <= 0) {
                return CruxMelnomexBikeDimensionsCalculatorResultType.INVALID_HANDLEBAR_Y;
            }
        }

        // Seat post along the mast to the saddle height, setback for what is left horizontally.
        double seatPost = seatY / Math.sin(mast);
        // Setback is how far the saddle lies behind the point where the post meets height seatY.
        // In the measurement branch seatPost equals the saddle height, so the setback comes out as
        // zero up to rounding; for the example above the seat post is 750.55.
        double setback = -seatX - seatPost * Math.cos(mast);

        double setbackMin = input(CruxMelnomexBikeDimensionsCalculatorInputType.SETBACK_MIN_MM, -20);
        double setbackMax = input(CruxMelnomexBikeDimensionsCalculatorInputType.SETBACK_MAX_MM, 100);
        double postMin = input(CruxMelnomexBikeDimensionsCalculatorInputType.SEAT_POST_MIN_MM, 550);
        double postMax = input(CruxMelnomexBikeDimensionsCalculatorInputType.SEAT_POST_MAX_MM, 950);
        double reachMin = input(CruxMelnomexBikeDimensionsCalculatorInputType.REACH_MIN_MM, 330);
        double reachMax = input(CruxMelnomexBikeDimensionsCalculatorInputType.REACH_MAX_MM, 520);
        double stackMin = input(CruxMelnomexBikeDimensionsCalculatorInputType.STACK_MIN_MM, 480);
        double stackMax = input(CruxMelnomexBikeDimensionsCalculatorInputType.STACK_MAX_MM, 720);
        // The limits are checked only after the saddle and handlebar inputs, so a bad measurement
        // or coordinate is reported ahead of a bad limit.
        if (setbackMin > setbackMax) return CruxMelnomexBikeDimensionsCalculatorResultType.INVALID_SETBACK_LIMIT;
        if (postMin > postMax) return CruxMelnomexBikeDimensionsCalculatorResultType.INVALID_SEAT_POST_LIMIT;
        if (reachMin > reachMax) return CruxMelnomexBikeDimensionsCalculatorResultType.INVALID_REACH_LIMIT;
        if (stackMin > stackMax) return CruxMelnomexBikeDimensionsCalculatorResultType.INVALID_STACK_LIMIT;

        // Each wanted value is held to its limits, and the gap between the two later becomes the
        // matching error output. For the example, seat post 750.55, reach 387 and stack 585 all
        // fall inside the defaults and are unchanged.
        double setbackSet = clamp(setback, setbackMin, setbackMax);
        double seatPostSet = clamp(seatPost, postMin, postMax);
        double reachSet = clamp(handlebarX, reachMin, reachMax);
        double stackSet = clamp(handlebarY, stackMin, stackMax);

        // Frame size: the step of the range that holds the stack, unless fixed.
        double frameMin = input(CruxMelnomexBikeDimensionsCalculatorInputType.FRAME_MIN, 0);
        double frameMax = input(CruxMelnomexBikeDimensionsCalculatorInputType.FRAME_MAX, 5);
        double frameStep = input(CruxMelnomexBikeDimensionsCalculatorInputType.FRAME_INCREMENT_MM, 40);
        // A zero or negative step is rejected here because the division below needs a positive
        // divisor.
        if (frameMin > frameMax || frameStep <= 0) return CruxMelnomexBikeDimensionsCalculatorResultType.INVALID_FRAME_LIMIT;
        double frame;
        // Any nonzero flag selects the fixed frame; an unset flag counts as 0.
        if (input(CruxMelnomexBikeDimensionsCalculatorInputType.USE_FIXED_FRAME_SETTING, 0) != 0) {
            frame = input(CruxMelnomexBikeDimensionsCalculatorInputType.FIXED_FRAME_SETTING, frameMin);
            // The fixed value is checked only against the range and is not rounded to a step.
            if (frame < frameMin || frame > frameMax) return CruxMelnomexBikeDimensionsCalculatorResultType.INVALID_FRAME_HEIGHT;
        } else {
            // The frame follows from the clamped stack. Example: stack 585 gives floor((585 - 480)
            // / 40) = 2, so frame 2; stack 720 gives 6, which is clamped to 5.
            frame = clamp(Math.floor((stackSet - stackMin) / frameStep) + frameMin, frameMin, frameMax);
        }

        // Top tube offset: the tilt of the line from saddle to handlebar.
        double offsetDefault = input(CruxMelnomexBikeDimensionsCalculatorInputType.TOP_TUBE_OFFSET_DEFAULT_DEG, 0);
        double offset;
        if (input(CruxMelnomexBikeDimensionsCalculatorInputType.USE_FIXED_TOP_TUBE_OFFSET, 0) != 0) {
            // A fixed offset is the default itself, so its delta output is 0.
            offset = offsetDefault;
        } else {
            // The angle uses the unclamped coordinates, not the clamped settings. Example: a
            // saddle at (-219.4, 717.8) and a handlebar at (387, 585) give about -12.3 degrees,
            // clamped to -10.
            offset = clamp(Math.toDegrees(Math.atan2(handlebarY - seatY, handlebarX - seatX)),
                    input(CruxMelnomexBikeDimensionsCalculatorInputType.TOP_TUBE_OFFSET_MIN_DEG, -10),
                    input(CruxMelnomexBikeDimensionsCalculatorInputType.TOP_TUBE_OFFSET_MAX_DEG, 10));
        }

        // The outputs are written only after every validity check has passed, so a
        // COORDINATES_NOT_REACHABLE run still leaves full outputs behind.
        out[CruxMelnomexBikeDimensionsCalculatorOutputType.SETBACK_MM] = setbackSet;
        out[CruxMelnomexBikeDimensionsCalculatorOutputType.SEAT_POST_MM] = seatPostSet;
        out[CruxMelnomexBikeDimensionsCalculatorOutputType.REACH_MM] = reachSet;
        out[CruxMelnomexBikeDimensionsCalculatorOutputType.STACK_MM] = stackSet;
        out[CruxMelnomexBikeDimensionsCalculatorOutputType.FRAME] = frame;
        // Each error is the set value minus the wanted value, so a negative error means a limit
        // pulled it down. Example: a wanted stack of 750 with a maximum of 720 gives -30.
        out[CruxMelnomexBikeDimensionsCalculatorOutputType.SETBACK_ERROR_MM] = setbackSet - setback;
        out[CruxMelnomexBikeDimensionsCalculatorOutputType.SEAT_POST_ERROR_MM] = seatPostSet - seatPost;
        out[CruxMelnomexBikeDimensionsCalculatorOutputType.REACH_ERROR_MM] = reachSet - handlebarX;
        out[CruxMelnomexBikeDimensionsCalculatorOutputType.STACK_ERROR_MM] = stackSet - handlebarY;
        out[CruxMelnomexBikeDimensionsCalculatorOutputType.CRANK_LENGTH_MM] = crank;
        out[CruxMelnomexBikeDimensionsCalculatorOutputType.TOP_TUBE_OFFSET_DEG] = offset;
        out[CruxMelnomexBikeDimensionsCalculatorOutputType.TOP_TUBE_OFFSET_DELTA_DEG] = offset - offsetDefault;

        double margin = input(CruxMelnomexBikeDimensionsCalculatorInputType.SLIDER_MARGIN_MM, 5);
        // Walks every output index from SETBACK_ERROR_MM through STACK_ERROR_MM. An error larger
        // in size than the margin fails the fit, while an error of exactly the margin passes.
        for (int i = CruxMelnomexBikeDimensionsCalculatorOutputType.SETBACK_ERROR_MM;
             i <= CruxMelnomexBikeDimensionsCalculatorOutputType.STACK_ERROR_MM; i++) {
            if (Math.abs(out[i]) > margin) return CruxMelnomexBikeDimensionsCalculatorResultType.COORDINATES_NOT_REACHABLE;
        }
        return CruxMelnomexBikeDimensionsCalculatorResultType.SUCCESS;
    }

    /** The dimensions the last successful fit gives; null before one. */
    @androidx.annotation.Nullable
    public CruxMelnomexBikeProfileData.Dimensions dimensions() {
        // SEAT_POST_MM is written only after every validity check, so this returns dimensions for
        // SUCCESS and for COORDINATES_NOT_REACHABLE runs alike.
        if (Double.isNaN(out[CruxMelnomexBikeDimensionsCalculatorOutputType.SEAT_POST_MM])) return null;
        CruxMelnomexBikeProfileData.Dimensions d = new CruxMelnomexBikeProfileData.Dimensions();
        d.values[CruxMelnomexBikeDimensionsValueType.FRAME] = out[CruxMelnomexBikeDimensionsCalculatorOutputType.FRAME];
        d.values[CruxMelnomexBikeDimensionsValueType.SEAT_POST_MM] = out[CruxMelnomexBikeDimensionsCalculatorOutputType.SEAT_POST_MM];
        d.values[CruxMelnomexBikeDimensionsValueType.SETBACK_MM] = out[CruxMelnomexBikeDimensionsCalculatorOutputType.SETBACK_MM];
        d.values[CruxMelnomexBikeDimensionsValueType.REACH_MM] = out[CruxMelnomexBikeDimensionsCalculatorOutputType.REACH_MM];
        d.values[CruxMelnomexBikeDimensionsValueType.STACK_MM1] = out[CruxMelnomexBikeDimensionsCalculatorOutputType.STACK_MM];
        d.values[CruxMelnomexBikeDimensionsValueType.CRANK_LENGTH_MM] = out[CruxMelnomexBikeDimensionsCalculatorOutputType.CRANK_LENGTH_MM];
        d.values[CruxMelnomexBikeDimensionsValueType.TOP_TUBE_OFFSET_DEG] = out[CruxMelnomexBikeDimensionsCalculatorOutputType.TOP_TUBE_OFFSET_DEG];
        d.values[CruxMelnomexBikeDimensionsValueType.TOP_TUBE_OFFSET_DELTA_DEG] = out[CruxMelnomexBikeDimensionsCalculatorOutputType.TOP_TUBE_OFFSET_DELTA_DEG];
        d.values[CruxMelnomexBikeDimensionsValueType.SEAT_POST_ERROR_MM] = out[CruxMelnomexBikeDimensionsCalculatorOutputType.SEAT_POST_ERROR_MM];
        d.values[CruxMelnomexBikeDimensionsValueType.SETBACK_ERROR_MM] = out[CruxMelnomexBikeDimensionsCalculatorOutputType.SETBACK_ERROR_MM];
        d.values[CruxMelnomexBikeDimensionsValueType.REACH_ERROR_MM] = out[CruxMelnomexBikeDimensionsCalculatorOutputType.REACH_ERROR_MM];
        d.values[CruxMelnomexBikeDimensionsValueType.STACK_ERROR_MM] = out[CruxMelnomexBikeDimensionsCalculatorOutputType.STACK_ERROR_MM];
        // The adjusted seat post and stem take the clamped seat post and reach values. The custom
        // part flags stay at their false defaults.
        d.values[CruxMelnomexBikeDimensionsValueType.ADJUSTED_SEAT_POST_MM] = out[CruxMelnomexBikeDimensionsCalculatorOutputType.SEAT_POST_MM];
        d.values[CruxMelnomexBikeDimensionsValueType.ADJUSTED_STEM_MM] = out[CruxMelnomexBikeDimensionsCalculatorOutputType.REACH_MM];
        return d;
    }
}
