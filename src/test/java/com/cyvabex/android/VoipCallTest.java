/*
 * Drives outgoing VoIP calls through the UI under Robolectric and checks the call records they
 * leave in the message provider. One backend server and the XMPP server are started once for the
 * class. Each test logs in a fresh seed user and logs it out afterwards. detail() opens the second
 * seed contact's detail screen and waits for the call delegate to report logged in. call() taps a
 * call button, confirms the dialog, talks and hangs up. lastRecord() reads back the newest record
 * of a content type.
 */
package com.cyvabex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evrerel.ercs.LoggedIn;
import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.contact.activity.ContactsDetailActivity;
import com.evrerel.ercs.message.ui.MessageActivity;
import com.evrerel.ercs.provider.RcsContract;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubs.backend.BackendServer;

/** VoIP calls from a contact's detail (audio and video out), hang up, the call record. */
@RunWith(RobolectricTestRunner.class)
public class VoipCallTest {
    static BackendServer server;
    private LoggedIn user;

    @BeforeClass
    public static void startServers() throws Exception {
        // Starts the XMPP server only if nothing answers on its port, then a backend on a free
        // port.
        server = LoggedIn.startServers();
    }

    @AfterClass
    public static void stopServers() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // The constructor resets process-wide app state, so it must run before login.
        user = new LoggedIn(server);
        user.login("13800000001");
    }

    @After
    public void tearDown() {
        // Destroys the service, connection and user database so the next test starts clean.
        user.logout();
    }

    private Activity detail() throws Exception {
        Bundle extras = new Bundle();
        // The contact is looked up among the logged-in user's contacts and passed as the
        // "contactInfo" extra the detail screen reads.
        extras.putParcelable("contactInfo", ContactsUtil.getInstance(user.app).getContactByPhone("13800000002"));
        Activity detail = Robolectric.buildActivity(ContactsDetailActivity.class, new Intent().putExtras(extras)).setup().get();
        // Polls up to 300 rounds, each idling the main looper 100 ms and sleeping 100 ms, then
        // asserts the state.
        LoggedIn.waitFor(() -> com.cyvabex.android.util.MtcDelegate.getState() == com.cyvabex.android.util.MtcDelegate.STATE_LOGINED);
        return detail;
    }

    /** Taps the call button, confirms the mobile-data dialog, talks on the call screen, hangs up. */
    private CallActivity call(Activity from, int button) throws Exception {
        from.findViewById(button).performClick();
        // Assumed to be the mobile-data confirmation the call button just raised; its OK button
        // lets the call go on.
        Dialog notWifi = ShadowDialog.getLatestDialog();
        notWifi.findViewById(R.id.dialog_btn_ok).performClick();
        // The call screen is not launched by itself: the next started intent for CallActivity is
        // taken, skipping others, and the activity is built from it.
        CallActivity call = Robolectric.buildActivity(CallActivity.class, user.started(LoggedIn.screen(CallActivity.class))).setup().get();
        // Two seconds of looper time let the call connect, so the state below can be talking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(com.cyvabex.android.util.MtcCallDelegate.State.CALL_STATE_TALKING, TalkManager.getInstance().getCallState()); // talking
        call.findViewById(R.id.call_menu_end).performClick();
        // Lets the hang-up be processed before the screen is checked for finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(call.isFinishing());
        return call;
    }

    private String lastRecord(int contentType) {
        // Newest first by _id, so moveToFirst lands on the latest record of that content type; the
        // cursor is closed on return.
        try (Cursor c = user.app.getContentResolver().query(RcsContract.Message.CONTENT_URI, new String[] {"_content", "_address"},
                "_content_type = ?", new String[] {String.valueOf(contentType)}, "_id DESC")) {
            assertTrue(c.moveToFirst());
            // The record's address must start with the called number in +86 form followed by an
            // underscore.
            assertTrue(c.getString(1).startsWith("+8613800000002_"));
            return c.getString(0);
        }
    }

    @Test
    public void audioAndVideoCallsFromTheContactDetailLeaveCallRecords() throws Exception {
        CallActivity audio = call(detail(), R.id.contactdetail_free_call_goto);
        assertEquals("李娜", ((TextView) audio.findViewById(R.id.phone_number)).getText().toString());
        // The record text is a fixed prefix followed by the duration as two digits, a colon and
        // two digits.
        assertTrue(lastRecord(RcsContract.Message.TYPE_AUDIO).matches("语音通话\\d\\d:\\d\\d"));

        // A new detail screen is opened because the first one is left behind the finished call.
        call(detail(), R.id.contactdetail_call_video_goto);
        assertTrue(lastRecord(RcsContract.Message.TYPE_VIDEO).matches("视频通话\\d\\d:\\d\\d"));
    }

    @Test
    public void audioCallFromAChatLeavesItsRecordInTheChat() throws Exception {
        detail().findViewById(R.id.contactdetail_phone_msg_goto_layout).performClick();
        // The chat screen opened from the contact detail is built from its captured start intent.
        MessageActivity chat = Robolectric.buildActivity(MessageActivity.class, user.started(LoggedIn.screen(MessageActivity.class))).setup().get();
        chat.findViewById(R.id.msg_btn_send_file).performClick(); // the "+" panel
        // Lets the tap's posted work run before the panel's visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.ll_btn_container).getVisibility());
        call(chat, R.id.btn_audio);
        assertTrue(lastRecord(RcsContract.Message.TYPE_AUDIO).matches("语音通话\\d\\d:\\d\\d"));
    }
}
