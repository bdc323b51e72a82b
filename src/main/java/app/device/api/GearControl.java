package app.device.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import com.ralrevio.crux.data_types.CruxElvaRexCfg;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Used to control gears.
 */
public interface GearControl {

    /**
     * Abstract class with empty bodies, so listeners override only the callbacks they need; being
     * a class, a listener cannot also extend another class.
     */
    abstract class GearListener {
        public void onGearChanged(int gearRatio, int gearStatus, int update, @Nullable CruxElvaRexCfg frontGear, @Nullable CruxElvaRexCfg rearGear) {}
        /**
         * mapper may be null; check it before calling mapIndex.
         */
        public void onStatusChanged(int code, @Nullable GearStatusCode mapper) {}
    }

    public interface GearStatusCode {
        int mapIndex(int index);
    }

    /**
     * Same numbers 0 to 4 as DataResults.ResultCodes, but unknown codes are handled differently in
     * describe().
     */
    public class GearStatus {
        public static final int EVENT       = 0;
        public static final int SET_SUCCESS = 1;
        public static final int SET_FAILED  = 2;
        public static final int GET_SUCCESS = 3;
        public static final int GET_FAILED  = 4;

        /**
         * SOURCE retention: dropped at compile time and not visible through reflection.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface GearIndexMapper {}

        @NonNull
        public static String describe(int code) {
            switch (code) {
                case EVENT:
                    return "EVENT";
                case SET_SUCCESS:
                    return "SET_SUCCESS";
                case SET_FAILED:
                    return "SET_FAILED";
                case GET_SUCCESS:
                    return "GET_SUCCESS";
                case GET_FAILED:
                    return "GET_FAILED";
            }
            // Unknown codes are reported through Log2 and still get a name, e.g. 7 gives
            // "UNKNOWN_7", so describe() never returns null.
            Log2.reportAssertion(code);
            return "UNKNOWN_" + code;
        }
    }

    void shiftUp();

    void shiftDown();

    /**
     * @return Currently selected front gear.
     */
    int getFrontIndex();

    /**
     * @return Currently selected rear gear.
     */
    int getRearIndex();

    void setGearRatio(int ratio);

    void calibrate();

    void reset();

    void stop();

    @Nullable
    CruxElvaRexCfg getFrontGear();

    @Nullable
    CruxElvaRexCfg getCurrentGear();

    @Nullable
    GearStatusCode getStatus();

    /**
     * Set the gear configuration.
     * @param gear The gear configuration object.
     * @param front The front gear to set
     * @param rear The rear gear to set
     */
    void setGearConfig(@NonNull CruxElvaRexCfg gear, int front, int rear);

    /**
     * Set the front gear configuration.
     * @param frontGear The front gear configuration.
     */
    void setFrontGear(@NonNull CruxElvaRexCfg frontGear, int reserved);

    /**
     * Set the rear gear configuration.
     * @param rearGear The rear gear configuration.
     */
    void setRearGear(@NonNull CruxElvaRexCfg rearGear, int reserved);

    /**
     * Set the current gear configuration.
     * @param front The current front gear
     * @param rear The current rear gear
     */
    void setGearIndex(int front, int rear);

    void addListener(@NonNull GearListener listener);

    void removeListener(@NonNull GearListener listener);

}
