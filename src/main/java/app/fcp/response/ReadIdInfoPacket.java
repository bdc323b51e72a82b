/*
 * Decodes a READ_ID_INFO reply in which a flag byte says which of three optional identifiers
 * follow. An identifier that is absent is left null, and so is every identifier on a failed reply.
 */
package app.fcp.response;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteUtils;

public class ReadIdInfoPacket extends ResponsePacket {

    private static final int SERIAL_FLAG = 0x01;
    private static final int ANT_FLAG = 0x02;
    private static final int PANEL_FLAG = 0x04;

    @Nullable
    private final Long antId;
    @Nullable
    private final Integer panelId;
    @Nullable
    private final Long serial;

    /**
     * After the flag byte at index 2, fields are packed in the fixed order serial, antId, panelId,
     * with no gap left for a missing one. Java evaluates the four data[index++] arguments left to
     * right, so the bytes are consumed in order. Example: flag 0x05 reads serial from bytes 3-6
     * and panelId from byte 7, while flag 0x07 needs bytes up to index 11.
     */
    public ReadIdInfoPacket(@NonNull byte[] data) {
        super(308, data);
        if (isSuccess()) {
            final int flag = data[2];
            int index = 3;
            if ((flag & SERIAL_FLAG) > 0) { // bit 0 set?
                this.serial = ByteUtils.unsignedInt32LE(data[index++], data[index++], data[index++], data[index++]);
            } else {
                this.serial = null;
            }
            if ((flag & ANT_FLAG) > 0) { // bit 1 set?
                this.antId = ByteUtils.unsignedInt32LE(data[index++], data[index++], data[index++], data[index++]);
            } else {
                this.antId = null;
            }
            if ((flag & PANEL_FLAG) > 0) { // bit 2 set?
                this.panelId = ByteUtils.unsignedByte(data[index]);
            } else {
                this.panelId = null;
            }
        } else {
            this.serial = null;
            this.antId = null;
            this.panelId = null;
        }
    }

    @Nullable
    public Long getAntId() {
        return antId;
    }

    @Nullable
    public Integer getPanelId() {
        return panelId;
    }

    @Nullable
    public Long getSerial() {
        return serial;
    }

    @Override
    @NonNull
    public String toString() {
        return "FCPR_ReadIdInfoPacket [" +
                "serial=" + serial +
                " antId=" + antId +
                " panelId=" + panelId +
                ']';
    }

    public static byte getOpCode() {
        return OpCodes.READ_ID_INFO;
    }

}
