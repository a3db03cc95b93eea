/*
 * Checks the task DAO against a user database opened through RcsProvider in Robolectric. Each test
 * registers the provider, runs setupUser then updateDatabase2 for one user key, inserts a contact
 * whose telephonenum is a member uid, then writes through the TaskDao from DaoFactory and reads
 * back. One test stores a task with two members and a two-status timeline; the other applies a
 * member-add push to a task saved with an empty member list.
 */
package com.evrerel.ercs.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.provider.RcsProvider;
import com.evrerel.ercs.taskflow.data.Task;
import com.evrerel.ercs.taskflow.data.TaskMessage;
import com.evrerel.ercs.taskflow.data.TaskPushMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskDaoImplTest {

    @After
    public void tearDown() {
        // Closes what RcsProvider opened for this test's user.
        RcsProvider.close();
    }

    @Test
    public void storesTaskWithMembersAndTimelineAndReadsThemBack() throws Exception {
        String user = "13800000001-2100100001";
        // The provider is registered before setupUser and updateDatabase2, which both take the
        // same user key.
        Robolectric.setupContentProvider(RcsProvider.class, RcsContract.AUTHORITY);
        RcsProvider.setupUser(user);
        RcsProvider.updateDatabase2(user);
        // The profile's uid equals the task's creator_uid.
        ProfileDO.getInstance().uid = "13800000001";
        ProfileDO.getInstance().name = "Zhang San";
        ContentValues contact = new ContentValues();
        contact.put("name", "Li Si");
        contact.put("telephonenum", "13800000002");
        // Its telephonenum matches the second status's uid, so the name check below depends on
        // this row.
        RCSApp.getInstance().getContentResolver().insert(RcsContract.Contact2.CONTACT_URI, contact);

        TaskDao dao = DaoFactory.getTaskDaoInstance(RCSApp.getInstance());
        Task task = new Task(new JSONObject("{\"result\":0,\"task_id\":42,\"creator_uid\":\"13800000001\","
                + "\"task_name\":\"Weekly report\",\"create_time\":1000,\"dead_line\":90000}"));
        String members = "[\"13800000002\",\"13800000003\"]";
        // The name passed here has surrounding spaces, while the read-back below expects it
        // without them.
        dao.insertTaskTable(task, " Weekly report ", members, 90000L, 0, "due Friday", "");

        List<TaskMessage> timeline = new ArrayList<TaskMessage>();
        timeline.add(new TaskMessage(new JSONObject("{\"status_id\":7,\"feature\":0,\"content\":\"created\","
                + "\"create_time\":1000,\"packetid\":\"p7\",\"user\":{\"uid\":\"13800000001\"}}")));
        timeline.add(new TaskMessage(new JSONObject("{\"status_id\":8,\"feature\":1,\"content\":\"draft attached\","
                + "\"create_time\":2000,\"packetid\":\"p8\",\"user\":{\"uid\":\"13800000002\"}}")));
        // Both statuses are new on the first call, so two come back.
        assertEquals(2, dao.insertTaskMessage(timeline, 42).size());
        // the same statuses synced again update their rows instead of adding new ones
        assertEquals(0, dao.insertTaskMessage(timeline, 42).size());

        Task stored = dao.queryTaskInfo(42);
        assertEquals("Weekly report", stored.getTaskName());
        assertEquals("13800000001", stored.getCreatorUid());
        assertEquals(90000L, stored.getDeadLine());
        assertEquals("due Friday", stored.getDescription());
        assertEquals(members, dao.queryTaskMembers(42L));
        assertTrue(dao.isContainTask(42));

        // Read back in the order inserted: the status created at 1000 first, the one at 2000
        // second.
        ArrayList<TaskMessage> read = dao.queryTaskMessage(42, 0);
        assertEquals(2, read.size());
        assertEquals("created", read.get(0).getContent());
        assertEquals("draft attached", read.get(1).getContent());
        assertEquals("13800000002", read.get(1).getUser().getUserID());
        // The user name is not in the status JSON; it comes from the contact row whose
        // telephonenum is that uid.
        assertEquals("Li Si", read.get(1).getUser().getUserName());
        assertEquals(2000L, read.get(1).getCreateTime());
        // The last status id is the higher of 7 and 8.
        assertEquals(8L, dao.queryTaskFinalMessageID(42));
    }

    @Test
    public void memberAddPushOnATaskWithNoMembersStoresTheNewList() throws Exception {
        String user = "13800000001-2100100001";
        Robolectric.setupContentProvider(RcsProvider.class, RcsContract.AUTHORITY);
        RcsProvider.setupUser(user);
        RcsProvider.updateDatabase2(user);
        ContentValues contact = new ContentValues();
        contact.put("name", "Li Si");
        contact.put("telephonenum", "13800000002");
        RCSApp.getInstance().getContentResolver().insert(RcsContract.Contact2.CONTACT_URI, contact);

        TaskDao dao = DaoFactory.getTaskDaoInstance(RCSApp.getInstance());
        // "[]" stores the task with no members.
        dao.insertTaskTable(new Task(new JSONObject("{\"result\":0,\"task_id\":43,\"creator_uid\":\"13800000002\","
                + "\"task_name\":\"Solo\",\"create_time\":1000,\"dead_line\":90000}")), "Solo", "[]", 90000L, 0, "", "");
        // The push content adds one member to task 43.
        dao.updateTaskTable(new TaskPushMessage(43, "13800000002", 0, 5, 0, 3000,
                "{\"add_member\":[\"13800000004\"]}", 32, null));

        // Adding to an empty list leaves just the new uid.
        assertEquals("[\"13800000004\"]", dao.queryTaskMembers(43L));
    }
}
