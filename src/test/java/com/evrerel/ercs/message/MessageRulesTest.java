/*
 * Tests two rules directly, without a signed-in user. The first is that a DeliveryReceiptFilter
 * built for one message id accepts only a receipt naming that id. The second is how
 * HistoryMessageManager turns a page from the history backend into the app's Message objects. That
 * test writes a JSON-lines archive, points the stub BackendServer at it through a system property,
 * and waits for the asynchronous callback by sleeping and idling the main looper.
 */
package com.evrerel.ercs.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.manager.HistoryMessageManager;
import com.evrerel.ercs.smack.packet.Message;
import com.evrerel.smackx.XMPPLoginConfig;

import org.jivesoftware.smack.filter.DeliveryReceiptFilter;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.BackendServer;

/** The rules the chat jobs rest on: which receipt marks a message sent, and how a history answer becomes messages. */
@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest {

    /**
     * Builds a Smack message with a delivery receipt for the given id, or with none when id is
     * null. The app's own Message class shares the simple name, so the full name is written out.
     */
    static org.jivesoftware.smack.packet.Message withReceipt(String id) {
        org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message("a@127.0.0.1");
        if (id != null) m.addExtension(new DeliveryReceipt(id));
        return m;
    }

    @Test
    public void onlyTheReceiptOfTheSentMessageCounts() {
        // The filter matches the receipts element and namespace, and only the id m1.
        DeliveryReceiptFilter filter = new DeliveryReceiptFilter("received", "urn:xmpp:receipts", "m1");
        assertTrue(filter.accept(withReceipt("m1")));
        assertFalse(filter.accept(withReceipt("m2")));
        org.jivesoftware.smack.packet.Message plain = withReceipt(null);
        plain.setPacketID("m1");
        assertFalse(filter.accept(plain)); // the message itself, echoed, is no receipt
    }

    /**
     * Builds one archive line: JSON naming the owner, peer, id and a time of 0, with the stanza,
     * including its delay stamp, embedded as a string. Double quotes in the stanza are escaped,
     * but the body is inserted raw, so it must hold no XML or JSON special characters.
     */
    static String line(String id, String body, String stamp) {
        String xml = "<message type='chat' id='" + id + "' from='+8613800000004_2100100001@127.0.0.1/peer' to='+8613800000003_2100100001@127.0.0.1'>"
                + "<body>" + body + "</body><delay xmlns='urn:xmpp:delay' stamp='" + stamp + "'/></message>";
        return "{\"owner\":\"+8613800000003_2100100001@127.0.0.1\",\"peer\":\"+8613800000004_2100100001@127.0.0.1\",\"id\":\"" + id
                + "\",\"time\":0,\"xml\":\"" + xml.replace("\"", "\\\"") + "\"}";
    }

    @Test
    public void aHistoryAnswerBecomesTheMessagesOldestFirstWithTheirServerTimes() throws Exception {
        // Four lines one minute apart, from h1 as the oldest to h4 as the newest.
        File archive = File.createTempFile("archive", ".jsonl");
        Files.write(archive.toPath(), List.of(line("h1", "一", "2024-05-01T08:00:00Z"), line("h2", "二", "2024-05-01T08:01:00Z"),
                line("h3", "三", "2024-05-01T08:02:00Z"), line("h4", "四", "2024-05-01T08:03:00Z")), StandardCharsets.UTF_8);
        System.setProperty("hms.archive", archive.getPath());
        // Port 0 takes a free port, which is read back with getPort.
        BackendServer server = BackendServer.start(0);
        try {
            org.jivesoftware.smack.SmackConfiguration.getVersion(); // Smack's providers, as after a login
            XMPPLoginConfig.getInstance().setHmsAddress("127.0.0.1:" + server.getPort());
            // The signed-in account set here must match the owner in the archive lines.
            ProfileDO.getInstance().imacct = "+8613800000003_2100100001";
            List<Message> got = new ArrayList<>();
            boolean[] all = {false};
            // Asks for 2 messages before h4, which must come back as h2 then h3. The page ends
            // just before the given id and is returned oldest first.
            HistoryMessageManager.getInstance().getChatMessages("+8613800000004_2100100001", "h4", 2, new HistoryMessageManager.HistoryMessageCallback() {
                public void Success(List<Message> list) { got.addAll(list); }
                public void Error(int errortype, int responseCode) { throw new AssertionError("error " + responseCode); }
                public void RequestedAll() { all[0] = true; }
            });
            // Polls for at most 100 rounds of 50 ms sleep plus 50 ms of looper time, since the
            // callback may be posted to the main looper.
            for (int i = 0; i < 100 && got.isEmpty(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            assertEquals(2, got.size());
            assertEquals("二", got.get(0).getBody());
            assertEquals("三", got.get(1).getBody());
            // The timestamp comes from the delay stamp, not from the line's time of 0.
            assertEquals(java.time.Instant.parse("2024-05-01T08:01:00Z").toEpochMilli(), got.get(0).getTimeStamp());
            assertEquals("+8613800000004_2100100001@127.0.0.1/peer", got.get(0).getFrom());
            assertTrue(all[0]); // fewer than 10: nothing older is left
        } finally {
            // Stops the server and clears the property even when an assertion fails, so later
            // tests don't read this archive.
            server.stop();
            System.clearProperty("hms.archive");
        }
    }
}
