/*
 * Checks how ReceiveFormat reads messages that JavaMail parses from raw bytes. It covers decoding
 * encoded-word subjects and sender or recipient names, and formatting recipient lists that
 * MailEntity helpers then split. It also covers saving attachments under their decoded names and
 * turning a Received header time into epoch milliseconds. Each test builds its MimeMessage through
 * the mail helpers, so no server takes part.
 */
package com.evrerel.ercs.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evrerel.ercs.mail.config.MailConfigDO;
import com.evrerel.ercs.mail.db.AttachEntity;
import com.evrerel.ercs.mail.db.MailEntity;
import com.evrerel.ercs.mail.handler.ReceiveFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/** How received mail is read: subjects and names as mail clients encode them, recipients, attachment names. */
@RunWith(RobolectricTestRunner.class)
public class MailParseTest {

    /**
     * Joins the parts in order and parses them as one raw message; the byte form lets a test put
     * raw 8-bit bytes straight into a header. The session has empty Properties, so JavaMail
     * defaults apply.
     */
    static MimeMessage mail(byte[]... parts) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (byte[] part : parts) raw.write(part);
        return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw.toByteArray()));
    }

    /**
     * US_ASCII turns any character outside ASCII into a '?' byte, so tests that need raw 8-bit
     * header bytes use the byte-array form instead.
     */
    static MimeMessage mail(String headersAndBody) throws Exception {
        return mail(headersAndBody.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Wraps one Subject value in a minimal message, with the blank line and body that end the
     * headers, and returns the subject as ReceiveFormat decodes it.
     */
    static String subject(String header) throws Exception {
        return new ReceiveFormat(mail("Subject: " + header + "\r\n\r\nbody\r\n")).getSubject();
    }

    @Test
    public void subjectsAsMailClientsWriteThem() throws Exception {
        // The second word sits on a continuation line; the expected text shows the whitespace
        // between adjacent encoded words is dropped, not kept as a space.
        assertEquals("周报", subject("=?UTF-8?Q?=E5=91=A8?=\r\n =?UTF-8?Q?=E6=8A=A5?=")); // folded Q words
        assertEquals("周报", subject("=?gb2312?B?1tyxqA==?="));
        assertEquals("周报", subject("=?UTF-8?B?5ZGo?= =?UTF-8?B?5oql?=")); // B words split per character
        // Plain text before an encoded word keeps its trailing space in the result.
        assertEquals("Re: 周报", subject("Re: =?UTF-8?B?5ZGo5oql?="));
        byte[] gbk = {(byte) 0xd6, (byte) 0xdc, (byte) 0xb1, (byte) 0xa8}; // unencoded 8-bit GBK
        // With no charset label on the header, the result depends on ReceiveFormat reading the raw
        // bytes as GBK.
        assertEquals("周报", new ReceiveFormat(mail("Subject: ".getBytes(), gbk, "\r\n\r\nbody\r\n".getBytes())).getSubject());
    }

    @Test
    public void recipientsKeepTheirNamesOrFallBackToTheAddress() throws Exception {
        ReceiveFormat read = new ReceiveFormat(mail("From: =?UTF-8?B?5ZGo5p2w?= <zhoujie@xinghe.example.com>\r\n"
                + "To: =?UTF-8?B?5ZGo5p2w?= <zhoujie@xinghe.example.com>, wuting@xinghe.example.com\r\n\r\nbody\r\n"));
        // The decoded name and the bracketed address are joined with no space between them.
        assertEquals("周杰<zhoujie@xinghe.example.com>", read.getFrom());
        String to = read.getMailAddress(ReceiveFormat.TO);
        // An entry with no name starts straight at '<', and entries are joined by a comma with no
        // space.
        assertEquals("周杰<zhoujie@xinghe.example.com>,<wuting@xinghe.example.com>", to);
        // Where an entry has no name, getSplitNames returns its address in that slot, so both
        // arrays keep the same length and order.
        assertArrayEquals(new String[]{"周杰", "wuting@xinghe.example.com"}, MailEntity.getSplitNames(to));
        assertArrayEquals(new String[]{"zhoujie@xinghe.example.com", "wuting@xinghe.example.com"}, MailEntity.getSplitAddresses(to));
    }

    @Test
    public void anAttachmentKeepsItsEncodedNameAndItsBytes() throws Exception {
        // The quoted filename holds an RFC 2047 encoded word, as many mail clients write it,
        // rather than an RFC 2231 parameter.
        MimeMessage m = mail("Content-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\nContent-Type: text/plain\r\n\r\n见附件\r\n"
                + "--b\r\nContent-Type: text/plain\r\nContent-Disposition: attachment; filename=\"=?UTF-8?B?5o6l5Y+j6K+05piOLnR4dA==?=\"\r\n\r\n"
                + "GET /mail/list\r\n--b--\r\n");
        ReceiveFormat read = new ReceiveFormat(m);
        // saveAttachment writes the parts to local files; getAttachment only returns what this
        // call collected.
        read.saveAttachment(m);
        AttachEntity attach = read.getAttachment().get(0);
        assertEquals("接口说明.txt", attach.getName());
        // The CRLF before the closing boundary belongs to the boundary, so the saved file holds
        // exactly the 14 bytes of the line.
        assertEquals("GET /mail/list".length(), new File(attach.getLocalPath()).length());
    }

    @Test
    public void theReceivedTimeKeepsItsZone() throws Exception {
        // Only the address is set; getSentLongDate reads it to choose which header the time comes
        // from.
        MailConfigDO account = new MailConfigDO();
        account.setMailAddress("zhoujie@chinamobile.com"); // such addresses take the time from the Received header
        // A parser that ignored the +0800 offset and read the time as UTC would return 28,800,000
        // ms more than expected.
        assertEquals(1797472800000L, new ReceiveFormat(mail("Received: from a by b; Thu, 17 Dec 2026 10:00:00 +0800 (CST)\r\n"
                + "Subject: x\r\n\r\nbody\r\n")).getSentLongDate(account)); // 2026-12-17 02:00 UTC
    }
}
