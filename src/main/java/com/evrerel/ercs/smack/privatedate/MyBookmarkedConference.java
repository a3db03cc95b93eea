/*
 * Extends Smack's bookmarked conference with one extra field, the chairman, which starts null
 * until setChairman is called; both constructors only pass their arguments to the superclass.
 */
package com.evrerel.ercs.smack.privatedate;

import org.jivesoftware.smackx.bookmarks.BookmarkedConference;

public class MyBookmarkedConference extends BookmarkedConference {
	private String chairman = null;

	public MyBookmarkedConference(String jid) {
		super(jid);
	}
	
	public MyBookmarkedConference(String name, String jid, boolean isAutoJoin, String nickname, String password) {
		super(name, jid, isAutoJoin, nickname, password);
	}
	
	/**
	 * 获取会务组主席
	 * @return
	 */
	public String getChairman() {
		return chairman;
	}

	/**
	 * 设置会议专有信息，会务组主席
	 * @param chairman
	 */
	public void setChairman(String chairman) {
		this.chairman = chairman;
	}
}
