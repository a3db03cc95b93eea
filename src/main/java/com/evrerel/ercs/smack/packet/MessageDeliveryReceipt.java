/*
 * An immutable receipt extension that holds one message id and writes it as an empty element, in
 * the namespace shared with MessageDelivery.
 */
package com.evrerel.ercs.smack.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Tells the server that the message with this id has arrived:
 * &lt;received xmlns="urn:cmcc:xmpp:receipts" id="..."/&gt; (see {@link MessageDelivery}).
 */
public class MessageDeliveryReceipt implements PacketExtension {
    public static final String NAMESPACE = MessageDelivery.NAMESPACE;
    public static final String ELEMENT = "received";
    private final String id;

    public MessageDeliveryReceipt(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        // The id is XML-escaped because it sits inside a single-quoted attribute; an id containing
        // ' would otherwise end the attribute early.
        return "<" + ELEMENT + " xmlns='" + NAMESPACE + "' id='" + StringUtils.escapeForXML(id) + "'/>";
    }
}
