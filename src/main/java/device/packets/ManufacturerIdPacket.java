/*
 * Holds a hardware version, a manufacturer code and a model number supplied by the caller; this
 * class parses no bytes itself.
 */
package device.packets;

import androidx.annotation.NonNull;

import app.packet.Packet;

import com.ralrevio.crux.fit.CruxFitManufacturer;

public class ManufacturerIdPacket extends Packet {
    
    private final int hwVersion;
    private final int manufacturer;
    private final int model;
    
    public ManufacturerIdPacket(int hwVersion, int manufacturer, int model) {
        super(234);
        this.hwVersion = hwVersion;
        this.manufacturer = manufacturer;
        this.model = model;
    }
    
    @NonNull
    @Override
    public String toString() {
        // Only the manufacturer is turned into text, through CruxFitManufacturer. The hardware
        // version and model print as raw integers, and the label reads
        // ANTManufacturerIdentificationPacket, so log searches must use that label rather than the
        // class name.
        return "ANTManufacturerIdentificationPacket [hw=" + hwVersion + " manufacturer=" + CruxFitManufacturer.toString(manufacturer) + " model=" + model
                + "]";
    }
    
    public int getHwVersion() {
        return hwVersion;
    }    
    
    public int getManufacturer() {
        return manufacturer;
    }

    public int getModel() {
        return model;
    }
}
