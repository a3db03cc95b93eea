/*
 * Keeps one process-wide, in-memory map from integer ids to Conversation objects, created lazily
 * by getInstance and backed by a SparseArray. Callers put, fetch, delete or add only if absent.
 * init and release both just empty the map.
 */
package com.evrerel.ercs.message;

import android.content.Context;
import android.util.SparseArray;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.util.MyLogger;

public class ConversationCache {

    private static final MyLogger logger = MyLogger.getLogger("XXX");

    private SparseArray<Conversation> mArray;

    private Context mContext = null;

    private static ConversationCache sCache = null;

    private ConversationCache() {
        // 64 is only the starting capacity; the array grows as keys are added.
        mArray = new SparseArray<Conversation>(64);
        mContext = RCSApp.getInstance();
    }

    public void init() {
        mArray.clear();
    }

    public void release() {
        mArray.clear();
    }

    public static ConversationCache getInstance() {
        if (null == sCache) {
            sCache = new ConversationCache();
        }
        return sCache;
    }

    public void putConversation(int key, Conversation con) {
        mArray.put(key, con);
    }

    public void deleteConversation(int key) {
        mArray.delete(key);
    }

    public Conversation getConversation(int key) {
        return mArray.get(key);
    }

    public void saveConversationIfNotExist(Conversation conv) {
        // Keyed by conv.getId(); an existing entry under that id is kept, so the first
        // Conversation stored for an id wins.
        if (mArray.get(conv.getId()) == null) {
            mArray.put(conv.getId(), conv);
        }
    }

}
