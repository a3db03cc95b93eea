package com.evrerel.ercs.message;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.contact.SignedInUser;
import com.evrerel.ercs.contact.activity.ContactsDetailActivity;
import com.evrerel.ercs.desktop.MainTabActivity;
import com.evrerel.ercs.message.ui.MessageActivity;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.smack.packet.MessageDeliveryReceipt;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.junit.After;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** A seed user of company 1001 in the app, and plain Smack clients as the other parties. */
public abstract class ChatBase extends SignedInUser {
    public static final String GID = "2100100001";
    private final List<XMPPTCPConnection> peers = new ArrayList<>();

    @After
    public void disconnectPeers() throws Exception {
        for (XMPPTCPConnection c : peers) c.disconnect();
        if (MessageService.getService() != null) {
            MessageService.getService().setCurrentRecipient(null); // the test's chat screens stop with it
        }
    }

    public static String imacct(String phone) {
        return "+86" + phone + "_" + GID;
    }

    public static String jid(String phone) {
        return imacct(phone) + "@127.0.0.1";
    }

    /** Logs in from the login screen; returns the main screen once the directory and the message service are in. */
    public MainTabActivity login(String phone) throws Exception {
        MainTabActivity main = login(phone, PASSWORD);
        waitFor(() -> ContactsUtil.getInstance(app).getContactByImacct(imacct("13800000004")) != null
                && MessageService.getService() != null);
        return main;
    }

    /** The contact's detail screen (as the directory opens it), then its chat button: the chat screen. */
    public MessageActivity chatWith(String phone) throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ContactsDetailActivity.startFromChat(from, ContactsUtil.getInstance(app).getContactByImacct(imacct(phone)), null);
        ContactsDetailActivity detail = Robolectric.buildActivity(ContactsDetailActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        detail.findViewById(R.id.contactdetail_phone_msg_goto_layout).performClick();
        return open(MessageActivity.class);
    }

    /** Types the text into the chat screen and taps send. */
    public static void type(MessageActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText(text);
        chat.findViewById(R.id.btn_send).performClick();
    }

    /** Another seed user on a plain Smack client that answers XEP-0184 receipt requests. */
    public XMPPTCPConnection peer(String phone) throws Exception {
        XMPPTCPConnection c = client();
        DeliveryReceiptManager.getInstanceFor(c).enableAutoReceipts();
        c.login(imacct(phone), PASSWORD, "peer");
        return c;
    }

    /** Another seed user on a client that acknowledges each message to the server, as the app does (urn:cmcc:xmpp:receipts). */
    public XMPPTCPConnection appLikePeer(String phone) throws Exception {
        XMPPTCPConnection c = client();
        c.addPacketListener(p -> c.sendPacket(ack(p.getPacketID())), new MessageTypeFilter(Message.Type.chat));
        c.login(imacct(phone), PASSWORD, "peer");
        return c;
    }

    /** Another seed user's connection, not yet logged in. */
    XMPPTCPConnection client() throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", XMPP_PORT);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPTCPConnection c = new XMPPTCPConnection(config);
        c.connect();
        peers.add(c);
        return c;
    }

    /** The acknowledgement the app sends the server for a message it got. */
    public static Message ack(String id) {
        Message ack = new Message("127.0.0.1");
        ack.addExtension(new MessageDeliveryReceipt(id));
        return ack;
    }

    /** The next message the collector gets, the app's main thread running meanwhile. */
    public static Message next(PacketCollector c) throws Exception {
        Message[] got = {null};
        waitFor(() -> got[0] != null || (got[0] = (Message) c.pollResult()) != null);
        return got[0];
    }

    public static PacketCollector messages(XMPPTCPConnection c, Message.Type type) {
        return c.createPacketCollector(new MessageTypeFilter(type));
    }

    /** The message rows matching the selection, each as its columns. */
    public List<ContentValues> rows(String selection, String... args) {
        List<ContentValues> list = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(RcsContract.Message.CONTENT_URI, null, selection, args, "_id")) {
            while (c != null && c.moveToNext()) {
                ContentValues v = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, v);
                list.add(v);
            }
        }
        return list;
    }

    public static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The chat screen's row that shows the text, as the list's adapter makes it; null if none. */
    public static View bubble(MessageActivity chat, String shown) {
        ListView list = chat.findViewById(R.id.list_message);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (find(row, text(shown)) != null) return row;
        }
        return null;
    }

    public static <T extends View> T child(ViewGroup g, Class<T> c) {
        for (int i = 0; i < g.getChildCount(); i++) if (c.isInstance(g.getChildAt(i))) return c.cast(g.getChildAt(i));
        return null;
    }
}
