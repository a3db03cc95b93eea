/*
 * Turns a raw subject header into display text: it unfolds the lines and decodes RFC 2047 encoded
 * words. If that changes nothing but the text holds 8-bit characters, it reads them again in the
 * message's charset. A null input gives null; any exception is logged and the raw value is
 * returned.
 */
package com.evrerel.ercs.mail.decoder;

import com.evrerel.ercs.util.MyLogger;

import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

/**
 * 解码邮件主题（RFC 2047），失败时返回原文
 */
public class SubjectDecoder {

    public static String unfoldAndDecode(String raw, MimeMessage msg) {
        if (raw == null) {
            return null;
        }
        try {
            String text = MimeUtility.decodeText(MimeUtility.unfold(raw));
            // 未编码的8位文本按邮件的字符集重新解释
            if (text.equals(raw) && text.matches("[\\x00-\\xff]*[\\x80-\\xff][\\x00-\\xff]*") && msg != null) {
                String charset = new ContentType(msg.getContentType()).getParameter("charset");
                if (charset != null) {
                    // ISO8859_1 maps each character 0-255 back to one byte, so the original bytes
                    // are restored and decoded with the Java name of the message charset.
                    text = new String(text.getBytes("ISO8859_1"), MimeUtility.javaCharset(charset));
                }
            }
            return text;
        } catch (Exception e) {
            MyLogger.getLogger(SubjectDecoder.class.getName()).e("", e);
            return raw;
        }
    }
}
