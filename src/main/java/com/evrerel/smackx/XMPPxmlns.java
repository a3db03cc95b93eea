/*
 * Holds the public-account XML namespace, the same value as GlobalParas.PUBLIC_ACCOUNT_XMLNS; the
 * private constructor prevents instances.
 */
package com.evrerel.smackx;

public class XMPPxmlns {

	public static final String PUBLIC_ACCOUNT_XMLNS = "http://jabber.org/protocol/pubacct";
	
	private XMPPxmlns() {
		super();
	}
	
	
}
