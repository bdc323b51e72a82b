/*
 * Callback interface that receives each MesgEvent4 through its single method.
 */
package app.device;

public interface MesgListener4 {
	public void onMessage(MesgEvent4 event);
}
