/*
 * Holds fifteen int constants, 128 through 142, each named after its own value.
 */
package app.ble.queue.adapter;

public class GattErrorCodes {


    /**
     * The names carry nothing beyond the number, so code that uses them compares raw integer
     * status values.
     */
    public static final int ERROR_CODE_128 = 128;
    public static final int ERROR_CODE_129 = 129;
    public static final int ERROR_CODE_130 = 130;
    public static final int ERROR_CODE_131 = 131;
    public static final int ERROR_CODE_132 = 132;
    public static final int ERROR_CODE_133 = 133;
    public static final int ERROR_CODE_134 = 134;
    public static final int ERROR_CODE_135 = 135;
    public static final int ERROR_CODE_136 = 136;
    public static final int ERROR_CODE_137 = 137;
    public static final int ERROR_CODE_138 = 138;
    public static final int ERROR_CODE_139 = 139;
    public static final int ERROR_CODE_140 = 140;
    public static final int ERROR_CODE_141 = 141;
    public static final int ERROR_CODE_142 = 142;

}
