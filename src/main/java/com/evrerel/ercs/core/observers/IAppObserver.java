package com.evrerel.ercs.core.observers;

import com.evrerel.ercs.core.messagemgr.IObserverBase;

//reminder:function name should include class name
public interface IAppObserver extends IObserverBase{
	/**
	 * Names carry the interface prefix so a class implementing several observers gets no clashing
	 * method names.
	 */
	void IAppObserver_PrepareExitApp();

    void IAppObserver_InitFinished();

    void IAppObserver_NetworkStateChanged(boolean ipStackReady, boolean mobileNetRemain);

    void IAppObserver_SDCardStateChanged(boolean mounted);

    void IAppObserver_OnBackground();

    void IAppObserver_OnForeground();

    void IAppObserver_OnLowMemory();

    // Notifies that the database is being changed, so it should be closed and reopened.
    void IAppObserver_OnUpdateDatabase();
}
