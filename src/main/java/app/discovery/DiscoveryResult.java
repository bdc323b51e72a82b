/*
 * Holds the outcome of starting discovery, one DiscoveryStatus per transport, and answers queries
 * for each transport. Any transport never put in the map reads as HARDWARE_NOT_SUPPORTED.
 * DiscoveryStatus pairs each outcome with a one-byte code, and fromCode maps a code back to its
 * status.
 */
package app.discovery;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import hardware.connector.DeviceConstants.Transport;

import java.util.HashMap;
import java.util.Map;

public class DiscoveryResult {

   @NonNull
   private final Map<Transport, DiscoveryStatus> callbacks = new HashMap<>();


   public DiscoveryResult(@NonNull DiscoveryStatus btlef, @NonNull DiscoveryStatus ant) {
      callbacks.put(Transport.BTLE, btlef);
      callbacks.put(Transport.ANT   , ant);
   }

   @NonNull
   public DiscoveryStatus getCallback(@NonNull Transport transport) {
      // A missing entry, as after the no-argument constructor, comes back as
      // HARDWARE_NOT_SUPPORTED, so callers never get null.
      DiscoveryStatus ds = callbacks.get(transport);
      if (ds != null) {
         return (ds);
      } else return DiscoveryStatus.HARDWARE_NOT_SUPPORTED;
   }

   @NonNull
   @Override
   public String toString() {
      return "DiscoveryResult [" + callbacks + ']';
   }

   public enum DiscoveryStatus {
      SUCCESS(0),
      HARDWARE_NOT_SUPPORTED(1),
      DISCOVERY_ALREADY_IN_PROGRESS(2),
      HARDWARE_NOT_ENABLED(3),
      FAILED(4),
      INSUFFICIENT_PERMISSIONS(5),
      LOCATION_SERVICES_DISABLED(6),
      ;

      @NonNull
      public final static DiscoveryStatus[] VALUES = values();
      private final byte code;

      DiscoveryStatus(int code) {
         this.code = (byte) code;
      }

      @Nullable
      public static DiscoveryStatus fromCode(int code) {
         // Scans the cached VALUES array in order; a code with no status, such as 7, falls through
         // to null.
         for (DiscoveryStatus s: VALUES) {
            if (s.code == code)
               return s;
         }
         return null;
      }

      public byte getCode() {
         return code;
      }

      public boolean isOk() {
         // Only SUCCESS and DISCOVERY_ALREADY_IN_PROGRESS count as ok; every other status counts
         // as not ok, including the HARDWARE_NOT_SUPPORTED fallback.
         return this == SUCCESS || this == DISCOVERY_ALREADY_IN_PROGRESS;
      }
   }

   public DiscoveryResult() {}

   public DiscoveryResult(@NonNull Map<Transport, DiscoveryStatus> map) {
      callbacks.putAll(map);
   }

}
