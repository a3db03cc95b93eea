/*
 * Maps each message identifier to the observer interface that handles it, through an abstract
 * getObserverClass that every constant overrides; OBSERVER_ID_RESERVE returns null instead of a
 * class.
 */
package com.evrerel.ercs.core.messagemgr;

import com.evrerel.ercs.core.observers.IAppObserver;
import com.evrerel.ercs.core.observers.IContactObserver;

public enum MessageID {
	
	OBSERVER_ID_RESERVE
	{
	    public Class<? extends IObserverBase> getObserverClass()
	    {
	        return null;
	    }
	},
	
	OBSERVER_APP
	{
	    public Class<? extends IObserverBase> getObserverClass()
	    {
	        return IAppObserver.class;
	    }
	},
	
	OBSERVER_CONTACT
	{
	    public Class<? extends IObserverBase> getObserverClass()
	    {
	        return IContactObserver.class;
	    }
	};

    abstract Class<? extends IObserverBase> getObserverClass();
}
