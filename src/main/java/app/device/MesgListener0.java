/*
 * Callback interface that receives each MesgEvent0 through its single method.
 */
package app.device;

public interface MesgListener0 {
	public void onMessage(MesgEvent0 event);
}
