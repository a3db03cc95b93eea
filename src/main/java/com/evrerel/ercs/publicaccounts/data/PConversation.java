/*
 * Plain holder for one public-account conversation row, with every field stored as a String. That
 * includes the hide flag, the unread count and the date, so callers parse them themselves.
 */
package com.evrerel.ercs.publicaccounts.data;

public class PConversation {
	private String _pa_uuid;
	private String _hide;
	private String _msg_content;
	/**
	 * Kept as text, unlike the int count in PConversationContact; turning it into a number throws
	 * on non-numeric text.
	 */
	private String _unread_count;
	private String _date;
	
	
	public String get_pa_uuid() {
		return _pa_uuid;
	}
	public void set_pa_uuid(String _pa_uuid) {
		this._pa_uuid = _pa_uuid;
	}
	public String get_hide() {
		return _hide;
	}
	public void set_hide(String _hide) {
		this._hide = _hide;
	}
	public String get_msg_content() {
		return _msg_content;
	}
	public void set_msg_content(String _msg_content) {
		this._msg_content = _msg_content;
	}
	public String get_unread_count() {
		return _unread_count;
	}
	public void set_unread_count(String _unread_count) {
		this._unread_count = _unread_count;
	}
	public String get_date() {
		return _date;
	}
	public void set_date(String _date) {
		this._date = _date;
	}
	
}
