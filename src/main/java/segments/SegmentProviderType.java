/*
 * Enumerates the segment providers, each with a numeric code and a string name, and resolves a
 * provider from a code, a name or a share-site value. When the enum class initialises, a static
 * block indexes every constant into a code table and a name table. Lookups then read those tables
 * and return null for anything unknown.
 */
package segments;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.support.share.ShareSite;

import java.util.HashMap;
import java.util.Map;

public enum SegmentProviderType {
    
    STRAVA(0, "STRAVA");
		
    @NonNull
    public final static SegmentProviderType[] VALUES = values();
    
    @NonNull
    private final static SparseArray<SegmentProviderType> BY_CODE = new SparseArray<>();

    @NonNull
    private final static Map<String, SegmentProviderType> BY_NAME = new HashMap<>();
    
    static {
        // A duplicate name or code throws AssertionError here, which fails class initialisation,
        // so each new constant needs a code and a name that no other constant uses.
        for (SegmentProviderType type : VALUES) {
            if (BY_NAME.put(type.name, type) != null) {
                throw new AssertionError("Non unique key");
            }
            if (BY_CODE.indexOfKey(type.code) >= 0) {
                throw new AssertionError("Non unique code " + type.code);
            }
            BY_CODE.put(type.code, type);
        }
    }
    
    private final int code;
    
    @NonNull
    private final String name;
    
    SegmentProviderType(int code, @NonNull String name) {
        this.code = code;
        this.name = name;
    }
    
    @Nullable
    public static SegmentProviderType fromCode(int code) {
        return BY_CODE.get(code);
    }

    @Nullable
    public static SegmentProviderType fromName(@NonNull String name) {
    	// The mixed-case "Strava" is matched before the table lookup. Every other name must match
    	// a constant's name exactly, so "strava" returns null.
    	if (name.equals("Strava")) {
    		return STRAVA;
    	}
    	
        return BY_NAME.get(name);
    }

	@Nullable
	public static SegmentProviderType fromProviderType(@NonNull ShareSite providerType) {
		switch (providerType) {
		case STRAVA: return STRAVA;
		default:     return null;
		}
	}
    
    public int getCode() {
        return code;
    }
    
    @NonNull
    public String getName() {
        return name;
    }

}
