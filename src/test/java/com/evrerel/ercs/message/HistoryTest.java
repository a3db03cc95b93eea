/*
 * Drives the app against live XMPP peers to check how chat history arrives. Messages sent while
 * the user is signed out must land in the local message table in send order. A chat screen must
 * load the latest page and fetch older rows on pull-down. Room messages sent before login must be
 * stored too. Each test sends through a peer connection from ChatBase, then polls the table or the
 * list with waitFor, because delivery and storage run asynchronously.
 */
package com.evrerel.ercs.message;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.desktop.MainTabActivity;
import com.evrerel.ercs.message.ui.MessageActivity;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.xdata.Form;

/** History: the offline messages pulled from the history server after the count, and the chat screen paging back. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends ChatBase {

    /**
     * Sends a plain chat-type message from an already connected peer to the account of the given
     * phone, resolved through jid; no reply or receipt is awaited.
     */
    static void say(XMPPTCPConnection from, String to, String body) throws Exception {
        Message m = new Message(jid(to), Message.Type.chat);
        m.setBody(body);
        from.sendPacket(m);
    }

    /**
     * Counts rows in the list's own adapter. The ListView wraps it in a HeaderViewListAdapter, so
     * the outer count would also include header and footer views.
     */
    static int shown(MessageActivity chat) {
        ListView list = chat.findViewById(R.id.list_message);
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    @Test
    public void offlineMessagesComeAsTheNewestWithTheirCountAndTheRestFromTheHistoryServer() throws Exception {
        XMPPTCPConnection liu = peer("13800000004");
        // A base-36 nanosecond tag makes this run's bodies unique, so rows left in the table by
        // earlier runs don't match the LIKE pattern.
        String run = Long.toString(System.nanoTime(), 36);
        for (int i = 1; i <= 3; i++) say(liu, "13800000003", "离线" + run + "-" + i);
        // Gives the server time to hold the three messages as offline before the recipient signs
        // in.
        Thread.sleep(500);
        login("13800000003");
        // Waits until all three are stored. The read that follows then checks their order, which
        // must be -1, -2, -3 as sent, and each row's status must be 5.
        waitFor(() -> rows("_content LIKE ?", "离线" + run + "%").size() == 3);
        List<ContentValues> got = rows("_content LIKE ?", "离线" + run + "%");
        for (int i = 0; i < 3; i++) {
            assertEquals("离线" + run + "-" + (i + 1), got.get(i).getAsString("_content"));
            assertEquals(Integer.valueOf(5), got.get(i).getAsInteger("_status"));
        }
    }

    @Test
    public void theChatScreenShowsTheLatestTwentyAndPagesBackOnPull() throws Exception {
        XMPPTCPConnection liu = peer("13800000004");
        MainTabActivity main = login("13800000003");
        // Twenty-five is a full page of twenty plus five, so the first load must show 20 and one
        // pull must fetch exactly the other 5.
        for (int i = 1; i <= 25; i++) say(liu, "13800000003", "第" + i + "条");
        waitFor(() -> rows("_content LIKE '第%条'").size() == 25);
        ((ViewGroup) main.findViewById(R.id.ll_tab_header_2)).getChildAt(0).performClick();
        // The conversation list lives in the tab's embedded activity, reached through the
        // LocalActivityManager after the tab header is clicked.
        ListView conversations = main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.converstaion_list);
        waitFor(() -> conversations.getAdapter() != null && ConversationListTest.row(conversations, "刘洋") >= 0);
        int row = ConversationListTest.row(conversations, "刘洋"); // a bulletin's row may share the list
        // Clicking needs a real row view. The index comes from a lookup by name rather than
        // position 0, because another row may come first.
        conversations.performItemClick(conversations.getAdapter().getView(row, null, conversations), row, 0);
        MessageActivity chat = open(MessageActivity.class);
        // The first load shows only the newest 20 of the 25.
        waitFor(() -> shown(chat) == 20);
        chat.onRefresh(); // the list's pull-down
        // One pull-down must add the remaining 5 older rows.
        waitFor(() -> shown(chat) == 25);
    }

    @Test
    public void offlineGroupMessagesArePulledFromTheHistoryServerToo() throws Exception {
        XMPPTCPConnection liu = peer("13800000004");
        // A time-based room name makes each run's room new, so create does not meet an existing
        // room.
        String room = "fffff" + System.currentTimeMillis() + "@conference.127.0.0.1";
        MultiUserChat muc = new MultiUserChat(liu, room);
        muc.create("+8613800000004");
        Form form = muc.getConfigurationForm().createAnswerForm();
        form.setAnswer("muc#roomconfig_roomname", "周会");
        // The recipient is listed by full JID with a resource, because the room is set
        // members-only.
        form.setAnswer("muc#roomconfig_roommembers", Arrays.asList(jid("13800000003") + "/+8613800000003"));
        form.setAnswer("muc#roomconfig_membersonly", true);
        form.setAnswer("muc#roomconfig_whois", Arrays.asList("anyone")); // as the app makes its rooms
        muc.sendConfigurationForm(form);
        for (int i = 1; i <= 3; i++) muc.sendMessage("议题" + i);
        // Lets the room messages reach the server before the member logs in.
        Thread.sleep(500);
        login("13800000003");
        waitFor(() -> rows("_content LIKE '议题%'").size() == 3);
        // The first topic sent must be the first row read back.
        assertEquals("议题1", rows("_content LIKE '议题%'").get(0).getAsString("_content"));
    }
}
