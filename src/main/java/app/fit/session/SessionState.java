package app.fit.session;

public enum SessionState {
	ACTIVE, PAUSED_USER, PAUSED_AUTO, COMPLETE;
	
	/**
	 * @return true if the workout is in an active state (ACTIVE)
	 */
	public boolean isActive() {
		return this == ACTIVE;
	}
	/**
	 * @return true if the workout is in an active state (ACTIVE, PAUSED_USER or PAUSED_AUTO)
	 */
	public boolean isRunning() {
		// True for every state except COMPLETE, so paused states count as running.
		return isActive() || isPaused();
	}
	public boolean isPaused() {
		return this == PAUSED_AUTO || this == PAUSED_USER;
	}
	
}
