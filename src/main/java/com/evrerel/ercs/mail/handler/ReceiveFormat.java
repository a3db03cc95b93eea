/*
 * Wraps one MimeMessage and turns it into values the mail client stores and shows: sender and
 * recipient strings, a decoded subject, the sent time, flag checks, an HTML body, a plain-text
 * summary and AttachEntity records whose files are copied into a ".temp" folder. Body extraction
 * starts at getMailTextContent (either overload) or getMyBody, which walk the MIME tree
 * recursively through getBody, getMailHtml or getMailTextSummary and fill bodytext,
 * bodySummaryText and attachment. getAllContent then saves attached and inline parts and rewrites
 * "cid:" links inside bodytext, so bodytext must be filled before it runs. Every file write goes
 * through saveFile, and the indexed saveAttachment later fetches one attachment and records its
 * local path through MailProviderManager. Failures caught in the body walks mark isReceived false,
 * while InterruptedException is passed on to the caller.
 */
package com.evrerel.ercs.mail.handler;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.mail.MailGlobal;
import com.evrerel.ercs.mail.config.MailConfigDO;
import com.evrerel.ercs.mail.db.AttachEntity;
import com.evrerel.ercs.mail.db.MailEntity;
import com.evrerel.ercs.mail.db.MailProviderManager;
import com.evrerel.ercs.mail.decoder.SubjectDecoder;
import com.evrerel.ercs.mail.task.MailAttachmentDownloadTask;
import com.evrerel.ercs.util.MyLogger;
import com.sun.mail.pop3.POP3Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.jsoup.Jsoup;

/**
 * Holds per-message state that several methods append to, so one instance serves one message; the
 * text buffers and flags are not cleared between calls.
 */
public class ReceiveFormat {

    private MyLogger logger = MyLogger.getLogger(getClass().toString());

    private MimeMessage mimeMessage = null; //邮件
    private String saveAttachPath = ""; //存放邮件附件的目录
    /**
     * Filled by a getMailTextContent overload or getMyBody; getAllContent later replaces "cid:"
     * references inside it with local file URLs.
     */
    private String bodytext; //存放邮件内容
    /**
     * Stays null until a body method or saveAttachment(Part) creates it; the four-argument
     * getMailTextContent always starts a fresh list.
     */
    private List<AttachEntity> attachment;
    /**
     * Plain text appended by getBody, getMailHtml and getMailTextSummary; nothing here clears it,
     * so running two body walks on one instance appends the same text twice.
     */
    private StringBuffer bodySummaryText = new StringBuffer();
    private String dateformat = "yy-MM-dd HH:mm"; //默认的日前显示格式
    /**
     * Set true by setAttachFlag and by getBody when it meets attachments or non-text leaves; no
     * method here sets it back to false.
     */
    private boolean attachflag = false; //附件是否存在
    private String uid;
    /**
     * Controls whether getBody saves and lists attachment parts; set it through setGetAttach
     * before calling getMailTextContent.
     */
    private boolean isGetAttach = false;
    /**
     * Starts true and is set false by any caught failure or save error; only setReceived can turn
     * it back to true.
     */
    private boolean isReceived = true;
    public static final String TO = "TO";
    public static final String CC = "CC";
    public static final String BCC = "BCC";
    int count = 0;
    private boolean isError = false;
    /**
     * HTML collected by getMailHtml; copied into bodytext after the walk and never emptied.
     */
    private StringBuffer mybody = new StringBuffer();
    /**
     * The constructor appends "/.temp/" once, and saveFile writes every saved part under this
     * folder.
     */
    private  String defaultPath = RCSApp.MTC_DATA_EMAIL_PATH;

    public ReceiveFormat(MimeMessage mimeMessage) {
        this.mimeMessage = mimeMessage;
        defaultPath = defaultPath + "/.temp/";
        isError = false;
    }

    public void setMimeMessage(MimeMessage mimeMessage) {
        this.mimeMessage = mimeMessage;
    }

    /**
     * Returns "name<address>" for the first From address, with an empty name or address when
     * missing, and "" when there is no sender or a parse error occurs.
     */
    public String getFrom() {
        String from = "";
        try {
            InternetAddress[] address = (InternetAddress[]) mimeMessage.getFrom();
            if (address != null && address.length != 0) {
                String mailAddress = address[0].getAddress();
                if (mailAddress == null)
                    mailAddress = "";

                String friendlyName = address[0].getPersonal();
                if (friendlyName == null) {
                    friendlyName = "";
                }

                // Only the text from the first "=?" through the first "?=" is decoded, so any
                // plain text before or after that encoded word is dropped from the name.
                if(friendlyName.contains("=?") && friendlyName.contains("?="))
                {
                    int start = friendlyName.indexOf("=?");
                    // Adding 2 moves the end past the two-character "?=" so substring keeps the
                    // closing marker the decoder needs.
                    int end = friendlyName.indexOf("?=") + 2;
                    // Guards names where "?=" appears before "=?"; such a name is kept undecoded.
                    if(end > start)
                        friendlyName = MimeUtility.decodeText(friendlyName.substring(start, end));
                }
                from = friendlyName + "<" + mailAddress + ">";
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return from;
    }

    public String getFromAddress() throws Exception {
        String mailAddress = null;
        // Returns the bare address of the first sender, or null when the message has no From
        // header.
        InternetAddress[] address = (InternetAddress[]) mimeMessage.getFrom();
        if (address != null && address.length > 0) {
            mailAddress = address[0].getAddress();
        }
        return mailAddress;
    }

    public String getFromName() throws Exception {
        String friendlyName = null;
        InternetAddress[] address = (InternetAddress[]) mimeMessage.getFrom();
        if (address != null && address.length > 0) {
            friendlyName = address[0].getPersonal();
        }
        // The whole personal name is decoded in one call, unlike getFrom, which decodes only its
        // first encoded word.
        return friendlyName == null ? null : MimeUtility.decodeText(friendlyName);
    }

    /**
     * addtype must be exactly "TO", "CC" or "BCC" (case-sensitive), otherwise an Exception is
     * thrown before any header is read.
     */
    public String getMailAddress(String addtype) throws Exception {
        String mailaddr = "";
        String compositeto = "";
        if (!(addtype.equals(TO) || addtype.equals(CC) || addtype.equals(BCC))) {
            throw new Exception("Error emailaddr type!");
        }
        InternetAddress[] address = null;
        if (addtype.equals(TO)) {
            address = (InternetAddress[]) mimeMessage.getRecipients(MimeMessage.RecipientType.TO);
        } else if (addtype.equals(CC)) {
            address = (InternetAddress[]) mimeMessage.getRecipients(MimeMessage.RecipientType.CC);
        } else {
            address = (InternetAddress[]) mimeMessage.getRecipients(MimeMessage.RecipientType.BCC);
        }

        if (address != null && address.length > 0) {
            for (int i = 0; i < address.length; i++) {
                String email = address[i].getAddress();
                if (email == null)
                    email = "";
                else {
                    email = MimeUtility.decodeText(email);
                }
                String personal = address[i].getPersonal();
                if (personal == null)
                    personal = "";
                else {
                    personal = MimeUtility.decodeText(personal);
                }
                // Each recipient becomes "personal<email>" with both parts decoded; missing parts
                // become empty strings.
                compositeto = personal + "<" + email + ">";
                mailaddr += MailProviderManager.separator + compositeto;
            }
            // Every entry was prefixed with the separator, and substring(1) drops one character,
            // so with a one-character separator S two recipients "SA<a>SB<b>" become "A<a>SB<b>";
            // no recipients leave "".
            mailaddr = mailaddr.substring(1);
        }
        return mailaddr;
    }

    public String getSubject() {
        String subject = "";
        try {
            // Reads the raw header text, so encoded words are still present and decoded below by
            // hand.
            subject = mimeMessage.getHeader("Subject", null);
            String headSubject = "";
            if (subject != null) {
                if(subject.contains("=?")){
                    int index = subject.indexOf("=?");
                    // When text precedes the first encoded word it is kept verbatim in headSubject
                    // and prepended after decoding; at index 0 nothing is split.
                    if(index > 0) {
                        headSubject = subject.substring(0,index);
                        subject = subject.substring(index);
                    }
                    // The "?Q?" and "?B?" checks are case-sensitive, so lowercase encoding letters
                    // fall through to the final SubjectDecoder branch.
                    if(subject.contains("?=") && subject.contains("?Q?")){
                        subject = subject.replace("\r", "");
                        subject = subject.replace("\n", "");
                        subject = subject.replace(" ", "");
                        // Removes the boundary between adjacent Q-encoded words so they decode as
                        // one, e.g. "=?cs?Q?ab?==?cs?Q?cd?=" becomes "=?cs?Q?abcd?=".
                        subject = subject.replaceAll("\\?==\\?.*?\\?Q\\?","");
                        subject = SubjectDecoder.unfoldAndDecode(subject,mimeMessage);
                    }else if(subject.contains("?=") && subject.contains("?B?")){
                        // Only subjects containing the lowercase text "gb2312" get the merge;
                        // other B-encoded subjects are decoded word by word in decodeAttachName.
                        if(subject.contains("gb2312")){
                            subject = subject.replace("\r", "");
                            subject = subject.replace("\n", "");
                            subject = subject.replace(" ", "");
                            subject = subject.replace("\t", "");
                            subject = subject.replaceAll("\\?==\\?.*?\\?B\\?","");
                            subject = SubjectDecoder.unfoldAndDecode(subject,mimeMessage);
                        }else{
                            subject  = decodeAttachName(subject);
                        }
                    }else {
                        subject = SubjectDecoder.unfoldAndDecode(subject,mimeMessage);
                    }
                    subject = headSubject + subject;
                }else{
                    // Without encoded words, each char is treated as one ISO-8859-1 byte and the
                    // bytes are decoded as GBK, which gives readable text only when the raw header
                    // bytes were GBK.
                    subject = new String(subject.getBytes("ISO8859_1"), "GBK");
                }
            }
            // A missing Subject header ends up as ""; an exception leaves whatever subject held at
            // that moment, so the result is never null.
            if (subject == null)
                subject = "";
        } catch (Exception e) {
        }
        return subject;
    }

    /**
     * Formats with dateformat, by default "yy-MM-dd HH:mm"; a message without a Date header gives
     * a null date, and format then throws.
     */
    public String getSentDate() throws Exception {
        Date sentdate = mimeMessage.getSentDate();
        SimpleDateFormat format = new SimpleDateFormat(dateformat);
        return format.format(sentdate);

    }

    //获取邮件发送时间，long型时间
    public long getSentLongDate(MailConfigDO config) throws Exception {
        // Falls back to the first Received header when the Date header is missing or the account
        // address contains a particular domain; if no Received header exists the date stays null
        // and getTime throws.
        Date sentdate = mimeMessage.getSentDate();
        if (sentdate == null || config.getMailAddress().contains("chinamobile.com")) {
            String[] heads = mimeMessage.getHeader("Received");
            if (heads != null && heads.length > 0) {
                int start = heads[0].lastIndexOf(",");
                // Takes the text after the last comma of the first Received header, skipping ", ",
                // and drops any trailing comment in parentheses. For a header ending "; Wed, dd Mon
                // yyyy hh:mm:ss +zzzz (ZZZ)", this leaves "dd Mon yyyy hh:mm:ss +zzzz", and the
                // offset is used when parsing.
                String timeHead = heads[0].substring(start + 2).trim();
                int commentStart = timeHead.indexOf("(");
                if (commentStart != -1) {
                    timeHead = timeHead.substring(0, commentStart).trim();
                }
                // Locale.UK lets English month abbreviations parse on any device locale, and the Z
                // pattern reads the "+hhmm" offset; text that does not fit throws ParseException.
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss Z", Locale.UK);
                sentdate = sdf.parse(timeHead);
            }
        }
        return sentdate.getTime();
    }

    /**
     * Null until a body method has run.
     */
    public String getBodyText() {
        return bodytext != null ? bodytext.toString() : null;
    }

    public String getBodySummaryText() {
        // Returns everything the body walks appended so far, passed through
        // MailGlobal.replaceBodySummary.
        String tmp =  bodySummaryText.toString();
        return MailGlobal.replaceBodySummary(tmp);
    }

    public boolean getReplySign() throws MessagingException {
        boolean replysign = false;
        // The presence of the header alone counts, whatever its value.
        String needreply[] = mimeMessage.getHeader("Disposition-Notification-To");
        if (needreply != null) {
            replysign = true;
        }
        return replysign;
    }

    public String getMessageId() throws MessagingException {
        return mimeMessage.getMessageID();
    }

    public boolean isNew() throws MessagingException {
        // A message counts as new when the SEEN flag is absent.
        return !isFlagSet(Flags.Flag.SEEN);
    }

    public boolean isAnswered() throws MessagingException {
        return isFlagSet(Flags.Flag.ANSWERED);
    }

    public boolean isFlagged() throws MessagingException {
        return isFlagSet(Flags.Flag.FLAGGED);
    }

    public boolean isDeleted() throws MessagingException {
        return isFlagSet(Flags.Flag.DELETED);
    }

    public boolean isDraft() throws MessagingException {
        return isFlagSet(Flags.Flag.DRAFT);
    }

    /**
     * True when isSet reports the flag, otherwise when it appears among the system flags of
     * getFlags(); identity comparison works because Flags.Flag values are shared constants.
     */
    private boolean isFlagSet(Flags.Flag isFlag) throws MessagingException {
        boolean bFlag = false;
        Flags flags = mimeMessage.getFlags();

        if (mimeMessage.isSet(isFlag)) {
            bFlag = true;
        } else {
            Flags.Flag[] systemFlags = flags.getSystemFlags();

            for (int i = 0; i < systemFlags.length; i++) {
                if (systemFlags[i] == isFlag) {
                    bFlag = true;
                    break;
                }
            }
        }

        return bFlag;
    }

    /**
     * Only a multipart/mixed part sets the flag; any other type returns the current value, which
     * may already be true from earlier calls.
     */
    public boolean setAttachFlag(Part part) throws Exception {
        if (part.isMimeType("multipart/mixed")) {
            attachflag = true;
        }
        return attachflag;
    }

    /**
     * Saves every named part with an attachment or inline disposition and lists it with its
     * decoded name, the saved path and its size; nested multiparts without such a disposition are
     * searched recursively, and a single-part message is saved only when it has a non-empty file
     * name.
     */
    public void saveAttachment(Part part) throws Exception {
        if(attachment == null){
            attachment = new ArrayList<AttachEntity>();
        } 
        String fileName = "";
        try {
            if (part.isMimeType("multipart/*")) {
                Multipart mp = (Multipart) part.getContent();
                for (int i = 0; i < mp.getCount(); i++) {
                    BodyPart mpart = mp.getBodyPart(i);
                    String disposition = mpart.getDisposition();
                    if ((disposition != null) && (disposition.equals(Part.ATTACHMENT) || disposition.equals(Part.INLINE))) {
                        fileName = mpart.getFileName();
                        if (fileName != null) {
                            AttachEntity attach = new AttachEntity();
                            // The list keeps the decoded name, while the file on disk uses the
                            // cleaned name from getFileName.
                            fileName = decodeAttachName(fileName);
                            attach.setName(fileName);
                            fileName = getFileName(fileName);
                            logger.e("begin save " + fileName);
                            // With a null task no progress is published, so the size argument of 1
                            // is never used as a divisor.
                            String filePath = saveFile(null,fileName, mpart.getInputStream(), 1);
                            logger.e("end save " + fileName);
                            File fileTmp = new File(filePath);
                            FileInputStream fis = new FileInputStream(fileTmp);
                            attach.setLocalPath(filePath);
                            // available() on a freshly opened local file gives its byte count,
                            // which is recorded as the attachment size.
                            attach.setSize(fis.available());
                            fis.close();
                            attachment.add(attach);
                        }
                    } else if (mpart.isMimeType("multipart/*")) {
                        saveAttachment(mpart);
                    }
                }
            } else {
                fileName = part.getFileName();
                if ((fileName != null) && !fileName.equals("")) {
                    AttachEntity attach = new AttachEntity();
                    fileName = decodeAttachName(fileName);
                    attach.setName(fileName);
                    fileName = getFileName(fileName);
                    logger.e("begin save " + fileName);
                    String filePath = saveFile(null, fileName, part.getInputStream(),1);
                    logger.e("end save " + fileName);
                    File fileTmp = new File(filePath);
                    FileInputStream fis = new FileInputStream(fileTmp);
                    attach.setLocalPath(filePath);
                    attach.setSize(fis.available());
                    fis.close();
                    attachment.add(attach);
                }
            }
        } catch (OutOfMemoryError e) {
            logger.e("", e);
            isReceived = false;
            if(ReceiveHandler.onReceiveListener!=null){
                ReceiveHandler.onReceiveListener.isGetMailDetailOK(false, "附件下载内存不足，请清理其他应用后重试!");
            }
        }
    }

    //下载附件，fileIndex为附件在附件列表中的索引
    public String saveAttachment(MailAttachmentDownloadTask task,MailEntity mail, Part part, int fileIndex) throws Exception {
        String fileName = "";
        String savedPath = null ;
        // Only multipart/mixed is walked; any other type, including other multipart types, is
        // matched as a single part by file name alone.
        if (part.isMimeType("multipart/mixed")) {
            Multipart mp = (Multipart) part.getContent();
            // Counts named attachment or inline parts seen so far in this multipart; parts without
            // a name are skipped and do not advance it.
            int dealedAttachIndex = 0;
            for (int i = 0; i < mp.getCount(); i++) {
                BodyPart mpart = mp.getBodyPart(i);
                String disposition = mpart.getDisposition();
                if ((disposition != null)
                        && (disposition.equals(Part.ATTACHMENT) || disposition.equals(Part.INLINE))) { //处理附件
                    fileName = mpart.getFileName();
                    fileName = fileName == null ? "" : decodeAttachName(fileName);
                    if(fileName.equals("")) //无文件名的附件不计入索引
                       continue;
                    String oriFileName = mail.getAttachment().get(fileIndex).getName();
                    logger.d("get filename: " + fileName);
                    // Both the position and the decoded name must match the stored entry, e.g.
                    // fileIndex 1 selects the second named attachment only if its name equals
                    // mail.getAttachment().get(1).getName().
                    if (dealedAttachIndex == fileIndex && fileName.equals(oriFileName)) {
                        //根据附件索引和文件名确认是否是要下载的附件
                        logger.d("begin save " + fileName);
                        // Passing the task and the part size lets saveFile publish percent
                        // progress while copying.
                        savedPath = saveFile(task,fileName, mpart.getInputStream(),mpart.getSize());
                        logger.d("end save " + fileName);
                        File fileTmp = new File(savedPath);
                        FileInputStream fis = new FileInputStream(fileTmp);
                        List<AttachEntity> att = mail.getAttachment();
                        AttachEntity attachment = att.get(fileIndex);
                        attachment.setLocalPath(savedPath);
                        //更新本地保存的附件信息
                        Context applicationContext = RCSApp.getInstance().getApplicationContext();
                        // Stores the new local path in the record with this attachment id, so
                        // later reads of the mail see the downloaded file.
                        MailProviderManager.getInstance(applicationContext).updateMailAttach(attachment.getId(), attachment);
                        fis.close();
                        return savedPath;
                    } else {
                        // Advanced only for named attachment parts that were not selected.
                        dealedAttachIndex++;
                    }
                } else {
                    // Parts without an attachment or inline disposition are searched recursively
                    // with the same fileIndex, and a nested multipart/mixed starts its own count
                    // at zero; the first non-null path ends the search.
                    String path = saveAttachment(task,mail,mpart,fileIndex);
                    if(path!=null)
                        return path;
                }
            }
        } else {
            fileName = part.getFileName();
            if(fileName==null || fileName.equals(""))
                return null;
            fileName = decodeAttachName(fileName);
            if(fileName.equals(""))
                return null;
            String oriFileName = mail.getAttachment().get(fileIndex).getName();
            logger.d("get filename: " + fileName);
            // Here the position is not checked; a name equal to the stored name is enough.
            if (fileName.equals(oriFileName)) {
                //根据文件名确认是否是要下载的附件
                logger.d("begin save " + fileName);
                savedPath = saveFile(task,fileName, part.getInputStream(),part.getSize());
                logger.d("end save " + fileName);
                File fileTmp = new File(savedPath);
                FileInputStream fis = new FileInputStream(fileTmp);
                List<AttachEntity> att = mail.getAttachment();
                AttachEntity attachment = att.get(fileIndex);
                attachment.setLocalPath(savedPath);
                //更新本地保存的附件信息
                Context applicationContext = RCSApp.getInstance().getApplicationContext();
                MailProviderManager.getInstance(applicationContext).updateMailAttach(attachment.getId(), attachment);
                fis.close();
                return savedPath;
            } else {
                return null;
            }
        }
        return null;
    }

    public void setAttachPath(String attachpath) {
        saveAttachPath = attachpath;
    }

    public void setDateFormat(String format) throws Exception {
        dateformat = format;
    }

    public String getAttachPath() {
        return saveAttachPath;
    }

    /**
     * Copies the stream into defaultPath under fileName and returns the absolute path; any copy
     * failure sets isReceived false and is rethrown as "file save error!", and both streams,
     * including the caller's input, are closed in every case.
     */
    private String saveFile(MailAttachmentDownloadTask task, String fileName, InputStream in, int size) throws Exception {
        String path = defaultPath;
        this.count = 0;
        File f = new File(path);
        if (!f.exists()) {
            // Creates the temp folder and any missing parents on first use.
            f.mkdirs();
        }
        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;

        // Keeps only the text after the last path separator, so "a/b.txt" is written as "b.txt"
        // inside the temp folder.
        fileName = new File(fileName).getName();
        String filePath = path + "/" + fileName;
        File storefile = new File(filePath);
        // 文件已存在时加序号前缀，该计数随后也用于累计写入字节数
        int count = 0;
        // Tries numbered prefixes until a free name is found, e.g. when "a.txt" and "0_a.txt"
        // already exist the file is written as "1_a.txt".
        while (storefile.exists()) {
            String filePathTmp = path + "/" + count + "_" + fileName;
            storefile = new File(filePathTmp);
            count++;
        }
        filePath = storefile.getAbsolutePath();
        try {
            bos = new BufferedOutputStream(new FileOutputStream(storefile), 2048);
            bis = new BufferedInputStream(in, 2048);
            byte[] c = new byte[4096];
            int read = 0;
            if(task !=  null) {
                // Progress starts at 0 before the first read, only when a download task is
                // attached.
                task.ownPublishProgress(0);
            }
            while ((read = bis.read(c)) != -1) {
                count += read;
                bos.write(c, 0, read);
                if(task != null ) {
                    // With no name collision, size 2000 and 1000 bytes written, this publishes 50;
                    // the long product keeps count*100 from overflowing int on files over about 21
                    // MB.
                    task.ownPublishProgress((int) ((count * 100L) / size));
                }
                bos.flush();
            }
        } catch (Exception e) {
            logger.e("", e);
            isReceived = false;
            throw new Exception("file save error!");
        } finally {
            if (bos != null) {
                bos.close();
            }
            if (bis != null) {
                bis.close();
            }
        }
        return filePath;
    }

    /**
     * Reads with the platform default charset and appends "\n" after each line, so CRLF endings
     * become LF and a final newline is always added; an IOException returns the text read so far,
     * and the stream is closed in every case.
     */
    public String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            logger.e("", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                logger.e("", e);
            }
        }
        return sb.toString();
    }

    private String getLocalURL(String Content_ID[], String bodyStr, String pathDir) {
        if (Content_ID != null && Content_ID.length > 0) {
            String cid_name = Content_ID[0];
            cid_name = cid_name.replaceAll("<","");
            cid_name = cid_name.replaceAll(">","");
            String cidname = "cid:" + cid_name;
            bodyStr = bodyStr.replace(cidname, "file:///" + pathDir);

            return bodyStr;
        } else{
            return bodyStr;
        }
    }

    public boolean isAttachflag() {
        return attachflag;
    }

    public MimeMessage getMimeMessage() {
        return mimeMessage;
    }

    /**
     * Matches the characters \ / : * ? " < > | that are removed from file names.
     */
    private static Pattern FilePattern = Pattern.compile("[\\\\/:*?\"<>|]");

    /**
     * Removes those characters, e.g. "a:b?.txt" becomes "ab.txt"; null is returned as null.
     */
    public static String filenameFilter(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = null;
        matcher = FilePattern.matcher(text);
        return matcher.replaceAll("");
    }

    /**
     * Builds a name from a 14-digit yyyyMMddHHmmss timestamp, a value from -99 to 99 (the
     * remainder of a signed int can be negative, so a "-" may appear) and the original extension
     * after the last dot.
     */
    public static String getRandomFileName(String fileName) {

        // 获得文件后缀
        String extension = "";
        int index = fileName.lastIndexOf(".");
        if (index == -1) {
            extension = "";
        } else {
            extension = fileName.substring(index + 1);
        }

        // 生成文件名
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyyMMddHHmmss");
        String dateString = formatter.format(currentTime);
        // Seeding with the current millisecond means two calls within the same millisecond produce
        // the same value.
        Random random = new Random(System.currentTimeMillis());
        int randomValue = random.nextInt() % 100;

        if (extension == null || extension.equals("")) {
            return dateString + randomValue;
        }

        return (dateString + randomValue + "." + extension);
    }

    /**
     * Returns the text before the last dot, e.g. "archive.tar.gz" gives "archive.tar" and ".png"
     * gives ""; a name without a dot, null or "" is returned unchanged.
     */
    public static String getFileNameNoEx(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot > -1) && (dot < (filename.length()))) {
                return filename.substring(0, dot);
            }
        }
        return filename;
    }

    /**
     * Removes illegal characters from the base name only and re-attaches the extension, e.g.
     * "re:port?.pdf" becomes "report.pdf"; a base that ends up empty, as in ".png" or "??.png", is
     * replaced by getRandomFileName, which keeps the extension.
     */
    public static String getFileName(String fileName) {
        if (fileName != null && !fileName.equals("")) {

            // 获得文件名和后缀
            String strPre = getFileNameNoEx(fileName);

            int index = fileName.lastIndexOf(".");
            String strExt = "";
            if (index == -1) {
                strExt = "";
            } else {
                strExt = fileName.substring(index + 1);
            }

            strPre = filenameFilter(strPre);
            // 文件名过滤非法字符

            if (strPre.equals("")) {
                strPre = getRandomFileName(fileName);
            } else if (!strExt.equals("")) {
                strPre += ("." + strExt);
            }
            return strPre;
        } else {
            return getRandomFileName(fileName);
        }
    }

    /**
     * Path of the last file saved by a multipart/related branch of getBody; every getBody call,
     * recursive ones included, clears it first, so it ends non-empty only when no other getBody
     * call begins after that branch saves its last part.
     */
    String lastFile ;
    /**
     * Returns the body as text or HTML and appends plain text to bodySummaryText while walking the
     * part tree; attachments met on the way are saved only when isGetAttach is true.
     */
    private String getBody(boolean isImap, Part part, boolean isChangeText) throws InterruptedException, Exception {
        // Thread.sleep throws InterruptedException when the thread has been interrupted, so a
        // cancelled worker stops at each level of the walk.
        Thread.sleep(1);
        lastFile = "";
        StringBuffer sb = new StringBuffer("");
        try {
            if (part.isMimeType("text/plain")) {
                String strContent = part.getContent().toString();
                bodySummaryText.append(strContent);
                // Only text/plain is converted to HTML, and only when isChangeText is true; the
                // summary always gets the raw text.
                if (isChangeText) {
                    strContent = MailGlobal.convertToHtml(strContent);
                }
                sb.append(strContent);
            } else if (part.isMimeType("text/html")) {
                String strContent = part.getContent().toString();
                if (!part.getContentType().contains("charset")) {
                    // When no charset parameter is given, each char is taken as an ISO-8859-1 byte
                    // and the bytes are decoded as GBK.
                    strContent = new String(strContent.getBytes("ISO8859_1"), "GBK");
                }
                // Jsoup strips markup so the summary holds only visible text.
                bodySummaryText.append(Jsoup.parse(strContent).text());
                sb.append(strContent);
            } else if (part.isMimeType("multipart/*")) {
                if (part.isMimeType("multipart/alternative")) {
                    Multipart mp = (Multipart) part.getContent();
                    // Takes the second alternative when there is one, otherwise the only one;
                    // later alternatives are the preferred forms under the MIME multipart rules.
                    sb.append(getBody(isImap, mp.getBodyPart(mp.getCount() > 1 ? 1 : 0), isChangeText));
                } else if (part.isMimeType("multipart/related")) {

                    //因为邮件相关图片会有多个相关的图片，通过比较Content-ID,进行匹配
                    logger.e("related part analyse start");
                    Multipart mp = (Multipart) part.getContent();
                    int count = mp.getCount();
                    int index = 0;
                    // Picks the first part whose Content-Type contains "text" or "html" as the
                    // HTML body; if none does, part 0 is used.
                    for(int k = 0; k < count; k++){
                        String type = mp.getBodyPart(k).getContentType();
                        if(type.contains("text") || type.contains("html")){
                            index = k;
                            break;
                        }
                    }
                    Part tmp = mp.getBodyPart(index);
                    String bodyStr = getBody(isImap, tmp, isChangeText);
                    // With a single part nothing else is saved; every other part is written to
                    // disk and its "cid:" link in the body is pointed at the saved file.
                    for (int k = 0; count >1 &&k < count; k++) {
                        Part att = mp.getBodyPart(k);
                        if (k != index) {
                            String attname = att.getFileName();
                            String fileName;
                            if (attname != null) {
                                fileName = getFileName(MimeUtility.decodeText(attname));
                            } else {
                                String type = att.getContentType();
                                int in = type.indexOf("/");
                                fileName = ".";
                                fileName += type.substring(in + 1);
                                fileName = getFileName("") + fileName;
                            }

                            // The leading dot makes the saved inline file a hidden dot-file.
                            fileName = "." + fileName;
                            String pathDir = saveFile(null, fileName, att.getInputStream(),att.getSize());
                            bodyStr = getLocalURL(att.getHeader("Content-ID"), bodyStr, pathDir);
                            lastFile = pathDir;
                            logger.d("last file: "+lastFile);
                        }
                    }
                    sb.append(bodyStr);

                    logger.e(sb.toString());
                    // Returns directly, so the trailing sleep below is skipped for related parts.
                    return sb.toString();
                } else if (part.isMimeType("multipart/mixed")) {
                    MimeMultipart mp = (MimeMultipart) part.getContent();

                    for (int i = 0; i < mp.getCount(); i++) {
                        BodyPart mpart = mp.getBodyPart(i);
                        String disposition = mpart.getDisposition();
                        // When isGetAttach is false, parts with an attachment or inline
                        // disposition are neither saved nor flagged; only parts with no
                        // disposition add text to the body.
                        if (isGetAttach && (disposition != null) && (disposition.equals(Part.ATTACHMENT) || disposition.equals(Part.INLINE))) {
                            attachflag = true;
                            String fileName = mpart.getFileName();
                            if (fileName != null) {
                                AttachEntity attach = new AttachEntity();
                                fileName = decodeAttachName(fileName);
                                attach.setName(fileName);
                                fileName = getFileName(fileName);
                                logger.e("begin save " + fileName);
                                String filePath = saveFile(null, fileName, mpart.getInputStream(),1);
                                logger.e("end save " + fileName);
                                File fileTmp = new File(filePath);
                                FileInputStream fis = new FileInputStream(fileTmp);
                                attach.setLocalPath(filePath);
                                attach.setSize(fis.available());
                                fis.close();
                                // Relies on the list created by getMailTextContent before the walk
                                // started.
                                attachment.add(attach);
                            }
                        } else if(disposition ==null) {
                            String strValue = getBody(isImap, mpart, isChangeText);
                            sb.append(strValue);
                        }
                    }
                } else {
                    logger.e("other multipart part analyse start");
                    Object object = part.getContent();
                    if (object instanceof Multipart) {
                        Multipart mp = (Multipart) object;
                        for (int i = 0; i < mp.getCount(); i++) {
                            BodyPart mpart = mp.getBodyPart(i);
                            String strValue = getBody(isImap, mpart, isChangeText);
                            sb.append(strValue);
                        }
                    } else{
                        Part tmp = (Part)object ;
                        getBody(isImap, tmp, isChangeText);
                    }
                }
            } else {
                // Any leaf that is neither text/plain nor text/html marks the message as having
                // attachments, even when it is not saved.
                attachflag = true;
                String fileName = part.getFileName();
                if (isGetAttach && (fileName != null)) {
                    AttachEntity attach = new AttachEntity();
                    fileName = MimeUtility.decodeText(fileName);
                    attach.setName(fileName);
                    fileName = getFileName(fileName);
                    logger.e("begin save " + fileName);
                    String filePath = saveFile(null, fileName, part.getInputStream(),1);
                    logger.e("end save " + fileName);
                    File fileTmp = new File(filePath);
                    FileInputStream fis = new FileInputStream(fileTmp);
                    attach.setLocalPath(filePath);
                    attach.setSize(fis.available());
                    fis.close();
                    attachment.add(attach);
                }
            }
        } catch (OutOfMemoryError e) {
            isReceived = false;
            if(ReceiveHandler.onReceiveListener!=null){
                ReceiveHandler.onReceiveListener.isGetMailDetailOK(false, "附件下载内存不足，请清理其他应用后重试!");
            }
            System.gc();
            logger.e("getbody failed: " + e.getMessage(), e);
            return "";
        }
        Thread.sleep(1);
        return sb.toString();
    }



    /**
     * Resets the attachment list and lastFile, then builds bodytext through getBody; bodytext
     * keeps its previous value if the walk throws.
     */
    public void getMailTextContent(String uid, Part part, boolean isImap, boolean isChangeText) throws InterruptedException {
        this.uid = uid;
        attachment = new ArrayList<AttachEntity>();
        lastFile = "";
        try {
            bodytext = getBody(isImap, part, isChangeText);
            if(!isAttachflag() && !TextUtils.isEmpty(lastFile)){
                bodytext = bodytext.replace("file:///" + lastFile, "");
                attachment = new ArrayList<AttachEntity>();
            }
        } catch (InterruptedException e) {
            isReceived = false;
            throw e;
        } catch (Exception e) {
            isReceived = false;
            logger.e("", e);
        }
    }

    /**
     * The cast happens outside the try, so a message that is not a POP3Message throws
     * ClassCastException to the caller.
     */
    public void getMailTopMessage(MimeMessage mm) throws InterruptedException {
         POP3Message message = (POP3Message) mm;
        try {
            // POP3 TOP returns the headers and the first 300 body lines, which are parsed as one
            // MIME part and used only for the summary.
            InputStream input = message.top(300);
            MimeBodyPart body = new MimeBodyPart(input);
            getMailTextSummary(body);
        } catch (InterruptedException e) {
            isReceived = false;
            throw e;
        } catch (Exception e) {
            isReceived = false;
            logger.e("", e);
        }
    }

    /**
     * Appends only plain text to bodySummaryText, saving nothing; failures are logged and mark the
     * receive as failed.
     */
    public void getMailTextSummary(Part part) throws InterruptedException {
        Thread.sleep(1);
        try {
            // Any occurrence of "name" in the Content-Type marks the part as an attachment, so
            // named text parts are left out of the summary.
            int nameIndex = part.getContentType().indexOf("name");
            boolean hasNameParam = false;
            if (nameIndex != -1)
                hasNameParam = true;
            if ((part.isMimeType("text/plain") || (part.isMimeType("text/html"))) && !hasNameParam) {
                if (part.isMimeType("text/html")) {
                    String strContent = part.getContent().toString();
                    if (!part.getContentType().contains("charset")) {
                        strContent = new String(strContent.getBytes("ISO8859_1"), "GBK");
                    }
                    bodySummaryText.append(Jsoup.parse(strContent).text());
                } else {
                    String strContent = part.getContent().toString();
                    bodySummaryText.append(strContent);
                }

            } else if (part.isMimeType("message/rfc822")) {
                // Embedded messages are summarised from their own content.
                getMailTextSummary((Part) part.getContent());
            } else if (part.isMimeType("multipart/*")) {
                Multipart multipart = (Multipart) part.getContent();
                if (part.isMimeType("multipart/alternative")) {
                    // The summary takes the first alternative, unlike getBody and getMailHtml,
                    // which prefer the second.
                    getMailTextSummary(multipart.getBodyPart(0));
                } else {
                    for (int i = 0; i < multipart.getCount(); i++) {
                        getMailTextSummary(multipart.getBodyPart(i));
                    }
                }
            } else {
                Object content = part.getContent();
                if (content instanceof Multipart) {
                    Multipart multipart = (Multipart) content;
                    for (int i = 0; i < multipart.getCount(); i++) {
                        getMailTextSummary(multipart.getBodyPart(i));
                    }
                }
            }
        } catch (InterruptedException e) {
            isReceived = false;
            throw e;
        } catch (Exception e) {
            isReceived = false;
            logger.e("", e);
        }
        Thread.sleep(1);
    }

    public List<AttachEntity> getAttachment() {
        return attachment;
    }

    /**
     * Strips CR, LF, spaces and tabs before decoding, so "my file.txt" becomes "myfile.txt";
     * returns "" when a charset is not supported.
     */
    private String decodeAttachName(String name) {
        String text = name.replace("\r", "");
        text = text.replace("\n", "");
        text = text.replace(" ", "");
        text = text.replace("\t", "");

        try {
            // Adjacent encoded words are decoded one by one from each "=?" to the next "?=" and
            // concatenated, e.g. "=?cs?B?x?==?cs?B?y?=" yields the decoded x followed by the
            // decoded y; text outside the words is dropped.
            if(text.contains("?==?")) {
                StringBuilder sb = new StringBuilder();
                int begin = 0, end = 0;
                // Stops when the text is used up or no further marker pair is found.
                while (!"".equals(text) && end != -1) {
                    begin = text.indexOf("=?");
                    end = text.indexOf("?=");
                    if (begin == -1 || end == -1)
                        break;
                    String s1 = text.substring(begin, end + 2);
                    text = text.substring(end + 2);
                    sb.append(MimeUtility.decodeText(s1));
                }
                return sb.toString();
            }else {
                return MimeUtility.decodeText(text);
            }
        } catch (UnsupportedEncodingException e) {
            logger.e("",e);
        }
        return "";
    }

    public boolean isGetAttach() {
        return isGetAttach;
    }

    /**
     * Must be set before getMailTextContent for getBody to save attachments.
     */
    public void setGetAttach(boolean isGetAttach) {
        this.isGetAttach = isGetAttach;
    }

    public boolean isReceived() {
        return isReceived;
    }

    /**
     * The only way to set the flag back to true after a failure.
     */
    public void setReceived(boolean isReceived) {
        this.isReceived = isReceived;
    }

    /**
     * Builds the body through getMailHtml, then saves attachments and rewrites cid links only when
     * the part is under 50000 bytes and isCompleted is true; exceptions are only printed.
     */
    public void getMailTextContent(String uid, Part part,boolean isCompleted) {
        this.uid = uid;
        try {
            getMailHtml(part);
            bodytext = mybody.toString();
            if(part.getSize() < 50000 && isCompleted ) {
                getAllContent(part);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the message HTML to mybody and its plain text to bodySummaryText; text/plain is
     * always converted to HTML here.
     */
    public void getMailHtml(Part part) throws InterruptedException {
        Thread.sleep(1);
        try {
            if (part.isMimeType("text/plain")) {
                Log.e("how","type:text/plain");
                String strContent = part.getContent().toString();
                bodySummaryText.append(strContent);
                strContent = MailGlobal.convertToHtml(strContent);
                mybody.append(strContent);
            } else if (part.isMimeType("text/html")) {
                Log.e("how","type:text/html");
                String strContent = part.getContent().toString();
                if (!part.getContentType().contains("charset")) {
                    strContent = new String(strContent.getBytes("ISO8859_1"), "GBK");
                }
                bodySummaryText.append(Jsoup.parse(strContent).text());
                mybody.append(strContent);
            }  else if (part.isMimeType("message/rfc822")) {
                getMailHtml((Part) part.getContent());
            } else if (part.isMimeType("multipart/*")) {

                Log.e("how","size:"+part.getSize());
                Multipart multipart = (Multipart) part.getContent();
                if (part.isMimeType("multipart/alternative")) {
                    if(multipart.getCount() > 1)
                        getMailHtml(multipart.getBodyPart(1));
                    else
                        getMailHtml(multipart.getBodyPart(0));
                }else if(part.isMimeType("multipart/mixed")){
                    Log.e("how","type:multipart/mixed");
                    getMailHtml(multipart.getBodyPart(0));
                } else {
                    Log.e("how","type:"+multipart.getContentType());
                    // Other multipart types contribute each text or multipart subpart in order;
                    // other subparts are skipped.
                    for (int i = 0; i < multipart.getCount(); i++) {
                        Part mPart = multipart.getBodyPart(i);
                        Log.e("how","type:"+mPart.getContentType());
                        if(mPart.isMimeType("text/*") || mPart.isMimeType("multipart/*"))
                            getMailHtml(multipart.getBodyPart(i));
                    }
                }
            } else {
                // A non-text, non-multipart part contributes only when its content is a Multipart,
                // and then only its text subparts.
                Object content = part.getContent();
                if (content instanceof Multipart) {
                    Multipart multipart = (Multipart) content;
                    for (int i = 0; i < multipart.getCount(); i++) {
                        if(multipart.getBodyPart(i).isMimeType("text/*")) {
                            getMailHtml(multipart.getBodyPart(i));
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            isReceived = false;
            throw e;
        } catch (Exception e) {
            isReceived = false;
            logger.e("", e);
        }
        Thread.sleep(1);
    }

    /**
     * Uses the given bodytext and rebuilds it from the part only when it is empty; getAllContent
     * then always runs to save attachments and rewrite cid links.
     */
    public void getMyBody(Part part,String bodytext) {
        this.bodytext = bodytext;
        try {
            if(TextUtils.isEmpty(bodytext)) {
                getMailHtml(part);
                this.bodytext= mybody.toString();
            }
            getAllContent(part);
        } catch (Exception e) {
            logger.e("", e);
        }
    }

    /**
     * Listed attachments are stored under the cleaned name from getFileName, while saveAttachment
     * stores the decoded original name. Inline parts, and parts that have a Content-ID and a file
     * name but no disposition, are saved and their cid links rewritten in bodytext, but they are
     * not listed.
     */
    public void getAllContent(Part part) throws Exception {
        if(attachment == null){
            attachment = new ArrayList<AttachEntity>();
        }
        String fileName = "";
        try {
            if (part.isMimeType("multipart/*")) {
                Multipart mp = (Multipart) part.getContent();
                for (int i = 0; i < mp.getCount(); i++) {
                    BodyPart mpart = mp.getBodyPart(i);
                    String disposition = mpart.getDisposition();
                    if ((disposition != null) && (disposition.equals(Part.ATTACHMENT) || disposition.equals(Part.INLINE))) {
                        fileName = mpart.getFileName();
                        if (fileName != null) {
                            AttachEntity attach = new AttachEntity();
                            fileName = decodeAttachName(fileName);
                            fileName = getFileName(fileName);
                            logger.e("begin save " + fileName);
                            String filePath = saveFile(null, fileName, mpart.getInputStream(),1);
                            logger.e("end save " + fileName);
                            // Both dispositions were already saved above; only "attachment" parts
                            // are listed, while inline ones get their cid link rewritten.
                            if(disposition.equals("attachment")){
                                File fileTmp = new File(filePath);
                                FileInputStream fis = new FileInputStream(fileTmp);
                                attach.setLocalPath(filePath);
                                attach.setSize(fis.available());
                                fis.close();
                                attach.setName(fileName);
                                attachment.add(attach);
                            } else{
                                bodytext = getLocalURL(mpart.getHeader("Content-ID"),bodytext,filePath);
                            }
                        }
                    } else if (mpart.getHeader("Content-ID") != null) {
                        fileName = mpart.getFileName();
                        if (fileName != null) {
                            fileName = MimeUtility.decodeText(fileName);
                            logger.e("begin save " + fileName);
                            String filePath = saveFile(null, fileName, mpart.getInputStream(),1);
                            logger.e("end save " + fileName);
                            bodytext = getLocalURL(mpart.getHeader("Content-ID"),bodytext,filePath);
                        }
                    } else if (mpart.isMimeType("multipart/*")) {
                        getAllContent(mpart);
                    }
                }
            } else {
                fileName = part.getFileName();
                if ((fileName != null) && !fileName.equals("")) {
                            AttachEntity attach = new AttachEntity();

                    // B-encoded names have line breaks and spaces removed before decodeAttachName;
                    // other names are decoded in one call.
                    if(fileName.contains("?=") && fileName.contains("?B?")){
                        fileName = fileName.replace("\r","");
                        fileName = fileName.replace("\n","");
                        fileName = fileName.replace(" ","");
                        fileName = decodeAttachName(fileName);
                    }else{
                        fileName = MimeUtility.decodeText(fileName);
                    }
                    attach.setName(fileName);
                    fileName = getFileName(fileName);
                    logger.e("begin save " + fileName);
                    String filePath = saveFile(null, fileName, part.getInputStream(),1);
                    logger.e("end save " + fileName);
                    File fileTmp = new File(filePath);
                    FileInputStream fis = new FileInputStream(fileTmp);
                            attach.setLocalPath(filePath);
                    attach.setSize(fis.available());
                    fis.close();
                            attachment.add(attach);
                        }
            }
        } catch (OutOfMemoryError e) {
            logger.e("", e);
            isReceived = false;
            if(ReceiveHandler.onReceiveListener!=null){
                ReceiveHandler.onReceiveListener.isGetMailDetailOK(false, "附件下载内存不足，请清理其他应用后重试!");
            }
        }
    }

}
