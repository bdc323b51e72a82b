/*
 * Keeps the most recent accelerometer sample for a host and exposes it through the Accelerometer
 * interface. updateAccelerometer builds an immutable sample under the state lock, stores it as the
 * latest value, queues a listener notification through logger.post and registers the Accelerometer
 * capability. getSettings reads the same field under the same lock.
 */
package app.device.helper;

import androidx.annotation.NonNull;

import app.units.TimeInstant;
import app.device.api.Capability;
import app.device.api.Accelerometer;
import app.device.api.TimestampedValue;
import app.packet.Packet;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 *  Handles accelerometer data
 */
public class AccelerometerHelper extends CharacteristicHelper implements Accelerometer {

  @NonNull private final AccelerometerState state;
  /**
   * Copy-on-write set, so registering the same listener twice keeps one entry, and a posted
   * notification can iterate while other threads add or remove listeners without a
   * ConcurrentModificationException.
   */
  @NonNull final Set<SettingsListener> listeners;

  public AccelerometerHelper(CharacteristicHelper.Host host) {
    super(host);
    this.listeners = new CopyOnWriteArraySet<>();

    this.state = new AccelerometerState();
  }

  @Override
  public void processPacket(@NonNull Packet packet) {

  }

  @Override
  public void addSettingsListener(SettingsListener listener) {
    listeners.add(listener);
  }

  @Override  public void removeSettingsListener(SettingsListener listener) {
    listeners.remove(listener);
  }

  @Override protected void clearListeners() {
    listeners.clear();
  }

  /**
   * Notify the listener of a new sample.  This is run on the SDK notification Thread.
   */
  private void notifyAccelerometerData(@NonNull final SettingsValues values) {
    // Skips posting a Runnable when nobody is registered, so a listener added after this check
    // misses this sample.
    if (listeners.isEmpty()) {
      return;
    }
    logger.post(new Runnable() {
      @Override public void run() {
        for (SettingsListener listener : listeners) {
          listener.onSettingsChanged(values);
        }
      }
    });
  }

  /**
   * Stores a new acceleration sample and notifies the listeners.
   */
  public void updateAccelerometer(float[] values, float[] altValues, long timeNs) {
    synchronized (state) {
      // The state lock makes replacing latest and reading it in getSettings atomic. The wall-clock
      // millis from TimeInstant become the sample timestamp, while timeNs is kept separately as
      // passed and the arrays are stored as given, not copied.
      state.latest = new AccelerometerData(TimeInstant.currentMillis(), values, altValues, timeNs);
      notifyAccelerometerData(state.latest);

      registerCapability(Capability.CapabilityType.Accelerometer);
    }
  }

  @Override
  public SettingsValues getSettings() {
    synchronized (state) {
      return state.latest;
    }
  }

  private static class AccelerometerData extends TimestampedValue implements SettingsValues {
    @NonNull private final float[] values;
    @NonNull private final float[] altValues;
    private final long timeNs;

    public AccelerometerData(long timeMs, @NonNull float[] values, @NonNull float[] altValues, long timeNs) {
      super(timeMs);
      this.values = values;
      this.altValues = altValues;
      this.timeNs = timeNs;
    }

    /**
     * Index 0 holds the average, 1 the peak and 2 the minimum, so both arrays need at least three
     * elements or these getters throw ArrayIndexOutOfBoundsException.
     */
    @Override public float getAverage(boolean primary) {
      if (primary) {
        return values[0];
      } else {
        return altValues[0];
      }
    }

    @Override public float getPeak(boolean primary) {
      if (primary) {
        return values[1];
      } else {
        return altValues[1];
      }
    }

    @Override public float getMinimum(boolean primary) {
      if (primary) {
        return values[2];
      } else {
        return altValues[2];
      }
    }

    @Override public long getElapsedMs() {
      return timeNs;
    }

    @NonNull @Override public String toString() {
      return "AccelerometerData [" + Arrays.toString(values) + ", timeNs=" + timeNs + "]";
    }
  }

  private static class AccelerometerState {
    SettingsValues latest;
  }
}
