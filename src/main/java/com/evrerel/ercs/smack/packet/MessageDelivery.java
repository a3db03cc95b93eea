/*
 * SET IQ that asks for message delivery receipts. Its child is a fixed, empty request element in
 * the receipts namespace.
 */
package com.evrerel.ercs.smack.packet;

import com.evrerel.smackx.XMPPLoginConfig;

import org.jivesoftware.smack.packet.IQ;

/**
 * 请求消息投递报告
 */
public class MessageDelivery extends IQ {

	public static final String NAMESPACE = "urn:cmcc:xmpp:receipts";
	public static final String ELEMENT = "request";

	public MessageDelivery() {
	    // The recipient is the XMPP service name configured in XMPPLoginConfig, read when the
	    // object is built.
	    this.setTo(XMPPLoginConfig.getInstance().getXmppServiceName());
		this.setType(Type.SET);
	}
	
	@Override
	public CharSequence getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<request xmlns='urn:cmcc:xmpp:receipts'/>");
		return buf.toString();
	}

}
