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

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Messages tab's conversation list, and the new-message notification. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest extends ChatBase {

    static void say(XMPPTCPConnection from, String body) throws Exception {
        Message m = new Message(jid("13800000003"), Message.Type.chat);
        m.setBody(body);
        from.sendPacket(m);
    }

    static String field(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    static int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(field(list, i, R.id.conv_name))) return i;
        }
        return -1;
    }

    static void longPressAndChoose(ListView list, int position, int item) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(options).clickOnItem(item);
    }

    static Notification notification() {
        return shadowOf((NotificationManager) RCSApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(103);
    }

    /** The company's bulletin reaches each user once, at the login's directory sync, as a notification and a row. */
    static void bulletinArrived() throws Exception {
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
        waitFor(() -> row(list, "刘洋") >= 0);
        say(chen, "收到");
        waitFor(() -> row(list, "陈静") >= 0 && row(list, "陈静") < row(list, "刘洋") && list.getAdapter().getCount() == 3); // and the bulletins' row
        assertEquals("2", field(list, row(list, "刘洋"), R.id.conv_count));
        assertEquals("三点", field(list, row(list, "刘洋"), R.id.conv_note));
        assertEquals("1", field(list, row(list, "陈静"), R.id.conv_count));

        longPressAndChoose(list, row(list, "刘洋"), 0); // 置顶
        waitFor(() -> row(list, "刘洋") < row(list, "陈静"));
        longPressAndChoose(list, row(list, "陈静"), 1); // 删除
        waitFor(() -> list.getAdapter().getCount() == 2 && row(list, "陈静") == -1);

        EditText search = tab.findViewById(R.id.et_search);
        search.requestFocus();
        search.setText("刘");
        waitFor(() -> list.getAdapter() != null && find(list.getAdapter().getView(0, null, list), text("刘洋")) != null);
    }

    @Test
    public void aNewMessageNotifiesWithItsSenderAndText() throws Exception {
        XMPPTCPConnection chen = peer("13800000005");
        login("13800000001");
        bulletinArrived();
        HistoryTest.say(chen, "13800000001", "收到");
        waitFor(() -> "陈静:收到".equals(notification().tickerText.toString()));
    }
}
