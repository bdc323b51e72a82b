/*
 * Callback interface that receives each MesgEvent7 through its single method.
 */
package app.device;

public interface MesgListener7 {
	public void onMessage(MesgEvent7 event);
}
