/*
 * A serializable holder for one contact's fields. Every string defaults to empty. toString prints
 * only some of the fields and leaves out pinyin, organizationName, lookupType, actionType and
 * lookupKey.
 */
package com.cmcc.eas;

import java.io.Serializable;

public class AuthnContactInfo implements Serializable {
	/**
	 * Kept fixed so that serialized instances stay compatible when the class changes.
	 */
	private static final long serialVersionUID = 1L;
	public String name = "";
	public String uid = "";
	public String tele = "";
	public String pinyin = "";
	public String organization_path = "";
	public String organizationName = "";
	public String imag = "";
	public String imacct = "";
	public String email = "";
	public String position = "";
	public String shortnum = "";
	public int weight = 0;
	public int lookupType;
	public int actionType;

	public String lookupKey = "";

	@Override
	public String toString() {
		return "ContactInfo [name=" + name + ", uid=" + uid + ", tele=" + tele + ", organization_path="
				+ organization_path + ", imag=" + imag + ", email=" + email + ", imacct=" + imacct + ", position="
				+ position + ", shortnum=" + shortnum + ", weight=" + weight + "]";
	}
}
