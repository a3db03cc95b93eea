/*
 * Checks the long-press menu on chat bubbles. Copying puts the body on the clipboard and shows a
 * toast. Forwarding goes through the contact picker and must reach a second peer. Deleting removes
 * both the stored row and the bubble. The three actions run in one test on one chat, in that
 * order, so deletion comes last and the forwarded message is the user's own reply.
 */
package com.evrerel.ercs.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.activity.SelectContactTreeActivity;
import com.evrerel.ercs.message.ui.MessageActivity;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A bubble's long-press menu: copy, delete, forward. */
@RunWith(RobolectricTestRunner.class)
public class MessageMenuTest extends ChatBase {

    /**
     * Long-presses the text view inside the bubble showing that text. It then takes the newest
     * dialog's ListView as the menu and clicks the entry whose adapter item equals the label.
     * Labels are compared with equals, so they must match exactly, and an absent label fails the
     * test instead of clicking nothing.
     */
    static void longPress(MessageActivity chat, String shown, String item) {
        find(bubble(chat, shown), text(shown)).performLongClick();
        ListView menu = (ListView) inLatestDialog(v -> v instanceof ListView);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (item.equals(menu.getAdapter().getItem(i))) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    @Test
    public void aBubbleIsCopiedDeletedAndForwarded() throws Exception {
        XMPPTCPConnection liu = appLikePeer("13800000004"), chen = appLikePeer("13800000005");
        // The second peer's chats are collected from the start, so the forwarded message is
        // caught.
        PacketCollector toChen = messages(chen, Message.Type.chat);
        login("13800000003");
        MessageActivity chat = chatWith("13800000004");
        Message m = new Message(jid("13800000003"), Message.Type.chat);
        m.setBody("周五前交方案");
        liu.sendPacket(m);
        waitFor(() -> bubble(chat, "周五前交方案") != null);

        longPress(chat, "周五前交方案", chat.getString(R.string.menu_copy_message));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("周五前交方案", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(chat.getString(R.string.copyed), ShadowToast.getTextOfLatestToast());

        // The user's own reply is the message later forwarded.
        type(chat, "好的");
        waitFor(() -> bubble(chat, "好的") != null);
        longPress(chat, "好的", chat.getString(R.string.menu_forward_message));
        SelectContactTreeActivity select = open(SelectContactTreeActivity.class);
        ListView departments = select.findViewById(R.id.department_list);
        // Search only after the department tree has loaded.
        waitFor(() -> departments.getAdapter() != null && departments.getAdapter().getCount() > 0);
        ((EditText) select.findViewById(R.id.contact_list_select_search_input)).setText("cj");
        // Typing the initials must narrow the results to exactly one contact with the expected
        // name.
        ListView results = select.findViewById(R.id.search_tree_list);
        waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1
                && "陈静".equals(((ContactInfo) results.getAdapter().getItem(0)).name));
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        select.findViewById(R.id.contacts_ok_btn_layout).performClick();
        // Gives the forward time to go out before the next screen is taken.
        idle(500);
        open(MessageActivity.class);
        // The second peer must receive the reply's body unchanged.
        assertEquals("好的", next(toChen).getBody());

        longPress(chat, "周五前交方案", chat.getString(R.string.menu_delete_message));
        // Deletion asks for confirmation; its button is found by the string resource's text.
        inLatestDialog(text(chat.getString(R.string.chatting_delete))).performClick();
        // The row must leave the table first, then the bubble must leave the list.
        waitFor(() -> rows("_content = ?", "周五前交方案").isEmpty());
        waitFor(() -> bubble(chat, "周五前交方案") == null);
    }
}
