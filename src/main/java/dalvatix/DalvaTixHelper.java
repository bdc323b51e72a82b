/*
 * Turns incoming type-303 packets into SensorReading events. Each such packet registers the
 * DalvaTix capability and is then handed, as the reading itself, to every listener through a
 * runnable posted via the inherited logger. Listeners live in a copy-on-write set managed by add,
 * remove and clear, and other packet types are dropped.
 */
package dalvatix;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import app.device.api.Capability;
import app.device.api.sensor.SensorSource;
import app.device.helper.CharacteristicHelper;
import app.packet.Packet;
import ant.DalvaTixPacket;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class DalvaTixHelper extends CharacteristicHelper implements SensorSource {


    /**
     * Duplicates are ignored and iteration uses a snapshot, so listeners can be added or removed
     * while a notification runs.
     */
    @NonNull
    final Set<SensorSource.Listener> listeners = new CopyOnWriteArraySet<>();

    public DalvaTixHelper(@NonNull Host host) {
        super(host);
    }

    private void notifyDalvaTixMessage(@NonNull final SensorSource.SensorReading reading) {

        // With no listeners, nothing is posted and the reading is dropped.
        if (listeners.isEmpty()) {
            return;
        }

        // Listeners are called later, on the posted runnable, not inside processPacket.
        logger.post(new Runnable() {
            @Override
            public void run() {
                for (SensorSource.Listener listener : listeners) {
                    listener.onReading(reading);
                }
            }
        });
    }

    @Override
    public void addListener(@NonNull SensorSource.Listener comListener) {
        listeners.add(comListener);
    }

    @Override
    public void removeListener(@NonNull SensorSource.Listener comListener) {
        listeners.remove(comListener);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }


    @SuppressLint("SwitchIntDef")
    @Override
    public void processPacket(@NonNull Packet pkt) {
        int pktType = pkt.getType();
        switch (pktType) {
            case 303: {
                // The capability is registered once a raw ANT packet arrives
                registerCapability(Capability.CapabilityType.DalvaTix);

                // The cast throws ClassCastException if a type 303 packet is not a DalvaTixPacket.
                DalvaTixPacket ppkt = (DalvaTixPacket) pkt;
                // The packet object itself is the reading, so it is passed on without conversion.
                notifyDalvaTixMessage(ppkt);
                break;
            }
            // Every other packet type is ignored.
            default:
                break;
        }
    }
}
