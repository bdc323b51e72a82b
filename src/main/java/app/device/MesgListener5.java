/*
 * Callback interface that receives each MesgEvent5 through its single method.
 */
package app.device;

public interface MesgListener5 {
	public void onMessage(MesgEvent5 event);
}
