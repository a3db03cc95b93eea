/*
 * Runs the whole path from sending to receiving against an in-process GreenMail server with SMTP,
 * POP3 and IMAP. SendHandler sends a mail with a file attachment, and MailGlobal.mailLogin
 * connects the receiving account. ReceiveHandler then fetches the mail into the store that
 * MailProviderManager reads back. setUp starts the server, creates two users and resets the saved
 * accounts; tearDown stops the server and releases the sender and provider, so each test begins
 * with empty mailboxes. Every account must be registered with both MailConfigDO and the manager
 * before it logs in.
 */
package com.evrerel.ercs.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.mail.config.MailConfigDO;
import com.evrerel.ercs.mail.db.AttachEntity;
import com.evrerel.ercs.mail.db.MailEntity;
import com.evrerel.ercs.mail.db.MailProviderManager;
import com.evrerel.ercs.mail.handler.ReceiveHandler;
import com.evrerel.ercs.mail.handler.SendHandler;
import com.evrerel.ercs.provider.RcsProvider;
import com.sun.mail.imap.IMAPFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import javax.mail.Folder;
import javax.mail.internet.MimeMultipart;

@RunWith(RobolectricTestRunner.class)
public class MailSendReceiveTest {

    /**
     * Both server users share this password; the login-failure test passes a different value on
     * purpose.
     */
    private static final String PASSWORD = "secret";
    private GreenMail greenMail;
    private MailProviderManager manager;

    @Before
    public void setUp() {
        // Dynamic ports keep runs from clashing over fixed ports; account reads the real ports
        // back from the server.
        greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
        greenMail.start();
        // The login name equals the address, matching account, which sets the address as the user.
        greenMail.setUser("alice@localhost", "alice@localhost", PASSWORD);
        greenMail.setUser("bob@localhost", "bob@localhost", PASSWORD);
        RcsProvider.setupUser("mailtest-1");
        // tearDown does not clear the saved configs, so clearing them here drops accounts added by
        // an earlier test.
        MailConfigDO.clean();
        manager = MailProviderManager.getInstance(RCSApp.getInstance());
    }

    @After
    public void tearDown() {
        greenMail.stop();
        // Undoes what SendHandler.getInstance and setupUser set up, so the next test's setUp
        // starts fresh.
        SendHandler.release();
        RcsProvider.close();
    }

    /**
     * Points both receiving and SMTP at loopback on this server's ports. The imap flag sets the
     * receive type, the POP3 flag and the port together, so they always agree. The config is
     * stored both in MailConfigDO and with the manager.
     */
    private MailConfigDO account(String uuid, String address, String password, boolean imap) {
        MailConfigDO config = new MailConfigDO();
        config.setUuid(uuid);
        config.setMailAddress(address);
        config.setUser(address);
        config.setPassword(password);
        config.setReceiveHost("127.0.0.1");
        config.setReceiveType(imap ? "imap" : "pop3");
        config.setPop3(!imap);
        config.setReceivePort(imap ? greenMail.getImap().getPort() : greenMail.getPop3().getPort());
        config.setSmtpHost("127.0.0.1");
        config.setSmtpPort(greenMail.getSmtp().getPort());
        MailConfigDO.addConfig(config);
        manager.addMailAccount(config);
        return config;
    }

    /**
     * Writes the attachment file into the app cache directory, then sends it from alice to bob. It
     * blocks until the server holds one message, so receiving starts only after delivery. Only
     * alice's SMTP settings matter here.
     */
    private void sendReport() throws Exception {
        File file = new File(RCSApp.getInstance().getCacheDir(), "report.txt");
        FileWriter writer = new FileWriter(file);
        writer.write("quarterly numbers");
        writer.close();

        MailConfigDO alice = account("alice", "alice@localhost", PASSWORD, false);
        SendHandler sender = SendHandler.getInstance(alice);
        MimeMultipart multipart = new MimeMultipart();
        // The file goes into the multipart before doSend, which takes the multipart as the body
        // container.
        sender.addAttachment(file.getPath(), multipart);
        MailEntity mail = new MailEntity();
        mail.setFrom("Alice<alice@localhost>");
        mail.setTo("Bob<bob@localhost>");
        mail.setSubject("季度报告");
        mail.setHtmlBody("<p>see attachment</p>");
        assertTrue(sender.doSend("alice", mail, multipart));
        // Returns false if no message arrives within 5000 ms.
        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
    }

    /**
     * Logs in, refreshes the inbox once and expects exactly one new mail. It then reads that mail
     * back from the store by its remote id rather than using the returned list. This shows the
     * fetch was saved, with the sender address stored without its display name.
     */
    private MailEntity receive(MailConfigDO bob) throws Exception {
        assertEquals(ReceiveHandler.CONNECT_SUCCESS, MailGlobal.mailLogin(bob));
        List<MailEntity> got = ReceiveHandler.getInstance(bob.getUuid(), null).doRefresh(bob, false, bob.getInboxIndex());
        assertEquals(1, got.size());
        List<MailEntity> stored = manager.getMailbyType(bob.getUuid(), bob.getInboxIndex(), 0, 30);
        assertEquals(1, stored.size());
        MailEntity mail = manager.getMailById(bob.getUuid(), stored.get(0).getMailRemoteId());
        assertEquals("季度报告", mail.getSubject());
        assertEquals("alice@localhost", mail.getFromAddr());
        return mail;
    }

    @Test
    public void sentMailArrivesOverPop3() throws Exception {
        sendReport();
        // Over POP3 only the attachment flag is checked; the IMAP test also checks the saved file.
        assertTrue(receive(account("bob-pop3", "bob@localhost", PASSWORD, false)).isAttachmentFlag());
    }

    @Test
    public void sentMailArrivesOverImapWithItsAttachment() throws Exception {
        sendReport();
        MailEntity mail = receive(account("bob-imap", "bob@localhost", PASSWORD, true));
        assertTrue(mail.isAttachmentFlag());
        assertNotNull(mail.getAttachment());
        AttachEntity attach = mail.getAttachment().get(0);
        assertEquals("report.txt", attach.getName());
        assertEquals("quarterly numbers".length(), new File(attach.getLocalPath()).length());
    }

    @Test
    public void deletingOnAnAccountWithoutADeletedFolderRemovesTheServerCopy() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace()); // not the app's crash handler, which ends the VM
        sendReport(); // one mail in bob's INBOX, his only folder
        MailConfigDO bob = account("bob-imap", "bob@localhost", PASSWORD, true);
        assertEquals(ReceiveHandler.CONNECT_SUCCESS, MailGlobal.mailLogin(bob));
        // Reads the message UID straight from the IMAP folder, because deleteMail takes the UID as
        // a string; closing with false expunges nothing.
        IMAPFolder inbox = (IMAPFolder) bob.getFolder(bob.getInboxIndex());
        inbox.open(Folder.READ_ONLY);
        String uid = String.valueOf(inbox.getUID(inbox.getMessages()[0]));
        inbox.close(false);

        ReceiveHandler.getInstance("bob-imap", null).deleteMail(bob, "bob-imap", uid, bob.getInboxIndex());

        GreenMailUser user = greenMail.getManagers().getUserManager().getUser("bob@localhost");
        // Polls up to 50 times every 100 ms, about 5 s, so the deletion can finish after
        // deleteMail returns; the loop stops early once the inbox is empty.
        for (int i = 0; i < 50 && greenMail.getManagers().getImapHostManager().getInbox(user).getMessageCount() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, greenMail.getManagers().getImapHostManager().getInbox(user).getMessageCount());
    }

    @Test
    public void wrongPasswordGivesTheAuthenticationCode() {
        // Both users exist on the server, so only the password is wrong; IMAP and POP3 must map
        // this failure to the same code.
        assertEquals(ReceiveHandler.AUTHENTICATION_FAILED,
                MailGlobal.mailLogin(account("bad-imap", "bob@localhost", "wrong", true)));
        assertEquals(ReceiveHandler.AUTHENTICATION_FAILED,
                MailGlobal.mailLogin(account("bad-pop3", "bob@localhost", "wrong", false)));
    }
}
