/*
 * Follows one bulletin from push to detail for a signed-in user. The first test waits for
 * notification 103 and checks the bulletin also became a conversation row of type 8. It then
 * reaches the bulletin list both through the notification's tap and through that row, opens the
 * detail and checks its paragraphs and picture proportions. The second test publishes another
 * bulletin on the server, clicks the second tab header so the client syncs, and opens a detail for
 * an id the server never published. The helpers used here, such as tab, waitFor, open, started,
 * find, text, idle, app, main and server, come from SignedInUser.
 */
package com.evrerel.ercs.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.SignedInUser;
import com.evrerel.ercs.message.ui.ConversationListActivity;
import com.evrerel.ercs.notification.activity.NotificationActivity;
import com.evrerel.ercs.notification.activity.NotificationDetailActivity;
import com.evrerel.ercs.provider.RcsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Enterprise bulletins: pushed by the platform account, shown as a notification and a conversation row, listed, read. */
@RunWith(RobolectricTestRunner.class)
public class BulletinTest extends SignedInUser {

    /**
     * Reads notification id 103 from the shadow NotificationManager; it is null until the app
     * posts it, so the tests poll it with waitFor.
     */
    Notification posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(103);
    }

    @Test
    public void bulletinArrivesAsNotificationAndRowThenItsListAndDetailWithTextAndPicture() throws Exception {
        // Signs in with this number and returns tab 0 of the main screen; the cast requires that
        // tab to be the conversation list.
        ConversationListActivity conversations = (ConversationListActivity) tab("13800000004", 0);
        waitFor(() -> posted() != null);
        // Selects rows with _type 8, the bulletin conversation; its message content must equal the
        // bulletin's title.
        try (Cursor c = app.getContentResolver().query(RcsContract.Conversation.CONTENT_URI, null, "_type=8", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("关于端午节放假安排的通知", c.getString(c.getColumnIndex("_msg_content")));
        }
        // Takes the saved intent behind the notification's pending intent, whose contact_address
        // extra must be "2", and replays it into the main screen's onNewIntent through reflection,
        // as a tap would deliver it.
        Intent tapped = shadowOf(posted().contentIntent).getSavedIntent(); // to the list, through the main screen
        assertEquals("2", tapped.getStringExtra("contact_address"));
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class, tapped));
        // Only checks that the tap led to NotificationActivity; the list instance inspected below
        // is the one opened from the conversation row.
        started(screen(NotificationActivity.class));
        ListView rows = conversations.findViewById(R.id.converstaion_list);
        // The row is clicked only once the adapter holds exactly one row, the bulletin
        // conversation.
        waitFor(() -> rows.getAdapter().getCount() == 1);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0); // and from its row
        NotificationActivity list = open(NotificationActivity.class);
        ListView bulletins = list.findViewById(R.id.notification_chat_lv);
        assertEquals(1, bulletins.getAdapter().getCount());
        // Clicking the only bulletin row opens its detail.
        bulletins.getAdapter().getView(0, null, bulletins).performClick();
        NotificationDetailActivity detail = open(NotificationDetailActivity.class);
        LinearLayout body = detail.findViewById(R.id.detail_layout);
        // The detail body fills in asynchronously, so the test waits for the last paragraph before
        // checking the first one.
        waitFor(() -> find(body, text("放假期间请各部门做好值班和安全检查工作。")) != null);
        assertNotNull(find(body, text("各部门：根据国家规定，端午节6月10日（星期一）放假一天，6月11日正常上班。")));
        // The picture is looked up by view id 0, so the detail must give that id to the image it
        // adds.
        ImageView picture = (ImageView) body.findViewById(0);
        // Layout params become non-zero only once the image is sized.
        waitFor(() -> picture.getLayoutParams().width > 0 && picture.getLayoutParams().height > 0);
        // Height over width must be 360/640 = 0.5625 within 0.02; for a width of 640 that allows
        // heights from 348 to 372.
        assertEquals(360f / 640f, picture.getLayoutParams().height / (float) picture.getLayoutParams().width, 0.02f);
    }

    @Test
    public void aBulletinPublishedLaterArrivesWhenTheContactsTabSyncsAndUnknownIdsHaveNoDetail() throws Exception {
        tab("13800000006", 0);
        // The first bulletin's notification must be posted before the second is published, so the
        // later count of two covers both.
        waitFor(() -> posted() != null);
        // Published only after sign-in, so this bulletin can reach the client only through a later
        // sync.
        server.getBulletins().publish(JSON.parseObject("{\"id\":\"9100\",\"cid\":\"1001\",\"title\":\"系统升级\","
                + "\"time\":\"2024-06-07 18:00:00\",\"digest\":\"今晚系统升级\",\"paragraphs\":[{\"text\":\"今晚22点至24点系统升级。\"}]}"));
        // Clicking the header at index 1 is what triggers the sync.
        tabHeaders().getChildAt(1).performClick();
        // Polls the notification table until it holds two rows.
        waitFor(() -> {
            try (Cursor c = app.getContentResolver().query(RcsContract.Notification.CONTENT_URI, null, null, null, null)) {
                return c.getCount() == 2;
            }
        });
        // Id 9999 is not one the server published; the message is passed to the detail screen
        // directly as the notificationMsg extra.
        NotificationMessage unknown = new NotificationMessage();
        unknown.setMsgId("9999");
        unknown.setTitle("?");
        unknown.setTime("2024-06-07 18:00:00");
        NotificationDetailActivity detail = org.robolectric.Robolectric.buildActivity(NotificationDetailActivity.class,
                new Intent(app, NotificationDetailActivity.class).putExtra("notificationMsg", unknown)).setup().get();
        // Twenty idles of 100 ms give the detail's request about two seconds to come back before
        // the check.
        for (int i = 0; i < 20; i++) idle(100);
        // With no detail for that id, the main content must stay GONE.
        assertEquals(View.GONE, detail.findViewById(R.id.main_content).getVisibility());
    }
}
