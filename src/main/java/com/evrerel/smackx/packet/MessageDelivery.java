/*
 * Builds a SET IQ addressed to the service name held by the login configuration singleton. Its
 * child is an empty request element in the receipts namespace, and the constructor fills in both
 * the address and the type.
 */
package com.evrerel.smackx.packet;

import com.evrerel.smackx.XMPPLoginConfig;

import org.jivesoftware.smack.packet.IQ;

public class MessageDelivery extends IQ {

    public static final String NAMESPACE = "urn:cmcc:xmpp:receipts";

    public static final String ELEMENT = "request";

    public MessageDelivery() {
        setTo(XMPPLoginConfig.getInstance().getXmppServiceName());
        setType(Type.SET);
    }

    @Override
    public CharSequence getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT).append(" xmlns='").append(NAMESPACE).append("'/>");

        return buf.toString();
    }
}
