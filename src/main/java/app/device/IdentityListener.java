/*
 * Callback that receives each DeviceIdentity through its single onIdentity method.
 */
package app.device;

public interface IdentityListener 
{
  void onIdentity(DeviceIdentity msg);
}
