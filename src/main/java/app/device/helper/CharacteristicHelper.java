/*
 * Base for helpers that expose device capabilities over a host connection. A subclass calls
 * registerCapability, which adds the type to an EnumSet and posts the host's
 * onCapabilityRegistered on the handler. From then on findCapability returns this helper for that
 * type. Connection changes enter through the final onConnectionStateChanged, which calls
 * overridable hooks and, on both disconnect states, queues clearListeners behind notices already
 * posted. The capability set and the enabled flag share the lock on one state object.
 */
package app.device.helper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.Capability;
import app.device.api.Capability.CapabilityType;
import app.env.NamedHandler;
import app.log.Log2;
import app.packet.Packet;
import app.sensor.model.DeviceType;
import hardware.connector.DeviceStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

public abstract
class CharacteristicHelper implements Capability
{
   @NonNull
   private static final String TAG = "CharacteristicHelper";
   private final EnabledState state = new EnabledState();
   @NonNull
   protected final NamedHandler handler;
   /** The same handler; subclasses post their listener calls through this name. */
   @NonNull
   protected final NamedHandler logger;
   @NonNull
   private final Host host;

   public
   CharacteristicHelper(@NonNull Host capability_listener)
   {
      handler = NamedHandler.createOnMainLooper(TAG);
      logger = handler;
      host = capability_listener;
   }

   public
   void disable()
   {
      boolean was_enabled;
      // Reading and writing the flag happen under the lock, while logging happens outside it, so
      // only a real change from enabled to disabled is logged.
      synchronized(state)
      {
         was_enabled = state.enabled;
         state.enabled = false;
      }
      if(was_enabled)
      {
         Log2.info(TAG, "disable", toString());
      }
   }

   public
   void enable()
   {
      boolean was_enabled;
      synchronized(state)
      {
         was_enabled = state.enabled;
         state.enabled = true;
      }
      if(!was_enabled)
      {
         Log2.info(TAG, "enable", toString());
      }
   }

   @Nullable
   public
   Capability findCapability(@NonNull CapabilityType t)
   {
      synchronized(state)
      {
         // Returns this helper itself, so a caller casts it to the capability's interface; the
         // result is null when the type was never registered.
         return state.capabilities.contains(t) ? this : null;
      }
   }

   public
   boolean isConnected()
   {
      return host.isConnected();
   }

   @NonNull
   public
   Collection<CapabilityType> getCapabilities()
   {
      synchronized(state)
      {
         // Hands back a copy, so the caller can iterate without the lock and cannot change the
         // registered set.
         return new ArrayList<CapabilityType>(state.capabilities);
      }
   }

   @NonNull
   protected
   Host getHost()
   {
      return host;
   }

   public
   boolean isEnabled()
   {
      synchronized(state)
      {
         return state.enabled;
      }
   }

   public final
   void onConnectionStateChanged(@NonNull DeviceStatus.ConnectionState state)
   {
      // CONNECTED runs only onConnected, while the other three states call onTransitionStart
      // before their own hook. Both disconnect states post the clear, so notices queued earlier
      // still reach listeners first.
      switch(state)
      {
         case CONNECTED:
            onConnected();
            return;
         case CONNECTING:
            onTransitionStart();
            onConnecting();
            return;
         case DISCONNECTED:
            onTransitionStart();
            onDisconnected();
            postClearListeners();
            return;
         case DISCONNECTING:
            onTransitionStart();
            onDisconnecting();
            postClearListeners();
            return;
      }
   }

   public abstract
   void processPacket(@NonNull Packet packet);

   @NonNull
   @Override
   public
   String toString()
   {
      return "CharacteristicHelper []";
   }

   protected
   boolean registerCapability(@NonNull final CapabilityType t)
   {
      synchronized(state)
      {
         // A repeated type returns false without a second host notice. This class never removes a
         // type, so registrations last across reconnects.
         if(state.capabilities.contains(t))
         {
            return false;
         }
         state.capabilities.add(t);
         Log2.info(TAG, "registerCapability", t.name());
         // The post happens under the lock, but the host is told later, when the handler runs the
         // task.
         handler.post(new Runnable()
         {
            @Override
            public
            void run()
            {
               getHost().onCapabilityRegistered(t);
            }
         });
         return true;
      }
   }

   protected abstract
   void clearListeners();

   /** Clears listeners on the handler, after any notices already posted to it. */
   private
   void postClearListeners()
   {
      handler.post(new Runnable()
      {
         @Override
         public
         void run()
         {
            clearListeners();
         }
      });
   }

   protected
   void onConnected()
   {
   }

   protected
   void onConnecting()
   {
   }

   protected
   void onDisconnected()
   {
   }

   protected
   void onDisconnecting()
   {
   }

   protected
   void onTransitionStart()
   {

   }

   private final
   class EnabledState
   {
      @NonNull
      final Set<CapabilityType> capabilities = EnumSet.noneOf(CapabilityType.class);
      /**
       * Starts true; within this class only isEnabled reads the flag.
       */
      boolean enabled = true;
   }

   public
   interface Host
   {
      @NonNull
      DeviceType getConnection();

      @Nullable
      Capability findHelper(@NonNull CapabilityType type);

      boolean isConnected();

      void onCapabilityRegistered(@NonNull CapabilityType type);
   }
}
