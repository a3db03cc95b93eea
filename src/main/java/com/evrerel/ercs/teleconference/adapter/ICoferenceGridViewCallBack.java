/*
 * Callbacks from the member grid: add a contact, or select one.
 */
package com.evrerel.ercs.teleconference.adapter;

import com.evrerel.ercs.contact.ContactInfo;

public interface ICoferenceGridViewCallBack {
	public void onAddContact();
	
	public void onSelectContact(ContactInfo contact);
}
