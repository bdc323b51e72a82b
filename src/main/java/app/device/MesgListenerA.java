/*
 * Callback interface that receives each MesgEventA through its single method.
 */
package app.device;

public interface MesgListenerA {
	public void onMessage(MesgEventA event);
}
