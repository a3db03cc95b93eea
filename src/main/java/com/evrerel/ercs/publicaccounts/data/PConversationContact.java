/*
 * One entry of the public-account conversation list: row id, account uuid, display name, logo,
 * hide flag, last message text, unread count and date. The accessors only read and write the
 * fields, with no checks.
 */
package com.evrerel.ercs.publicaccounts.data;

public class PConversationContact {
	/**
	 * The int row id has the same type as the conversation id that
	 * PublicAccountsDAO.getPConversationId returns and updatePConversation takes.
	 */
	private int _id;
	private String _pa_uuid;
	private String _name;
	private String _logo;
	private String _hide;
	private String _msg_content;
	/**
	 * An int, so an entry that is never set reads as 0 rather than null.
	 */
	private int _unread_count;
	private String _date;
	
	
	public String get_name() {
		return _name;
	}
	public void set_name(String _name) {
		this._name = _name;
	}
	public String get_logo() {
		return _logo;
	}
	public void set_logo(String _logo) {
		this._logo = _logo;
	}
	public int get_id() {
		return _id;
	}
	public void set_id(int _id) {
		this._id = _id;
	}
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
	public int get_unread_count() {
		return _unread_count;
	}
	public void set_unread_count(int _unread_count) {
		this._unread_count = _unread_count;
	}
	public String get_date() {
		return _date;
	}
	public void set_date(String _date) {
		this._date = _date;
	}
	
	
	
}
