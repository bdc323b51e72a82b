/*
 * Callback interface that receives each MesgEvent9 through its single method.
 */
package app.device;

public interface MesgListener9 {
	public void onMessage(MesgEvent9 event);
}
