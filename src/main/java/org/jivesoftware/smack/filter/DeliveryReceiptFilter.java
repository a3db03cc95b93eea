/*
 * Accepts a packet only when Packets.getExtension finds in it an extension matching the element
 * name, namespace and packet ID given at construction.
 */
package org.jivesoftware.smack.filter;

import com.evrerel.ercs.smack.Packets;

import org.jivesoftware.smack.packet.Packet;

public class DeliveryReceiptFilter implements PacketFilter {

	private String namespace;
	private String elementName;
	private String packetId;
	
	/**
	 * Argument order is element name first, then namespace.
	 */
	public DeliveryReceiptFilter(String elementName, String namespace,
			String packetId) {
		this.elementName = elementName;
		this.namespace = namespace;
		this.packetId = packetId;
	}
	
	@Override
	public boolean accept(Packet packet) {
		return (Packets.getExtension(packet, elementName, namespace, packetId) != null);
	}

}
