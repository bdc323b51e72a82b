/*
 * Holds the WCCP reply to an init request as a connection packet of type 96; getOpcode builds that
 * request as the INIT opcode followed by the role's byte code, with no connection id.
 */
package wccp;

import androidx.annotation.NonNull;

import app.device.api.DeviceConnection;

/**
 * Represents the response to the WCCP connection init request.
 */
public class ConnectionInitPacket extends ConnectionPacket {

	public ConnectionInitPacket(@NonNull final ResponseCode rspCode, final int connectionId) {

		super(96, rspCode, connectionId);
	}

	public static byte[] getOpcode(@NonNull final DeviceConnection.ConnectionRole connectionRole) {

		return new byte[] { Opcodes.INIT, connectionRole.getCode()};
	}

	@NonNull
	@Override
	public String toString() {
		return "WCCPR_ConnectionInitPacket [getRspCode()=" + this.getRspCode() + ", getConnectionId()=" + this.getConnectionId() + "]";
	}
}
