/*
 * Callback interface that receives DeveloperData through its single onMessage method.
 */
package app.device;

public interface MesgListener1 {

	public void onMessage(DeveloperData data);

}
