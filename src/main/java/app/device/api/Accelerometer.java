/*
 * Declares an accelerometer device contract whose settings snapshot gives peak, minimum and
 * average readings, each in filtered or unfiltered form, plus elapsed milliseconds, and pushes
 * each change to registered listeners.
 */
package app.device.api;

public interface Accelerometer extends BaseDevice
{
    public interface SettingsListener
    {
        void onSettingsChanged(SettingsValues settings);
    }

    public interface SettingsValues extends BaseDevice.Timestamped
    {
        float getPeak(boolean filtered);

        float getMinimum(boolean filtered);

        long getElapsedMs();

        float getAverage(boolean filtered);
    }

    void addSettingsListener(SettingsListener listener);

    SettingsValues getSettings();

    void removeSettingsListener(SettingsListener listener);
}
