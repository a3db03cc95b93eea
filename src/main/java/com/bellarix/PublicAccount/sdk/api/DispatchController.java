/*
 * Routes asynchronous results to listeners that register a PublicAccountCallback under an int
 * callback type. Producers post a Message to getHandler(), with arg1 as the type, arg2 as the
 * result code and obj as the data map. handleMessage then passes the result to every callback
 * registered for that type. The handler is built with no Looper argument, so it runs on whichever
 * thread first calls getInstance, and that thread must have a Looper.
 */
package com.bellarix.PublicAccount.sdk.api;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;

public class DispatchController {

	private static DispatchController sInstance = null;
	/**
	 * Each type maps to a list that never holds the same callback twice. A list is kept in the map
	 * even after its last callback is removed.
	 */
	private HashMap<Integer, ArrayList<PublicAccountCallback>> mMap = new HashMap<Integer, ArrayList<PublicAccountCallback>>();
	static final String APP_ROOT_URL = "http://203.0.113.10/padata/client/msg";
	public static synchronized DispatchController getInstance() {
		if (sInstance == null) {
			sInstance = new DispatchController();
		}
		return sInstance;
	}

	// arg1 carries the callback type, arg2 the result code
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Messages with any other result code are dropped, so callbacks only ever see
			// CODE_SUCCESS or CODE_FAILED.
			if (msg.arg2 == PublicAccountCallback.CODE_SUCCESS
					|| msg.arg2 == PublicAccountCallback.CODE_FAILED) {
				dispatch(msg.arg1, msg.arg2, (HashMap) msg.obj);
			}
		}
	};

	private DispatchController() {
	}

	public void register(int CallbackType, PublicAccountCallback callback) {
		ArrayList<PublicAccountCallback> list = mMap.get(CallbackType);
		if (list == null) {
			list = new ArrayList<PublicAccountCallback>();
		}
		if (!list.contains(callback)) {
			list.add(callback);
			mMap.put(CallbackType, list);
		}
	}

	public void unregister(int CallbackType, PublicAccountCallback callback) {
		ArrayList<PublicAccountCallback> list = mMap.get(CallbackType);
		if (list != null && list.contains(callback)) {
			list.remove(callback);
			mMap.put(CallbackType, list);
		}
	}

	private void dispatch(int CallbackType, int rescode,
			HashMap<Integer, Object> data) {
		ArrayList<PublicAccountCallback> list = mMap.get(CallbackType);
		if (list != null && list.size() > 0) {
			// Iterates over a copy so that a callback can register or unregister during dispatch
			// without disturbing the loop.
			ArrayList<PublicAccountCallback> snapshot = new ArrayList<PublicAccountCallback>(list);
			for (int i = 0, size = snapshot.size(); i < size; i++) {
				PublicAccountCallback callback = snapshot.get(i);
				if (callback != null) {
					callback.loadDataCompleted(rescode, data);
				}
			}
		} else {
			return;
		}
	}

	public Handler getHandler() {
		return mHandler;
	}
}
