/*
 * Subclass of CrankWheelRevsHelper that hands its Host to the superclass and overrides the
 * auto-zero hook with an empty body that does not call super.
 */
package app.device.helper;

import androidx.annotation.NonNull;

public class NoopRequest extends CrankWheelRevsHelper
{
	//=======================================================================
	//
	// Construction
	//
	//=======================================================================

	public NoopRequest(final @NonNull Host host)
	{
		super(host);
	}

	//=======================================================================
	//
	// Reset
	//
	//=======================================================================

	@Override
	protected void onAutoZeroDetected()
	{
		// Auto-zero is ignored here.
	}
}
