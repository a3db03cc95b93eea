/*
 * Keeps outgoing chat and group-chat messages that failed to send in two private SharedPreferences
 * files, one entry per message, keyed by packet ID with the message's XML as the value. The put
 * and delete methods write or remove that entry and commit at once. The two get methods read every
 * stored entry back and rebuild Message objects through resolveMessage. A message therefore stays
 * stored until deleteChatMessage or deleteGroupChatMessage is called with the same packet ID.
 */
package com.evrerel.ercs.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.evrerel.ercs.RCSApp;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.evrerel.ercs.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 发送失败的message 保存在sp
 */
public class FailMessageManager {
    /**
     * Both preference files are opened when the class is first loaded, so RCSApp.getInstance()
     * must already return the application by then.
     */
    private static final SharedPreferences spChat = RCSApp.getInstance().getSharedPreferences("rcs_preferences_chat_messages", Context.MODE_PRIVATE);
    private static final SharedPreferences spGroupChat = RCSApp.getInstance().getSharedPreferences("rcs_preferences_groupchat_messages", Context.MODE_PRIVATE);
    private static final String RCS_PREFERENCES_CHAT_MESSAGE = "rcs_preferences_chat_messages";
    private static final String RCS_PREFERENCES_GROUPCHAT_MESSAGE = "rcs_preferences_groupchat_messages";
    private static FailMessageManager instance;

    /**
     * Lazily creates the single shared instance under a class lock; every call after the first
     * returns the same object.
     */
    public static FailMessageManager getInstance() {
        synchronized (FailMessageManager.class) {
            if (instance == null) {
                instance = new FailMessageManager();
            }
        }
        return instance;
    }

    public void putChatMessage(Message message) {
        // The packet ID is the key, so storing a message whose ID is already present replaces the
        // earlier XML; commit() writes to disk before returning.
        spChat.edit().putString(message.getPacketID(), message.toXML().toString()).commit();
    }

    public void putGroupChatMessage(Message message) {
        spGroupChat.edit().putString(message.getPacketID(), message.toXML().toString()).commit();
    }

    public void deleteChatMessage(Message message) {
        spChat.edit().remove(message.getPacketID()).commit();
    }

    public void deleteGroupChatMessage(Message message) {
        spGroupChat.edit().remove(message.getPacketID()).commit();
    }

    public List<Message> getChatMessages() {
        List<Message> mList = new ArrayList<>();
        // The map gives no ordering guarantee, so the returned list does not keep the order in
        // which messages were stored.
        Map<String, String> map = (HashMap<String, String>) spChat.getAll();
        Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            Message message = resolveMessage(entry.getValue());
            // Entries whose XML cannot be parsed stay in storage but are skipped here.
            if (message != null) {
                mList.add(message);
            }
        }
        return mList;
    }

    public List<Message> getGroupChatMessages() {
        List<Message> mList = new ArrayList<>();
        Map<String, String> map = (HashMap<String, String>) spGroupChat.getAll();
        Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            Message message = resolveMessage(entry.getValue());
            if (message != null) {
                mList.add(message);
            }
        }
        return mList;
    }

    /**
     * Walks parse events until the first start tag named message and hands the parser to Smack's
     * message parser from there; returns null if the document has no such element or if parsing
     * throws.
     */
    private Message resolveMessage(String xml) {
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new StringReader(xml));
            int eventType = parser.getEventType();
            while ((eventType != XmlPullParser.END_DOCUMENT)) {
                if(eventType == XmlPullParser.START_TAG){
                    if(parser.getName().equals("message")){
                        Message message = Message.of(PacketParserUtils.parseMessage(parser));
                        return message;
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
