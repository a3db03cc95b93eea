/*
 * Exercises the feather-letter flow of the chat screen against app-like peer connections. A letter
 * is opened from the chat's attachment panel, sent as a chat message carrying a LetterExtension,
 * and tracked both in the message table and in the bubble's read-status text. Read reports travel
 * as another chat message whose extension carries the original packet id with the read flag set,
 * and they run in both directions. The offline case sends to an account with no peer connection,
 * then checks the row and the bubble for the SMS-delivered state.
 */
package com.evrerel.ercs.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.featherLetter.activity.FeatherLetterActivity;
import com.evrerel.ercs.message.ui.MessageActivity;
import com.evrerel.ercs.smckx.extension.LetterExtension;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Feather letters (鸡毛信) from the chat's "+" panel: text and voice, read reports both ways, the SMS status of an offline recipient. */
@RunWith(RobolectricTestRunner.class)
public class LetterTest extends ChatBase {

    /**
     * Looks the extension up by the LetterExtension element name and namespace and returns null
     * when the message has none. It is read back as a generic DefaultPacketExtension, so its
     * fields are reached by name with getValue.
     */
    static DefaultPacketExtension letter(Message m) {
        return (DefaultPacketExtension) m.getExtension(LetterExtension.ELEMENT_NAME, LetterExtension.NAMESPACE);
    }

    /**
     * Opens the attachment panel and taps the letter entry. It then builds the activity from the
     * intent the chat tried to start, because Robolectric records started activities instead of
     * launching them.
     */
    FeatherLetterActivity openLetter(MessageActivity chat) {
        chat.findViewById(R.id.msg_btn_send_file).performClick();
        chat.findViewById(R.id.letter_layout).performClick();
        Intent intent = shadowOf(chat).getNextStartedActivity();
        return Robolectric.buildActivity(FeatherLetterActivity.class, intent).setup().get();
    }

    /**
     * Builds the answer a reader sends back: a chat message with no body whose extension names the
     * read letter by packet id and sets read to true.
     */
    static Message readReport(String packetId) {
        Message m = new Message(jid("13800000003"), Message.Type.chat);
        LetterExtension read = new LetterExtension();
        read.setId(packetId);
        read.setRead(true);
        m.addExtension(read);
        return m;
    }

    @Test
    public void aTextLetterIsSentAndShowsWhenItIsRead() throws Exception {
        XMPPTCPConnection liu = appLikePeer("13800000004");
        // The collector is registered before login, so no message to the peer is missed.
        PacketCollector toLiu = messages(liu, Message.Type.chat);
        login("13800000003");
        MessageActivity chat = chatWith("13800000004");
        FeatherLetterActivity letter = openLetter(chat);
        ((EditText) letter.findViewById(R.id.et_message)).setText("明早八点到会议室");
        letter.findViewById(R.id.btn_send).performClick();
        Message got = next(toLiu);
        assertEquals("明早八点到会议室", got.getBody());
        assertNotNull(letter(got));
        // Exactly one row must carry these values once sending finishes; a duplicate row would
        // fail the count.
        waitFor(() -> rows("_content_type = 11 AND _status = 2 AND _backup2 = '-2'").size() == 1);
        // Until a report arrives, the bubble's status reads 未读.
        waitFor(() -> "未读".equals(((TextView) bubble(chat, "明早八点到会议室").findViewById(R.id.tv_read_statu)).getText().toString()));

        liu.sendPacket(readReport(got.getPacketID())); // 刘洋 reads it
        // The report carries the stored letter's packet id, which must flip the same bubble to 已读.
        waitFor(() -> "已读".equals(((TextView) bubble(chat, "明早八点到会议室").findViewById(R.id.tv_read_statu)).getText().toString()));
    }

    @Test
    public void aVoiceLetterGoesUpAndAReceivedLetterIsReportedRead() throws Exception {
        XMPPTCPConnection liu = appLikePeer("13800000004");
        PacketCollector toLiu = messages(liu, Message.Type.chat);
        login("13800000003");
        MessageActivity chat = chatWith("13800000004");
        FeatherLetterActivity letter = openLetter(chat);
        letter.findViewById(R.id.tab_rb_voice).performClick();
        View talk = letter.findViewById(R.id.btn_press_to_speak);
        // ACTION_DOWN and ACTION_UP at the same point, 1.5 real seconds apart, stand for holding
        // the talk button while speaking.
        talk.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        Thread.sleep(1500);
        talk.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        letter.findViewById(R.id.btn_send).performClick();
        Message voice = next(toLiu);
        assertNotNull(letter(voice));
        // A voice letter also carries the file-message extension, whose fileType field must be
        // "2".
        assertEquals("2", ((DefaultPacketExtension) voice.getExtension("x", "jabber:x:fileMessageExtention")).getValue("fileType"));

        Message incoming = new Message(jid("13800000003"), Message.Type.chat);
        incoming.setBody("收到，准时到");
        LetterExtension mark = new LetterExtension();
        // The incoming letter's extension carries only a corporation name, with no id or read
        // flag.
        mark.setCorporation("星河科技有限公司");
        incoming.addExtension(mark);
        liu.sendPacket(incoming);
        waitFor(() -> bubble(chat, "收到，准时到") != null); // shown in the open chat: read
        // Because the chat is open when the letter arrives, the app must send back a report whose
        // letter ID equals the incoming packet id.
        Message report = next(toLiu);
        assertEquals(incoming.getPacketID(), letter(report).getValue(LetterExtension.ID));
    }

    @Test
    public void aLetterToSomeoneOfflineShowsItWentBySms() throws Exception {
        // No peer connection is opened for this recipient, so it stays offline.
        login("13800000003");
        MessageActivity chat = chatWith("13800000005");
        FeatherLetterActivity letter = openLetter(chat);
        ((EditText) letter.findViewById(R.id.et_message)).setText("请尽快回电");
        letter.findViewById(R.id.btn_send).performClick();
        // The offline letter's row must have _backup4 '-2', and its bubble must then read 送达.
        waitFor(() -> rows("_content_type = 11 AND _backup4 = '-2'").size() == 1);
        waitFor(() -> "送达".equals(((TextView) bubble(chat, "请尽快回电").findViewById(R.id.tv_read_statu)).getText().toString()));
    }
}
