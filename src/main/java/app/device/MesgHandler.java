/*
 * Callback contract for code that processes a FieldEvent handed to it.
 */
package app.device;

public interface MesgHandler {
	public void handle(FieldEvent event);
}
