package app.device;

/**
 * Callback for developer events; its single method lets a lambda implement it.
 */
public interface Listener {

	/**
	 * Handle a Developer Event.
	 * 
	 * @param event
	 *            The developer event to be handled.
	 */
	public void handle(DeveloperEvent event);

}
