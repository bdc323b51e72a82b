package atcp;

import androidx.annotation.NonNull;

import app.codec.ByteReader;

/**
 * ATCP Event: Hub Height Changed.
 * <p>Bike's height has changed.</p>
 */
public class HubHeightChangedPacket extends EventPacket {

	private final int hubHeight;

	protected HubHeightChangedPacket(
			@NonNull final ByteReader reader,
			@NonNull final EventCode eventCode) {

		super(263, eventCode);

		// Unsigned 16-bit value in the range 0 to 65535.
		this.hubHeight = reader.readUnsignedShort();
	}

	/**
	 * Bike's hub height.
	 */
	public int getHubHeight() {
		return this.hubHeight;
	}

	@NonNull
	@Override
	public String toString() {
		return "ATCPE_HubHeightChangedPacket [" + this.hubHeight + "]";
	}
}
