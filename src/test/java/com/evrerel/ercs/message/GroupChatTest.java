/*
 * Walks a group chat's life from the Contacts tab: it is created with two members picked by
 * search, used for talk both ways, given a third member from the detail screen, left by one
 * member, renamed, and finally quit. The peers are app-like clients whose groupchat collectors
 * catch what the app sends to the room. The room address comes from the first message the first
 * peer receives. The steps share one chat screen and one room, so they must run in this order.
 */
package com.evrerel.ercs.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.activity.ContactsGroupActivity;
import com.evrerel.ercs.contact.activity.SelectContactTreeActivity;
import com.evrerel.ercs.desktop.MainTabActivity;
import com.evrerel.ercs.message.ui.GroupChatDetailActivity;
import com.evrerel.ercs.message.ui.MessageActivity;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Group chat from the Contacts tab's groups: create with two members, talk, detail, add, a member leaving, rename, quit. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest extends ChatBase {

    static void pick(SelectContactTreeActivity select, String search, String name) throws Exception {
        ListView departments = select.findViewById(R.id.department_list);
        // The department list must be loaded before the search box is used, so this wait comes
        // first.
        waitFor(() -> departments.getAdapter() != null && departments.getAdapter().getCount() > 0);
        ((EditText) select.findViewById(R.id.contact_list_select_search_input)).setText(search);
        ListView results = select.findViewById(R.id.search_tree_list);
        // Waits until the search leaves exactly one result, with the wanted name, so the click
        // below selects the right person.
        waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1
                && name.equals(((ContactInfo) results.getAdapter().getItem(0)).name));
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
    }

    static Message next(PacketCollector c, String body) {
        // Skips other messages until one has the wanted body; each wait is up to 10000 ms, and a
        // null result ends the loop with an AssertionError.
        for (Message m; (m = (Message) c.nextResult(10000)) != null; ) {
            if (body.equals(m.getBody())) return m;
        }
        throw new AssertionError("no message " + body);
    }

    @Test
    public void createTalkAddLeaveRenameAndQuit() throws Exception {
        XMPPTCPConnection liu = appLikePeer("13800000004"), chen = appLikePeer("13800000005");
        PacketCollector toLiu = messages(liu, Message.Type.groupchat), toChen = messages(chen, Message.Type.groupchat);
        MainTabActivity main = login("13800000003");
        ((ViewGroup) main.findViewById(R.id.ll_tab_header_2)).getChildAt(1).performClick();
        // Header child 1 is the Contacts tab, and idle(0) lets its activity come up before it is
        // read.
        idle(0);
        main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.contacts_main_group_layout).performClick();
        open(ContactsGroupActivity.class).findViewById(R.id.contact_add).performClick();
        SelectContactTreeActivity select = open(SelectContactTreeActivity.class);
        pick(select, "ly", "刘洋");
        pick(select, "cj", "陈静");
        select.findViewById(R.id.contacts_ok_btn_layout).performClick();
        // Confirming the selection shows the group-name dialog on the same screen, which nameIt
        // fills in and confirms.
        nameIt(select, "项目组");
        MessageActivity chat = open(MessageActivity.class);
        Message created = (Message) toLiu.nextResult(10000);
        // The first groupchat message carries the member-update extension; its from address is the
        // room JID plus a resource, and the split drops the resource.
        assertNotNull(created.getExtension("x", "jabber:x:MemberUpdatedMessageExtention"));
        String room = created.getFrom().split("/")[0];

        type(chat, "大家好");
        // The second peer has to see the text; matching by body skips the creation notices that
        // arrive first.
        next(toChen, "大家好");
        waitFor(() -> rows("_content = ? AND _status = 2", "大家好").size() == 1);
        Message answer = new Message(room, Message.Type.groupchat);
        answer.setBody("收到");
        liu.sendPacket(answer);
        waitFor(() -> bubble(chat, "收到") != null);

        chat.findViewById(R.id.message_profile_group).performClick();
        GroupChatDetailActivity detail = open(GroupChatDetailActivity.class);
        GridView grid = detail.findViewById(R.id.im_person_grid);
        // The count of 4 is three members plus the add cell, so position 3 is the add cell that
        // gets clicked.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4); // 3 members and "添加"
        grid.getAdapter().getView(3, null, grid).findViewById(R.id.img_photo).performClick();
        SelectContactTreeActivity add = open(SelectContactTreeActivity.class);
        pick(add, "yl", "杨磊");
        add.findViewById(R.id.contacts_ok_btn_layout).performClick();
        // The invitation reaches the existing member as a message with this body, and its MUC user
        // item names the added user's JID.
        MUCUser invited = (MUCUser) next(toChen, "加入群聊").getExtension("x", "http://jabber.org/protocol/muc#user");
        assertEquals(jid("13800000006"), invited.getItem().getJid());
        new Instrumentation().callActivityOnDestroy(detail); // the user leaves the screen
        // After destroy, the test expects removeContactChangeListener to return false for this
        // screen.
        assertFalse(RecipientCache.getInstance().removeContactChangeListener(detail));

        // Revoking from the leaving member's own connection makes the app store a notice row with
        // this text.
        new MultiUserChat(liu, room).revokeMembership(jid("13800000004")); // 刘洋 leaves, as the app quits
        waitFor(() -> rows("_content = ?", "刘洋退出群聊").size() == 1);

        GroupChatDetailActivity again = reopenDetail(chat);
        again.findViewById(R.id.rl_group_chat_name).performClick();
        nameIt(again, "新项目组");
        // The rename travels as a set-natural-name extension; stripping its tags leaves only the
        // new name.
        assertEquals("新项目组", next(toChen, "新项目组").getExtension("x", "set-natural-name").toXML().toString().replaceAll("<[^>]*>", ""));

        again.findViewById(R.id.group_chat_quit_group).performClick();
        inLatestDialog(text(again.getString(R.string.btn_subject_confirm))).performClick();
        // After the quit is confirmed, the app must start MainTabActivity.
        started(screen(MainTabActivity.class));
        MUCUser left = (MUCUser) next(toChen, "退出群聊").getExtension("x", "http://jabber.org/protocol/muc#user");
        // The leave message names the app user's own JID, that of 13800000003.
        assertEquals(jid("13800000003"), left.getItem().getJid());
    }

    /** Types the name into the group-name dialog the screen shows, and OK. */
    static void nameIt(Activity screen, String name) {
        // Takes the dialog last shown through the activity's dialog-id mechanism.
        Dialog d = shadowOf(screen).getDialogById(shadowOf(screen).getLastShownDialogId());
        ((EditText) d.findViewById(R.id.et_subject)).setText(name);
        d.findViewById(R.id.dialog_ok_btn).performClick();
    }

    GroupChatDetailActivity reopenDetail(MessageActivity chat) throws Exception {
        // Each press builds a new GroupChatDetailActivity from the chat's latest started intent.
        chat.findViewById(R.id.message_profile_group).performClick();
        return open(GroupChatDetailActivity.class);
    }
}
