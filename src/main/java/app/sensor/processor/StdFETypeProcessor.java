/*
 * Exposes the equipment type reported by an EquipmentControl, read on each call, and serves no
 * data values through create.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.machine.EquipmentControl;
import app.device.machine.EquipmentControl.EquipmentInfo;
import app.device.machine.EquipmentControl.EquipmentType;
import app.fit.session.DataResults;

import com.ralrevio.crux.track.CruxDefn;

public class StdFETypeProcessor extends BaseProcessor {

    private final static String NAME = "StdFETypeProcessor";

    @NonNull
    private final EquipmentControl feType;

    public StdFETypeProcessor(@NonNull ProcessorHost host, @NonNull EquipmentControl feType) {
        super(host);
        this.feType = feType;
    }

    @Nullable
    public EquipmentType getCurrentType() {
        // Returns null when no equipment info is available; otherwise it returns the type the info
        // reports.
        final EquipmentInfo equipmentInfo = feType.getEquipmentInfo();
        if (equipmentInfo != null) {
            return equipmentInfo.getEquipmentType();
        } else {
            return null;
        }
    }

    @NonNull
    @Override
    protected String getName2() {
        return NAME;
    }

    @Nullable
    @Override
    public DataResults create(@NonNull CruxDefn defn) {
        return null;
    }

}
