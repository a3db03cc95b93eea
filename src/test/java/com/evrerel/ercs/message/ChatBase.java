package com.evrerel.ercs.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.app.Dialog;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.contact.activity.ContactsDetailActivity;
import com.evrerel.ercs.desktop.LoginActivity;
import com.evrerel.ercs.desktop.MainTabActivity;
import com.evrerel.ercs.manager.XmppConnectionManager;
import com.evrerel.ercs.message.ui.MessageActivity;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.smackx.XMPPLoginConfig;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import stubs.backend.BackendServer;

/** A seed user of company 1001 logged in from the login screen, the backend stand-in and prosody, and plain Smack clients as the other parties. */
public abstract class ChatBase {
    public static final int XMPP_PORT = Integer.getInteger("xmpp.port", 5222);
    public static final String PASSWORD = "abc123", GID = "2100100001";
    protected static BackendServer server;
    protected RCSApp app;
    private ServiceController<MessageReceiveService> service;
    private final List<XMPPTCPConnection> peers = new ArrayList<>();

    @BeforeClass
    public static void startServers() throws Exception {
        try {
            new Socket("127.0.0.1", XMPP_PORT).close();
        } catch (Exception notRunning) {
            ProcessBuilder pb = new ProcessBuilder(new File("stubs/prosody/run.sh").getAbsolutePath(), "start").inheritIO();
            pb.environment().put("PROSODY_PORT", String.valueOf(XMPP_PORT));
            assertEquals(0, pb.start().waitFor());
        }
        System.setProperty("xmpp.port", String.valueOf(XMPP_PORT));
        server = BackendServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUpApp() {
        app = RCSApp.getInstance();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        ShadowChoreographer.setPaused(true);
        app.getContentResolver().acquireContentProviderClient(RcsContract.AUTHORITY).close();
        ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mSystemContext", app.getBaseContext());
        RCSApp.isAPPFirstRun = true;
        XMPPLoginConfig.getInstance().setEasHost("127.0.0.1:" + server.getPort());
    }

    @After
    public void tearDownApp() throws Exception {
        for (XMPPTCPConnection c : peers) c.disconnect();
        if (service != null) service.destroy();
        XmppConnectionManager.getInstance().destroyConnection();
        RCSApp.isReceiveServiceRunning = false;
    }

    public static String imacct(String phone) {
        return "+86" + phone + "_" + GID;
    }

    public static String jid(String phone) {
        return imacct(phone) + "@127.0.0.1";
    }

    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            idle(100);
            Thread.sleep(100);
        }
        assertTrue(done.call());
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The next activity the app starts that the predicate wants (others are skipped). */
    public Intent started(Predicate<Intent> wanted) throws Exception {
        Intent[] found = {null};
        waitFor(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && wanted.test(i)) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    public static Predicate<Intent> screen(Class<?> c) {
        return i -> i.getComponent() != null && c.getName().equals(i.getComponent().getClassName());
    }

    /** Builds and shows the next started activity of that class. */
    public <T extends Activity> T open(Class<T> c) throws Exception {
        return Robolectric.buildActivity(c, started(screen(c))).setup().get();
    }

    /** Logs in from the login screen; returns the main screen it opens, once the directory is in. */
    public MainTabActivity login(String phone) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_username)).setText(phone);
        ((EditText) activity.findViewById(R.id.et_password)).setText(PASSWORD);
        activity.findViewById(R.id.bt_login).performClick();
        Intent started = shadowOf(activity).getNextStartedService();
        if (started != null) {
            service = Robolectric.buildService(MessageReceiveService.class, started).create().startCommand(0, 1);
        }
        MainTabActivity main = open(MainTabActivity.class);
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

    private XMPPTCPConnection client() throws Exception {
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
        ack.addExtension(new com.evrerel.ercs.smack.packet.MessageDeliveryReceipt(id));
        return ack;
    }

    public static PacketCollector chats(XMPPTCPConnection c) {
        return c.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
    }

    /** The message rows matching the selection, each as its columns. */
    public List<ContentValues> rows(String selection, String... args) {
        List<ContentValues> list = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(RcsContract.Message.CONTENT_URI, null, selection, args, "_id")) {
            while (c != null && c.moveToNext()) {
                ContentValues v = new ContentValues();
                android.database.DatabaseUtils.cursorRowToContentValues(c, v);
                list.add(v);
            }
        }
        return list;
    }

    public static boolean shown(Activity a, int id) {
        View v = a.findViewById(id);
        return v.getVisibility() == View.VISIBLE;
    }

    public static View find(View v, Predicate<View> wanted) {
        if (wanted.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), wanted);
            if (found != null) return found;
        }
        return null;
    }

    public static Predicate<View> text(String s) {
        return v -> v instanceof TextView && v.getVisibility() == View.VISIBLE && s.contentEquals(((TextView) v).getText());
    }

    /** A view in the latest dialog, if it is showing. */
    public static View inLatestDialog(Predicate<View> wanted) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : find(d.getWindow().getDecorView(), wanted);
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
