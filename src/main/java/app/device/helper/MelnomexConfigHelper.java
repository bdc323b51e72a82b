/*
 * Configures a trainer over control point writes. Each request method encodes a packet, queues it
 * with the reply type it expects, and returns only whether the write succeeded. Replies come back
 * through processPacket, which switches on packet type and caches device info, the brake strength
 * factor and per-feature enabled flags in one locked State object. The getters return those cached
 * values, which stay null until a matching reply arrives, and feature replies are also posted to
 * listeners on the handler. The MelnomexCfg capability is registered on connect only when a
 * feature flag is on and the device check passes.
 */
package app.device.helper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ble.queue.QueueResult;
import app.ant.queue.DeviceFeatures;
import app.device.api.Capability;
import app.device.api.Sample;
import app.device.api.TrainerFeatures;
import app.fcp.response.SelfTestCommandPacket;
import app.log.Log2;
import app.packet.Packet;
import app.sensor.model.DeviceType;
import device.trainer.packet.ReadBrakeStrengthFactorPacket;
import device.trainer.packet.ReadDeviceInfoPacket;
import device.trainer.packet.ReadTrainerFeatureEnabledPacket;
import device.trainer.packet.SetBrakeStrengthFactorPacket;
import device.trainer.packet.SetTrainerFeatureEnabledPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public
class MelnomexConfigHelper extends ControlPointCommandHelper
      implements TrainerFeatures
{
   @NonNull
   private static final String TAG = "MelnomexCfgHelper";
   private static final int PACKET_VALUE = 0xfcec;

   @NonNull
   private final State       state    = new State();
   @NonNull
   private final CopyOnWriteArraySet<TrainerFeatureListener> listeners = new CopyOnWriteArraySet<>();

   public
   MelnomexConfigHelper(@NonNull ControlPointProvider host)
   {
      super(host, 0xe005);
   }


   private
   void notifyGetFeature(final boolean success, @NonNull final ErgFeature feature, final boolean enabled)
   {
      Log2.info(TAG, "notifyGetMelnomexFeatureRsp", feature, enabled);

      // Skips the post when nobody listens; the loop reads the set at run time, so listeners added
      // in between are included.
      if(listeners.isEmpty())
      {
         return;
      }
      handler.post(new Runnable()
      {
         @Override
         public
         void run()
         {
            for(TrainerFeatureListener listener : listeners)
            {
               listener.onFeature(success, feature, enabled);
            }
         }
      });
   }

   private
   void notifySetFeature(final boolean success, @NonNull final ErgFeature feature, final boolean enabled)
   {
      Log2.info(TAG, "notifySetMelnomexFeatureRsp", feature, enabled);
      if(listeners.isEmpty())
      {
         return;
      }
      handler.post(new Runnable()
      {
         @Override
         public
         void run()
         {
            for(TrainerFeatureListener listener : listeners)
            {
               // Set replies reach listeners through onError, with the reply's success flag passed
               // through unchanged.
               listener.onError(success, feature, enabled);
            }
         }
      });
   }

   @Override
   public
   boolean isFeatureEnabled(@NonNull ErgFeature feature)
   {
      Log2.info(TAG, "sendReadTrainerFeatureEnabled");
      QueueResult result =
            sendWriteCommandDefault(ReadTrainerFeatureEnabledPacket.encodeRequest(feature), 0xc5);
      // The value itself comes back as a 0xc5 reply, which updates featureStates and notifies
      // listeners.
      return result.isSuccess();
   }

   @Nullable
   @Override
   public
   Boolean getFeatureValue(@NonNull ErgFeature feature)
   {
      synchronized(state)
      {
         // For example, a successful 0xc5 reply saying feature F is enabled stores F→true, and
         // this then returns true; it returns null for a feature with no reply yet.
         return state.featureStates.get(feature);
      }
   }

   @Override
   public
   boolean setFeatureEnabled(@NonNull ErgFeature feature, boolean enabled)
   {
      Log2.info(TAG, "sendSetTrainerFeatureEnabled");
      // The 0xc4 reply updates the cached flag and reaches listeners through notifySetFeature.
      QueueResult result = sendWriteCommandDefault(SetTrainerFeatureEnabledPacket.encode(feature, enabled), 0xc4);
      return result.isSuccess();
   }

   @Override
   public
   void removeListener(@NonNull TrainerFeatureListener listener)
   {
      listeners.remove(listener);
   }

   @Override
   public
   boolean setDoubleValue(double value)
   {
      Log2.info(TAG, "sendSetBrakeStrengthFactor");
      // processPacket has no 0x35 case, so this write does not update the cached factor; only the
      // 0x46 read sent by isReady does.
      QueueResult result = sendWriteCommandDefault(SetBrakeStrengthFactorPacket.encodeRequest(value), 0x35);
      return result.isSuccess();
   }

   @Override
   public
   boolean setRange(long lower, long upper)
   {
      Log2.info(TAG, "sendAssignDeviceInfo", upper, lower);
      byte[] cmd = SelfTestCommandPacket.buildSelfTestCommand(lower, upper);
      // Writes to 0xe002 through writeBytesTo instead of sendWriteCommandDefault; the 0x23 reply
      // is only logged and nothing is cached.
      QueueResult result = writeBytesTo(0xe002, cmd, 0x23);
      return result.isSuccess();
   }

   @Override
   public
   boolean isReady()
   {
      Log2.info(TAG, "sendGetBrakeStrengthFactor");
      // The 0x46 reply stores the factor that getDoubleValue returns.
      QueueResult result = writeByte(ReadBrakeStrengthFactorPacket.encodeRequest(), 0x46);
      return result.isSuccess();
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
      // Registers the capability only when feature flag 20 is on and the connected device reports
      // isMelnomex(true).
      boolean feature_enabled = DeviceFeatures.isFeatureEnabled(20);
      if(feature_enabled)
      {
         DeviceType host = getHost().getConnection();
         if(host.isMelnomex(true))
         {
            registerCapability(Capability.CapabilityType.MelnomexCfg);
         }
         else
         {
            // Without registration, findCapability returns null for MelnomexCfg on this
            // connection.
            Log2.warn(TAG, "onDeviceConnected", host, "not a melnomex");
         }
      }
      else
      {
         Log2.info(TAG, "onDeviceConnected feature not enabled");
      }
   }

   @Override
   public
   void addListener(@NonNull TrainerFeatureListener listener)
   {
      listeners.add(listener);
   }

   @Override
   public
   void reset()
   {
      Log2.info(TAG, "sendGetDeviceInfo");
      // The queue result is discarded; a successful 0x5a reply fills the deviceInfo that getSource
      // returns.
      sendWriteCommandDefault(ReadDeviceInfoPacket.encodeRequest(PACKET_VALUE), 0x5a);
   }

   @Override
   public
   void processPacket(@NonNull Packet packet)
   {
      // Types not listed are ignored, and each case casts the packet to the class matching its
      // type.
      switch(packet.getType())
      {
         case 0x23:
         {
            SelfTestCommandPacket test = (SelfTestCommandPacket) packet;
            boolean success = test.isSuccess();
            Log2.info(TAG, "processPacket: FCPR_SelfTestCommandPacket: " + (success ? "success" : "failure"));
            break;
         }
         case 0x46:
         {
            ReadBrakeStrengthFactorPacket factor = (ReadBrakeStrengthFactorPacket) packet;
            synchronized(state)
            {
               // A failed read keeps the previous factor, or null if none was ever read.
               if(factor.isSuccess())
               {
                  state.brakeStrengthFactor = factor.getBrakeStrengthFactor();
               }
            }
            break;
         }
         case 0x5a:
         {
            ReadDeviceInfoPacket info = (ReadDeviceInfoPacket) packet;
            if(info.isSuccess())
            {
               synchronized(state)
               {
                  state.deviceInfo = info;
               }
            }
            break;
         }
         case 0xc4:
         {
            SetTrainerFeatureEnabledPacket response = (SetTrainerFeatureEnabledPacket) packet;
            ErgFeature feature = response.getFeature();
            boolean enabled = response.isEnabled();
            synchronized(state)
            {
               // A 0xc4 reply is cached whatever its isSuccess says, while a 0xc5 reply is cached
               // only on success.
               state.featureStates.put(feature, enabled);
               notifySetFeature(response.isSuccess(), feature, enabled);
            }
            break;
         }
         case 0xc5:
         {
            ReadTrainerFeatureEnabledPacket response = (ReadTrainerFeatureEnabledPacket) packet;
            // A failed read changes nothing and notifies nobody.
            if(response.isSuccess())
            {
               ErgFeature feature = response.getMelnomexFeature();
               boolean enabled = response.isEnabled();
               synchronized(state)
               {
                  state.featureStates.put(feature, enabled);
                  notifyGetFeature(response.isSuccess(), feature, enabled);
               }
            }
            break;
         }
      }
   }

   @Override
   public
   boolean isActive()
   {
      Log2.info(TAG, "sendRebootRequest");
      // Writes the single byte 8 to 0xe002 and reports only whether that write succeeded;
      // processPacket has no case for its 0x69 reply.
      return writeByteTo(0xe002, (byte) 8, 0x69).isSuccess();
   }

   @Nullable
   @Override
   public
   Sample getSource()
   {
      synchronized(state)
      {
         // This is the ReadDeviceInfoPacket stored in the 0x5a case, returned as a Sample.
         return state.deviceInfo;
      }
   }

   @Nullable
   @Override
   public
   Double getDoubleValue()
   {
      synchronized(state)
      {
         return state.brakeStrengthFactor;
      }
   }

   private
   class State
   {
      @Nullable
      Sample deviceInfo;
      /**
       * A plain HashMap, which is safe here only because every read and write in this class
       * happens inside synchronized(state).
       */
      @NonNull
      final Map<ErgFeature, Boolean> featureStates = new HashMap<ErgFeature, Boolean>();
      @Nullable
      Double                         brakeStrengthFactor;

   }
}
