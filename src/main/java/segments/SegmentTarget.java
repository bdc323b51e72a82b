/*
 * Lists the targets a segment time is compared against and converts each one to integer codes, FIT
 * leaderboard types and label strings. fromCode and getTargetValue undo each other for PR (7) and
 * KOM (5). LAST has no code, maps to the INVALID leaderboard type and has no label.
 */
package segments;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import com.ralrevio.boltcompanion.R;
import app.config2.StdCfgManager;
import com.garmin.fit.SegmentLeaderboardType;

/**
 * Target a segment effort can be measured against.
 */
public enum SegmentTarget {
    PR,
    KOM,
    LAST;
    
    /**
     * Cached values() array. Its declaration order PR, KOM, LAST sets the order of
     * StdSegmentBase.getRankedTargets.
     */
    @NonNull
    public static final SegmentTarget[] VALUES = SegmentTarget.values();
    
    @SuppressLint("SwitchIntDef")
    public static @Nullable SegmentTarget fromCode(final int apiCode) {
        switch (apiCode) {
            case 7:
                return PR;
            case 5:
                return KOM;
            default:
                return null;
        }
    }
    
    public @NonNull SegmentLeaderboardType toApiType() {
        switch (this) {
            case PR:
                return SegmentLeaderboardType.PR;
            case KOM:
                return SegmentLeaderboardType.KOM;
            case LAST:
                return SegmentLeaderboardType.INVALID;
            default:
                // Not reached with the three current constants. A new constant without a case is
                // reported and treated as INVALID.
                Log2.reportAssertion(name());
                return SegmentLeaderboardType.INVALID;
        }
    }
    
    /**
     * The API code that fromCode maps back to this target; LAST has none and gives 255.
     */
    public int getTargetValue() {
        switch (this) {
            case PR:
                return 7;
            case KOM:
                return 5;
            default:
                return 255;
        }
    }

    public @NonNull String getLabel(@NonNull Context ctx) {
        return ctx.getString(getLabelResId());
    }
    
    /**
     * The KOM label reads global config: a gender value of 1 selects the QOM string, and any other
     * value selects the KOM string. LAST returns 0, which is not a string resource, so callers
     * should request labels only for PR or KOM.
     */
    public int getLabelResId() {
        switch (this) {
            case PR:
                return R.string.segments_target_pr;
            case KOM:
                if (StdCfgManager.getInstance().getGender() == 1) {
                    return R.string.segments_target_qom;
                } else {
                    return R.string.segments_target_kom;
                }
            default:
                return 0;
        }
    }
}
