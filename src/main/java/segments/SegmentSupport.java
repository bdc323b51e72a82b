/*
 * Contract for a segment provider: status checks, provider type, local deletion returning an int,
 * and a boolean sync.
 */
package segments;

import android.content.Context;

import androidx.annotation.NonNull;

public interface SegmentSupport {
	boolean isAvailable();

	boolean isAuthorized();

	boolean isEnabled();

	int deleteAllLocal(@NonNull Context context);

	@NonNull SegmentProviderType getProviderType();

	boolean sync(@NonNull Context context);
}
