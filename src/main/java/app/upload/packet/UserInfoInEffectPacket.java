package app.upload.packet;

import androidx.annotation.NonNull;

import app.codec.ByteReader;

/**
 * Upload event packet for user info in effect
 */
public class UserInfoInEffectPacket extends UploadEventPacket {
    // constructor
    public UserInfoInEffectPacket(@NonNull ByteReader ar) {
        // Packet id 203. No bytes are read from the reader.
        super(203);
    }

    @NonNull
    @Override
    public String toString() {
        return "GCUDCPE_UserInfoInEffectPacket]";
    }
}
