/*
 * Callback interface for contact changes and for the end of a contact load, which reports its
 * result.
 */
package com.evrerel.ercs.contact;

/**
 * 通讯录加载/变化监听
 */
public interface ContactsListener {

	enum LoadResult {
		SUCCESS, FAILED, REFRESH
	}

	void contactsChange();

	void loadFinished(LoadResult result);
}
