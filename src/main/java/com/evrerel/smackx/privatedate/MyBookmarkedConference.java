/*
 * Adds a chairman field to a bookmarked conference. Both constructors pass straight through to the
 * parent and leave chairman null until setChairman is called.
 */
package com.evrerel.smackx.privatedate;

import org.jivesoftware.smackx.bookmarks.BookmarkedConference;

/**
 * 群组扩展
 */
public class MyBookmarkedConference extends BookmarkedConference {

    public MyBookmarkedConference(String jid) {
        super(jid);
    }

    public MyBookmarkedConference(String name, String jid, boolean autoJoin, String nickname, String password) {
        super(name, jid, autoJoin, nickname, password);
    }

    /** 主持人 */
    private String chairman = null;

    public String getChairman() {
        return chairman;
    }

    public void setChairman(String chairman) {
        this.chairman = chairman;
    }
}
