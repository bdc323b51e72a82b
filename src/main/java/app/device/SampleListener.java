/*
 * Callback interface that receives each SampleEvent passed to onSample.
 */
package app.device;

public interface SampleListener
{
    void onSample(SampleEvent sample);
}
