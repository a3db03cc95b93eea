/*
 * Shared string constants naming two services and the XML namespace of the public-account
 * protocol.
 */
package com.evrerel.smackx;

public class GlobalParas {
	public static final String CMCC_ENTITY_CONFIGURATION = "CMCC Entity Configuration";
	public static final String PUBLIC_ACCOUNT_SERVICE = "Public_Account_Service";
	public static final String PUBLIC_ACCOUNT_XMLNS = "http://jabber.org/protocol/pubacct";
}
