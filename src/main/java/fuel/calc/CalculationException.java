package fuel.calc;

/** An exception that points to an interval and a calculation error on that interval. */

public class CalculationException extends Exception {

    private int   sampleIndex;
    private IntervalSample   sample;
    private ErrorReason reason;

    /**
     * A constructor that only records the reason for a failure.
     * @param reason The <code>ErrorReason</code> code that occurred.
     */
    public CalculationException(ErrorReason reason){
        // This constructor leaves sampleIndex at 0 and sample at null. Index 0 therefore also
        // appears when no interval was recorded, until appendInterval rethrows with the real
        // index.
        this.reason = reason;
    }

    public ErrorReason getReason(){
    	return reason;
    }
    
    public int getSampleIndex(){
    	return sampleIndex;
    }
    
    public IntervalSample getSample(){
    	return sample;
    }
    
    
    /** A constructor that records the sample and interval information as well as
     * the failure reason.
     * @param sampleIndex The index number for the interval.
     * @param sample The <code>IntervalSample</code> object containing the 
     *               measured metric data.
     * @param reason The <code>ErrorReason</code> code that occurred.
     */
    public CalculationException(int sampleIndex, IntervalSample sample, ErrorReason reason) {
        // Used when the failing interval is known, so callers can find it through getSampleIndex
        // and getSample.
        this.sampleIndex = sampleIndex;
        this.sample = sample;
        this.reason = reason;
    }


}
