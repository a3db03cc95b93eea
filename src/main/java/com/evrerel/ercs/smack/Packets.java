package com.evrerel.ercs.smack;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;

/**
 * Packet look-ups the app needs beyond Smack's.
 */
public class Packets {

	/**
	 * The packet's extension with this element and namespace that answers the packet with id
	 * (a receipt: its id attribute), or null.
	 */
	public static PacketExtension getExtension(Packet packet, String elementName, String namespace, String id) {
		PacketExtension extension = packet.getExtension(elementName, namespace);
		if (extension instanceof DeliveryReceipt) {
			return id != null && id.equals(((DeliveryReceipt) extension).getId()) ? extension : null;
		}
		return extension != null && id != null && id.equals(packet.getPacketID()) ? extension : null;
	}
}
