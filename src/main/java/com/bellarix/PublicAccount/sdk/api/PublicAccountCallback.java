/*
 * Listener contract for results. The TAG constants are distinct ints from 1001 to 1014, all above
 * TAG_BASE at 1000, and CODE_SUCCESS and CODE_FAILED are the two result codes.
 */
package com.bellarix.PublicAccount.sdk.api;

import java.util.HashMap;

public interface PublicAccountCallback {

	static final int CODE_SUCCESS = 100;
	static final int CODE_FAILED = 101;
	
	
	static final int TAG_GET_PUBLIC_LIST = 1001;
	static final int TAG_GET_PUBLIC_DETAIL = 1002;
	static final int TAG_GET_SUBSCRIBE_PUBLIC_LIST = 1003;
	static final int TAG_ADD_SUBSCRIBE = 1004;
	static final int TAG_ADD_SUBSCRIBE_ACCOUNT = 1005;
	static final int TAG_CANCEL_SUBSCRIBE = 1006;
	static final int TAG_CANCEL_SUBSCRIBE_ACCOUNT = 1007;
	static final int TAG_GET_PRE_MESSAGE = 1008;
	static final int TAG_GET_PRE_MESSAGE_ACCOUNT = 1009;
	static final int TAG_COMPLAIN_PUBLIC = 1010;
	static final int TAG_COMPLAIN_PUBLIC_ACCOUNT = 1011;
	static final int TAG_GET_PUBLIC_MENU_INFO = 1012;
	static final int TAG_GET_PUBLIC_MENU_STRING = 1013;
	static final int TAG_GET_PUBLIC_MENU_ACCOUNT = 1014;
	static final int TAG_BASE = 1000;
	
	/**
	 * Called once per registered callback with the same data map. The map may be null when the
	 * posted message carried no object.
	 */
	public void loadDataCompleted(int RespCode,
			HashMap<Integer, Object> hashMap);
}
