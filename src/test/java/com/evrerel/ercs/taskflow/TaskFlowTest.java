/*
 * Runs the task tab against the backend server's task-flow service while ME is logged in. A
 * colleague is played by post, which writes tasks and statuses straight to the server's form
 * endpoints. The app's side is driven by clicks. Results are checked both in the task JSON the
 * server keeps and in the visible lists through find and text. taskTab, openTask, comment and
 * addMember chain the shared steps: log in, open the tab, open a task's timeline, then add
 * statuses or members. Statuses and tasks the colleague posts while the app is open must show
 * without any tap, through what the server pushes.
 */
package com.evrerel.ercs.taskflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSON;
import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.SignedInUser;
import com.evrerel.ercs.contact.activity.SelectContactTreeActivity;
import com.evrerel.ercs.desktop.MainTabActivity;
import com.evrerel.ercs.taskflow.data.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import javax.imageio.ImageIO;

/** The task tab's jobs against the task-flow stand-in, with pushes through prosody. */
@RunWith(RobolectricTestRunner.class)
public class TaskFlowTest extends SignedInUser {
    /**
     * ME is the logged-in user, and COLLEAGUE posts from the server side. ORG is sent as org_id
     * with every post.
     */
    static final String ME = "13800000004", COLLEAGUE = "13800000006", ORG = "2100100001";
    MainTabActivity main;

    /** A colleague's client: posts a form to the task-flow server and returns its JSON answer. */
    static JSONObject post(String path, String... form) throws Exception {
        // The arguments after the path are name and value pairs, and only the values are
        // URL-encoded as UTF-8. For example, post(p, "uid", "1", "task_name", "a b") sends
        // org_id=2100100001&uid=1&task_name=a+b. An odd count throws
        // ArrayIndexOutOfBoundsException.
        StringBuilder body = new StringBuilder("org_id=" + ORG);
        for (int i = 0; i < form.length; i += 2) {
            body.append('&').append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/service/" + path).openConnection();
        // setDoOutput makes the request a POST that carries the form as its body.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Opening the input stream sends the request. A non-success status throws IOException here
        // rather than returning an error body.
        try (InputStream in = c.getInputStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Logs ME in and taps the task tab. */
    TaskListActivity2 taskTab() throws Exception {
        // Kept in the field because later steps read the tab's current activity from main.
        main = login(ME, PASSWORD);
        ((ViewGroup) main.findViewById(R.id.ll_tab_header_2)).getChildAt(2).performClick();
        idle(0);
        // The tabs are hosted by main's LocalActivityManager, so the list activity is the one
        // current once the click has been processed.
        return (TaskListActivity2) main.getLocalActivityManager().getCurrentActivity();
    }

    @Test
    public void taskTabListsTheTasksTheServerHasForTheUser() throws Exception {
        // Three days plus one hour ahead. The extra hour keeps the deadline past the three-day
        // mark while the test runs, so the row can show 3天后.
        long inThreeDays = System.currentTimeMillis() + 3 * 24 * 3600 * 1000L + 3600 * 1000L;
        JSONObject made = post("task/create.json", "uid", COLLEAGUE, "task_name", "季度报告", "task_member", "[\"" + ME + "\"]",
                "dead_line", String.valueOf(inThreeDays), "task_type", "0", "description", "汇总各部门数据");
        // A result of 0 means the server created the task.
        assertEquals(0, made.getIntValue("result"));
        TaskListActivity2 list = taskTab();
        ListView rows = list.findViewById(R.id.task_lv_tasklist);
        waitFor(() -> find(rows, text("季度报告")) != null && find(rows, text("3天后")) != null);
    }

    /** Opens the task's timeline from the task tab's list row. */
    TaskContentActivity openTask(String name) throws Exception {
        TaskListActivity2 list = taskTab();
        ListView rows = list.findViewById(R.id.task_lv_tasklist);
        waitFor(() -> find(rows, text(name)) != null);
        // The adapter items are scanned, and a row is clicked when its Task's name matches. The id
        // passed is the position minus the header count.
        for (int i = 0; i < rows.getCount(); i++) {
            Object item = rows.getItemAtPosition(i);
            if (item instanceof Task && name.equals(((Task) item).getTaskName())) rows.performItemClick(null, i, i - rows.getHeaderViewsCount());
        }
        TaskContentActivity content = open(TaskContentActivity.class);
        idle(0);
        return content;
    }

    /** Taps "+" in the bottom bar, then the text icon, types and sends. */
    static void comment(TaskContentActivity content, String text) {
        content.findViewById(R.id.rl_add_task_status_layout_bottom).performClick();
        // Lets the panel opened by the bottom-bar tap come up before the text icon inside it is
        // tapped.
        idle(300);
        content.findViewById(R.id.task_iv_text).performClick();
        ((EditText) content.findViewById(R.id.et_sendmessage)).setText(text);
        content.findViewById(R.id.btn_send).performClick();
    }

    @Test
    public void timelineShowsCommentsSentAndPushed() throws Exception {
        long id = post("task/create.json", "uid", COLLEAGUE, "task_name", "采购审批", "task_member", "[\"" + ME + "\"]",
                "dead_line", "0", "task_type", "0", "description", "").getLongValue("task_id");
        // Posted before the timeline opens, so it must show when the timeline first loads.
        post("status/create.json", "uid", COLLEAGUE, "task_id", String.valueOf(id), "content", "请先看报价单", "packetid", "p1");
        TaskContentActivity content = openTask("采购审批");
        ListView timeline = content.findViewById(R.id.lv_task_statuslist);
        waitFor(() -> find(timeline, text("请先看报价单")) != null);

        comment(content, "报价单已看过");
        // Checks that the server stored the comment under ME, not just that it shows locally.
        waitFor(() -> server.getTaskFlow().statuses(id).stream().anyMatch(s -> "报价单已看过".equals(s.getString("content")) && ME.equals(s.getString("uid"))));
        waitFor(() -> find(timeline, text("报价单已看过")) != null);

        // Posted while the timeline is open, so it can only show through a push.
        post("status/create.json", "uid", COLLEAGUE, "task_id", String.valueOf(id), "content", "好的，明天下单", "packetid", "p2");
        waitFor(() -> find(timeline, text("好的，明天下单")) != null);
    }

    @Test
    public void creatorChangesDeadlineEditsCompletesAndDeletes() throws Exception {
        long id = post("task/create.json", "uid", ME, "task_name", "周会纪要", "task_member", "[\"" + COLLEAGUE + "\"]",
                "dead_line", "0", "task_type", "0", "description", "").getLongValue("task_id");
        // The server's own task object. The waits below re-read its fields as the app changes
        // them.
        JSONObject task = server.getTaskFlow().task(id);
        TaskContentActivity content = openTask("周会纪要");

        content.findViewById(R.id.rl_no_deadline_layout_bottom).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar next = Calendar.getInstance();
        // Five days from now. The picker keeps only the date, so the check below allows a day of
        // slack.
        next.add(Calendar.DAY_OF_MONTH, 5);
        picker.getDatePicker().updateDate(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // For example, if the chosen day is five days from 15:00 today, any stored deadline later
        // than 15:00 four days from now passes.
        waitFor(() -> task.getLongValue("dead_line") > next.getTimeInMillis() - 24 * 3600 * 1000L);

        content.findViewById(R.id.rl_detail_layout).performClick();
        TaskDetailActivity detail = open(TaskDetailActivity.class);
        ((EditText) detail.findViewById(R.id.task_title_input)).setText("周会纪要（定稿）");
        // The confirm button's id is used as it stands in the layout.
        detail.findViewById(R.id.contacts_ok_btcreate_task_ok_btnn).performClick();
        waitFor(detail::isFinishing);
        // Checked once the detail screen finishes, with no further wait.
        assertEquals("周会纪要（定稿）", task.getString("task_name"));

        content.findViewById(R.id.rl_add_task_status_layout_bottom).performClick();
        idle(300);
        content.findViewById(R.id.task_iv_complete).performClick();
        // Completing asks for confirmation, and the OK button is found by its label.
        inLatestDialog(text(content.getString(R.string.ok))).performClick();
        waitFor(() -> task.getIntValue("complete_state") == 1);
        ListView timeline = content.findViewById(R.id.lv_task_statuslist);
        // The timeline gains an archive status row once the task is complete.
        waitFor(() -> find(timeline, text("将任务标记为已归档")) != null);
        // Finishing the timeline returns to the task list hosted in main.
        content.finish();

        TaskListActivity2 list = (TaskListActivity2) main.getLocalActivityManager().getCurrentActivity();
        list.findViewById(R.id.ll_task_base_show).performClick();
        // The filter popup switches the list to completed tasks, where the archived task is
        // listed.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.rl_completed_task).performClick();
        ListView rows = list.findViewById(R.id.task_lv_tasklist);
        waitFor(() -> find(rows, text("周会纪要（定稿）")) != null);
        int at = rows.getHeaderViewsCount();
        // The long-click listener is called directly with the first row after the headers, which
        // opens an options list in a dialog.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(at), at, at);
        ((ListView) inLatestDialog(v -> v instanceof ListView)).performItemClick(null, 0, 0);
        // The first option leads to a delete confirmation, tapped here by its label.
        inLatestDialog(text(list.getString(R.string.task_confirm_delete))).performClick();
        // The task must be flagged as deleted on the server and also gone from the list.
        waitFor(() -> task.getBooleanValue("deleted") && find(rows, text("周会纪要（定稿）")) == null);
    }

    /** Taps the add tile of the detail's member grid and picks the one contact the search key finds. */
    void addMember(TaskDetailActivity detail, String key) throws Exception {
        GridView members = detail.findViewById(R.id.gv_member);
        // The add tile sits right after the members, at the index equal to the member count.
        int addTile = ((com.evrerel.ercs.taskflow.adapter.MemberAdapter) members.getAdapter()).getmContactList().size();
        members.getAdapter().getView(addTile, null, members).findViewById(R.id.task_avatar).performClick();
        Intent pick = startedForResult(detail, screen(SelectContactTreeActivity.class));
        SelectContactTreeActivity select = Robolectric.buildActivity(SelectContactTreeActivity.class, pick).setup().get();
        ((EditText) select.findViewById(R.id.contact_list_select_search_input)).setText(key);
        ListView results = select.findViewById(R.id.search_tree_list);
        // The search key must narrow the results to exactly one contact before it is picked.
        waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        select.findViewById(R.id.contacts_ok_btn_layout).performClick();
        // Hands the picker's result back to the detail screen, as the system would on return.
        shadowOf(detail).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    @Test
    public void membersAddedInTwoPicksBeforeConfirmAllReachTheServer() throws Exception {
        long id = post("task/create.json", "uid", ME, "task_name", "版本发布", "task_member", "[\"" + COLLEAGUE + "\"]",
                "dead_line", "0", "task_type", "0", "description", "").getLongValue("task_id");
        JSONObject task = server.getTaskFlow().task(id);
        TaskContentActivity content = openTask("版本发布");
        content.findViewById(R.id.rl_detail_layout).performClick();
        TaskDetailActivity detail = open(TaskDetailActivity.class);
        addMember(detail, "zm");
        addMember(detail, "hq");
        // The count shown includes the creator. The server's member list leaves the creator out:
        // four shown, three stored.
        assertEquals("4人", ((TextView) detail.findViewById(R.id.tv_member_num)).getText().toString());
        detail.findViewById(R.id.contacts_ok_btcreate_task_ok_btnn).performClick();
        waitFor(detail::isFinishing);
        // The existing member comes first, then each pick in the order it was made.
        assertEquals("[\"" + COLLEAGUE + "\",\"13800000007\",\"13800000008\"]", task.getJSONArray("task_member").toJSONString());
    }

    @Test
    public void memberIsNotifiedOfANewTaskAndTheNotificationOpensTheTaskTab() throws Exception {
        main = login(ME, PASSWORD);
        post("task/create.json", "uid", COLLEAGUE, "task_name", "项目启动会", "task_member", "[\"" + ME + "\"]",
                "dead_line", "0", "task_type", "0", "description", "");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] n = {null};
        // The assignment inside the lambda keeps the notification with id 0 once it appears.
        waitFor(() -> (n[0] = shadowOf(nm).getNotification(0)) != null);
        assertEquals("您收到一条新的任务：项目启动会", shadowOf(n[0]).getContentText().toString());
        Intent[] tapped = shadowOf(n[0].contentIntent).getSavedIntents();
        // The last intent saved in the notification's PendingIntent is handed to the protected
        // onNewIntent by reflection, as a tap would deliver it.
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, tapped[tapped.length - 1]));
        idle(0);
        TaskListActivity2 list = (TaskListActivity2) main.getLocalActivityManager().getCurrentActivity();
        waitFor(() -> find(list.findViewById(R.id.task_lv_tasklist), text("项目启动会")) != null);
    }

    @Test
    public void createdTaskHasTheMembersPickedFromSelectContacts() throws Exception {
        TaskListActivity2 list = taskTab();
        find(list.getWindow().getDecorView(), text("新建")).performClick();
        ActivityController<CreateTaskActivity> created = Robolectric.buildActivity(CreateTaskActivity.class,
                started(screen(CreateTaskActivity.class))).setup();
        CreateTaskActivity create = created.get();
        ((EditText) create.findViewById(R.id.task_title_input)).setText("客户回访");
        GridView members = create.findViewById(R.id.gv_member);
        // With only the creator in the grid, position 1 is the add tile.
        members.getAdapter().getView(1, null, members).findViewById(R.id.task_avatar).performClick();

        Intent pick = started(screen(SelectContactTreeActivity.class));
        SelectContactTreeActivity select = Robolectric.buildActivity(SelectContactTreeActivity.class, pick).setup().get();
        ((EditText) select.findViewById(R.id.contact_list_select_search_input)).setText("zm");
        ListView results = select.findViewById(R.id.search_tree_list);
        waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        select.findViewById(R.id.contacts_ok_btn_layout).performClick();
        shadowOf(create).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        // The creator plus one pick gives 2人, while the stored member list holds only the pick.
        assertEquals("2人", ((TextView) create.findViewById(R.id.tv_member_num)).getText().toString());

        find(create.getWindow().getDecorView(), text("完成")).performClick();
        Intent timeline = started(screen(TaskContentActivity.class));
        // The new task's id is read from the taskid extra of the timeline the app opens after 完成.
        JSONObject task = server.getTaskFlow().task(timeline.getLongExtra("taskid", 0));
        assertEquals("客户回访", task.getString("task_name"));
        assertEquals(ME, task.getString("creator_uid"));
        assertEquals("[\"13800000007\"]", task.getJSONArray("task_member").toJSONString());
    }

    /** The device's media store as far as a camera request needs it: a scanned file gets a content address. */
    public static class MediaScanner extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Returns the same content address under EXTRA_STREAM whatever method is called. The other
         * operations return null or 0.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Reads the whole response body of a GET on the given URL.
     */
    static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void pictureAndVoiceCommentsGoThroughTheFileServer() throws Exception {
        long id = post("task/create.json", "uid", COLLEAGUE, "task_name", "展会布置", "task_member", "[\"" + ME + "\"]",
                "dead_line", "0", "task_type", "0", "description", "").getLongValue("task_id");
        TaskContentActivity content = openTask("展会布置");

        // Registered under the media store authority before the camera tap, so that the media
        // store call is answered.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        find(content.findViewById(R.id.ll_btn_container), text("拍照")).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(content).getNextStartedActivityForResult();
        // The app's field mImagePath tells where it expects the photo. A 64 by 48 JPEG is written
        // there before the result is returned.
        File photo = new File((String) ReflectionHelpers.getField(content, "mImagePath"));
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo); // what the camera took
        shadowOf(content).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Feature 2 marks a picture status. Its first original_pic must then download as a
        // non-empty body.
        waitFor(() -> server.getTaskFlow().statuses(id).stream().anyMatch(s -> s.getIntValue("feature") == 2));
        JSONObject pic = server.getTaskFlow().statuses(id).stream().filter(s -> s.getIntValue("feature") == 2).findFirst().get();
        assertTrue(get(pic.getJSONArray("original_pic").getString(0)).length > 0);

        View talk = content.findViewById(R.id.btn_press_to_speak);
        content.findViewById(R.id.btn_set_mode_voice).performClick();
        // A press, then idle time and a real sleep, so that at least a second is recorded before
        // the release. This is checked below through audio_duration.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(300);
        Thread.sleep(1200);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // Feature 3 marks a voice status, carrying an audio_url and an audio_duration.
        waitFor(() -> server.getTaskFlow().statuses(id).stream().anyMatch(s -> s.getIntValue("feature") == 3));
        JSONObject audio = server.getTaskFlow().statuses(id).stream().filter(s -> s.getIntValue("feature") == 3).findFirst().get();
        assertTrue(audio.getIntValue("audio_duration") >= 1);
        // ISO-8859-1 maps each byte to one character, so this compares the file's first bytes with
        // the AMR header.
        assertTrue(new String(get(audio.getString("audio_url")), "ISO-8859-1").startsWith("#!AMR\n")); // what the microphone recorded
    }
}
