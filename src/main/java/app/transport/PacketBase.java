/*
 * Abstract packet base whose constructor only hands its type code to the app.packet.Packet
 * superclass.
 */
package app.transport;

import app.packet.Packet;

public abstract class PacketBase extends Packet {
public PacketBase(int type) {
	super(type);
}
}
