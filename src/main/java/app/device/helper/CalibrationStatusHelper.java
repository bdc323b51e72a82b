/*
 * Tracks a trainer's calibration status, which it reads over a control point. On connect it
 * registers the CalibrationStatus capability and sends a read request. processPacket stores each
 * successful 0x39 reply as the current status, under the lock on the state holder. isParamSet and
 * isParamValid read that stored status and return null until one has arrived, and setParam and
 * setParamFlag turn that null into the caller's value. Listeners get each reply on the handler, or
 * null when a reply fails, and the set is emptied after a disconnect.
 */
package app.device.helper;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ble.queue.QueueResult;
import app.device.api.CalibrationControl;
import app.device.api.Capability;
import app.log.Log2;
import app.packet.Packet;
import device.trainer.packet.ReadTrainerCalibrationCapabilitiesPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public
class CalibrationStatusHelper extends ControlPointCommandHelper
      implements CalibrationControl
{
   @NonNull
   private static final String TAG = "CalibrationStatusHelper";

   @NonNull
   private final CalibrationState state = new CalibrationState();
   @NonNull
   CopyOnWriteArraySet<CalibrationListener> listeners = new CopyOnWriteArraySet<>();

   public
   CalibrationStatusHelper(@NonNull ControlPointProvider capability_listener)
   {
      super(capability_listener, 0xe005);
   }

   private
   void notifyCalibrationStatus(@Nullable final CalibrationStatusListener rsp)
   {
      Log2.info(TAG, "notifyReadCalibrationStatus", rsp);
      // Skips posting an empty task when nobody listens; a listener added after this check but
      // before the task runs is still reached, because the loop reads the set when it runs.
      if(listeners.isEmpty())
      {
         return;
      }
      // The CopyOnWriteArraySet lets this loop run on the handler while other threads add or
      // remove listeners.
      handler.post(new Runnable()
      {
         @Override
         public
         void run()
         {
            for(CalibrationListener listener : listeners)
            {
               listener.onStatus(rsp);
            }
         }
      });
   }

   @Nullable
   @Override
   public
   Boolean isParamSet(@NonNull CalibrationParam param)
   {
      synchronized(state)
      {
         // Null means no successful 0x39 reply has been processed yet; nothing in this class sets
         // the status back to null.
         if(state.status == null)
         {
            return null;
         }
         return state.status.isParamSet(param);
      }
   }

   // Falls back to the given value while no status has been read.
   @Override
   public
   boolean setParam(@NonNull CalibrationParam param, boolean value)
   {
      Boolean is_set = isParamValid(param);
      // For example, with no status yet, setParam(p, true) returns true; once a status is stored,
      // its validity answer for p is returned instead, even if that is false.
      return is_set != null ? is_set : value;
   }

   @Override
   public
   void addListener(@NonNull CalibrationListener listener)
   {
      Log2.info(TAG, "addListener");
      listeners.add(listener);
   }

   @Override
   public
   void removeListener(@NonNull CalibrationListener listener)
   {
      Log2.info(TAG, "removeListener");
      listeners.remove(listener);
   }

   @Override
   protected
   void clearListeners()
   {
      Log2.info(TAG, "clearListeners");
      listeners.clear();
   }

   @Override
   protected
   void onConnected()
   {
      super.onConnected();
      // On a reconnect this returns false and sends no second host notice, because registered
      // types are kept.
      registerCapability(Capability.CapabilityType.CalibrationStatus);

      // The boolean is ignored here; the status itself arrives later through processPacket.
      isCalibrating();
   }

   @Nullable
   @Override
   public
   Boolean isParamValid(@NonNull CalibrationParam param)
   {
      synchronized(state)
      {
         if(state.status == null)
         {
            return null;
         }
         return state.status.isParamValid(param);
      }
   }

   @Override
   public
   boolean isCalibrating()
   {
      Log2.info(TAG, "sendGetCalibrationStatus");
      QueueResult result = sendWriteCommandDefault(ReadTrainerCalibrationCapabilitiesPacket.encodeRequest(), 0x39);
      // This reports only whether the request write succeeded; the calibration state comes back
      // later as a 0x39 packet.
      return result.isSuccess();
   }

   // Falls back to the given value while no status has been read.
   @Override
   public
   boolean setParamFlag(@NonNull CalibrationParam param, boolean value)
   {
      Boolean is_set = isParamSet(param);
      return is_set != null ? is_set : value;
   }

   @SuppressLint("SwitchIntDef")
   @Override
   public
   void processPacket(@NonNull Packet packet)
   {
      // Every other type is dropped, which also keeps the cast below to packets of type 0x39.
      if(packet.getType() != 0x39)
      {
         return;
      }
      ReadTrainerCalibrationCapabilitiesPacket status = (ReadTrainerCalibrationCapabilitiesPacket) packet;
      if(status.isSuccess())
      {
         synchronized(state)
         {
            // Only a successful reply replaces the status; a failed one leaves the previous status
            // readable while listeners are told null.
            state.status = status;
            // This only posts a task, so listeners run later on the handler and not while the lock
            // is held.
            notifyCalibrationStatus(state.status);
         }
      }
      else
      {
         notifyCalibrationStatus(null);
      }
   }

   private static
   class CalibrationState
   {
      @Nullable
      CalibrationStatusListener status;
   }
}
