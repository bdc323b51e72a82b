package app.mam;

import app.device.api.SportMode;

/**
 * Base class for all per-activity structures.
 */
public abstract class MamInfo
{
	private final SportMode activityType;

	/**
	 * Every subclass records the activity type it was parsed for.
	 */
	protected MamInfo(SportMode type)
	{
		activityType = type;
	}

	public SportMode getActivityType()
	{
		return activityType;
	}
}
