/*
 * Exercises the Messages tab's conversation list and its header badge, using peers that send chat
 * messages to the signed-in user. Rows take their names from the directory, put the newest first,
 * count unread messages, and can be pinned, deleted and searched. A new message posts a
 * notification that shows its sender and text. Each test first waits for the company bulletin,
 * which brings its own row, notification and unread count that the assertions must allow for. Row
 * fields are read by building each adapter view afresh.
 */
package com.evrerel.ercs.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.desktop.MainTabActivity;
import com.evrerel.ercs.message.ui.ConversationListActivity;
import com.evrerel.ercs.message.ui.MessageActivity;
import com.evrerel.ercs.notification.activity.NotificationActivity;
import com.evrerel.ercs.provider.RcsContract;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Messages tab's conversation list, and the new-message notification. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest extends ChatBase {

    /**
     * The recipient is fixed to 13800000003, so this helper fits only the tests that log in as
     * that user; the others use HistoryTest.say with an explicit phone.
     */
    static void say(XMPPTCPConnection from, String body) throws Exception {
        Message m = new Message(jid("13800000003"), Message.Type.chat);
        m.setBody(body);
        from.sendPacket(m);
    }

    static String field(ListView list, int position, int id) {
        // Builds the adapter's view for the position with no convertView and reads the TextView
        // with that id, so it reflects the adapter's current data even for rows that are not on
        // screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    public static int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched on their conv_name text; -1 means no row shows that name, and the
            // delete check relies on that.
            if (name.equals(field(list, i, R.id.conv_name))) return i;
        }
        return -1;
    }

    static void longPressAndChoose(ListView list, int position, int item) {
        // Calls the long-click listener directly, with a null view and the position as the id,
        // then clicks an item of the options dialog it shows; in the test, item 0 pins the row and
        // item 1 deletes it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(options).clickOnItem(item);
    }

    static Notification notification() {
        // Reads what the shadow NotificationManager holds under id 103, the id these tests watch
        // for both the bulletin and new messages; it is null until something is posted there.
        return shadowOf((NotificationManager) RCSApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(103);
    }

    /** The company's bulletin reaches each user once, at the login's directory sync, as a notification and a row. */
    static void bulletinArrived() throws Exception {
        // The ticker's prefix tells the bulletin's notification apart from one for a chat message.
        waitFor(() -> notification() != null && notification().tickerText.toString().startsWith("公告:"));
    }

    @Test
    public void rowsShowDirectoryNamesAndUnreadCountsAndArePinnedDeletedAndSearched() throws Exception {
        XMPPTCPConnection liu = peer("13800000004"), chen = peer("13800000005");
        MainTabActivity main = login("13800000003");
        bulletinArrived();
        ((ViewGroup) main.findViewById(R.id.ll_tab_header_2)).getChildAt(0).performClick();
        ConversationListActivity tab = (ConversationListActivity) main.getLocalActivityManager().getCurrentActivity();
        ListView list = tab.findViewById(R.id.converstaion_list);
        say(liu, "下午开会");
        say(liu, "三点");
        // The first peer's row is awaited before the second peer writes, so the second message is
        // surely the later one and its row must sort above.
        waitFor(() -> row(list, "刘洋") >= 0);
        say(chen, "收到");
        // The count of 3 covers the two peers' rows plus the bulletin's row.
        waitFor(() -> row(list, "陈静") >= 0 && row(list, "陈静") < row(list, "刘洋") && list.getAdapter().getCount() == 3); // and the bulletins' row
        // Both messages from the first peer are unread, and the row's note shows the later one.
        assertEquals("2", field(list, row(list, "刘洋"), R.id.conv_count));
        assertEquals("三点", field(list, row(list, "刘洋"), R.id.conv_note));
        assertEquals("1", field(list, row(list, "陈静"), R.id.conv_count));

        longPressAndChoose(list, row(list, "刘洋"), 0); // 置顶
        // Pinning lifts the first peer's row above the second peer's row, even though the second
        // peer's message is newer.
        waitFor(() -> row(list, "刘洋") < row(list, "陈静"));
        longPressAndChoose(list, row(list, "陈静"), 1); // 删除
        waitFor(() -> list.getAdapter().getCount() == 2 && row(list, "陈静") == -1);

        EditText search = tab.findViewById(R.id.et_search);
        search.requestFocus();
        search.setText("刘");
        // The adapter is read afresh on each poll and null-checked, and only row 0 is checked for
        // the matching name.
        waitFor(() -> list.getAdapter() != null && find(list.getAdapter().getView(0, null, list), text("刘洋")) != null);
    }

    @Test
    public void aNewMessageNotifiesWithItsSenderAndText() throws Exception {
        XMPPTCPConnection chen = peer("13800000005");
        login("13800000001");
        bulletinArrived();
        // HistoryTest.say takes the recipient's phone, which is needed here because this test logs
        // in as 13800000001.
        HistoryTest.say(chen, "13800000001", "收到");
        // The ticker joins the sender's directory name and the message body with a colon.
        waitFor(() -> "陈静:收到".equals(notification().tickerText.toString()));
    }

    /** The Messages tab header's unread count; null while it is hidden. */
    String badge() {
        // Reaches into the first tab header, takes its third child as the unread tip, and reads
        // the count from the tip's first child; any change to that layout breaks this helper.
        ViewGroup tip = (ViewGroup) ((ViewGroup) tabHeaders().getChildAt(0)).getChildAt(2);
        return tip.getVisibility() == View.VISIBLE ? ((TextView) tip.getChildAt(0)).getText().toString() : null;
    }

    @Test
    public void theMessagesHeaderShowsTheUnreadCount() throws Exception {
        XMPPTCPConnection liu = peer("13800000004");
        MainTabActivity main = login("13800000009"); // no test sends him anything else
        bulletinArrived();
        ListView list = main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.converstaion_list);
        // Before any chat message arrives the badge already reads 1, from the bulletin alone.
        waitFor(() -> "1".equals(badge()));
        // The bulletin's row starts NotificationActivity, and building that screen reads the
        // bulletin, after which the badge is hidden.
        list.performItemClick(null, row(list, "企业通知"), 0); // read the bulletin
        open(NotificationActivity.class);
        waitFor(() -> badge() == null);

        // With the Contacts tab showing, the two messages arrive while the list is not visible,
        // and the badge must still add up to 2.
        tabHeaders().getChildAt(1).performClick(); // on the Contacts tab
        HistoryTest.say(liu, "13800000009", "下午开会");
        HistoryTest.say(liu, "13800000009", "三点");
        waitFor(() -> "2".equals(badge()));
        tabHeaders().getChildAt(0).performClick();
        list.performItemClick(null, row(list, "刘洋"), 0);
        // The row click started a MessageActivity; that screen is built from the recorded intent
        // and taken through pause, stop and destroy, which plays opening the chat and going back.
        ActivityController<MessageActivity> chat = Robolectric.buildActivity(MessageActivity.class, started(screen(MessageActivity.class))).setup();
        chat.pause().stop().destroy(); // read, and back
        // The current recipient is cleared, as the After hook does, so the message below counts as
        // unread and brings the badge back to 1.
        MessageService.getService().setCurrentRecipient(null);
        waitFor(() -> badge() == null);
        HistoryTest.say(liu, "13800000009", "到了吗");
        waitFor(() -> "1".equals(badge()));
    }

    @Test
    public void rowsWithoutContactsShowTheNamesOfTheirScreens() throws Exception {
        MainTabActivity main = login("13800000010"); // the approver: the pending leaves come at sign-in
        ListView list = main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.converstaion_list);
        waitFor(() -> { // the followed accounts, asked for at login, the office account among them
            // The office account's row must be present in the PContact table before sendOffice is
            // called, so the wait queries for it by its uuid.
            try (android.database.Cursor c = app.getContentResolver().query(RcsContract.PContact.CONTENT_URI, null, "_pa_uuid='sender:oa'", null, null)) {
                return c.moveToFirst();
            }
        });
        server.getPublicAccounts().sendOffice(imacct("13800000010"));
        // None of these four rows has a contact behind it, so each shows the name of its screen.
        waitFor(() -> row(list, "企业通知") >= 0 && row(list, "审批") >= 0 && row(list, "办公助手") >= 0 && row(list, "提醒") >= 0);
        // Both notes begin with the same sender account name and a colon, followed by the text.
        assertEquals("行政办公:【会议通知】周四上午九点在三楼会议室召开季度总结会。", field(list, row(list, "办公助手"), R.id.conv_note));
        assertEquals("行政办公:季度总结会", field(list, row(list, "提醒"), R.id.conv_note));
    }
}
