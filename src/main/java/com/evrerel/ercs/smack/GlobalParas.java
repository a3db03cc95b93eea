/*
 * Shared string constants: an entity configuration name, a public-account service name and a
 * public-account namespace.
 */
package com.evrerel.ercs.smack;

public class GlobalParas {
	public static final String CMCC_ENTITY_CONFIGURATION = "CMCC Entity Configuration";
	public static final String PUBLIC_ACCOUNT_SERVICE = "Public_Account_Service";
	public static final String PUBLIC_ACCOUNT_XMLNS = "http://jabber.org/protocol/pubacct";
}
