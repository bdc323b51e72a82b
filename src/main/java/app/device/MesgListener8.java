/*
 * Callback interface that receives each SportMesg through its single method.
 */
package app.device;

public interface MesgListener8 {
	public void onMessage(SportMesg event);
}
