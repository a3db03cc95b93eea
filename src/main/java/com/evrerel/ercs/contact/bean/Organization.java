/*
 * Plain holder of id, name and parentId, each starting as an empty string.
 */
package com.evrerel.ercs.contact.bean;

public class Organization {
	public String id = "";
	public String name = "";
	public String parentId = "";
}
