/*
 * Checks how the task-flow model classes read raw server data, with no network involved.
 * TaskPushMessage reads a pushed XML body, while Task and TaskMessage read JSON answers. Each test
 * builds its input by hand and asserts the getters, so the nesting and escaping built here is the
 * format the parsers must accept.
 */
package com.evrerel.ercs.taskflow;

import static org.junit.Assert.assertEquals;

import com.evrerel.ercs.taskflow.data.Task;
import com.evrerel.ercs.taskflow.data.TaskMessage;
import com.evrerel.ercs.taskflow.data.TaskPushMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The task-flow answers and pushes as the app reads them. */
@RunWith(RobolectricTestRunner.class)
public class TaskAnswerParseTest {

    @Test
    public void pushCarriesTheTaskInsideTwoLayersOfXmlAndAJsonString() {
        // The task sits in a JSON object whose content and task_member values are JSON strings
        // themselves. The spaces around task_name are expected to be trimmed.
        String message = "{\"task_id\":10007,\"task_name\":\" 周报 \",\"creator_uid\":\"13800000004\",\"uid\":\"13800000006\","
                + "\"feature\":8,\"content\":\"{\\\"new_dead_line\\\":1900000000000}\",\"dead_line\":1900000000000,"
                + "\"task_member\":\"[\\\"13800000006\\\"]\",\"mail_id\":\"YQ==,Yg==\",\"packetid\":\"ab-1\",\"status_id\":31}";
        // JSONObject.quote turns the whole message into one JSON string literal, which sits under
        // the message key next to the action.
        String text = "{\"message\":" + JSONObject.quote(message) + ",\"action\":\"update\"}";
        // This is the first XML layer. Ampersands are replaced first; otherwise the entities added
        // by the later replacements would be escaped again.
        String inner = "<msg><text>" + text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "</text></msg>";
        // The second layer escapes the whole inner document again, so each entity from the first
        // layer becomes, for example, &amp;lt; and has to be unescaped twice to read back.
        String body = "<msg><msgbiztype>TASKGROUP_NOTIFY_PUSH</msgbiztype><msg_content>"
                + inner.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</msg_content></msg>";
        TaskPushMessage push = new TaskPushMessage(body);
        assertEquals(10007, push.getTaskID());
        assertEquals("周报", push.getTaskName());
        assertEquals(8, push.getContentType());
        assertEquals("{\"new_dead_line\":1900000000000}", push.getContent());
        assertEquals(1900000000000L, push.getDeadLine());
        assertEquals("[\"13800000006\"]", push.getTaskMembers());
        // The mail ids come back decoded and joined, with a leading comma before each one.
        assertEquals(",a,b", push.getMailId());
        assertEquals("ab-1", push.getPacketId());
    }

    @Test
    public void taskAnswerDecodesMailIdsAndTrimsTheName() throws Exception {
        Task task = new Task(new JSONObject("{\"task_id\":7,\"task_name\":\" 回访 \",\"creator_uid\":\"13800000004\","
                + "\"complete_state\":1,\"task_member\":\"[\\\"13800000007\\\"]\",\"mail_id\":\"YQ==,,Yg==\"}"));
        assertEquals("回访", task.getTaskName());
        assertEquals(1, task.getComplete());
        assertEquals("[\"13800000007\"]", task.getMembers());
        assertEquals(",a,b", task.getMailId());
        // A mail id that is not a comma-separated list of encoded values yields an empty string.
        assertEquals("", new Task(new JSONObject("{\"mail_id\":\"<x@example>\"}")).getMailId());
    }

    @Test
    public void statusAnswerTakesTheFirstPictureAndItsSize() throws Exception {
        TaskMessage pic = new TaskMessage(new JSONObject("{\"status_id\":5,\"feature\":2,\"content\":\"{}\","
                + "\"thumbnail_pic\":[\"http://h/small/1\",\"x\"],\"original_pic\":[\"http://h/original/1\"],"
                + "\"original_pic_width_height\":[\"640.0/480.5\"],\"user\":{\"uid\":\"13800000006\",\"user_name\":\"杨磊\"}}"));
        assertEquals(5, pic.getMessageId());
        // Only the first thumbnail is taken; the second entry is ignored.
        assertEquals("http://h/small/1", pic.getThumbnailPic());
        assertEquals("http://h/original/1", pic.getOriginalPic());
        // Width and height come from the first "w/h" entry, cut to whole numbers: 640.0 gives 640
        // and 480.5 gives 480.
        assertEquals(640, pic.getPicWidth());
        assertEquals(480, pic.getPicHeight());
        assertEquals("杨磊", pic.getUser().getUserName());
    }

    @Test
    public void statusWithoutFeatureKeepsItsContentAndLaterFields() throws Exception {
        // There is no feature key here, so the content is plain text. The fields after it must
        // still be read.
        TaskMessage m = new TaskMessage(new JSONObject("{\"status_id\":6,\"content\":\"明天开会\",\"create_time\":1700000000000,"
                + "\"packetid\":\"p9\",\"user\":{\"uid\":\"13800000006\",\"user_name\":\"杨磊\"}}"));
        assertEquals(6, m.getMessageId());
        assertEquals("明天开会", m.getContent());
        assertEquals(1700000000000L, m.getCreateTime());
        assertEquals("p9", m.getPacketId());
        assertEquals("杨磊", m.getUser().getUserName());
    }
}
