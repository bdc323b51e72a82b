/*
 * Declares a sensor contract that reports whether it supports a given ModeSupport instance.
 */
package app.device.api;

public interface ExtendedSensor extends BaseDevice
{
    public interface ModeListenerBase
    {

    }
    public class ModeSupport
    {
    }

    boolean hasMode(ModeSupport support);
}
