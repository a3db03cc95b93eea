/*
 * Exercises leave approvals through the server object inherited from SignedInUser. One test signs
 * in as the approver and waits for the approval conversation row and its notification. It then
 * opens the approval list and decides two requests through decide, checking both the detail Intent
 * and the status and advice the server stored. The other test triggers the plugin page's approval
 * interface, picks an approver by pinyin search, and checks the javascript: URL loaded back into
 * the page.
 */
package com.evrerel.ercs.approval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.webkit.WebView;
import android.widget.ListView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.approval.activity.ApprovalActivity;
import com.evrerel.ercs.approval.activity.ApprovalDetailActivity;
import com.evrerel.ercs.approval.activity.SelectApproverActivity;
import com.evrerel.ercs.contact.SignedInUser;
import com.evrerel.ercs.desktop.MainTabActivity;
import com.evrerel.ercs.more.MoreActivity;
import com.evrerel.ercs.plugincenterplat.activity.PluginCenterHei;
import com.evrerel.ercs.provider.RcsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The approver signs in: the pending leave requests are pushed, notified, listed, agreed and refused with advice; the leave page picks an approver. */
@RunWith(RobolectricTestRunner.class)
public class ApprovalTest extends SignedInUser {
    /**
     * This is the approver's login number, and the same number the directory search hands back to
     * the page in the second test.
     */
    static final String APPROVER = "13800000010";

    @Test
    public void pendingRequestsArePushedNotifiedListedAndDecided() throws Exception {
        MainTabActivity main = login(APPROVER, PASSWORD);
        // The conversation list lives in the tab host's current local activity, and its id is
        // spelled as declared in resources.
        ListView conversations = main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.converstaion_list);
        // The one-element array lets the lambda record a position. It stays -1 until a match is
        // seen, and with several matches the last one is kept.
        int[] row = {-1};
        waitFor(() -> {
            for (int i = 0; i < conversations.getCount(); i++) {
                Cursor c = (Cursor) conversations.getItemAtPosition(i);
                // A row matches only when both its _type is TYPE_APPROVAL and its content equals
                // the request's title.
                if (c.getInt(c.getColumnIndexOrThrow("_type")) == RcsContract.Conversation.TYPE_APPROVAL
                        && "孙丽的请假申请".equals(c.getString(c.getColumnIndexOrThrow("_msg_content")))) row[0] = i;
            }
            return row[0] >= 0;
        });
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getNotification(103) != null); // with the company's bulletin: "2 conversations"
        // The row view is built fresh from the adapter, and its position doubles as the item id.
        conversations.performItemClick(conversations.getAdapter().getView(row[0], null, conversations), row[0], row[0]);
        ApprovalActivity list = open(ApprovalActivity.class);
        ListView rows = list.findViewById(R.id.approval_lv);
        // Exactly two pending requests are expected before either is decided.
        waitFor(() -> rows.getCount() == 2);

        decide(rows, "LV2024060301", R.id.btn_agree, "同意，注意交接");
        ApprovalDetailActivity page = open(ApprovalDetailActivity.class);
        assertTrue(shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl().startsWith("https://")); // the page holds a bridge that writes
        Intent detail = page.getIntent();
        // Agreeing sends approveType 1 and refusing sends 2, and the server's status uses the same
        // 1 and 2.
        assertEquals(1, detail.getIntExtra("approveType", 0));
        assertEquals("LV2024060301", detail.getStringExtra("leaveId"));
        assertEquals(1, server.getApprovals().leave("LV2024060301").getIntValue("status"));
        assertEquals("同意，注意交接", server.getApprovals().leave("LV2024060301").getString("advice"));

        decide(rows, "LV2024061001", R.id.btn_disagree, "项目上线期间不能休假");
        assertEquals(2, started(screen(ApprovalDetailActivity.class)).getIntExtra("approveType", 0));
        assertEquals(2, server.getApprovals().leave("LV2024061001").getIntValue("status"));
        // Both rows must come to show the outcome text for the choice made on them.
        waitFor(() -> find(rows, text("您拒绝了孙丽的请假申请")) != null && find(rows, text("您同意了孙丽的请假申请")) != null);
    }

    @Test
    public void leavePageSelectsAnApproverFromTheDirectory() throws Exception {
        // Tab index 4 is the More tab.
        MoreActivity more = (MoreActivity) tab("13800000012", 4);
        more.findViewById(R.id.rl_app_recommend).performClick();
        PluginCenterHei plugins = open(PluginCenterHei.class);
        WebView page = plugins.findViewById(R.id.webView1);
        ((MyJsInterface) shadowOf(page).getJavascriptInterface("approval")).addApproval(); // the page's "add approver"

        SelectApproverActivity select = open(SelectApproverActivity.class);
        ((EditText) select.findViewById(R.id.contact_list_select_search_input)).setText("wt");
        ListView results = select.findViewById(R.id.search_tree_list);
        // The pinyin initials "wt" must match exactly one person in the directory.
        waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        idle(100);
        assertTrue(select.isFinishing());
        // The pick returns to the page as a call to sendApproval with the name, the number and an
        // empty third argument.
        assertEquals("javascript:sendApproval('吴婷','13800000010','')", shadowOf(page).getLastLoadedUrl());
    }

    /** Types the advice into the request's row and taps agree or refuse. */
    static void decide(ListView rows, String leaveId, int button, String advice) throws Exception {
        for (int i = 0; i < rows.getCount(); i++) {
            // The adapter items are ApprovalMessage objects compared by leave id. The advice is
            // typed into the same freshly built row whose button is then clicked.
            if (leaveId.equals(((ApprovalMessage) rows.getItemAtPosition(i)).getLeaveId())) {
                View row = rows.getAdapter().getView(i, null, rows);
                ((EditText) row.findViewById(R.id.ed_approval_reason)).setText(advice);
                row.findViewById(button).performClick();
                return;
            }
        }
        // This fails with a message naming the leave id when no row carries it.
        assertTrue("no row for " + leaveId, false);
    }
}
