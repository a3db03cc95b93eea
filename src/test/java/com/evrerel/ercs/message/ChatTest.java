/*
 * Checks one-to-one chat against peers on plain Smack clients. A text goes out with a receipt
 * request and its row reaches status 2. A reply comes in, is stored with status 5 and is answered
 * with a receipt. A message nobody acknowledges is sent again with the same packet id. A send made
 * while the app's connection is cut ends at status 3, and goes through after reconnecting and
 * tapping resend. Each collector is made before the app sends, so nothing is missed.
 */
package com.evrerel.ercs.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.manager.XmppConnectionManager;
import com.evrerel.ercs.message.ui.MessageActivity;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** One-to-one chat from a contact's detail, the other side a client that acknowledges as the app does. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends ChatBase {

    @Test
    public void textGoesBothWaysAndTheReceiversAcknowledgementMakesItSent() throws Exception {
        // appLikePeer answers each chat message with the app's own acknowledgement to the server,
        // and that acknowledgement is what the wait for status 2 below depends on.
        XMPPTCPConnection liu = appLikePeer("13800000004");
        PacketCollector toLiu = messages(liu, Message.Type.chat);
        login("13800000003");
        MessageActivity chat = chatWith("13800000004");
        type(chat, "在吗");
        Message got = (Message) toLiu.nextResult(5000);
        assertEquals("在吗", got.getBody());
        assertTrue(DeliveryReceiptManager.hasDeliveryReceiptRequest(got));
        waitFor(() -> rows("_content = ? AND _status = 2", "在吗").size() == 1);

        // This collector is made before the reply is sent, so the app's receipt for that reply is
        // sure to be caught.
        PacketCollector receipts = liu.createPacketCollector(new PacketExtensionFilter(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE));
        Message answer = new Message(jid("13800000003"), Message.Type.chat);
        answer.setBody("在的");
        // The reply asks for an XEP-0184 receipt, and the id check below expects the app's receipt
        // to carry this packet's id.
        DeliveryReceiptManager.addDeliveryReceiptRequest(answer);
        liu.sendPacket(answer);
        waitFor(() -> rows("_content = ? AND _status = 5", "在的").size() == 1);
        Message receipt = (Message) receipts.nextResult(5000);
        assertEquals(answer.getPacketID(), ((DeliveryReceipt) receipt.getExtension(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE)).getId());
        // Both bubbles must come from the list's adapter, so the screen shows the sent text and
        // the received text together.
        waitFor(() -> bubble(chat, "在吗") != null && bubble(chat, "在的") != null);
    }

    @Test
    public void aMessageThatGetsNoReceiptIsSentAgain() throws Exception {
        // client() neither turns on auto receipts nor adds the acknowledging listener, so no
        // acknowledgement ever goes back for the app's message.
        XMPPTCPConnection liu = client(); // online on a client that never acknowledges
        liu.login(imacct("13800000004"), PASSWORD, "peer");
        PacketCollector toLiu = messages(liu, Message.Type.chat);
        login("13800000003");
        type(chatWith("13800000004"), "收到请回复");
        Message first = (Message) toLiu.nextResult(5000);
        Message[] again = {null};
        // Polling goes on while the app's main thread runs, until a second copy reaches the peer;
        // a packet id equal to the first one's shows a resend, not a new message.
        waitFor(() -> again[0] != null || (again[0] = (Message) toLiu.pollResult()) != null);
        assertEquals(first.getPacketID(), again[0].getPacketID());
    }

    @Test
    public void aSendWithTheConnectionDownFailsAndResendSendsIt() throws Exception {
        PacketCollector toLiu = messages(appLikePeer("13800000004"), Message.Type.chat);
        login("13800000003");
        MessageActivity chat = chatWith("13800000004");
        // The app's own connection is cut before typing, so the send fails: the row ends at status
        // 3 and the latest toast is the failure text.
        XmppConnectionManager.getInstance().getConnection().disconnect();
        type(chat, "稍后见");
        waitFor(() -> rows("_content = ? AND _status = 3", "稍后见").size() == 1);
        assertEquals("消息发送失败", ShadowToast.getTextOfLatestToast());

        ((org.jivesoftware.smack.tcp.XMPPTCPConnection) XmppConnectionManager.getInstance().getConnection()).connect();
        // The wait holds until the reconnected connection is authenticated again, so resend is
        // only tapped once the app is back online.
        waitFor(() -> XmppConnectionManager.getInstance().getConnection().isAuthenticated());
        // Tapping the outgoing state icon on the failed bubble opens a dialog, and its resend item
        // is then clicked.
        bubble(chat, "稍后见").findViewById(R.id.iv_send_text_state_outgoing).performClick();
        inLatestDialog(text(chat.getString(R.string.chatting_resend))).performClick();
        // The wait is longer here, 10000 ms, to allow time for the resend over the fresh
        // connection.
        assertEquals("稍后见", ((Message) toLiu.nextResult(10000)).getBody());
        waitFor(() -> rows("_content = ? AND _status = 2", "稍后见").size() == 1);
    }
}
