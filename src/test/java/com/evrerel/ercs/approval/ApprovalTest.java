package com.evrerel.ercs.approval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.approval.activity.ApprovalActivity;
import com.evrerel.ercs.approval.activity.ApprovalDetailActivity;
import com.evrerel.ercs.contact.SignedInUser;
import com.evrerel.ercs.desktop.MainTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The approver signs in: the pending leave requests are pushed, notified, listed, agreed and refused with advice. */
@RunWith(RobolectricTestRunner.class)
public class ApprovalTest extends SignedInUser {
    static final String APPROVER = "13800000010";

    @Test
    public void pendingRequestsArePushedNotifiedListedAndDecided() throws Exception {
        MainTabActivity main = login(APPROVER, PASSWORD);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] n = {null};
        waitFor(() -> (n[0] = shadowOf(nm).getNotification(103)) != null
                && shadowOf(n[0]).getContentText().toString().contains("孙丽的请假申请"));
        Intent[] tapped = shadowOf(n[0].contentIntent).getSavedIntents();
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, tapped[tapped.length - 1]));
        ApprovalActivity list = open(ApprovalActivity.class);
        ListView rows = list.findViewById(R.id.approval_lv);
        waitFor(() -> rows.getCount() == 2);

        decide(rows, "LV2024060301", R.id.btn_agree, "同意，注意交接");
        Intent detail = started(screen(ApprovalDetailActivity.class));
        assertEquals(1, detail.getIntExtra("approveType", 0));
        assertEquals("LV2024060301", detail.getStringExtra("leaveId"));
        assertEquals(1, server.getApprovals().leave("LV2024060301").getIntValue("status"));
        assertEquals("同意，注意交接", server.getApprovals().leave("LV2024060301").getString("advice"));

        decide(rows, "LV2024061001", R.id.btn_disagree, "项目上线期间不能休假");
        assertEquals(2, started(screen(ApprovalDetailActivity.class)).getIntExtra("approveType", 0));
        assertEquals(2, server.getApprovals().leave("LV2024061001").getIntValue("status"));
        waitFor(() -> find(rows, text("您拒绝了孙丽的请假申请")) != null && find(rows, text("您同意了孙丽的请假申请")) != null);
    }

    /** Types the advice into the request's row and taps agree or refuse. */
    static void decide(ListView rows, String leaveId, int button, String advice) throws Exception {
        for (int i = 0; i < rows.getCount(); i++) {
            if (leaveId.equals(((ApprovalMessage) rows.getItemAtPosition(i)).getLeaveId())) {
                View row = rows.getAdapter().getView(i, null, rows);
                ((EditText) row.findViewById(R.id.ed_approval_reason)).setText(advice);
                row.findViewById(button).performClick();
                return;
            }
        }
        assertTrue("no row for " + leaveId, false);
    }
}
