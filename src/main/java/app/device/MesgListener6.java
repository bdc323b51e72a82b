/*
 * Callback interface that receives each PausedRecordMesg through its single method.
 */
package app.device;

public interface MesgListener6 {
	public void onMessage(PausedRecordMesg event);
}
