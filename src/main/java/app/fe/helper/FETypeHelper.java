package app.fe.helper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.Capability;
import app.device.api.TimestampedValue;
import app.device.helper.ControlPointCommandHelper;
import app.device.machine.EquipmentControl;
import app.log.Log2;
import app.packet.Packet;
import workout.packets.GcTypePacket;

import java.util.concurrent.CopyOnWriteArraySet;

/** A helper for the Fitness Machine Type characteristic.
 */
public class FETypeHelper extends ControlPointCommandHelper implements EquipmentControl {
    /** the logging tag */
    @NonNull
    private static final String TAG = "FETypeHelper";
    /**
     * The FE type value.
     */
    private static class TypeValue extends TimestampedValue implements EquipmentInfo {

        /** the model code */
        @NonNull
        final private EquipmentType modelCode;

        /**
         * Instantiates a new FE type data.
         * @param timeMs the time of the reading
         * @param modelCode the raw value
         */
        public TypeValue(final long timeMs, @NonNull final EquipmentType modelCode) {
            super(timeMs);
            // The equipment type is stored as given and is never replaced, so each value stays
            // fixed after it is built.
            this.modelCode = modelCode;
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * app.device.machine.EquipmentControl.EquipmentInfo#getEquipmentType()
         */
        @NonNull
        @Override
        public EquipmentType getEquipmentType() {
            return this.modelCode;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#toString()
         */
        @NonNull
        @Override
        public String toString() {
            return "FETypeData [feModelCode=" + this.modelCode + "]";
        }
    }

    /**
     * A holder for the latest {@link EquipmentInfo}
     */
    private static class TypeHolder {
        /** the latest type data */
        EquipmentInfo state;
    }

    /** the FE type characteristic id */
    private static final int FE_TYPE_ID = 57375;

    /** the holder for our latest value */
    @NonNull private final TypeHolder holder = new TypeHolder();
    /** the registered callbacks */
    @NonNull private final CopyOnWriteArraySet<EquipmentListener> callbacks = new CopyOnWriteArraySet<>();

    /**
     * Instantiates a new FE type helper.
     *
     * @param owner the helper's owner
     */
    public FETypeHelper(@NonNull final ControlPointProvider owner) {
        super(owner, FE_TYPE_ID);
    }

    /**
     * Notifies that new FE type data has been received.
     *
     * @param info the FE type data
     */
    private void notifyListeners(@NonNull final EquipmentInfo info) {
        Log2.verbose(TAG, "notifyFETypeData", info);
        // Nothing is posted when no listener is registered. Later listeners can still read the
        // value through getEquipmentInfo.
        if (this.callbacks.isEmpty()) { return; }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Iteration runs over a snapshot of the set, so changing the registrations during
                // delivery does not affect this pass.
                for (final EquipmentListener listener : FETypeHelper.this.callbacks) {
                    listener.onEquipmentChanged(info);
                }
            }
        });
    }

    /**
     * Replaces the latest type with one built from the packet, then notifies listeners and
     * registers the FEType capability.
     */
    private void handleType(@NonNull final GcTypePacket tp) {
        // notification for FE type characteristic
        synchronized (this.holder) {
            TypeValue tv = new TypeValue(tp.getTimeMs(), tp.getEquipmentType());
            this.holder.state = tv;
            // The update and the notification share one lock, so notifications are posted in the
            // same order as the holder changes.
            this.notifyListeners(this.holder.state);
            registerCapability(Capability.CapabilityType.FEType);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * app.device.machine.EquipmentControl#removeListener(app.device.machine.
     * EquipmentControl.EquipmentListener)
     */
    @Override
    public void removeListener(final EquipmentListener listener) {
        // Removing an unregistered listener has no effect.
        this.callbacks.remove(listener);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * app.device.machine.EquipmentControl#addListener(app.device.machine.
     * EquipmentControl.EquipmentListener)
     */
    @Override
    public void addListener(final EquipmentListener listener) {
        // A listener added twice is kept once, because the set ignores duplicates.
        this.callbacks.add(listener);
    }

    /*
     * (non-Javadoc)
     *
     * @see app.device.machine.EquipmentControl#getEquipmentInfo()
     */
    @Nullable
    @Override
    public EquipmentInfo getEquipmentInfo() {
        synchronized (this.holder) {
            // Null until the first type packet has been handled.
            return this.holder.state;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see app.device.machine.EquipmentControl#sendReadFEType()
     */
    @Override
    public boolean sendReadFEType() {
        Log2.info(TAG, "sendReadFEType");
        // Only reports whether the read command succeeded. The stored type changes only when a
        // type packet is processed.
        return sendReadCommand(FE_TYPE_ID).isSuccess();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * app.device.helper.ControlPointCommandHelper#clearListeners()
     */
    @Override
    protected void clearListeners() {
        this.callbacks.clear();
    }

    @Override
    public void processPacket(@NonNull final Packet packet) {

        // 174 is the type packet type
        if (packet.isType(174)) {
            // Every packet of type 174 must be a GcTypePacket, or this cast throws
            // ClassCastException.
            this.handleType((GcTypePacket) packet);
        }
    }
}
