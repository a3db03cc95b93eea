/*
 * Callback that hands a single string value to its implementer through onGet.
 */
package com.evrerel.ercs.featherLetter.callback;

public interface LetterCallback {
	public void onGet(String param);
}
