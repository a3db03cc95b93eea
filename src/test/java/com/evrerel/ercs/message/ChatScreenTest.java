/*
 * Drives the chat screen opened from a contact's detail. One typed message is checked in the
 * message table and at a plain Smack peer, then the attach, emoticon and voice-mode buttons are
 * pressed, with the visibility of each panel read after each press. The peer's collector is made
 * before login so that it is already listening when the app sends.
 */
package com.evrerel.ercs.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.message.ui.MessageActivity;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chat screen's input bar and panels, from a contact's detail. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest extends ChatBase {

    @Test
    public void typedTextIsStoredAndSentAndThePanelsOpenFromTheirButtons() throws Exception {
        PacketCollector peer = messages(peer("13800000004"), Message.Type.chat);
        login("13800000003");
        MessageActivity chat = chatWith("13800000004");
        assertFalse(shown(chat, R.id.btn_send));
        type(chat, "你好");
        // Sending clears the input at once, so this is checked with no wait, before the row or the
        // peer have seen the message.
        assertEquals("", ((EditText) chat.findViewById(R.id.et_sendmessage)).getText().toString());
        // The row is written asynchronously, so the test polls until exactly one row with that
        // text has status 2.
        waitFor(() -> rows("_content = ? AND _status = 2", "你好").size() == 1);
        // nextResult returns null after 5000 ms, so a message that never arrives fails on the
        // getBody call below.
        Message got = (Message) peer.nextResult(5000);
        assertEquals("你好", got.getBody());

        chat.findViewById(R.id.msg_btn_send_file).performClick();
        idle(200);
        assertTrue(shown(chat, R.id.ll_btn_container) && shown(chat, R.id.letter_layout));

        chat.findViewById(R.id.iv_emoticons_normal).performClick();
        idle(200);
        assertTrue(shown(chat, R.id.ll_face_container) && shown(chat, R.id.iv_emoticons_checked));
        // Opening the emoticons hides the attach panel that was opened just before, so the two
        // panels are not shown together.
        assertFalse(shown(chat, R.id.ll_btn_container));
        GridView smileys = child((ViewGroup) chat.findViewById(R.id.ll_face_container), GridView.class);
        assertNotNull(smileys);
        // Clicking the first smiley puts something into the input; only a non-zero length is
        // checked, not the exact text.
        smileys.performItemClick(null, 0, 0);
        assertTrue(((EditText) chat.findViewById(R.id.et_sendmessage)).getText().length() > 0);
        chat.findViewById(R.id.message_emoji_new).performClick(); // the second page replaces the first
        assertEquals(1, ((ViewGroup) chat.findViewById(R.id.ll_face_container)).getChildCount() - 1);

        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("");
        assertTrue(shown(chat, R.id.btn_set_mode_voice));
        chat.findViewById(R.id.btn_set_mode_voice).performClick();
        assertTrue(shown(chat, R.id.btn_press_to_speak) && shown(chat, R.id.btn_set_mode_keyboard));
        // Voice mode hides both the text field's layout and the emoticon panel that was still
        // open.
        assertFalse(shown(chat, R.id.edittext_layout) || shown(chat, R.id.ll_face_container));
        chat.findViewById(R.id.btn_set_mode_keyboard).performClick();
        assertTrue(shown(chat, R.id.edittext_layout));
    }
}
