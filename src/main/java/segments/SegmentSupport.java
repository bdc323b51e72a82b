package segments;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Status queries for a segment provider; callers supply a Context per call.
 */
public interface SegmentSupport {
	boolean isAvailable();

	boolean isRunning();

	boolean isPaused();

	int getStatusResId(@NonNull Context context);

	@NonNull SegmentProviderType getSettings();

	boolean isReady(@NonNull Context context);
}
