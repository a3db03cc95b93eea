/*
 * Declares two contact-loading callbacks, one for the first load finishing and one for a load
 * finishing.
 */
package com.evrerel.ercs.core.observers;

import com.evrerel.ercs.core.messagemgr.IObserverBase;

public interface IContactObserver extends IObserverBase {
	
	void IContactObserver_FirstLoadFinish();
	void IContactObserver_LoadFinish();
}
